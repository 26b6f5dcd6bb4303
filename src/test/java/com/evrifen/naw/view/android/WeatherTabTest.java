/*
 * Each test gets a fresh AppHost process and the local server, and settles pending work before the
 * server stops. The first two tests go through the first run to a main activity. They set a
 * location directly or search for one through the location dialogs, then use AppHost.waitFor until
 * the weather tab shows data. The third builds WeatherChartView and DailyForecastsLayout without
 * an activity and feeds them forecasts made by hourlies. The helpers title, shown and text let the
 * waits and asserts read dialogs and views that may not exist yet.
 */
package com.evrifen.naw.view.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import app.news.ui.WeatherFragment;
import app.weather.model2.CurrentConditions;
import app.weather.model2.DailyForecast;
import app.weather.model2.HourlyForecast;
import app.weather.model2.Observation;

import com.evrifen.android.nawnry.R;
import com.evrifen.naw.view.android.views.DailyForecastsLayout;
import com.evrifen.naw.view.android.views.chart.WeatherChartView;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;

// The weather tab after the first run, against the stand-in servers.
@RunWith(RobolectricTestRunner.class)
public class WeatherTabTest {

    StandInServer server;

    @Before
    public void start() {
        AppHost.newProcess();
        server = AppHost.server();
    }

    @After
    public void stop() {
        // Settling before the stop lets requests still in flight reach the server.
        AppHost.settle();
        server.stop();
    }

