/*
 * Holds one location's weather report, built through the nested Builder, on top of the id,
 * timestamp, status and provider kept by Observation. Measurements are stored raw, and the
 * UnitConverter is applied only when getWindSpeed, getTemperature, getHigh or getLow is called, so
 * the public fields and toString show unconverted numbers. On construction each daily and hourly
 * forecast is made to carry this report's converter: a forecast whose converter is equal is
 * reused, and any other is rebuilt. A report and its forecasts therefore return values in the same
 * units. Equality is decided by id against any Place.
 */
package app.weather.model2;

import app.news.feed2.ImperialUnits;
import app.news.feed2.UnitConverter;
import app.news.ui.Marker;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * Every field is final and copied once from the builder, with no setters. To change a value, copy
 * the report into new Builder(cc), edit it and build again.
 */
public class CurrentConditions extends Observation implements Place, UnitAware, Marker, Forecast, Serializable {
    /**
     * Zero-length defaults for the builder; being empty, they can be handed to any number of
     * builders.
     */
    public static final DailyForecast[]  EMPTY_DAILY             = new DailyForecast[0];
    public static final HourlyForecast[] EMPTY_HOURLY            = new HourlyForecast[0];
    /**
     * Converter that a new builder uses when none is set; the forecast builders use the same
     * default.
     */
    public static final UnitConverter         DEFAULT_CONVERTER       = ImperialUnits.imperial;

    public final DateTime       date;
    public final String         provider2;
    public final String         city;
    public final String         state;
    public final String         countryCode;
    public final String         countryName;
    public final float          latitude;
    public final float          longitude;
    public final String         windDirection;
    public final int            windSpeed;
    public final int            humidity;
    public final int            visibility;
    public final float          pressure;
    public final DateTime       sunrise;
    public final DateTime       sunset;
    /**
     * Raw value as given to the builder; reading the field directly skips the converter that the
     * getter applies.
     */
    public final int            temperature;
    public final int            conditionCode;
    public final int            high;
    public final int            low;
    public final String         name;
    public final DailyForecast[]        dailyForecasts;
    public final HourlyForecast[]       hourlyForecasts;
    /**
     * Decides the units that the converting getters return, and is pushed onto every forecast in
     * the constructor.
     */
    public final UnitConverter converter;

    /**
     * Private, so instances come only from Builder.build; super(builder) fills the Observation
     * fields first.
     */
    private CurrentConditions(final Builder builder) {
        super(builder);

        date            = builder.date;
        provider2       = builder.provider2;
        city            = builder.city;
        state           = builder.state;
        countryCode     = builder.countryCode;
        countryName     = builder.countryName;
        windDirection   = builder.windDirection;
        windSpeed       = builder.windSpeed;
        humidity        = builder.humidity;
        visibility      = builder.visibility;
        pressure        = builder.pressure;
        sunrise         = builder.sunrise;
        sunset          = builder.sunset;
        temperature     = builder.temperature;
        conditionCode   = builder.conditionCode;
        high            = builder.high;
        low             = builder.low;
        name            = builder.name;
        latitude        = builder.latitude;
        longitude       = builder.longitude;
        converter       = builder.converter;

        // Data copies, re-built where the converter differs
        int i = 0;
        // A fresh array sized from the builder, so later writes to the builder's array slots do
        // not reach this report; reused forecast objects are still shared.
        dailyForecasts = new DailyForecast[builder.dailyForecasts.length];
        for (final DailyForecast df : builder.dailyForecasts) {
            // Uses UnitConverter.equals. When it returns false, a rebuilt copy carries this
            // converter and the original forecast is left unchanged.
            if (df.converter.equals(converter))
                dailyForecasts[i] = df;
            else {
                // The copy constructor carries the raw date, high, low, code and timestamp, so the
                // rebuilt forecast differs only in its converter.
                final DailyForecast.Builder dfb = new DailyForecast.Builder(df);
                dfb.converter = converter;
                dailyForecasts[i] = dfb.build();
            }
            i++;
        }

        i = 0;
        // A fresh array again; i was reset to 0 above, so the slots fill from the start.
        hourlyForecasts = new HourlyForecast[builder.hourlyForecasts.length];
        // Same rule as for daily forecasts, read through getConverter.
        for (final HourlyForecast hf : builder.hourlyForecasts) {
            if (hf.getConverter().equals(converter))
                hourlyForecasts[i] = hf;
            else {
                final HourlyForecast.Builder hfb = new HourlyForecast.Builder(hf);
                hfb.setConverter(converter);
                hourlyForecasts[i] = hfb.build();
            }
            i++;
        }
    }

    @Override
    public String getName() { return name; }

    @Override
    public float getLatitude() { return latitude; }

    @Override
    public float getLongitude() { return longitude; }

    @Override
    public UnitConverter getConverter() { return converter; }

    /**
     * Converts on each call instead of storing the result, so the windSpeed field stays in the
     * units the builder was given.
     */
    @Override
    public int getWindSpeed() { return converter.convertWindSpeed(windSpeed); }

