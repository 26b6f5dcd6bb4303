/*
 * A Location that also carries a city id, built through a builder that extends the Location
 * builder and adds the city id to its fields.
 */
package app.weather.model;

public class CityLocation extends Location {

    public final long cityId;

    public CityLocation(CityLocationBuilder builder) {
        super(builder);
        this.cityId = builder.cityId;
    }

    @Override
    public String toString() {
        // Shows the city id, not the inherited location id, beside the name.
        return new StringBuilder("{ id:").append(cityId).append("; name:\"").append(name)
                .append("\" }").toString();
    }

    public static class CityLocationBuilder extends LocationBuilder {
        public long cityId;
        
        public CityLocationBuilder() {
            super();
        }
        
        public CityLocationBuilder setName(String name) {
            this.name = name;
            return this;
        }
        
        public CityLocationBuilder setCityId(long cityId) {
            this.cityId = cityId;
            return this;
        }

        public CityLocationBuilder(String name) {
            super(name);
        }
        /**
         * This setter and the next three return the base builder type, so setName or setCityId
         * cannot be chained after them without a cast; build still yields a CityLocation.
         */
        @Override
        public LocationBuilder setId(long id) {
            locationId = id;
            return this;
        }
        @Override
        public LocationBuilder setUpdateTime(long updateTime) {
            this.updateTime = updateTime;
            return this;
        }
        @Override
        public LocationBuilder setType(int type) {
            this.type = type;
            return this;
        }
        @Override
        public LocationBuilder setKey(String key) {
            this.key = key;
            return this;
        }
        @Override
        public CityLocation build() {
            return new CityLocation(this);
        }
        /**
         * Copies the base fields and the city id from an existing city. The previous location is
         * left null, so the copy builds with its own update time, key and type.
         */
        public CityLocationBuilder(CityLocation location) {
            super(location);
            cityId = location.cityId;
        }
    }
}
