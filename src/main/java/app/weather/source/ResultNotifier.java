/*
 * Signals the start of a fetch: OpenWeatherSource.fetchWeather visits every listener with it
 * before any request, and visit calls onStartUpdate on the handler as a
 * WeatherController.WeatherLoadListener.
 */
package app.weather.source;

import app.news.feed.WeakListenerList;
import app.news.feed.WeatherController;
import app.weather.model2.Observation;

public class ResultNotifier implements WeakListenerList.ItemVisitor {
    public final Observation result;

    public ResultNotifier(OpenWeatherSource openWeatherSource, Observation result) {

        this.result = result;
    }

    @Override          // WeakListenerList$ItemVisitor
    public void visit(Object handler) {

        ((WeatherController.WeatherLoadListener) handler).onStartUpdate(this.result);
    }
}
