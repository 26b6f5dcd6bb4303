/*
 * Reports any Throwable from loading a location through LocationTask.LocationListener.onFailure,
 * which takes an Exception, so visit wraps the stored throwable in a new Exception whose cause is
 * the original.
 */
package app.weather.events;

import app.news.feed.WeakListenerList;
import app.weather.model.Location;
import app.weather.net.LocationTask;

public class ThrowableEvent implements WeakListenerList.ItemVisitor {
    public final Location location;
    public final Throwable throwable;


    public ThrowableEvent(NewsFeedFetcher runner, Location location, Throwable error) {
        this.location = location;
        this.throwable = error;
    }

    @Override          // WeakListenerList$ItemVisitor
    public void visit(Object handler) {

        ((LocationTask.LocationListener) handler).onFailure(this.location, new Exception(throwable));
    }
}
