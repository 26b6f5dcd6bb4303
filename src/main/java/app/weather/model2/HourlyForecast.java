/*
 * Stores one hour's forecast, built through the nested Builder. Temperature, wind speed and
 * visibility are held raw and passed through the converter on every getter call, while humidity,
 * condition code and wind direction are returned as stored. CurrentConditions reads getConverter
 * and rebuilds an instance through the copying Builder and setConverter when the units must match
 * its own.
 */
package app.weather.model2;

import app.news.feed2.UnitConverter;

import java.io.Serializable;

import org.joda.time.DateTime;

public class HourlyForecast implements Forecast, UnitAware, Serializable, Cloneable {
    public final    DateTime        time;
    /**
     * Private with no getter; kept so the copy constructor can carry it over.
     */
    private final   long            timestamp;
    public final    int             conditionCode;
    public final    int             temperature;
    private final   int             windSpeed;
    private final   String          windDirection;
    public final    int             visibility;
    public final    int             humidity;
    /**
     * Reading the public temperature or visibility fields directly bypasses this converter, which
     * only the getters apply.
     */
    public final    UnitConverter  converter;

    private HourlyForecast(final Builder builder) {
        timestamp       = builder.timestamp;
        time            = builder.time;
        temperature     = builder.temperature;
        windSpeed       = builder.windSpeed;
        windDirection   = builder.windDirection;
        visibility      = builder.visibility;
        humidity        = builder.humidity;
        conditionCode   = builder.conditionCode;
        converter       = builder.converter;
    }

    /**
     * Field-by-field shallow copy: the clone shares the same DateTime, String and converter
     * objects as the source.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        }
        catch (final Exception e) {
            return null;
        }
    }

    public int getTemperature() { return converter.convertTemperature(temperature); }

    public int getHumidity() { return humidity; }

    public int getVisibility() { return converter.convertPrecipitation(visibility); }

    @Override
    public UnitConverter getConverter() { return converter; }

    @Override
    public int getWindSpeed() { return converter.convertWindSpeed(windSpeed); }

    @Override
    public String getWindDirection() { return windDirection; }

    public static class Builder {
        /**
         * Set only by the copy constructor or same-package code; otherwise it stays 0.
         */
        protected long              timestamp;
        public    DateTime          time;
        public    int               temperature;
        public    int               windSpeed;
        public    String            windDirection;
        public    int               humidity;
        public    int               conditionCode;
        public    int               visibility      = 0;
        public    UnitConverter    converter       = CurrentConditions.DEFAULT_CONVERTER;

        public Builder() {
            // default
        }

        /**
         * Reads the private fields of hf, which Java allows because Builder is nested inside
         * HourlyForecast.
         */
        public Builder(final HourlyForecast hf) {
            timestamp       = hf.timestamp;
            time            = hf.time;
            temperature     = hf.temperature;
            windSpeed       = hf.windSpeed;
            windDirection   = hf.windDirection;
            visibility      = hf.visibility;
            humidity        = hf.humidity;
            conditionCode   = hf.conditionCode;
            converter       = hf.converter;
        }

        public Builder setConverter(final UnitConverter converter) {
            this.converter = converter;
            return this;
        }

        public HourlyForecast build() { return new HourlyForecast(this); }
    }
}
