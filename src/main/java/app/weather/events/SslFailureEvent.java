/*
 * Routes an SSLException raised while loading a location to its own callback: visit casts the
 * handler to LocationTask.LocationListener and calls onSslFailure, so TLS failures reach listeners
 * separately from the generic onFailure path.
 */
package app.weather.events;

import app.news.feed.WeakListenerList;
import app.weather.model.Location;
import app.weather.net.LocationTask;

import javax.net.ssl.SSLException;

public class SslFailureEvent implements WeakListenerList.ItemVisitor {
    public final Location location;
    public final SSLException error;

    public SslFailureEvent(NewsFeedFetcher runner, Location location, SSLException error) {

        this.location = location;
        this.error = error;
    }

    @Override          // WeakListenerList$ItemVisitor
    public void visit(Object handler) {

        ((LocationTask.LocationListener) handler).onSslFailure(this.location, this.error);
    }
}
