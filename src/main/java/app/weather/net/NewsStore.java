package app.weather.net;

import app.weather.model.HourlyForecast;
import app.weather.model.Location;
import app.weather.model.Weather;

import java.util.Collection;
import java.util.List;

/**
 * The news cache: NewsDao implements it. Topics are matched by name.
 */
public interface NewsStore {

    /**
     * Every stored topic.
     */
    Collection<Location> getNewsTopics();

    /**
     * Stores the topics and returns only those that were not stored before.
     */
    Collection<Location> putNewsTopics(Collection<Location> topics);

    /**
     * Removes the topics with their feeds and items; true when anything was removed.
     */
    boolean removeNewsTopics(Collection<Location> topics);

    /**
     * The stored feeds of the topics, with their items, in topic order.
     */
    List<Weather> getNewsFeedsForTopics(List<Location> topics);

    /**
     * The stored items of the topics.
     */
    Collection<HourlyForecast> getNewsItemsForTopics(Collection<Location> topics);

    void deleteNewsTopic(Location topic);

    /**
     * Replaces the stored feed of the same name and returns the stored copy.
     */
    Weather setNewsFeed(Weather newsFeed);
}
