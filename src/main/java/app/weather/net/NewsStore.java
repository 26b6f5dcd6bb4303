package app.weather.net;

import app.weather.model.HourlyForecast;
import app.weather.model.Location2;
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
    Collection<Location2> getNewsTopics();

    /**
     * Stores the topics and returns only those that were not stored before.
     */
    Collection<Location2> putNewsTopics(Collection<Location2> topics);

    /**
     * Removes the topics with their feeds and items; true when anything was removed.
     */
    boolean removeNewsTopics(Collection<Location2> topics);

    /**
     * The stored feeds of the topics, with their items, in topic order.
     */
    List<Weather> getNewsFeedsForTopics(List<Location2> topics);

    /**
     * The stored items of the topics.
     */
    Collection<HourlyForecast> getNewsItemsForTopics(Collection<Location2> topics);

    void deleteNewsTopic(Location2 topic);

    /**
     * Replaces the stored feed of the same name and returns the stored copy.
     */
    Weather setNewsFeed(Weather newsFeed);
}
