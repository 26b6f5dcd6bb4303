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
    public int compare(final Location location2, final Location location22) {
        // indexOf uses equals. A location missing from order gets -1 and sorts ahead of every
        // listed one.
        final int i = order.indexOf(location2);
        final int i2 = order.indexOf(location22);
        return Integer.valueOf(i).compareTo(Integer.valueOf(i2));
    }
}
