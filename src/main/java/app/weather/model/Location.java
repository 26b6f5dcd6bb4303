/*
 * Serializable named location assembled by a builder. When the builder carries a previous location
 * that is at least as recent, the update time, key and type come from that location instead of the
 * builder. Name and id always come from the builder. Equality and hashing use the name only.
 */
package app.weather.model;

import app.news.feed.HttpStatus;

import java.io.Serializable;

public class Location implements Serializable {
    public final String name;
    public final long id;
    public final long updateTime;   // Last updated.
    public final int type;
    public final String key;

    public Location(LocationBuilder b) {
        this.name = b.name;
        this.id = b.locationId;

        // Keep the previous values when they are at least as recent
        if (b.previous != null && b.previous.updateTime >= b.updateTime) {
            this.updateTime = b.previous.updateTime;
            this.key = b.previous.key;
            this.type = b.previous.type;
        } else {
            this.updateTime = b.updateTime;
            this.key = b.key;
            this.type = b.type;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Any subclass with the same name counts as equal, so from this side a Weather and a plain
        // Location with one name compare equal.
        if (o == null || !(o instanceof Location)) return false;

        Location other = (Location) o;

        if (name != null ? !name.equals(other.name) : other.name != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Only name is hashed, matching equals.
        return name != null ? name.hashCode() : 0;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class LocationBuilder {
        public String name = "";
        public long locationId = -1;
        public long updateTime = -1;
        /**
         * The type starts as the UNKNOWN status code.
         */
        public int type = HttpStatus.UNKNOWN.code;
        public String key = "";
        public Location previous = null;

        @Deprecated
        public LocationBuilder() {
        }
        public LocationBuilder setUpdateTime(long updateTime) {
            this.updateTime = updateTime;
            return this;
        }
        public LocationBuilder setId(long locationId) {
            this.locationId = locationId;
            return this;
        }
        public LocationBuilder setType(int type) {
            this.type = type;
            return this;
        }
        public LocationBuilder setKey(String key) {
            this.key = key;
            return this;
        }

        public Location build() {
            return new Location(this);
        }

        public LocationBuilder(String name) {
            this.name = name;
        }

        /**
         * Copies the stored values but not previous, so the copy builds with its own update time,
         * key and type.
         */
        public LocationBuilder(Location location) {
            this.name = location.name;
            this.locationId = location.id;
            this.updateTime = location.updateTime;
            this.type = location.type;
            this.key = location.key;
        }
    }
}
