/*
 * Exposes a location's name, coordinates and id; CurrentConditions compares the id in equals.
 */
package app.weather.model2;

public interface Place {

    String getName();

    float getLatitude();

    float getLongitude();

    long   getId();
}
