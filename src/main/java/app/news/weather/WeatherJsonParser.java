/*
 * Turns the forecast arrays of the weather JSON object into DailyForecast and HourlyForecast
 * arrays. It also holds the date formats and logger that NewsWeatherService uses for the
 * current-conditions fields. Both parsers return an empty array when their array is missing or
 * empty, and also when any entry has a missing or mistyped field.
 */
package app.news.weather;

import java.util.TimeZone;

import app.weather.model2.DailyForecast;
import app.weather.model2.HourlyForecast;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherJsonParser {
    public static final Logger LOG = LoggerFactory.getLogger(WeatherJsonParser.class);

    /**
     * The pattern has no offset, so every timestamp is read as UTC. Callers convert it to the
     * default zone themselves.
     */
    public static final DateTimeFormatter DATE_TIME_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ss").withOffsetParsed().withZoneUTC();
    /**
     * Used only for day dates, which are reduced to a LocalDate, so time of day and zone play no
     * part in the result.
     */
    public static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd");

    public static DailyForecast[] parseDailyForecasts(JSONObject weatherJsonObject) {
        // Starting from an empty array means a missing "dailyForecasts" key yields length zero,
        // never null.
        DailyForecast[] dailyForecastArray = new DailyForecast[0];
        try {
            JSONArray dailyForecasts = weatherJsonObject.optJSONArray("dailyForecasts");
            if (dailyForecasts != null && dailyForecasts.length() > 0) {
                dailyForecastArray = new DailyForecast[dailyForecasts.length()];
                for (int i=0; i<dailyForecasts.length(); i++) {
                    JSONObject dailyForecast = dailyForecasts.getJSONObject(i);
                    DailyForecast.Builder builder = new DailyForecast.Builder();
                    builder.date = DATE_FORMAT.parseDateTime(dailyForecast.getString("date")).toLocalDate();
                    builder.high = dailyForecast.getInt("high");
                    builder.low = dailyForecast.getInt("low");
                    // The JSON key is conditionCode, but it is stored as weatherCode.
                    builder.weatherCode = dailyForecast.getInt("conditionCode");
                    dailyForecastArray[i] = builder.build();
                }
            }
        } catch (JSONException e) {
            // A JSONException in any entry discards the entries already built. A date that does
            // not match the pattern throws IllegalArgumentException instead, which is not caught
            // here and reaches the caller.
            LOG.error("JSONException caught: " + e.getMessage());
            e.printStackTrace();
            dailyForecastArray = new DailyForecast[0];
        }
        return dailyForecastArray;
    }

    public static HourlyForecast[] parseHourlyForecasts(JSONObject weatherJsonObject) {
        HourlyForecast[] hourlyForecastArray = new HourlyForecast[0];
        try {
            JSONArray hourlyForecasts = weatherJsonObject.optJSONArray("hourlyForecasts");
            if (hourlyForecasts != null && hourlyForecasts.length() > 0) {
                hourlyForecastArray = new HourlyForecast[hourlyForecasts.length()];
                for (int i=0; i<hourlyForecasts.length(); i++) {
                    JSONObject hourlyForecast = hourlyForecasts.getJSONObject(i);

                    HourlyForecast.Builder builder = new HourlyForecast.Builder();
                    // Each hourly timestamp is read as UTC and shifted to the JVM default zone,
                    // like the current-conditions times.
                    builder.time = DATE_TIME_FORMAT.parseDateTime(hourlyForecast.getString("timestamp"))
                            .withZone(DateTimeZone.forTimeZone(TimeZone.getDefault()));
                    builder.temperature = hourlyForecast.getInt("temperature");
                    builder.windSpeed = hourlyForecast.getInt("windSpeed");
                    builder.windDirection = hourlyForecast.getString("windDirection");
                    builder.visibility = hourlyForecast.getInt("chanceOfPrecipitation");
                    builder.humidity = hourlyForecast.getInt("humidity");
                    hourlyForecastArray[i] = builder.build();
                }
            }
        } catch (JSONException e) {
            // As with daily forecasts, one bad entry empties the whole result. Date format errors
            // are not caught here and reach the caller.
            LOG.error("JSONException caught: " + e.getMessage());
            e.printStackTrace();
            hourlyForecastArray = new HourlyForecast[0];
        }
        return hourlyForecastArray;
    }

}
