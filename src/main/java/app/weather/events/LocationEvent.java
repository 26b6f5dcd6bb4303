/*
 * Announces that a location has started loading: visit casts each handler to
 * NewsFeedManager.NewsSourceListener and calls onLoading with the stored location, so other
 * handler types throw ClassCastException.
 */
package app.weather.events;

import app.news.feed.NewsFeedManager;
import app.news.feed.WeakListenerList;
import app.weather.model.Location;

public class LocationEvent implements WeakListenerList.ItemVisitor {
    public final Location location;

    public LocationEvent(NewsFeedFetcher runner, Location location) {
        this.location = location;
    }

    @Override          // WeakListenerList$ItemVisitor
    public void visit(Object handler) {

        ((NewsFeedManager.NewsSourceListener) handler).onLoading(this.location);
    }
}
