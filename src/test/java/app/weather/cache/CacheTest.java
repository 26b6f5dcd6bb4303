/*
 * Exercises the cache DAOs through their getInstance singletons on Robolectric's application.
 * NewsDao stores two topics and a feed with one item and reads them back per topic. WeatherDao
 * caches current conditions with daily and hourly forecasts. FilterDao and CustomTopicDao add
 * entries and remove them by the ids they return. The two static helpers turn result lists into
 * names, so membership is checked without caring what else the database already holds.
 */
package app.weather.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.news.feed2.MetricUnits;
import app.weather.model.Category;
import app.weather.model.CityLocation;
import app.weather.model.HourlyForecast;
import app.weather.model.Location;
import app.weather.model.Weather;
import app.weather.model2.CurrentConditions;
import app.weather.model2.DailyForecast;
import app.weather.model2.Observation;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The news and weather caches as the refresh jobs fill them and the screens read them.
@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void newsFeedIsStoredWithItsItemsAndReadBackPerTopic() {
        NewsDao dao = NewsDao.getInstance(context);
        // The nanoTime suffix makes both topic names new to the database, which the first
        // putNewsTopics call needs in order to report two additions.
        Location world = new Location.LocationBuilder("world-" + System.nanoTime()).build();
        Location sports = new Location.LocationBuilder("sports-" + System.nanoTime()).build();

        // putNewsTopics returns the topics it actually added: both on the first call, none when
        // the same two are put again.
        assertEquals(2, dao.putNewsTopics(Arrays.asList(world, sports)).size());
        assertTrue(dao.putNewsTopics(Arrays.asList(world, sports)).isEmpty());
        // Read before any item exists, this feed is kept to show later that a stored feed no
        // longer equals it.
        Weather empty = dao.getNewsFeedsForTopics(Collections.singletonList(world)).get(0);

        DateTime time = new DateTime(2024, 3, 1, 12, 0);
        HourlyForecast item = new HourlyForecast.HourlyForecastBuilder("Rivers rise")
                .setUrl("https://example.org/rivers").setTime(time).build();
        Weather.WeatherBuilder feed = new Weather.WeatherBuilder(world);
        feed.setHourlyForecasts(Collections.singletonList(item)).setType(200).setUpdateTime(1234L);
        // The feed built on the world topic carries the item, type 200 and update time 1234, and
        // each of these must survive the round trip.
        dao.setNewsFeed(new Weather(feed));

        // Feeds come back in the order the topics were asked for; sports has no stored items, so
        // its list is empty.
        List<Weather> feeds = dao.getNewsFeedsForTopics(Arrays.asList(world, sports));
        assertEquals(2, feeds.size());
        assertEquals(world.name, feeds.get(0).name);
        assertEquals(200, feeds.get(0).type);
        assertEquals(1234L, feeds.get(0).updateTime);
        HourlyForecast read = feeds.get(0).getHourlyForecasts().get(0);
        assertEquals("Rivers rise", read.text);
        assertEquals("https://example.org/rivers", read.url);
        assertEquals(time.getMillis(), read.time.getMillis());
        assertTrue(feeds.get(1).getHourlyForecasts().isEmpty());
        assertFalse(feeds.get(0).equals(empty));
        // A topic and the feed read for it collapse to one HashSet element, so their equals and
        // hashCode agree across the two types.
        assertEquals(1, new HashSet<>(Arrays.asList(world, feeds.get(0))).size());
        assertEquals(feeds.get(0), dao.getNewsFeedsForTopics(Collections.singletonList(world)).get(0));
        assertEquals(1, dao.getNewsItemsForTopics(Collections.singletonList(world)).size());
    }

    @Test
    public void weatherIsCachedWithDailyAndHourlyForecasts() {
        // Stored under an Observation built from 1 and 99L; the read below builds its Observation
        // from 1 alone and still finds this entry.
        CurrentConditions.Builder b = new CurrentConditions.Builder(new Observation.Builder(1, 99L).build());
        b.provider2 = "world";
        b.city = "Lyon";
        b.countryName = "France";
        b.countryCode = "FR";
        b.latitude = 45.75f;
        b.longitude = 4.85f;
        b.temperature = 68;
        b.high = 72;
        b.low = 55;
        b.conditionCode = 116;
        b.humidity = 40;
        b.pressure = 1013.5f;
        b.windSpeed = 9;
        b.windDirection = "NW";
        DailyForecast.Builder day = new DailyForecast.Builder();
        day.date = new LocalDate(2024, 3, 1);
        day.high = 72;
        day.low = 55;
        day.weatherCode = 113;
        b.dailyForecasts = new DailyForecast[]{day.build()};
        app.weather.model2.HourlyForecast.Builder hour = new app.weather.model2.HourlyForecast.Builder();
        hour.time = new DateTime(2024, 3, 1, 13, 0);
        hour.temperature = 70;
        hour.visibility = 30;
        hour.conditionCode = 176;
        b.hourlyForecasts = new app.weather.model2.HourlyForecast[]{hour.build()};

        WeatherDao dao = WeatherDao.getInstance(context);
        dao.updateCache(b.build());
        CurrentConditions read = dao.getWeather(new Observation.Builder(1).build());

        assertEquals("Lyon", read.city);
        assertEquals("world", read.provider2);
        assertEquals(68, read.temperature);
        assertEquals(116, read.conditionCode);
        // Pressure is a float, so it is compared within 0.001.
        assertEquals(1013.5f, read.pressure, 0.001f);
        assertEquals("NW", read.getWindDirection());
        assertEquals(1, read.dailyForecasts.length);
        assertEquals(new LocalDate(2024, 3, 1), read.dailyForecasts[0].getDate());
        assertEquals(113, read.dailyForecasts[0].getWeatherCode());
        assertEquals(1, read.hourlyForecasts.length);
        assertEquals(hour.time.getMillis(), read.hourlyForecasts[0].time.getMillis());
        assertEquals(30, read.hourlyForecasts[0].visibility);
        assertEquals(176, read.hourlyForecasts[0].conditionCode);

        // Copying the read conditions with the metric converter changes what the getters report:
        // 68 °F gives (68 − 32) × 5 / 9 = 20, and the high of 72 gives 22.2, reported as 22.
        CurrentConditions.Builder metric = new CurrentConditions.Builder(read);
        metric.converter = MetricUnits.metric;
        CurrentConditions celsius = metric.build();
        assertEquals(20, celsius.getTemperature());
        assertEquals(22, celsius.getHigh());
    }

    @Test
    public void filtersAndCustomTopicsAreAddedAndRemoved() {
        FilterDao filters = FilterDao.getInstance(context);
        // addFilter returns the stored Category, whose id is what removeFilter takes; the check
        // goes by name because other filters may already be present.
        Category filter = filters.addFilter(new Category("paywall.example"));
        assertTrue(names(filters.getAllFilters()).contains("paywall.example"));
        filters.removeFilter(filter.id);
        assertFalse(names(filters.getAllFilters()).contains("paywall.example"));

        CustomTopicDao topics = CustomTopicDao.getInstance(context);
        // Same pattern for custom topics: the returned CityLocation supplies the cityId for
        // removeTopic.
        CityLocation topic = topics.addTopic(new CityLocation.CityLocationBuilder("Comets").build());
        assertTrue(topicNames(topics.fetchAllTopics()).contains("Comets"));
        topics.removeTopic(topic.cityId);
        assertFalse(topicNames(topics.fetchAllTopics()).contains("Comets"));
    }

    /**
     * Maps categories to their names in list order; an empty input gives an empty list.
     */
    static List<String> names(List<Category> categories) {
        String[] names = new String[categories.size()];
        for (int i = 0; i < names.length; i++) names[i] = categories.get(i).name;
        return Arrays.asList(names);
    }

    static List<String> topicNames(List<CityLocation> topics) {
        String[] names = new String[topics.size()];
        for (int i = 0; i < names.length; i++) names[i] = topics.get(i).name;
        return Arrays.asList(names);
    }
}
