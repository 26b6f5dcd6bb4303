/*
 * Passes the stored Weather to each visited listener's onNewsFeedChanged; the manager argument is
 * unused, and a listener that is not an EventBroadcaster makes the cast throw.
 */
package app.news.feed;

import app.weather.model.Weather;
import app.ui.settings.EventBroadcaster;

public class ItemUpdateVisitor implements WeakListenerList.ItemVisitor<NewsFeedManager.FeedMarker> {
    public final Weather newsItem;

    public ItemUpdateVisitor(NewsFeedManager feedManager, Weather newsItem) {
        this.newsItem = newsItem;
    }

    @Override
    public void visit(NewsFeedManager.FeedMarker item) {
        ((EventBroadcaster) item).onNewsFeedChanged(newsItem);
    }
}
