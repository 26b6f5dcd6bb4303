/*
 * Shows current conditions, an hourly chart and a status line for one location, or an empty layout
 * with a button for choosing a location when there is no usable weather. Weather arrives through
 * EventBus events, but only between onStart and onStop. A weather-changed event stores the data in
 * weatherArgs and then detaches and reattaches the fragment. That makes onCreateView run again: it
 * reads the stored bundle, picks a layout, and hands both to updateWeatherView. updateWeatherView
 * sets rootView, which the status-view getters rely on. Update-start and update-failed events only
 * refresh the status line through NewsStatusHelper.
 */
package app.news.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.weather.model2.CurrentConditions;
import app.weather.model2.HourlyForecast;
import app.ui.settings.EventBroadcaster;
import app.ui.dialog.LocationDialog;

import com.evrifen.android.nawnry.R;
import com.evrifen.naw.view.android.service.NaWService;
import com.evrifen.naw.view.android.views.WeatherConditionsView;
import com.evrifen.naw.view.android.views.chart.WeatherChartContainerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.Serializable;

import org.greenrobot.eventbus.ThreadMode;

/**
 * NaW Weather Fragment.
 */
public class WeatherFragment extends Fragment implements NewsStatusView {

    public static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(WeatherFragment.class);

    /**
     * Prefers the bundle built by the last weather-changed event over the arguments the fragment
     * was created with; a new instance starts with weatherArgs null, so it falls back to
     * getArguments().
     */
    public final Bundle getWeatherArgs() {
        return weatherArgs == null ?  getArguments() : weatherArgs;
    }

    /**
     * Set by updateWeatherView; the status-view getters dereference it, so calling them before
     * onCreateView has run throws a NullPointerException.
     */
    public View rootView = null;

    /**
     * Holds the "weatherObject" and "showStatusMessage" entries that onCreateView reads back;
     * replaced on each weather-changed event.
     */
    public Bundle weatherArgs = null;

