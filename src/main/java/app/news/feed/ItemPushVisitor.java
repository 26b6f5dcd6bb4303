/*
 * Delivers one fixed Weather to each visited listener via onNewsFeedChanged; the constructor
 * ignores its listener argument, and visited items must be EventBroadcasters for the cast to
 * succeed.
 */
package app.news.feed;

import app.weather.model.Weather;
import app.ui.settings.EventBroadcaster;

public class ItemPushVisitor implements WeakListenerList.ItemVisitor<NewsFeedManager.FeedMarker> {
    public final Weather item;

    public ItemPushVisitor(NewsFeedManager.NewsSourceListener newsSourceListener, Weather item) {
        this.item = item;
    }

    @Override
    public void visit(NewsFeedManager.FeedMarker item) {
        ((EventBroadcaster) item).onNewsFeedChanged(this.item);
    }
}
