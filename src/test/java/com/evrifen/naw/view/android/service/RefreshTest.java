/*
 * Drives NaWService.updateAll, and once onStartCommand, against the local HTTP server that
 * AppHost.server returns. Each outcome is checked two ways: by polling the news and weather
 * caches, and by scanning the EventBus events the test records. start builds a fresh process,
 * server and service and then subscribes the test. Each test chooses which server paths fail or
 * stall and which location or feeds the settings hold. It then waits with awaitFeed or await, and
 * both of them poll through AppHost.waitFor.
 */
package com.evrifen.naw.view.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import app.news.feed.HttpStatus;
import app.news.feed2.SettingsManager;
import app.news.weather.NewsWeatherService;
import app.news.weather.WeatherJsonParser;
import app.ui.settings.EventBroadcaster;
import app.weather.cache.NewsDao;
import app.weather.cache.WeatherDao;
import app.weather.model.Location;
import app.weather.model.Weather;
import app.weather.model2.CurrentConditions;
import app.weather.model2.Observation;

import com.evrifen.naw.view.android.AppHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

// The news and weather refresh, as NaWService.updateAll runs them, against the stand-in servers.
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

    StandInServer server;
    NaWService service;
    SettingsManager settings;
    /**
     * EventBus delivery threads fill this list while the polling lambdas read it, so every loop
     * over it holds its lock, as a synchronized list requires for iteration.
     */
    final List<Object> events = Collections.synchronizedList(new ArrayList<>());

    /**
     * Because the parameter type is Object, every posted event lands here, whatever its class, in
     * the order it was posted.
     */
    @Subscribe
    public void on(Object event) {
        events.add(event);
    }

    @Before
    public void start() {
        AppHost.newProcess();
        server = AppHost.server();
        service = Robolectric.buildService(NaWService.class).create().get();
        settings = service.preferences;
        // With geolocation off, the refresh works from the stored user location; only
        // geoLocationWithEveryProviderOffTimesOut switches it back on.
        settings.setUseGeoLocation(false);
        EventBus.getDefault().register(this);
    }

    @After
    public void stop() {
        // Unsubscribing first keeps events from work that is still running out of the list before
        // the server is stopped.
        EventBus.getDefault().unregister(this);
        AppHost.settle();
        server.stop();
    }

    @Test
    public void builtInSectionAndCustomTopicAreFetchedStoredAndAnnounced() {
        settings.setSelectedFeeds(Collections.singletonList("world"));
        settings.addCustomTopic("climate change");
        service.updateAll();

        // awaitFeed returns only once a cached feed for the topic carries the given status, so the
        // OK code also shows that the fetch ended.
        Weather world = awaitFeed("world", HttpStatus.OK.code);
        Weather custom = awaitFeed("climate change", HttpStatus.OK.code);
        assertFalse(world.getHourlyForecasts().isEmpty());
        assertFalse(custom.getHourlyForecasts().isEmpty());
        // Lower-casing the text makes the check independent of how the headline capitalises the
        // topic.
        assertTrue(custom.getHourlyForecasts().get(0).text.toLowerCase().contains("climate change"));
        // the selection change and updateAll each fetch world; the last event comes once both end
        AppHost.settle();
        // await returns the last matching event, so after settle this is the final world
        // announcement, not the first one.
        EventBroadcaster.NewsFeedChangedEvent changed = await(EventBroadcaster.NewsFeedChangedEvent.class, e -> e.newsFeed.name.equals("world"));
        assertEquals(HttpStatus.OK.code, changed.newsFeed.type);
        assertFalse(changed.newsFeed.getHourlyForecasts().isEmpty());
    }

    @Test
    public void failingNewsPathStoresItsStatusAndAnnouncesTheFailure() {
        // A feed's type field holds the HTTP status of its fetch: 503 here, and the OK code in the
        // test above.
        server.failPath("/rss/headlines/section/topic/SPORTS", 503);
        settings.setSelectedFeeds(Collections.singletonList("sports"));
        service.updateAll();

        awaitFeed("sports", 503);
        assertEquals(503, await(EventBroadcaster.NewsFeedFailedEvent.class, e -> e.newsFeed.name.equals("sports")).newsFeed.type);
    }

    @Test
    public void weatherForTheUserLocationIsCachedWithForecasts() {
        settings.setUserLocation(AppHost.place("Oslo", "59.91", "10.75"));
        service.updateAll();

        // The filter waits for an event whose weatherData names a provider; the app server's
        // answer names "world".
        CurrentConditions weather = await(EventBroadcaster.WeatherChangedEvent.class, e -> e.weatherData.provider2 != null).weatherData;
        assertEquals("world", weather.provider2);
        // The cache is read with an Observation built from 1, the same key that every weather read
        // in these tests uses.
        CurrentConditions cached = WeatherDao.getInstance(service).getWeather(new Observation.Builder(1).build());
        assertEquals("Oslo", cached.city);
        assertTrue(cached.dailyForecasts.length > 0);
        assertTrue(cached.hourlyForecasts.length > 0);
    }

    @Test
    public void aForecastEntryMissingAKeyLeavesNoEmptySlot() throws Exception {
        // The second daily entry lacks "high", and the second hourly entry has nothing but a
        // timestamp.
        JSONObject weather = new JSONObject("{\"dailyForecasts\":[{\"date\":\"2026-01-05\",\"high\":40,\"low\":30,\"conditionCode\":113},"
                + "{\"date\":\"2026-01-06\",\"low\":31,\"conditionCode\":116}],"
                + "\"hourlyForecasts\":[{\"timestamp\":\"2026-01-05T10:00:00\",\"temperature\":35,\"windSpeed\":5,"
                + "\"windDirection\":\"N\",\"chanceOfPrecipitation\":10,\"humidity\":60},{\"timestamp\":\"2026-01-05T11:00:00\"}]}");
        // The test passes whether such an entry is skipped or filled, as long as the returned
        // array holds no null.
        assertFalse(Arrays.asList(WeatherJsonParser.parseDailyForecasts(weather)).contains(null));
        assertFalse(Arrays.asList(WeatherJsonParser.parseHourlyForecasts(weather)).contains(null));
    }

    @Test
    public void weatherApiIsTheFallbackWhenTheAppServerFails() throws Exception {
        settings.setUserLocation(AppHost.place("Oslo", "59.91", "10.75"));
        service.updateAll();
        await(EventBroadcaster.WeatherChangedEvent.class, e -> "world".equals(e.weatherData.provider2));
        AppHost.settle();
        // Clearing after settle leaves only the Sydney refresh's events for the scan at the end.
        events.clear();

        server.failPath("/v2/newsAndWeather", 500);
        settings.setUserLocation(AppHost.place("Sydney", "-33.87", "151.21"));
        service.updateAll();

        assertEquals("owm", await(EventBroadcaster.WeatherChangedEvent.class, e -> e.weatherData.provider2 != null).weatherData.provider2);
        // the fallback runs on the app server source's threads; they end once its work is done
        ExecutorService appServer = ((NewsWeatherService) service.weatherController.primarySource).executor;
        appServer.shutdown();
        assertTrue(appServer.awaitTermination(20, TimeUnit.SECONDS));
        assertEquals("owm", WeatherDao.getInstance(service).getWeather(new Observation.Builder(1).build()).provider2);
        // Oslo, which the app server answered, is not fetched again
        synchronized (events) {
            for (Object event : events) {
                if (event instanceof EventBroadcaster.WeatherChangedEvent && "owm".equals(((EventBroadcaster.WeatherChangedEvent) event).weatherData.provider2)) {
                    assertEquals("Sydney", ((EventBroadcaster.WeatherChangedEvent) event).weatherData.city);
                }
            }
        }
    }

    @Test
    public void weatherGivesUpOnAWeatherApiThatNeverAnswers() {
        server.failPath("/v2/newsAndWeather", 500);
        // With the app server failing and the weather API path stalled, the fallback request can
        // only end by giving up, and the failure then carries the IO exception status.
        server.stallPath("/data/2.5/weather");
        settings.setUserLocation(AppHost.place("Sydney", "-33.87", "151.21"));
        service.updateAll();

        assertEquals(HttpStatus.IO_EXCEPTION.code,
                await(EventBroadcaster.WeatherUpdateFailedEvent.class, e -> true).weather.status);
    }

    @Test
    public void anExplicitRequestRefreshesBeforeTheIntervalIsUpAndWithoutALocationTheFailureSaysSo() {
        // Storing the current time as the last refresh means the refresh interval is not up, so
        // only the explicit REQUEST_UPDATE_ALL action can start this refresh.
        settings.prefs.edit().putLong("lastRefreshMS", System.currentTimeMillis()).commit();
        // onStartCommand gets flags 0 and start id 1; start set no user location and turned
        // geolocation off.
        service.onStartCommand(new Intent(service, NaWService.class).setAction(NaWService.REQUEST_UPDATE_ALL), 0, 1);

        assertEquals(HttpStatus.LOCATION_NOT_DEFINED.code,
                await(EventBroadcaster.WeatherUpdateFailedEvent.class, e -> true).weather.status);

        // a stored place without its longitude is no location either
        events.clear();
        settings.setUserLocation(AppHost.place("Oslo", "59.91", null));
        service.updateAll();
        assertEquals(HttpStatus.LOCATION_NOT_DEFINED.code,
                await(EventBroadcaster.WeatherUpdateFailedEvent.class, e -> true).weather.status);
    }

    @Test
    public void geoLocationWithEveryProviderOffTimesOut() {
        shadowOf(service.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        // With every provider disabled, nothing can answer the location request, so only its
        // timeout can end it.
        for (String provider : locations.getAllProviders()) shadowOf(locations).setProviderEnabled(provider, false);
        settings.setUseGeoLocation(true);
        service.updateAll();

        // Each poll advances the main looper's clock by one second, and the loop stops once a
        // failure event is recorded.
        AppHost.waitFor(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            synchronized (events) {
                return events.stream().anyMatch(EventBroadcaster.WeatherUpdateFailedEvent.class::isInstance);
            }
        });
        assertEquals(HttpStatus.GPS_TIMEOUT.code,
                await(EventBroadcaster.WeatherUpdateFailedEvent.class, e -> true).weather.status);
    }

    /**
     * Polls the news cache for the topic and returns a feed whose type equals status; if several
     * feeds match in one poll, the last one wins. The one-slot array lets the lambda hand the feed
     * out.
     */
    Weather awaitFeed(String topic, int status) {
        final Weather[] found = new Weather[1];
        AppHost.waitFor(() -> {
            for (Weather feed : NewsDao.getInstance(service).getNewsFeedsForTopics(
                    Collections.singletonList(new Location.LocationBuilder(topic).build()))) {
                if (feed.type == status) found[0] = feed;
            }
            return found[0] != null;
        });
        return found[0];
    }

    <T> T await(Class<T> type, Predicate<T> wanted) {
        // found only fills on the poll that first sees a match, because the wait ends there, so
        // its last element is the latest matching event in posting order.
        final List<T> found = new ArrayList<>();
        AppHost.waitFor(() -> {
            synchronized (events) {
                for (Object event : events) {
                    if (type.isInstance(event) && wanted.test(type.cast(event))) found.add(type.cast(event));
                }
            }
            return !found.isEmpty();
        });
        return found.get(found.size() - 1);
    }
}
