package app.weather.net;

import app.weather.model.Location2;

import java.util.Collection;

public interface LocationTask extends Task {

    /**
     * Reports a failure for one location together with its cause.
     */
    interface LocationListener2 {
        void onFailure          (final Location2 location, final Exception exception);
    }

    void setListener(final LocationListener2 locationListener);

    void setLocations(final Collection<Location2> locations);
}
