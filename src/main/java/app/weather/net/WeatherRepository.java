package app.weather.net;

import app.weather.model2.CurrentConditions;
import app.weather.model2.Observation;

/**
 * The weather cache: WeatherDao implements it.
 */
public interface WeatherRepository {

    /**
     * The cached conditions for the observation's id.
     */
    CurrentConditions getWeather(final Observation observation);

    /**
     * Replaces the cached conditions and forecasts for the weather's id.
     */
    void updateCache(final CurrentConditions weather);
}
