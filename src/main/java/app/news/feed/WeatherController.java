/*
 * Keeps one cached weather record current and pushes it to weak-held listeners. A refresh first
 * marks the cached record as loading, then asks the settings object for a location. The location
 * callback hands the place to both sources but starts only the primary one. The primary source
 * reports to a listener that runs the secondary source on failure, and the secondary source
 * reports to a plain listener that converts units, caches and notifies. Cached weather is re-read
 * and re-sent when the units preference changes, and several methods cast the settings object to
 * SettingsManager, so it must be one.
 */
package app.news.feed;

import app.news.core.AppComponent;
import app.weather.net.WeatherRepository;
import app.weather.net.WeatherTask;
import app.news.feed2.ImperialUnits;
import app.news.feed2.MetricUnits;
import app.news.feed2.SettingsManager;
import app.location.LocationData;
import app.ui.settings.EventBroadcaster;
import app.weather.cache.WeatherDao;
import app.weather.model2.CurrentConditions;
import app.weather.model2.HourlyForecast;
import app.weather.model2.Observation;
import app.weather.model2.Place;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Coordinates the two weather sources, the cache and the registered listeners. It re-publishes
 * cached weather when the units preference (WEATHER_CONVERSION) changes.
 */
public class WeatherController implements AppComponent.PreferenceListener {
        public static final Logger LOG = LoggerFactory.getLogger(WeatherController.class);

        public final WeakListenerList<Observer> listeners = new WeakListenerList<>();
        public final WeatherRepository storage;
        public final WeatherLoadListener primaryLoadListener;
        public final FallbackLoadListener fallbackLoadListener;
        public final WeatherTask primarySource;
        public final WeatherTask secondarySource;
        public final AppComponent settings;

        /**
         * Each source gets its listener here: the secondary one reports to the plain listener and
         * the primary one to the fallback listener, which holds the secondary source to run on
         * failure. The controller then adds itself to the settings callbacks through a weak
         * reference, so that list does not keep it reachable.
         */
        public WeatherController(AppComponent settings, WeatherTask primarySource, WeatherTask secondarySource, WeatherRepository storage) {
            LOG.trace("WeatherController()");
            this.settings = settings;
            this.storage = storage;
            this.secondarySource = secondarySource;
            this.primaryLoadListener = new WeatherLoadListener(storage);
            this.secondarySource.setListener(primaryLoadListener);
            this.primarySource = primarySource;
            this.fallbackLoadListener = new FallbackLoadListener(storage,secondarySource);
            this.primarySource.setListener(fallbackLoadListener);
            ((SettingsManager)settings).callbacks.references.add(new WeakReference<>(this));
        }

        public CurrentConditions fetchWeather() {
            // Reads the cached record for an observation built the same way as in refresh, so it
            // returns the record refresh marks as loading, converted to the current units.
            CurrentConditions weather = ((WeatherDao) storage).getWeather(new Observation.Builder(1).build());
            return applyUnitPreference(settings, weather);
        }

        public List<Place> getLocations() {
            // Always a list of exactly one place: a placeholder built from an empty name and 0,0
            // coordinates when geolocation is on, otherwise the stored user location.
            return Arrays.asList(((SettingsManager)settings).isUseGeoLocation() ? new LocationData("", 0f, 0f) : new LocationData(((SettingsManager)settings).getUserLocation()));
        }

        /** Get the latest weather information. */
        public void refresh() {
            // onStartUpdate must run before the location request, so listeners learn of the start
            // before any result can reach them.
            Observation params = new Observation.Builder(1).build();
            fallbackLoadListener.onStartUpdate(params);
            ((SettingsManager)settings).dispatchLocationUpdate(new LoadCallback(params));
        }

        /**
         * The location request of one refresh: SettingsManager and LocationProvider hand the place
         * found for the observation to onLocationResult, and failures to owner's
         * primaryLoadListener.
         */
        public class LoadCallback implements AppComponent.LocationCallback {

            public final WeatherController owner = WeatherController.this;
            public final Observation observation;

