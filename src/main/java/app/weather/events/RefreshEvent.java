/*
 * Applies a freshly fetched Weather to a news source's feed: visit merges it with the item its
 * feed manager already holds, writes the merged value back to the store, then pushes the item read
 * back for the fetch's update time to every listener of that feed manager.
 */
package app.weather.events;

import app.news.feed.NewsFeedManager;
import app.news.feed.ItemPushVisitor;
import app.news.feed.WeakListenerList;
import app.weather.model.Weather;

public class RefreshEvent implements WeakListenerList.ItemVisitor {
    public final Weather weather;

    public RefreshEvent(NewsFeedFetcher runner, Weather weather) {
        this.weather = weather;
    }

    @Override          // WeakListenerList$ItemVisitor
    public void visit(Object handler) {

        NewsFeedManager.NewsSourceListener source = ((NewsFeedManager.NewsSourceListener) handler);
        Weather.WeatherBuilder builder = new Weather.WeatherBuilder(NewsFeedManager.loadItem(source.feedManager, this.weather));
        // The merged value records the fetched weather as both its previous and its base value.
        builder.previous = this.weather;
        // The stored feed is read at a later time than the fetch; the fetched status and time win.
        builder.updateTime = this.weather.updateTime;
        builder.baseWeather = this.weather;

        builder.setSortHourly(true);
        Weather refreshed = new Weather(builder);
        source.feedManager.store.setNewsFeed(refreshed);
        Weather current = source.feedManager.getItemsBeforeTopic(this.weather, this.weather.updateTime);
        source.feedManager.listeners.forEachLive(new ItemPushVisitor(source, current));
    }
}