    @Test
    public void weatherTabShowsConditionsAndTheChartInTheChosenUnits() {
        // The first run is answered with false (deny) and edition "us", with no theme.
        MainActivity main = AppHost.firstRun(false, "us", null);
        // as the settings screen would
        main.settings.setUserLocation(AppHost.place("Chicago", "41.8781", "-87.6298"));
        // shown returns null until the tab fragment exists, so the wait ends only once the
        // location view is present.
        AppHost.waitFor(() -> shown(main, R.id.weather_location) != null);
        View root = MainScreenTest.weatherTab(main).rootView;

        assertEquals("Chicago, Illinois", text(root, R.id.weather_location));
        // The patterns allow a leading minus, so sub-zero readings also match.
        assertTrue(text(root, R.id.weather_temperature_text).matches("-?\\d+°"));
        assertEquals("F", text(root, R.id.weather_temperature_unit));
        assertTrue(text(root, R.id.weather_forecast_high).matches("-?\\d+°"));
        assertTrue(text(root, R.id.weather_forecast_low).matches("-?\\d+°"));
        assertFalse(text(root, R.id.weather_condition).isEmpty());
        assertTrue(text(root, R.id.weather_humidity).matches("Humidity: \\d+%"));
        assertTrue(text(root, R.id.weather_wind).matches("Wind: \\d+ mph \\w+"));
        assertTrue(text(root, R.id.weather_sunrise).matches("\\d+:\\d\\d[ap]m"));
        assertTrue(text(root, R.id.weather_sunset).matches("\\d+:\\d\\d[ap]m"));
        // The daily forecasts container is expected to hold eleven child views.
        assertEquals(6 + 5, ((ViewGroup) root.findViewById(R.id.daily_forecasts)).getChildCount());

        ViewSwitcher switcher = root.findViewById(R.id.switcher);
        // The toggle flips the switcher from the conditions panel to the chart.
        root.findViewById(R.id.weather_toggle).performClick();
        AppHost.idle();
        assertSame(root.findViewById(R.id.chartContainer), switcher.getCurrentView());
        WeatherChartView chart = root.findViewById(R.id.chart);
        // Both series hold exactly one item per hourly forecast.
        assertEquals(chart.weather.hourlyForecasts.length, chart.temperatureSeries.getItemCount());
        assertEquals(chart.weather.hourlyForecasts.length, chart.precipitationSeries.getItemCount());
        // Before any touch, the temperature label shows the "--°" placeholder.
        assertEquals("--°", text(root, R.id.temperature));
        // drawn on screen before the user can touch it
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        // The chart must have been drawn before the touch. A touch-down at its centre is expected
        // to select an hour other than the first, and the labels then show that hour's values.
        long now = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, chart.getWidth() / 2f, chart.getHeight() / 2f, 0));
        assertNotEquals(0, chart.selectedIndex);
        assertEquals(chart.weather.hourlyForecasts[chart.selectedIndex].getTemperature() + "°", text(root, R.id.temperature));
        assertTrue(text(root, R.id.humidity).matches("Humidity: \\d+%"));
        // Clicking the chart container switches back to the conditions panel.
        root.findViewById(R.id.chartContainer).performClick();
        assertSame(root.findViewById(R.id.weatherConditions), switcher.getCurrentView());

        // Switching to metric reloads the tab. The tab's root view is looked up again for each
        // read instead of reusing root.
        main.settings.setUseMetricUnits(true);
        AppHost.waitFor(() -> "C".equals(text(MainScreenTest.weatherTab(main).rootView, R.id.weather_temperature_unit)));
        assertTrue(text(MainScreenTest.weatherTab(main).rootView, R.id.weather_wind).matches("Wind: \\d+ km/h \\w+"));
    }

    @Test
    public void setManualLocationSearchesPicksAndSavesAPlace() {
        MainActivity main = AppHost.firstRun(false, "us", null);
        View root = MainScreenTest.weatherTab(main).rootView;
        // With no location yet, the tab shows the location-unavailable text and the button to set
        // one by hand.
        assertEquals(main.getString(R.string.location_unavailable_text), text(root, R.id.weather_empty_text));
        root.findViewById(R.id.set_manual_location).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = dialog.findViewById(R.id.location);

        // A name with no match produces a no-matches dialog, which is dismissed before the next
        // search in the same input dialog.
        input.setText("Atlantis");
        dialog.findViewById(R.id.search).performClick();
        AppHost.waitFor(() -> title(ShadowAlertDialog.getLatestAlertDialog()).equals(main.getString(R.string.location_selector_no_matches)));
        AppHost.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        input.setText("Oslo");
        dialog.findViewById(R.id.search).performClick();
        // A successful search opens a list of matches. Picking one enables the input dialog's OK
        // button.
        AppHost.waitFor(() -> title(ShadowAlertDialog.getLatestAlertDialog()).equals(main.getString(R.string.location_selector_select_match)));
        AlertDialog matches = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Oslo, NO", matches.getListView().getAdapter().getItem(0).toString());
        AppHost.pick(matches, 0);
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        while (shadowOf(main.getApplication()).getNextStartedService() != null) ;
        AppHost.click(dialog, DialogInterface.BUTTON_POSITIVE);

        // Saving a manual place turns geolocation off and requests an update of everything.
        assertEquals("Oslo, NO", main.settings.getUserLocation().name);
        assertFalse(main.settings.isUseGeoLocation());
        assertEquals("com.evrifen.naw.intent.action.REQUEST_UPDATE_ALL",
                shadowOf(main.getApplication()).getNextStartedService().getAction());
        AppHost.waitFor(() -> shown(main, R.id.weather_location) != null);
        // The tab names the place "Oslo, Norway", although the match list showed "Oslo, NO".
        assertEquals("Oslo, Norway", text(MainScreenTest.weatherTab(main).rootView, R.id.weather_location));
    }

    @Test
    public void chartAndDailyForecastsTakeEachWeatherTheyAreGiven() {
        Context context = RuntimeEnvironment.getApplication();
        WeatherChartView chart = new WeatherChartView(context);
        // A fixed 400 by 200 measure and layout give the chart a size without any activity.
        chart.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        chart.layout(0, 0, 400, 200);
        long now = SystemClock.uptimeMillis();
        // touched before it has a weather
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));

        // a weather API forecast with a top of 0.25 in gives five precipitation labels
        chart.setWeather(hourlies(60, 635));
        // Index 1 of yTextLabels holds the precipitation labels.
        assertEquals(5, chart.chartPlot.yTextLabels.get(1).size());
        // a refreshed forecast replaces the scales and styles
        chart.setWeather(hourlies(20, 1524));
        // A chart given only the second forecast must end up with the same labels as one given
        // both. It also keeps two series styles, not four, so the second setWeather replaced the
        // earlier scales and styles rather than adding to them.
        WeatherChartView fresh = new WeatherChartView(context);
        fresh.setWeather(hourlies(20, 1524));
        assertEquals(fresh.chartPlot.yTextLabels, chart.chartPlot.yTextLabels);
        assertEquals(2, chart.chartPlot.seriesStyles.size());

        DailyForecastsLayout days = new DailyForecastsLayout(context);
        days.setDisplayMetrics(context.getResources().getDisplayMetrics());
        // An empty array comes first, then a single day with only its date set. The layout must be
        // visible after the one-day array.
        days.setDailyForecasts(new DailyForecast[0]);
        DailyForecast.Builder day = new DailyForecast.Builder();
        day.date = new LocalDate(2024, 3, 5);
        days.setDailyForecasts(new DailyForecast[]{day.build()});
        assertEquals(View.VISIBLE, days.getVisibility());
    }

    /** Three hours of a weather API forecast, at the temperature and precipitation (in microns) given. */
    static CurrentConditions hourlies(int temperature, int precipitation) {
        // Each call yields three hours at 14:00, 15:00 and 16:00, with temperatures temperature,
        // temperature + 1 and temperature + 2. For example, hourlies(20, 1524) gives 20, 21 and
        // 22. The precipitation argument goes into every hour's visibility field unchanged.
        CurrentConditions.Builder weather = new CurrentConditions.Builder(new Observation.Builder(1).build());
        weather.provider2 = "owm";
        weather.hourlyForecasts = new HourlyForecast[3];
        for (int i = 0; i < 3; i++) {
            HourlyForecast.Builder hour = new HourlyForecast.Builder();
            hour.time = new DateTime(2024, 3, 5, 14 + i, 0);
            hour.temperature = temperature + i;
            hour.visibility = precipitation;
            weather.hourlyForecasts[i] = hour.build();
        }
        return weather.build();
    }

    static String title(AlertDialog dialog) {
        // A null dialog gives "" rather than an exception, so wait conditions can compare titles
        // before any dialog exists.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getTitle());
    }

    static View shown(MainActivity main, int id) {
        WeatherFragment tab = MainScreenTest.weatherTab(main);
        // Returns null while the weather tab is not created, or when the view with that id is
        // missing.
        return tab == null ? null : tab.rootView.findViewById(id);
    }

    static String text(View root, int id) {
        // Throws if the id is missing or the view is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
