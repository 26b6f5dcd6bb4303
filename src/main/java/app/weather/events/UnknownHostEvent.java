/*
 * Sends a failed host lookup for a location to listeners: visit casts each visited handler to
 * LocationTask.LocationListener and passes the location and UnknownHostException to onUnknownHost,
 * separate from the generic onFailure callback.
 */
package app.weather.events;

import app.news.feed.WeakListenerList;
import app.weather.model.Location;
import app.weather.net.LocationTask;

import java.net.UnknownHostException;

public class UnknownHostEvent implements WeakListenerList.ItemVisitor {
    public final Location location;
    public final UnknownHostException error;

    public UnknownHostEvent(NewsFeedFetcher runner, Location location, UnknownHostException error) {

        this.location = location;
        this.error = error;
    }

    @Override          // WeakListenerList$ItemVisitor
    public void visit(Object handler) {

        ((LocationTask.LocationListener) handler).onUnknownHost(this.location, this.error);
    }
}
