/*
 * Mutable pair of a numeric id and a name; Weather lowercases the name and drops forecasts whose
 * host matches it.
 */
package app.weather.model;

public class Category {
    public long id;
    public String name;
    
    public Category() {
    }
    
    public void setId(long id) {
        this.id = id;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public Category(String name) {
        super();
        this.name = name;
    }

    @Override
    public String toString() {
        // Prints the id and the quoted name; a null name appears as the text null.
        return new StringBuilder("{ id:").append(id).append("; name:\"").append(name).append("\" }").toString();
    }
}
