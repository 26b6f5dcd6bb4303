/*
 * Task that reports weather progress through a listener: the start notice and observations pass an
 * Observation, and a finished result arrives as CurrentConditions.
 */
package app.weather.net;

import app.weather.model2.CurrentConditions;
import app.weather.model2.Observation;
import app.weather.model2.Place;

public interface WeatherTask extends Task {

    interface WeatherListener {
        void onStartUpdate(final Observation observation);

        void onSuccess(final CurrentConditions weather);

        void onObservation(final Observation observation);
    }

    void setListener(final WeatherListener listener);

    void deliver(final Place p, final Observation o);
}
