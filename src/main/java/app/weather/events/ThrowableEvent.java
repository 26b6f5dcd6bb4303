package app.weather.events;

import app.news.feed.WeakListenerList;
import app.weather.model.Location2;
import app.weather.net.LocationTask;

public class ThrowableEvent implements WeakListenerList.ItemVisitor {
    public final Location2 location;
    public final Throwable throwable;


    public ThrowableEvent(NewsFeedFetcher runner, Location2 location, Throwable error) {
        this.location = location;
        this.throwable = error;
    }

    @Override          // WeakListenerList$ItemVisitor
    public void visit(Object handler) {

        ((LocationTask.LocationListener2) handler).onFailure(this.location, new Exception(throwable));
    }
}