    @Override
    public String getWindDirection() { return windDirection; }

    public String getCountryCode() { return countryCode; }

    /**
     * Temperature, high and low are mapped through convertTemperature.
     */
    public int getHigh() { return converter.convertTemperature(high); }

    public int getHumidity() { return humidity; }

    public int getLow() { return converter.convertTemperature(low); }

    public int getTemperature() { return converter.convertTemperature(temperature); }

    /**
     * True for a provider2 of "world" in any letter case, such as "World".
     */
    public boolean isWorld() { return provider2.equalsIgnoreCase("world"); }

    @Override
    public String toString() {
        // Prints the raw stored numbers rather than the converted getter values, and leaves out
        // name, the forecasts and the converter.
        return new StringBuilder("createDate[").append(date)
               .append("]provider[").append(provider2)
               .append("]city[").append(city)
               .append("]state[").append(state)
               .append("]countryCode[").append(countryCode)
               .append("]countryName[").append(countryName)
               .append("]latitude[").append(latitude)
               .append("]longitude[").append(longitude)
               .append("]windDirection[").append(windDirection)
               .append("]windSpeed[").append(windSpeed)
               .append("]humidity[").append(humidity)
               .append("]visibility[").append(visibility)
               .append("]pressure[").append(pressure)
               .append("]sunrise[").append(sunrise)
               .append("]sunset[").append(sunset)
               .append("]temperature[").append(temperature)
               .append("]conditionCode[").append(conditionCode)
               .append("]high[").append(high)
               .append("]low[").append(low)
               .append("]")
               .toString();
    }

    /**
     * Matches any Place with the same id, not only another CurrentConditions. The hashCode
     * inherited from Observation also depends only on id, which keeps equal objects hashing alike.
     */
    @Override
    public boolean equals(final Object other) {
        if (this == other) return true;
        if (other == null) return false;

        if (other instanceof Place) {
            final Place otherPlace = (Place)other;

            return getId() == otherPlace.getId();
        }

        return false;
    }

    /**
     * Mutable holder with public fields: fill them, then call build. The defaults are empty
     * forecast arrays, DEFAULT_CONVERTER, a position of 0,0 and an empty name.
     */
    public static class Builder extends Observation.Builder {
        public DateTime         date;
        public String           provider2;
        public String           city;
        public String           state;
        public String           countryCode;
        public String           countryName;
        public String           windDirection;
        public int              windSpeed;
        public int              humidity;
        public float            pressure;
        public int              visibility;
        public DateTime         sunrise;
        public DateTime         sunset;
        public int              temperature;
        public int              conditionCode;
        public int              high;
        public int              low;
        public DailyForecast[]  dailyForecasts    = CurrentConditions.EMPTY_DAILY;
        public HourlyForecast[] hourlyForecasts   = CurrentConditions.EMPTY_HOURLY;
        public UnitConverter   converter         = CurrentConditions.DEFAULT_CONVERTER;
        public float            latitude          = 0.0f;
        public float            longitude         = 0.0f;
        public String           name              = "";

        /**
         * Takes only id and timestamp from the observation; status and provider keep the
         * Observation.Builder defaults unless set afterwards.
         */
        public Builder(final Observation observation) {
            super(observation.id, observation.timestamp);
        }

        /**
         * Copies every field, with the forecast arrays copied by reference; build then makes fresh
         * arrays, so the new report does not share arrays with cc.
         */
        public Builder(final CurrentConditions cc) {
            super(cc);

            date = cc.date;
            provider2 = cc.provider2;
            city = cc.city;
            state = cc.state;
            countryCode = cc.countryCode;
            countryName = cc.countryName;
            windDirection = cc.windDirection;
            windSpeed = cc.windSpeed;
            humidity = cc.humidity;
            visibility = cc.visibility;
            pressure = cc.pressure;
            sunrise = cc.sunrise;
            sunset = cc.sunset;
            temperature = cc.temperature;
            conditionCode = cc.conditionCode;
            high = cc.high;
            low = cc.low;
            dailyForecasts = cc.dailyForecasts;
            hourlyForecasts = cc.hourlyForecasts;
            converter = cc.converter;
            latitude = cc.latitude;
            longitude = cc.longitude;
            name = cc.name;
        }

        /**
         * Same effect as the inherited method. Because the declared return type is
         * Observation.Builder, a chain that also calls setPlace must call setPlace first.
         */
        @Override
        public Observation.Builder setStatus(final int status) {
            this.status = status;
            return this;
        }

        @Override
        public Observation.Builder setProvider(final String provider) {
            this.provider = provider;
            return this;
        }

        /**
         * Takes name and coordinates from any Place but not its id, which comes from the
         * Observation.Builder constructor.
         */
        public Builder setPlace(final Place place) {
            this.name = place.getName();
            this.latitude = place.getLatitude();
            this.longitude = place.getLongitude();
            return this;
        }

        @Override
        public CurrentConditions build() { return new CurrentConditions(this); }
    }
}
