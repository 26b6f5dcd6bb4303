/*
 * Raw comparator that sorts HourlyForecast objects by time, newest first, with entries lacking a
 * time placed last; any other object type fails the cast.
 */
package app.weather.model;

import java.util.Comparator;

import org.joda.time.DateTime;

public class ForecastComparator implements Comparator {

    public ForecastComparator(Weather weather) {
    }

    @Override
    public int compare(Object object1, Object object2) {
        HourlyForecast forecast1 = ((HourlyForecast) object1);
        DateTime time = forecast1.time;
        HourlyForecast forecast2 = ((HourlyForecast) object2);
        DateTime time2 = forecast2.time;
        // Orders by time, latest first. Forecasts without a time come last.
        if (time == null || time2 == null) {
            return time == null ? (time2 == null ? 0 : 1) : -1;
        }
        // The arguments are swapped to reverse the natural order, so an entry at 11:00 sorts
        // before one at 10:00.
        return time2.compareTo(time);
    }
}
