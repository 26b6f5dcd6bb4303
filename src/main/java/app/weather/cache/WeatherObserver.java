/*
 * A marker interface with no methods; implementing it adds no obligations.
 */
package app.weather.cache;

public interface WeatherObserver {
}