            public LoadCallback(Observation observation) {
                this.observation = observation;
            }

            /**
             * Uses the observation passed in, not the one stored at construction. A null place is
             * only logged, so no source runs and listeners get neither a result nor a failure.
             * Both sources receive the place, but only the primary one is executed; the secondary
             * one runs only through the fallback listener.
             */
            @Override
            public void onLocationResult(Place place, Observation observation) {
                if (place == null) {
                    LOG.warn("NO LOCATIONS FOUND, WHY WAS FAILED NOT CALLED INSTEAD?!?!");
                } else {
                    primarySource.deliver(place, observation);
                    secondarySource.deliver(place, observation);
                    primarySource.execute();
                }
            }

        }

        /**
         * Returns a converted copy rather than the input. The copy is metric only when settings is
         * non-null and reports metric units, and imperial otherwise, including when settings is
         * null. A null weather comes back as null.
         */
        public static CurrentConditions applyUnitPreference(AppComponent settings, CurrentConditions weather) {
            if (weather == null) {
                return weather;
            }

            if (settings != null && ((SettingsManager)settings).isUseMetricUnits()) {
                CurrentConditions.Builder builder = new CurrentConditions.Builder(weather);
                builder.converter = MetricUnits.metric;
                return builder.build();
            } else {
                CurrentConditions.Builder builder = new CurrentConditions.Builder(weather);
                builder.converter = ImperialUnits.imperial;
                return builder.build();
            }
        }

        /**
         * Reacts only to WEATHER_CONVERSION. The cache is read and converted once per live
         * listener, and each listener must be an EventBroadcaster or the cast fails.
         */
        @Override
        public void onPreferenceChanged(AppComponent settings, AppComponent.PreferenceKey preferenceKey) {
            LOG.trace("onSharedPreferenceChanged()");
            if (preferenceKey == AppComponent.PreferenceKey.WEATHER_CONVERSION) {
                listeners.forEachLive(new WeakListenerList.ItemVisitor() {
                    @Override
                    public void visit(Object listener) {
                        final CurrentConditions weather = fetchWeather();
                        ((EventBroadcaster) listener).onWeatherChanged(weather);
                    }});
            }
        }

        public class WeatherLoadListener implements WeatherTask.WeatherListener {

            public final WeatherRepository storage;

            public WeatherLoadListener(WeatherRepository storage) {
                this.storage = storage;
            }

            /**
             * Reads the cached record for the observation and writes back a copy whose status is
             * the LOADING code. It then tells each live listener about that copy, so the cache
             * shows loading until a success overwrites it.
             */
            public void onStartUpdate(final Observation observation) {
                // Update cache when starting a fetch
                LOG.trace("onStartUpdate()");
                CurrentConditions weather = ((WeatherDao) storage).getWeather(observation);

                CurrentConditions.Builder loadingBuilder = new CurrentConditions.Builder(weather);
                loadingBuilder.status = HttpStatus.LOADING.code;
                final CurrentConditions loadingWeather = loadingBuilder.build();

                ((WeatherDao) storage).updateCache(loadingWeather);

                listeners.forEachLive(new WeakListenerList.ItemVisitor() {
                    @Override
                    public void visit(Object listener) {
                        ((EventBroadcaster) listener).onWeatherUpdateStart(loadingWeather);
                    }
                });
            }

            /**
             * Units are converted before caching, so the cache and every listener get the same
             * converted copy.
             */
            public void onSuccess(final CurrentConditions weather) {
                LOG.trace("onSuccess("+weather+")");
                final CurrentConditions adjustedWeather = applyUnitPreference(settings, weather);
                ((WeatherDao) storage).updateCache(adjustedWeather);
                listeners.forEachLive(new WeakListenerList.ItemVisitor() {
                    @Override
                    public void visit(Object listener) {
                        ((EventBroadcaster) listener).onWeatherChanged(adjustedWeather);
                    }
                });
            }

