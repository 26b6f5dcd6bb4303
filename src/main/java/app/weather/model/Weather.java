/*
 * Weather report that extends Location with descriptive fields and an ordered list of hourly
 * forecasts. The constructor builds that list in a fixed order. It copies the builder's items
 * without duplicates, merges a base weather's items under this name, drops excluded items, and
 * optionally sorts newest first. It then trims the list to the maximum and drops items whose host
 * matches an excluded category name. Items are compared by HourlyForecast equality, which is text
 * and host, and the list is exposed read-only although trimHourly still shortens it.
 */
package app.weather.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;

import org.slf4j.LoggerFactory;

public class Weather extends Location implements Serializable {

    static {
        LoggerFactory.getLogger(Weather.class);
    }

    public final long rowId;
    public final boolean daytime;
    public final String title;
    public final String description;
    public final String shortDescription;
    public final String iconCode;
    public final String unit;

    public final String provider;
    public final DateTime createDate;
    public final List<HourlyForecast> hourlyForecasts;

    /**
     * Read when each builder is created, so changing it affects only builders made afterwards.
     */
    public static int defaultMaxHourly = 50;

    public Weather(WeatherBuilder builder) {
        super(builder);
        boolean sortHourly = builder.sortHourly;
        Weather baseWeather = builder.baseWeather;
        Collection<HourlyForecast> excludedForecasts = builder.excludedForecasts;
        List<Category> excludedCategories = builder.excludedCategories;
        int maxHourly = builder.maxHourly;

        rowId = builder.rowId;
        this.daytime = builder.daytime;
        this.title = builder.title;
        this.description = builder.description;
        this.shortDescription = builder.shortDescription;
        this.iconCode = builder.iconCode;
        this.unit = builder.unit;
        this.provider = builder.provider;
        this.createDate = builder.createDate;
        // contains compares text and host, so when two items match only the first one added
        // survives.
        this.hourlyForecasts = new ArrayList<>();
        for (HourlyForecast hourlyForecast : builder.hourlyForecasts) {
            if (!this.hourlyForecasts.contains(hourlyForecast)) {
                this.hourlyForecasts.add(hourlyForecast);
            }
        }

        if (baseWeather != null) {
            for (HourlyForecast hourlyForecast: baseWeather.getHourlyForecasts()) {
                if (!this.hourlyForecasts.contains(hourlyForecast)) {
                    // Base items with another name are copied under this weather's name, and each
                    // copy keeps its host because the builder copy carries it over.
                    if (hourlyForecast.name.equals(this.name)) {
                        this.hourlyForecasts.add(hourlyForecast);
                    } else {
                        HourlyForecast.HourlyForecastBuilder renamed = new HourlyForecast.HourlyForecastBuilder(hourlyForecast);
                        renamed.name = name;
                        this.hourlyForecasts.add(renamed.build());
                    }
                }
            }
        }

        // Removal goes by equality, so any item with the same text and host as an excluded one is
        // removed, whatever its other fields hold.
        this.hourlyForecasts.removeAll(excludedForecasts);

        if (sortHourly) {
            Collections.sort(this.hourlyForecasts, new ForecastComparator(this));
        }
        // Trimming runs before the category filter, so the list can end shorter than the maximum.
        // Example: with 60 items, a maximum of 50, and 5 of the first 50 from an excluded host, 45
        // items remain.
        trimHourly(maxHourly);

        if (excludedCategories != null && !excludedCategories.isEmpty()) {
            List<HourlyForecast> excludedHourlies = new ArrayList<>();
            List<String> excludedNames = new ArrayList<>();
            for (Category category : excludedCategories) {
                // Category names must not be null. Names and hosts are both lowercased, so
                // Host.Org matches host.org.
                excludedNames.add(category.name.toLowerCase());
            }
            for (HourlyForecast hourlyForecast : this.hourlyForecasts) {
                if (hourlyForecast.host != null) {
                    if (excludedNames.contains(hourlyForecast.host.toLowerCase())) {
                        excludedHourlies.add(hourlyForecast);
                    }
                }
            }
            this.hourlyForecasts.removeAll(excludedHourlies);
        }
    }

    public List<HourlyForecast> getHourlyForecasts() {
        // Read-only view over the live list, so later trims show through it.
        return Collections.unmodifiableList(hourlyForecasts);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // A plain Location or another subclass is compared by name only; only an exact Weather
        // goes through the full comparison below.
        if (o instanceof Location && !(o instanceof Weather)) {
            return super.equals(o);
        }
        if (o.getClass() != Weather.class) {
            return false;
        }
        Weather other = (Weather) o;
        if (!super.equals(o)) {
            return false;
        }
        if (rowId != other.rowId) {
            return false;
        }
        if (daytime != other.daytime) {
            return false;
        }
        if (title != null ? !title.equals(other.title) : other.title != null) {
            return false;
        }
        if (description != null ? !description.equals(other.description) : other.description != null) {
            return false;
        }
        if (shortDescription != null ? !shortDescription.equals(other.shortDescription) : other.shortDescription != null) {
            return false;
        }
        if (iconCode != null ? !iconCode.equals(other.iconCode) : other.iconCode != null) {
            return false;
        }
        if (unit != null ? !unit.equals(other.unit) : other.unit != null) {
            return false;
        }
        if (provider != null ? !provider.equals(other.provider) : other.provider != null) {
            return false;
        }
        if (createDate != null ? !createDate.equals(other.createDate) : other.createDate != null) {
            return false;
        }
        // List equality also depends on order, so sorted and unsorted lists of the same items
        // differ.
        return hourlyForecasts != null ? hourlyForecasts.equals(other.hourlyForecasts) : other.hourlyForecasts == null;
    }

