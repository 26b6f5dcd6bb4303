/*
 * Carries an Observation reporting a failed fetch; OpenWeatherSource.notifyResult passes it to
 * forEachLive, and visit casts each listener to WeatherTask.WeatherListener and calls
 * onObservation with it.
 */
package app.weather.source;

import app.news.feed.WeakListenerList;
import app.weather.model2.Observation;
import app.weather.net.WeatherTask;

public class WeatherUpdateNotifier implements WeakListenerList.ItemVisitor {
    public final Observation observation;

    public WeatherUpdateNotifier(OpenWeatherSource openWeatherSource, Observation observation) {
        this.observation = observation;
    }

    @Override          // WeakListenerList$ItemVisitor
    public void visit(Object listener) {

        ((WeatherTask.WeatherListener) listener).onObservation(this.observation);
    }
}
