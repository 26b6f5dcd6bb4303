package app.news.weather;

import app.weather.model.Location2;

import java.util.Arrays;
import java.util.Collection;

public interface NewsTopics {
    Collection<Location2> TOPICS = Arrays.asList(
            new Location2.LocationBuilder("Top Stories").build(),
            new Location2.LocationBuilder("World").build(),
            new Location2.LocationBuilder("Nation").build(),
            new Location2.LocationBuilder("Business").build(),
            new Location2.LocationBuilder("Science").build(),
            new Location2.LocationBuilder("Technology").build(),
            new Location2.LocationBuilder("Entertainment").build(),
            new Location2.LocationBuilder("Sports").build(),
            new Location2.LocationBuilder("Health").build()
    );
}
