package app.weather.events;

import app.news.feed.NewsFeedManager;
import app.news.feed.WeakListenerList;
import app.weather.model.Location2;

public class LocationEvent implements WeakListenerList.ItemVisitor {
    public final Location2 location;

    public LocationEvent(NewsFeedFetcher runner, Location2 location) {
        this.location = location;
    }

    @Override          // WeakListenerList$ItemVisitor
    public void visit(Object handler) {

        ((NewsFeedManager.NewsSourceListener) handler).onLoading(this.location);
    }
}
