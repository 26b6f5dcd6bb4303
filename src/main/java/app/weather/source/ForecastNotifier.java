/*
 * Delivers a finished CurrentConditions: OpenWeatherSource passes one to forEachLive only after
 * all three of its requests succeed, and visit casts each handler to
 * WeatherController.WeatherLoadListener and calls onSuccess.
 */
package app.weather.source;

import app.news.feed.WeakListenerList;
import app.news.feed.WeatherController;
import app.weather.model2.CurrentConditions;

public class ForecastNotifier implements WeakListenerList.ItemVisitor {
    public final CurrentConditions forecast;

    public ForecastNotifier(OpenWeatherSource openWeatherSource, CurrentConditions forecast) {

        this.forecast = forecast;
    }

    @Override          // WeakListenerList$ItemVisitor
    public void visit(Object handler) {

        ((WeatherController.WeatherLoadListener) handler).onSuccess(this.forecast);
    }
}
