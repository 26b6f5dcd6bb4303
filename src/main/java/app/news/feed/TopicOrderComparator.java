/*
 * Orders locations by their position in a given list, matched with equals through indexOf;
 * locations absent from the list get index -1 and so sort before every listed one.
 */
package app.news.feed;

import app.weather.model.Location;
import java.util.Comparator;
import java.util.List;

public class TopicOrderComparator implements Comparator<Location> {
    public final List<Location> order;

    public TopicOrderComparator(NewsFeedManager newsFeed, List<Location> order) {
        this.order = order;
    }

    @Override
    public int compare(final Location first, final Location second) {
        final int firstIndex = order.indexOf(first);
        final int secondIndex = order.indexOf(second);
        return Integer.valueOf(firstIndex).compareTo(Integer.valueOf(secondIndex));
    }
}
