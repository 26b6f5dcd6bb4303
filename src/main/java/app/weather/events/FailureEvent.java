/*
 * Holds a failed location with its exception; visit casts each visited handler to
 * LocationTask.LocationListener and reports the pair through onFailure, the same callback
 * ExceptionEvent uses.
 */
package app.weather.events;

import app.news.feed.WeakListenerList;
import app.weather.model.Location;
import app.weather.net.LocationTask;

public class FailureEvent implements WeakListenerList.ItemVisitor {
    public final Location location;
    public final Exception error;

    public FailureEvent(NewsFeedFetcher runner, Location location, Exception error) {

        this.location = location;
        this.error = error;
    }

    @Override          // WeakListenerList$ItemVisitor
    public void visit(Object handler) {
        ((LocationTask.LocationListener) handler).onFailure(this.location, this.error);
    }
}
