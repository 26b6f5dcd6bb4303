/*
 * Turns feed and weather callbacks into EventBus events. Each callback builds one event object and
 * posts it on the default bus, so the subscribers registered there receive it. appState supplies
 * the flag carried in most events, and when the news feed changes it also stores the refresh time.
 */
package app.ui.settings;

import app.news.core.AppComponent;
import app.news.feed.WeatherController.Observer;
import app.news.feed.NewsFeedManager.FeedMarker;
import app.weather.model.Location;
import app.weather.model.Weather;
import app.weather.model2.CurrentConditions;
import app.weather.model2.Observation;
import app.news.feed2.SettingsManager;

import org.greenrobot.eventbus.EventBus;

/**
 * Each callback posts one newly built event object through EventBus.getDefault(). The nested classes are
 * the event types.
 */
public class EventBroadcaster implements FeedMarker, Observer {
    /**
     * Shared static logger: the constructor logs at info level, each callback at trace level.
     */
    public static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(EventBroadcaster.class);
    /**
     * Its runtime type must be SettingsManager: every callback except onTopicsChanged casts it,
     * and any other AppComponent throws ClassCastException there.
     */
    public final AppComponent appState;

    /**
     * Non-static inner class, so each event keeps a reference to the broadcaster that made it. In
     * this event and the other five data events, cached is filled from isShowRefreshTimeOnTab()
     * when posted.
     */
    public class NewsFeedStartUpdateEvent {
        public final boolean cached;
        public final Location newsFeed;

        public NewsFeedStartUpdateEvent(Location newsFeed, boolean cached) {
            this.newsFeed = newsFeed;
            this.cached = cached;
        }
    }

    public class NewsFeedFailedEvent {
        public final boolean cached;
        public final Location newsFeed;

        public NewsFeedFailedEvent(Location newsFeed, boolean cached) {
            this.newsFeed = newsFeed;
            this.cached = cached;
        }
    }

    public class NewsFeedChangedEvent {
        public final boolean cached;
        public final Weather newsFeed;

        public NewsFeedChangedEvent(Weather newsFeed, boolean cached) {
            this.newsFeed = newsFeed;
            this.cached = cached;
        }
    }

    public class WeatherUpdateStartEvent {
        public final boolean cached;
        public final Observation weather;

        public WeatherUpdateStartEvent(Observation weather, boolean cached) {
            this.weather = weather;
            this.cached = cached;
        }
    }

    public class WeatherUpdateFailedEvent {
        public final boolean cached;
        public final Observation weather;

        public WeatherUpdateFailedEvent(Observation weather, boolean cached) {
            this.weather = weather;
            this.cached = cached;
        }
    }

    public class WeatherChangedEvent {
        public final boolean cached;
        public final CurrentConditions weatherData;

        public WeatherChangedEvent(CurrentConditions weatherData, boolean cached) {
            this.weatherData = weatherData;
            this.cached = cached;
        }
    }

    /**
     * Carries no data; subscribers only learn that topics have changed.
     */
    public class TopicsChangedEvent {
    }

    /**
     * Only stores appState; nothing is registered on the bus here.
     */
    public EventBroadcaster(AppComponent appState) {
        LOG.info("EventBusBroadcaster()");
        this.appState = appState;
    }

    /**
     * Posts the event first, then writes the current time in epoch milliseconds under
     * lastRefreshMS. apply() updates the in-memory preferences at once and saves them to disk in
     * the background.
     */
    public void onNewsFeedChanged(Weather newsFeed) {
        LOG.trace("onNewsFeedChanged()");
        EventBus.getDefault().post(new NewsFeedChangedEvent(newsFeed, ((SettingsManager) this.appState).isShowRefreshTimeOnTab()));
        ((SettingsManager) this.appState).prefs.edit().putLong("lastRefreshMS", System.currentTimeMillis()).apply();
    }

    public void onNewsFeedStartUpdate(Location newsFeed) {
        LOG.trace("onNewsFeedStartUpdate()");
        EventBus.getDefault().post(new NewsFeedStartUpdateEvent(newsFeed, ((SettingsManager) this.appState).isShowRefreshTimeOnTab()));
    }

    public void onNewsFeedFailed(Location newsFeed) {
        LOG.trace("onNewsFeedFailed()");
        EventBus.getDefault().post(new NewsFeedFailedEvent(newsFeed, ((SettingsManager) this.appState).isShowRefreshTimeOnTab()));
    }

    public void onWeatherChanged(CurrentConditions weatherData) {
        LOG.trace("onWeatherChanged()");
        EventBus.getDefault().post(new WeatherChangedEvent(weatherData, ((SettingsManager) this.appState).isShowRefreshTimeOnTab()));
    }

    public void onWeatherUpdateStart(Observation weather) {
        LOG.trace("onWeatherUpdateStart()");
        EventBus.getDefault().post(new WeatherUpdateStartEvent(weather, ((SettingsManager) this.appState).isShowRefreshTimeOnTab()));
    }

    public void onWeatherUpdateFailed(Observation weather) {
        LOG.trace("onWeatherUpdateFailed()");
        EventBus.getDefault().post(new WeatherUpdateFailedEvent(weather, ((SettingsManager) this.appState).isShowRefreshTimeOnTab()));
    }

    /**
     * The only callback that does not read appState.
     */
    public void onTopicsChanged() {
        LOG.trace("onTopicsChanged()");
        EventBus.getDefault().post(new TopicsChangedEvent());
    }
}
