package com.evrifen.naw.view.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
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

import com.evrifen.android.nawnry.R;
import com.evrifen.naw.view.android.views.chart.WeatherChartView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        AppHost.settle();
        server.stop();
    }

    @Test
    public void weatherTabShowsConditionsAndTheChartInTheChosenUnits() {
        MainActivity main = AppHost.firstRun(false, "us", null);
        // as the settings screen would
        main.settings.setUserLocation(AppHost.place("Chicago", "41.8781", "-87.6298"));
        AppHost.waitFor(() -> shown(main, R.id.weather_location) != null);
        View root = MainScreenTest.weatherTab(main).rootView;

        assertEquals("Chicago, Illinois", text(root, R.id.weather_location));
        assertTrue(text(root, R.id.weather_temperature_text).matches("-?\\d+°"));
        assertEquals("F", text(root, R.id.weather_temperature_unit));
        assertTrue(text(root, R.id.weather_forecast_high).matches("-?\\d+°"));
        assertTrue(text(root, R.id.weather_forecast_low).matches("-?\\d+°"));
        assertFalse(text(root, R.id.weather_condition).isEmpty());
        assertTrue(text(root, R.id.weather_humidity).matches("Humidity: \\d+%"));
        assertTrue(text(root, R.id.weather_wind).matches("Wind: \\d+ mph \\w+"));
        assertTrue(text(root, R.id.weather_sunrise).matches("\\d+:\\d\\d[ap]m"));
        assertTrue(text(root, R.id.weather_sunset).matches("\\d+:\\d\\d[ap]m"));
        assertEquals(6 + 5, ((ViewGroup) root.findViewById(R.id.daily_forecasts)).getChildCount());

        ViewSwitcher switcher = root.findViewById(R.id.switcher);
        root.findViewById(R.id.weather_toggle).performClick();
        AppHost.idle();
        assertSame(root.findViewById(R.id.chartContainer), switcher.getCurrentView());
        WeatherChartView chart = root.findViewById(R.id.chart);
        assertEquals(chart.weather.hourlyForecasts.length, chart.temperatureSeries.getItemCount());
        assertEquals(chart.weather.hourlyForecasts.length, chart.precipitationSeries.getItemCount());
        assertEquals("--°", text(root, R.id.temperature));
        // drawn on screen before the user can touch it
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        long now = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, chart.getWidth() / 2f, chart.getHeight() / 2f, 0));
        assertNotEquals(0, chart.selectedIndex);
        assertEquals(chart.weather.hourlyForecasts[chart.selectedIndex].getTemperature() + "°", text(root, R.id.temperature));
        assertTrue(text(root, R.id.humidity).matches("Humidity: \\d+%"));
        root.findViewById(R.id.chartContainer).performClick();
        assertSame(root.findViewById(R.id.weatherConditions), switcher.getCurrentView());

        main.settings.setUseMetricUnits(true);
        AppHost.waitFor(() -> "C".equals(text(MainScreenTest.weatherTab(main).rootView, R.id.weather_temperature_unit)));
        assertTrue(text(MainScreenTest.weatherTab(main).rootView, R.id.weather_wind).matches("Wind: \\d+ km/h \\w+"));
    }

    @Test
    public void setManualLocationSearchesPicksAndSavesAPlace() {
        MainActivity main = AppHost.firstRun(false, "us", null);
        View root = MainScreenTest.weatherTab(main).rootView;
        assertEquals(main.getString(R.string.location_unavailable_text), text(root, R.id.weather_empty_text));
        root.findViewById(R.id.set_manual_location).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = dialog.findViewById(R.id.location);

        input.setText("Atlantis");
        dialog.findViewById(R.id.search).performClick();
        AppHost.waitFor(() -> title(ShadowAlertDialog.getLatestAlertDialog()).equals(main.getString(R.string.location_selector_no_matches)));
        AppHost.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

        input.setText("Oslo");
        dialog.findViewById(R.id.search).performClick();
        AppHost.waitFor(() -> title(ShadowAlertDialog.getLatestAlertDialog()).equals(main.getString(R.string.location_selector_select_match)));
        AlertDialog matches = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Oslo, NO", matches.getListView().getAdapter().getItem(0).toString());
        AppHost.pick(matches, 0);
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        while (shadowOf(main.getApplication()).getNextStartedService() != null) ;
        AppHost.click(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals("Oslo, NO", main.settings.getUserLocation().name);
        assertFalse(main.settings.isUseGeoLocation());
        assertEquals("com.evrifen.naw.intent.action.REQUEST_UPDATE_ALL",
                shadowOf(main.getApplication()).getNextStartedService().getAction());
        AppHost.waitFor(() -> shown(main, R.id.weather_location) != null);
        assertEquals("Oslo, Norway", text(MainScreenTest.weatherTab(main).rootView, R.id.weather_location));
    }

    static String title(AlertDialog dialog) {
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getTitle());
    }

    static View shown(MainActivity main, int id) {
        WeatherFragment tab = MainScreenTest.weatherTab(main);
        return tab == null ? null : tab.rootView.findViewById(id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
