/*
 * Fixed set of news topics the service accepts, each a Location built from its name alone.
 * NewsWeatherService.splitRequests tests each requested topic with contains, so only a Location
 * equal to one of these nine passes.
 */
package app.news.weather;

import app.weather.model.Location;

import java.util.Arrays;
import java.util.Collection;

public interface NewsTopics {
    Collection<Location> TOPICS = Arrays.asList(
            new Location.LocationBuilder("Top Stories").build(),
            new Location.LocationBuilder("World").build(),
            new Location.LocationBuilder("Nation").build(),
            new Location.LocationBuilder("Business").build(),
            new Location.LocationBuilder("Science").build(),
            new Location.LocationBuilder("Technology").build(),
            new Location.LocationBuilder("Entertainment").build(),
            new Location.LocationBuilder("Sports").build(),
            new Location.LocationBuilder("Health").build()
    );
}
