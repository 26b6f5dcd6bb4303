/*
 * Holds the identity shared by weather results: an id, a timestamp, a status code and a provider,
 * filled from a mutable Builder. Hashing depends only on id, matching the id-based equals in
 * CurrentConditions.
 */
package app.weather.model2;

import app.news.feed.HttpStatus;

import java.io.Serializable;

public class Observation implements Serializable {
    public final long       id;
    public final long       timestamp;
    public final int        status;
    public final String     provider;

    public Observation(final Builder b) {
        id          = b.id;
        timestamp   = b.timestamp;
        status      = b.status;
        provider    = b.provider;
    }

    public long getId() {
        return id;
    }
    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by xoring its two halves, as Long.hashCode does; for
        // example, id 0x100000001 gives 1 ^ 1 = 0.
        return (int) (id ^ (id >>> 32));
    }

    public static class Builder {
        public final long       id;
        public final long       timestamp;

        /**
         * Starts at HttpStatus.UNKNOWN's code until setStatus is called.
         */
        public int              status   = HttpStatus.UNKNOWN.code;
        public String           provider = "";

        /**
         * Stamps the builder with the current wall-clock time in milliseconds.
         */
        public Builder(final long id) {
            this.id = id;
            this.timestamp = System.currentTimeMillis();
        }

        public Builder(final long id, final long timestamp) {
            this.id = id;
            this.timestamp = timestamp;
        }

        public Builder(final Observation observation) {
            id = observation.id;
            timestamp = observation.timestamp;
            status = observation.status;
            provider = observation.provider;
        }

        public Builder setStatus(final int status) {
            this.status = status;
            return this;
        }

        public Builder setProvider(final String provider) {
            this.provider = provider;
            return this;
        }

        public Observation build() { return new Observation(this); }
    }
}