    @Override
    public String toString() {
        return new StringBuilder("name[").append(name)
                .append("]title[").append(title)
                .append("]description[").append(description).append("]").toString();
    }

    /**
     * Keeps the first maxHourly items. Zero empties the list, and a negative value makes subList
     * throw.
     */
    public final synchronized void trimHourly(int maxHourly) {
        if (hourlyForecasts.size() > maxHourly) {
            hourlyForecasts.subList(maxHourly, hourlyForecasts.size()).clear();
        }
    }

    public static class WeatherBuilder extends LocationBuilder {
        public long rowId;
        public boolean daytime;
        public String title;
        public String description;
        public String shortDescription;
        public String iconCode;
        public String unit;
        public String provider;
        public DateTime createDate;
        /**
         * The builder's own list, filled by setHourlyForecasts and the Weather copy constructor
         * and copied from by the Weather constructor.
         */
        public List<HourlyForecast> hourlyForecasts = new ArrayList<>();
        
        public boolean sortHourly = false;
        public Weather baseWeather = null;
        public Collection<HourlyForecast> excludedForecasts = Collections.emptyList();
        public List<Category> excludedCategories = null;
        public int maxHourly = Weather.defaultMaxHourly;

        @Deprecated
        public WeatherBuilder() {
        }
        @Override
        public WeatherBuilder setUpdateTime(long updateTime) {
            this.updateTime = updateTime;
            return this;
        }
        public WeatherBuilder setName(String name) {
            this.name = name;
            return this;
        }
        public WeatherBuilder setTitle(String title) {
            this.title = title;
            return this;
        }
        @Override
        public WeatherBuilder setType(int type) {
            this.type = type;
            return this;
        }
        /**
         * setId and setKey return the base builder type, so WeatherBuilder setters cannot follow
         * them without a cast.
         */
        @Override
        public LocationBuilder setId(long id) {
            locationId = id;
            return this;
        }
        @Override
        public LocationBuilder setKey(String key) {
            this.key = key;
            return this;
        }

        /**
         * Replaces the builder's items with the elements of the given list, and a null list just
         * clears them.
         */
        public WeatherBuilder setHourlyForecasts(List<HourlyForecast> list) {
            this.hourlyForecasts.clear();
            if (list != null) {
                this.hourlyForecasts.addAll(list);
            }
            return this;
        }
        
        public WeatherBuilder setSortHourly(Boolean sortHourly) {
            // A null Boolean fails when it is unboxed here.
            this.sortHourly = sortHourly;
            return this;
        }

        public WeatherBuilder updateProvider(List<Category> excludedCategories) {
            // Sets the categories whose names remove matching-host items after trimming; null or
            // an empty list skips that step.
            this.excludedCategories = excludedCategories;
            return this;
        }

        public WeatherBuilder setExcludedForecasts(Collection<HourlyForecast> excludedForecasts) {
            this.excludedForecasts = excludedForecasts;
            return this;
        }

        public WeatherBuilder updateForecast(int maxHourly) {
            // Sets the maximum number of items kept; see trimHourly for zero and negative values.
            this.maxHourly = maxHourly;
            return this;
        }

        public WeatherBuilder updateFromLocation(Location previous) {
            // The previous location decides, through the Location constructor, whether the update
            // time, key and type come from it or from this builder.
            this.previous = previous;
            return this;
        }

        /**
         * Declared as Location, but the object returned is always a Weather.
         */
        @Override
        public Location build() {
            return new Weather(this);
        }

        public WeatherBuilder(String name) {
            super(name);
        }

        public WeatherBuilder(Location location) {
            super(location);
        }

        public WeatherBuilder(Weather weather) {
            // Copies the built fields and forecasts, but not the sort flag, base weather,
            // exclusions or previous location. It also takes the current default maximum rather
            // than the one used before.
            super(weather);
            rowId = weather.rowId;
            daytime = weather.daytime;
            title = weather.title;
            description = weather.description;
            shortDescription = weather.shortDescription;
            iconCode = weather.iconCode;
            unit = weather.unit;
            provider = weather.provider;
            createDate = weather.createDate;
            hourlyForecasts.addAll(weather.hourlyForecasts);
        }
    }
}