            /**
             * Called when this listener's source fails, and it tells every live listener with the
             * observation. For the secondary source this is the final failure report.
             */
            @Override
            public void onObservation(Observation observation) {
                LOG.trace("onFailed()");
                listeners.forEachLive(new WeakListenerList.ItemVisitor() {
                    @Override
                    public void visit(Object listener) {
                        ((EventBroadcaster) listener).onWeatherUpdateFailed(observation);
                    }
                });
            }

        }

        /**
         * WeatherListener to use when fetching from the primary {@link WeatherTask}
         * that will fall back to the secondary source should a fetch error occur.
         */
        public class FallbackLoadListener extends WeatherLoadListener implements WeatherTask.WeatherListener {

            public final WeatherTask fallbackSource;

            public FallbackLoadListener(WeatherRepository cache, WeatherTask secondarySource) {
                super(cache);
                this.fallbackSource = secondarySource;
            }

            /**
             * Failure of the primary source does not reach listeners directly. The secondary
             * source is run instead, and its outcome arrives through the plain listener set on it
             * in the constructor. Listeners hear of failure here only when starting the secondary
             * source throws.
             */
            @Override
            public void onObservation(Observation observation) {
                LOG.trace("onFailed()");
                // On failure, try to refresh from the secondary source
                LOG.trace("calling secondaryWeatherSource.updateAsync()");
                try {
                    fallbackSource.executeJson();
                } catch (Exception e) {
                    LOG.trace("exception calling secondaryWeatherSource.updateAsync()" );
                    listeners.forEachLive(new WeakListenerList.ItemVisitor() {
                        @Override
                        public void visit(Object listener) {
                            ((EventBroadcaster) listener).onWeatherUpdateFailed(observation);
                        }
                    });
                }
            }

        }

        /** Type of the objects held in {@link #listeners}. */
        public interface Observer {
        }

        /**
         * Select the latest hourly {@link HourlyForecast} based on the
         * current date.
         */
        static public HourlyForecast selectCurrentForecast(CurrentConditions weather) {
            HourlyForecast currentForecast = null;

            if (weather == null || weather.hourlyForecasts.length <= 0) {
                LOG.debug("no hourly forecast");
                return null;
            }

            DateTime now = (DateTime.now());
            // The candidate is seeded with the current conditions themselves, so they are the
            // result when no hourly entry is both before now and later than weather.date.
            HourlyForecast.Builder builder = new HourlyForecast.Builder();
            builder.time = weather.date;
            builder.converter = weather.converter;
            builder.conditionCode = weather.conditionCode;
            builder.temperature = weather.temperature;
            currentForecast = builder.build();
            // Keeps the latest entry strictly before now. Example: now 12:00, date 09:00, entries
            // 10:30, 11:15 and 13:00. The 13:00 entry is skipped as not before now, 10:30 and then
            // 11:15 replace the seed, and 11:15 is returned because it falls within two hours.
            for (HourlyForecast forecast : weather.hourlyForecasts) {
                if (forecast == null) {
                    continue;
                }
                if (!forecast.time.isBefore(now)) {
                    continue;
                }
                if (currentForecast.time.isBefore(forecast.time)) {
                    currentForecast = forecast;
                }
            }
            DateTime weatherDate = currentForecast.time;
            // Example: with date 09:00, now 12:00 and a single entry at 09:30, the pick is 09:30.
            // That is before 10:00, which is now minus two hours, so null is returned.
            if (weatherDate.isBefore(now.minusHours(2))) {     // Don't use weather older than 2 hours
                LOG.debug(new StringBuilder("too old, now(").append(now.toString()).append(") latest(").append(weatherDate.toString()).append(")").toString());
                return null;
            }
            // Ignore hourly forecasts that are set after the current date
            if (weatherDate.isAfter(now)) {
                // Only the seed can be after now, since every entry taken in the loop is before
                // now.
                LOG.debug(new StringBuilder("in the future, now(").append(now.toString()).append(") latest(").append(weatherDate.toString()).append(")").toString());
                return null;
            }

            LOG.debug(new StringBuilder("returning [").append(weatherDate.toString()).append("] weather.getCreateDate()[").append(weather.date).append("]").toString());
            return currentForecast;
        }

    }
