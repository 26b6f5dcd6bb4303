/*
 * Stores one day's forecast, built through the nested Builder. High and low are kept raw and
 * mapped through the converter on each getHigh or getLow call, while the weather code and date are
 * returned as stored.
 */
package app.weather.model2;

import app.news.feed2.UnitConverter;

import java.io.Serializable;

import org.joda.time.LocalDate;

public class DailyForecast implements Forecast, Serializable {
    /**
     * Has no getter; it is only carried over by Builder's copy constructor.
     */
    protected final long        timestamp;

    protected final LocalDate   date;
    protected final int         weatherCode;
    protected final int         high;
    protected final int         low;

    /**
     * Protected, so same-package code such as CurrentConditions reads it directly to compare it
     * with its own converter.
     */
    protected   final UnitConverter  converter;

    private DailyForecast(final Builder builder) {
        timestamp   = builder.timestamp;

        date        = builder.date;
        high        = builder.high;
        low         = builder.low;
        weatherCode = builder.weatherCode;
        converter   = builder.converter;
    }

    public int getWeatherCode() { return weatherCode; }

    public LocalDate getDate() { return date; }

    public int getHigh() { return converter.convertTemperature(high); }

    public int getLow() { return converter.convertTemperature(low); }

    public static class Builder {
        protected           long            timestamp;

        public              LocalDate       date;
        public              int             high;
        public              int             low;
        public              int             weatherCode;

        /**
         * Protected, so code outside this package and subclasses cannot set it or timestamp. A
         * no-arg builder from there keeps timestamp 0 and DEFAULT_CONVERTER.
         */
        protected UnitConverter converter       = CurrentConditions.DEFAULT_CONVERTER;

        public Builder() {
            // default
        }

        /**
         * Copy constructor used to rebuild a forecast under another converter: change converter,
         * then build.
         */
        public Builder(final DailyForecast df) {
            timestamp   = df.timestamp;

            date        = df.date;
            high        = df.high;
            low         = df.low;
            weatherCode = df.weatherCode;
            converter   = df.converter;
        }

        public DailyForecast build() { return new DailyForecast(this); }
    }
}
