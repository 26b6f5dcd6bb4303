package app.weather.model2;

/**
 * Marks the weather values: current conditions and the daily and hourly forecasts. Declares no
 * members.
 */
public interface Forecast {
}
