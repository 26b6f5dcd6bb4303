/*
 * Task that works on a collection of locations and reports failures to a listener.
 */
package app.weather.net;

import app.weather.model.Location;

import java.net.UnknownHostException;
import java.util.Collection;

import javax.net.ssl.SSLException;

public interface LocationTask extends Task {

    /**
     * Implementers need only onFailure, because the three typed callbacks fall back to it by
     * default. Any of them can be overridden to handle SSL errors, API errors with their code, or
     * unknown hosts separately.
     */
    interface LocationListener {
        void onFailure          (final Location location, final Exception exception);

        default void onSslFailure(final Location location, final SSLException exception) {
            onFailure(location, exception);
        }

        default void onApiFailure(final Location location, final ApiException exception) {
            onFailure(location, exception);
        }

        default void onUnknownHost(final Location location, final UnknownHostException exception) {
            onFailure(location, exception);
        }
    }

    void setListener(final LocationListener locationListener);

    void setLocations(final Collection<Location> locations);
}
