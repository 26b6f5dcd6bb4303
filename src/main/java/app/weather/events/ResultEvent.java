/*
 * Delivers an API error for a location: visit casts the handler a WeakListenerList passes in to
 * LocationTask.LocationListener and calls onApiFailure with the stored location and ApiException,
 * apart from the generic onFailure path.
 */
package app.weather.events;

import app.news.feed.WeakListenerList;
import app.weather.model.Location;
import app.weather.net.ApiException;
import app.weather.net.LocationTask;

public class ResultEvent implements WeakListenerList.ItemVisitor {
    public final Location location;
    public final ApiException result;

    public ResultEvent(NewsFeedFetcher runner, Location location, ApiException result) {
        this.location = location;
        this.result = result;
    }

    @Override          // WeakListenerList$ItemVisitor
    public void visit(Object handler) {

        ((LocationTask.LocationListener) handler).onApiFailure(this.location, this.result);
    }
}
