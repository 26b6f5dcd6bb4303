package app.news.feed;

import app.weather.model.Location2;
import java.util.Comparator;
import java.util.List;

public class TopicOrderComparator implements Comparator<Location2> {
    public final List<Location2> order;

    public TopicOrderComparator(NewsFeedManager newsFeed, List<Location2> order) {
        this.order = order;
    }

    @Override
    public int compare(final Location2 location2, final Location2 location22) {
        // indexOf uses equals. A location missing from order gets -1 and sorts ahead of every
        // listed one.
        final int i = order.indexOf(location2);
        final int i2 = order.indexOf(location22);
        return Integer.valueOf(i).compareTo(Integer.valueOf(i2));
    }
}