    /**
     * Whether the weather status message is shown.
     */
    public boolean showStatusMessage = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Runs at attach time, before onCreateView, so status resources are ready when
        // updateWeatherView calls NewsStatusHelper.updateStatus.
        NewsStatusView.NewsStatusHelper.loadResources(context);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The placeholder is added only when nothing else is in the bundle, so state already put
        // there is left untouched.
        if (outState.isEmpty()) {
            // Never leave the saved state bundle empty
            outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        }
    }

    @Override
    public void setStatusMessageVisible(boolean visible) {
        this.showStatusMessage = visible;
    }

    @Override
    public boolean isStatusMessageVisible() {
        return showStatusMessage;
    }

    @Override
    public TextView getStatusMessageTextView() {
        // Looked up on each call rather than cached, so it follows whichever layout
        // updateWeatherView last set; a missing view is logged and null is still returned to the
        // caller.
        TextView weatherStatusMessageTextView = (TextView) rootView.findViewById(R.id.weather_status_message);
        if (weatherStatusMessageTextView == null) {
            LOG.error("weatherStatusMessageTextView needs to be initialized");
        }
        return weatherStatusMessageTextView;
    }

    @Override
    public TextView getStatsTimeTextView() {
        // Same lookup and null handling as getStatusMessageTextView, for the refresh-time view.
        TextView weatherStatsTimeTextView = (TextView) rootView.findViewById(R.id.weather_status_time);
        if (weatherStatsTimeTextView == null) {
            LOG.error("weatherStatsTimeTextView needs to be initialized");
        }
        return weatherStatsTimeTextView;
    }

    /**
     * Delivered on the main thread, so it can safely start a fragment transaction.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWeatherChanged(EventBroadcaster.WeatherChangedEvent event) {
        LOG.trace("onWeatherChanged()");
        CurrentConditions weather = event.weatherData;
        // A fresh bundle is used each time; the event's cached flag is stored as
        // "showStatusMessage" and decides in onCreateView whether the refresh time is shown.
        weatherArgs = new Bundle();
        weatherArgs.putSerializable("weatherObject", weather);
        weatherArgs.putBoolean("showStatusMessage", event.cached);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            FragmentManager fm = activity.getSupportFragmentManager();
            if (null != fm) {
                // Rebuild this fragment's view with the new weather data
                FragmentTransaction ft = fm.beginTransaction();
                // Both operations go into one transaction and are committed together, only when
                // getActivity() and its getSupportFragmentManager() are both non-null.
                ft.detach(this);
                // Reattaching right after the detach makes the fragment manager recreate the view,
                // so onCreateView runs again and picks up the new weatherArgs through
                // getWeatherArgs.
                ft.attach(this);
                // commit only schedules the transaction; the view is rebuilt later on the main
                // thread, not before this method returns.
                ft.commit();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWeatherUpdateFailed(EventBroadcaster.WeatherUpdateFailedEvent event) {
        LOG.trace("onWeatherUpdateFailed()");
        LOG.info("weatherUpdateFailed.isShowRefreshTimeOnTab() = " + event.cached);
        // Only the status views are refreshed here; the rest of the layout is not rebuilt.
        // event.weather must be non-null, since its timestamp and status are read directly.
        NewsStatusView.NewsStatusHelper.updateStatus(
                event.cached, event.weather.timestamp, event.weather.status, WeatherFragment.this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWeatherUpdateStart(EventBroadcaster.WeatherUpdateStartEvent event) {
        LOG.trace("onWeatherUpdateStart()");
        LOG.info("weatherUpdateStart.isShowRefreshTimeOnTab() = " + event.cached);
        // Same status-only refresh as onWeatherUpdateFailed, driven by the start event's cached
        // flag and weather.
        NewsStatusView.NewsStatusHelper.updateStatus(
                event.cached, event.weather.timestamp, event.weather.status, WeatherFragment.this);
    }

    @Override
    public void onStart() {
        super.onStart();
        LOG.trace("onStart()");
        // Registering here and unregistering in onStop limits the three @Subscribe handlers to
        // events posted while the fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        LOG.trace("onStop()");
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LOG.trace("onCreateView");

        // Anything other than a CurrentConditions stored under "weatherObject", or no bundle at
        // all, leaves weather null, and the empty layout is used.
        Bundle weatherArgs = getWeatherArgs();
        CurrentConditions weather = null;
        if (weatherArgs != null) {
            Serializable serializable = weatherArgs.getSerializable("weatherObject");
            if (serializable != null) {
                if (serializable instanceof CurrentConditions) {
                    weather = (CurrentConditions) serializable;
                }
            }
        }

        boolean showRefreshTimeOnTab = false;
        Bundle tabArgs = getWeatherArgs();
        if (tabArgs != null) {
            // getBoolean returns false when the key is absent, matching the default above.
            showRefreshTimeOnTab = tabArgs.getBoolean("showStatusMessage");
        }

        final View view;
        // Coordinates of exactly 0,0 count as "no location": latitude 0 with longitude 0 gives the
        // empty layout, while latitude 0 with longitude 10 gives the full one.
        if (weather == null || (weather.latitude == 0f && weather.longitude == 0f)) {
            view = this.updateWeatherView(null, showRefreshTimeOnTab,
                    inflater.inflate(R.layout.fragment_weather_empty, container, false));
        } else {
            view = this.updateWeatherView(weather, showRefreshTimeOnTab,
                    inflater.inflate(R.layout.fragment_weather, container, false));
        }

        return view;
    }

    /**
     * Update the Weather View component.
     *
     * @param weather the weather data, or null when none is available.
     * @param inflatedView the inflated view to fill in.
     * @return View The updated weather view.
     */
    public final View updateWeatherView(CurrentConditions weather, boolean showRefreshTimeOnTab, View inflatedView) {
        LOG.trace("updateWeather()");
        // Assigned before anything else so that getStatusMessageTextView and getStatsTimeTextView
        // work during the updateStatus call further down.
        rootView = inflatedView;

        if (weather == null) {
            LOG.debug("Weather object NOT found");

            // The empty layout must contain weather_empty_text and set_manual_location, or these
            // calls throw a NullPointerException.
            TextView weatherEmptyTextView = (TextView) rootView.findViewById(R.id.weather_empty_text);
            weatherEmptyTextView.setText(R.string.location_unavailable_text);

            Button setLocationButton = (Button) rootView.findViewById(R.id.set_manual_location);
            setLocationButton.setVisibility(View.VISIBLE);
            setLocationButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Context context = getActivity();
                    // If getActivity() returns null when the button is tapped, the tap is logged and nothing
                    // else happens.
                    if (null == context) {
                        LOG.warn("Activity is null, not displaying LocationSelectorDialog");
                    } else {
                        LocationDialog locationSelectorDialog =
                                new LocationDialog(getActivity(), new LocationDialog.LocationDialogListener() {
                            @Override
                            public void onLocationChosen() {
                                LOG.debug("Sending service a REQUEST_UPDATE_ALL intent");
                                // The context captured at tap time is used. The service is started
                                // through the application context, so the request does not depend
                                // on this fragment staying attached.
                                Intent updateWeatherIntent = new Intent(context, NaWService.class);
                                updateWeatherIntent.setAction("com.evrifen.naw.intent.action.REQUEST_UPDATE_ALL");
                                context.getApplicationContext().startService(updateWeatherIntent);
                            }
                        });
                        locationSelectorDialog.showDialog();
                    }
                }
            });
        } else {
            LOG.debug("Weather object found");
            TextView weatherLocation = (TextView) rootView.findViewById(R.id.weather_location);
            final ImageView weatherToggle = (ImageView) rootView.findViewById(R.id.weather_toggle);
            final ViewSwitcher switcher = (ViewSwitcher) rootView.findViewById(R.id.switcher);
            WeatherConditionsView weatherConditions = (WeatherConditionsView) rootView.findViewById(R.id.weatherConditions);
            WeatherChartContainerView chartContainer = (WeatherChartContainerView) rootView.findViewById(R.id.chartContainer);

            String title;
            // countryCode must be non-null, since equals is called on it. Examples: US with state
            // "CA" gives "Springfield, CA"; US with no state gives "Springfield (US)"; elsewhere
            // with a country name gives "Paris, France"; with no country name it gives just
            // "Paris".
            String countryCode = weather.getCountryCode();
            if (countryCode.equals("US")) {
                String state = weather.state;
                if (state == null || state.isEmpty()) {
                    title = weather.city + " (" + countryCode + ")";
                } else {
                    title = weather.city + ", " + weather.state;
                }
            } else {
                String country = weather.countryName;
                if (country == null || country.isEmpty()) {
                    title = weather.city;
                } else {
                    title = weather.city + ", " + weather.countryName;
                }
            }
            weatherLocation.setText(title);

            DisplayMetrics displayMetrics = new DisplayMetrics();
            // This needs getActivity() to be non-null while the view is being built.
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            weatherConditions.setDisplayMetrics(displayMetrics);
            weatherConditions.setWeather(weather);

            HourlyForecast[] hourlyForecasts = weather.hourlyForecasts;
            // Without hourly forecasts no click listeners are set and the chart is never filled,
            // so the user stays on the conditions panel.
            if (hourlyForecasts != null && hourlyForecasts.length > 0) {
                // Allow for toggling between the weather conditions and the chart panels
                View.OnClickListener toggleListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The switcher has the conditions and chart panels as its children, so
                        // showPrevious flips between them; one listener serves the toggle icon and
                        // both panels.
                        switcher.showPrevious();
                    }
                };
                weatherToggle.setOnClickListener(toggleListener);
                weatherConditions.setOnClickListener(toggleListener);

                // Initialize chart container but don't display
                chartContainer.setWeather(weather);
                chartContainer.setOnClickListener(toggleListener);
            }

            // Runs only when there is weather; the empty layout gets no status update here.
            NewsStatusHelper.updateStatus(showRefreshTimeOnTab, weather.timestamp, weather.status, this);

            // Intercept the 'Back' event, KEYCODE_BACK, and force the ViewSwitcher to transition
            // from the chart back to the previous view.
            LOG.debug("view.setOnKeyListener()");
            rootView.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    LOG.debug("onKey keyCode[" + keyCode + "] event[" + event.getAction() + "]");
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            // switcher is null when the layout has no view with the switcher id.
                            if (null == switcher) {
                                LOG.warn("switcher is null... whatever");
                            } else if (switcher.getCurrentView() instanceof WeatherChartContainerView) {
                                LOG.debug("[" + switcher.getCurrentView() + "] is an instance of WeatherChartContainerView");
                                switcher.showPrevious();
                                // Consuming the key-down event keeps the back press from also
                                // leaving the screen while the chart is shown.
                                return true; // do not allow default back navigation handling
                            } else {
                                LOG.debug("not WeatherChartContainerView [" + switcher.getCurrentView() + "]");
                            }
                        }
                    }

                    return false; // allow default back navigation handling
                }
            });

            // Lets the root view take focus in touch mode; a key listener only gets key events
            // while its view has focus.
            rootView.setFocusableInTouchMode(true);
        }

        // Returns the same view that was passed in, now filled in, and also kept in rootView.
        return rootView;
    }
}
