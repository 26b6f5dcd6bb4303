/*
 * Runs the widget providers and their configuration activity under Robolectric's AppWidgetManager
 * shadow. The tests cover configuration through the EULA and changelog dialogs, and rendering from
 * the caches that refreshCaches fills by running NaWService.updateAll against the local server.
 * They also cover click intents into MainActivity and the service's periodic broadcast. update
 * hands an intent straight to one provider's onReceive, and text reads back the views the shadow
 * holds for a widget. Only refreshCaches sets server, so stop stops a server only when a test
 * started one.
 */
package com.evrifen.naw.view.android.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import app.news.feed2.SettingsManager;
import app.news.feed2.WeatherConditions;
import app.weather.cache.NewsDao;
import app.weather.cache.WeatherDao;
import app.weather.model.Weather;
import app.weather.model2.CurrentConditions;
import app.weather.model2.Observation;

import com.evrifen.android.nawnry.R;
import com.evrifen.naw.view.android.AppHost;
import com.evrifen.naw.view.android.MainActivity;
import com.evrifen.naw.view.android.service.NaWService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

// The six home-screen widgets as a launcher runs them: configured, updated from the caches the
// app's refresh fills, tapped, and kept updated by the service.
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * The action NaWService broadcasts to each widget class; widgetBroadcasts counts the sent
     * intents that carry it.
     */
    static final String SERVICE_UPDATE = "com.evrifen.android.nawnry.action.APPWIDGET_UPDATE";

    Application app;
    ShadowAppWidgetManager widgets;
    StandInServer server;

    @Before
    public void start() {
        AppHost.newProcess();
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    @After
    public void stop() {
        AppHost.settle();
        if (server != null) server.stop();
    }

    @Test
    public void configureGoesThroughTheEulaAndTheChangelogThenPushesTheLayout() {
        int id = 7;
        // Binding id 7 to WeatherWidget gives the configuration activity a provider for the id it
        // receives.
        widgets.bindAppWidgetId(id, new ComponentName(app, WeatherWidget.class));
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);

        // Declining the EULA cancels the configuration and pushes no layout for the id.
        Activity declined = Robolectric.buildActivity(WeatherWidgetConfigActivity.class, configure).setup().get();
        AlertDialog eula = (AlertDialog) AppHost.latestDialog();
        assertEquals(app.getString(R.string.eula_dialog_title), shadowOf(eula).getTitle().toString());
        AppHost.click(eula, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(declined.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(declined).getResultCode());
        assertNull(widgets.getViewFor(id));

        // Accepting shows the changelog next, and the activity stays open until that dialog is
        // dismissed.
        Activity accepted = Robolectric.buildActivity(WeatherWidgetConfigActivity.class, configure).setup().get();
        AppHost.click(AppHost.latestDialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog changelog = (AlertDialog) AppHost.latestDialog();
        assertEquals(app.getString(R.string.changelog_dialog_title), shadowOf(changelog).getTitle().toString());
        assertFalse(accepted.isFinishing());
        AppHost.click(changelog, DialogInterface.BUTTON_POSITIVE);
        assertConfigured(accepted, id);
        assertNotNull(widgets.getViewFor(id).findViewById(R.id.widget_weather_location));

        // A third run with the same intent finishes configured and shows no further dialog, which
        // the unchanged count checks.
        int dialogs = ShadowDialog.getShownDialogs().size();
        assertConfigured(Robolectric.buildActivity(WeatherWidgetConfigActivity.class, configure).setup().get(), id);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // Without EXTRA_APPWIDGET_ID the activity finishes before showing any dialog.
        Activity withoutId = Robolectric.buildActivity(WeatherWidgetConfigActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)).setup().get();
        assertTrue(withoutId.isFinishing());
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void updatesRenderTheWeatherAndRotateTheNewestUnfilteredHeadlines() {
        int weatherId = widgets.createWidget(WeatherWidgetClear.class, R.layout.widget_weather_clear);
        int newsId = widgets.createWidget(NewsWidget.class, R.layout.widget_news);
        // No refresh has run yet, so both widgets show their unavailable text.
        update(weatherId, AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        update(newsId, AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        assertEquals(app.getString(R.string.widget_weather_unavailable), text(weatherId, R.id.widget_weather_temperature));
        assertEquals(app.getString(R.string.widget_news_unavailable), text(newsId, R.id.widget_headline_info));

        SettingsManager settings = refreshCaches();
        // Headlines from this source must drop out of the rotation, and the wait holds the updates
        // back until the settings report the filter.
        settings.addNewsFilterSource("worldreport.example");
        AppHost.waitFor(() -> !settings.getNewsFilterSources().isEmpty());

        update(weatherId, AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        CurrentConditions cached = WeatherDao.getInstance(app).getWeather(new Observation.Builder(1).build());
        assertEquals(WeatherConditions.getConditionIcon(cached),
                shadowOf(((ImageView) widgets.getViewFor(weatherId).findViewById(R.id.widget_weather_image)).getDrawable()).getCreatedFromResId());
        // Temperature, high and low are each rendered as the cached number followed by a degree
        // sign.
        assertEquals(cached.getTemperature() + "°", text(weatherId, R.id.widget_weather_temperature));
        assertEquals("Oslo", text(weatherId, R.id.widget_weather_location));
        assertEquals(WeatherConditions.getConditionText(cached), text(weatherId, R.id.widget_weather_condition));
        assertEquals(cached.getHigh() + "°", text(weatherId, R.id.widget_weather_forecast_high));
        assertEquals(cached.getLow() + "°", text(weatherId, R.id.widget_weather_forecast_low));

        List<String> shown = new ArrayList<>();
        // One system update and then two service updates each show a different headline, in the
        // order listed below, with none from the filtered source; the info line shows the source
        // host.
        for (String action : new String[]{AppWidgetManager.ACTION_APPWIDGET_UPDATE, SERVICE_UPDATE, SERVICE_UPDATE}) {
            update(newsId, action);
            shown.add(text(newsId, R.id.widget_headline_title) + " | " + text(newsId, R.id.widget_headline_info));
        }
        assertEquals(Arrays.asList("Ferry service restored between the islands after repairs | news.globewire.example",
                "Climate change pushes glaciers to record retreat | earthwatch.example",
                "Leaders meet in Geneva to discuss water sharing along the river | news.globewire.example"), shown);
    }

    @Test
    public void tappingOpensMainActivityOnTheWeatherOrTheHeadlinesTopic() {
        refreshCaches();
        int id = widgets.createWidget(NewsAndWeatherWidget.class, R.layout.widget_news_and_weather);
        update(id, AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        // The weather half and the news half of the combined widget start MainActivity with
        // different extras.
        widgets.getViewFor(id).findViewById(R.id.widget_weather_layout).performClick();
        Intent weather = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), weather.getComponent().getClassName());
        assertTrue(weather.getBooleanExtra("com.evrifen.naw.intent.command.SHOW_WEATHER", false));

        widgets.getViewFor(id).findViewById(R.id.widget_news_layout).performClick();
        Intent news = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), news.getComponent().getClassName());
        // The news extra names the topic shown, here "world", the only feed that refreshCaches
        // selects.
        assertEquals("world", news.getStringExtra("com.evrifen.naw.intent.command.SHOW_NEWS"));
    }

    @Test
    public void theServiceBroadcastsTheUpdateToAllSixWidgetsEvery15Seconds() {
        NaWService service = Robolectric.buildService(NaWService.class).create().get();
        // startHandler broadcasts to all six widget classes at once, then again after 15 seconds
        // of main looper time.
        service.startHandler();
        Set<String> six = new HashSet<>(Arrays.asList(NewsWidget.class.getName(), NewsWidgetClear.class.getName(),
                WeatherWidget.class.getName(), WeatherWidgetClear.class.getName(),
                NewsAndWeatherWidget.class.getName(), NewsAndWeatherWidgetClear.class.getName()));
        assertEquals(6, widgetBroadcasts().size());
        assertEquals(six, new HashSet<>(widgetBroadcasts()));

        // Fourteen seconds add nothing; the next second brings a second batch of six, which again
        // covers every class.
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertEquals(6, widgetBroadcasts().size());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(12, widgetBroadcasts().size());
        assertEquals(six, new HashSet<>(widgetBroadcasts().subList(6, 12)));
    }

    /**
     * The -1 default makes the check fail when the result intent lacks the id.
     */
    void assertConfigured(Activity configure, int id) {
        assertTrue(configure.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals(id, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    /** Fills the caches as the app's own refresh does, for Oslo and the world section. */
    SettingsManager refreshCaches() {
        // Setting the field lets stop() shut this server down.
        server = AppHost.server();
        NaWService service = Robolectric.buildService(NaWService.class).create().get();
        SettingsManager settings = service.preferences;
        settings.setUseGeoLocation(false);
        settings.setUserLocation(AppHost.place("Oslo", "59.91", "10.75"));
        settings.setSelectedFeeds(Collections.singletonList("world"));
        service.updateAll();
        // The refresh first caches a loading copy; the fetched weather has the place and the hourlies.
        AppHost.waitFor(() -> {
            CurrentConditions weather = WeatherDao.getInstance(app).getWeather(new Observation.Builder(1).build());
            // Both conditions must hold: cached weather with hourly forecasts, and at least one
            // feed with stored items.
            return weather != null && weather.hourlyForecasts.length > 0 && NewsDao.getInstance(app).getAllNewsFeeds().stream()
                    .anyMatch((Weather feed) -> !NewsDao.getInstance(app).getAllNewsItems(feed).isEmpty());
        });
        return settings;
    }

    /**
     * Delivers the update broadcast to the widget's own receiver only, as Android delivers an
     * explicit broadcast (Robolectric's sendBroadcast also hands it to every receiver whose filter
     * takes the action).
     */
    void update(int widgetId, String action) {
        AppWidgetProvider widget = widgets.getAppWidgetProviderFor(widgetId);
        widget.onReceive(app, new Intent(action).setClass(app, widget.getClass()));
        AppHost.idle();
    }

    String text(int widgetId, int viewId) {
        // Reads the text from the views the shadow built from the widget's latest update.
        return ((TextView) widgets.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    List<String> widgetBroadcasts() {
        // Only intents sent as broadcasts are recorded, so the direct onReceive calls in update()
        // never appear; each class name comes from the intent's explicit component.
        return shadowOf(app).getBroadcastIntents().stream().filter(intent -> SERVICE_UPDATE.equals(intent.getAction()))
                .map(intent -> intent.getComponent().getClassName()).collect(Collectors.toList());
    }
}
