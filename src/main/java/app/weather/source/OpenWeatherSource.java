/*
 * Fetches current conditions, a daily forecast and an hourly forecast for one place at a time over
 * HTTP and reports the outcome to weakly held listeners. deliver queues the newest place with its
 * request, execute drains that queue on a single low-priority worker thread (executeJson does the
 * same on the caller's thread), and fetchWeather does the network work. The queue is a HashSet
 * guarded by synchronizing on itself; takePending swaps its contents out so fetching runs without
 * the lock. Each place gets a start notice, then a CurrentConditions when all three calls succeed
 * or a failed Observation when any status falls outside 200-299; a JSONException escapes instead.
 */
package app.weather.source;

import app.news.core.AppComponent;
import app.news.feed.HttpStatus;
import app.news.feed.WeakListenerList;
import app.weather.model2.CurrentConditions;
import app.weather.model2.DailyForecast;
import app.weather.model2.HourlyForecast;
import app.weather.model2.Observation;
import app.weather.model2.Place;
import app.news.feed2.SettingsManager;
import app.weather.net.HttpClient;
import app.weather.net.WeatherTask;

import shared.weather.util.conversion.WeatherConversions;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenWeatherSource implements WeatherTask {
    public static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(OpenWeatherSource.class);
    /**
     * A single worker thread, so queued runs never overlap and execute in submission order.
     */
    public final ExecutorService executor;
    /**
     * Listeners are held by weak reference (see setListener); every notification in this class
     * goes through forEachLive on this list.
     */
    public final WeakListenerList<WeatherListener> listeners;
    /**
     * Shared between deliver and the fetching thread; every access synchronizes on this
     * collection, and deliver keeps it to at most one entry.
     */
    public final Collection<PendingLocation> pendingLocations;
    /**
     * Cast to SettingsManager when building the User-Agent header, so the component passed in must
     * also be a SettingsManager or fetchWeather throws ClassCastException.
     */
    public final AppComponent context;

    public OpenWeatherSource(AppComponent context) {
        this.executor = Executors.newFixedThreadPool(1, new ThreadFactory() {
            @Override          // java.util.concurrent.ThreadFactory
            public Thread newThread(Runnable r) {

                Thread thread = new Thread(r);
                // Background fetches get the lowest scheduling priority, a hint the platform may
                // ignore.
                thread.setPriority(Thread.MIN_PRIORITY);

                return thread;
            }
        });
        this.listeners = new WeakListenerList();
        this.pendingLocations = new HashSet();
        this.context = context;
    }

    /**
     * Copies and empties the queue in one locked step and returns the copy as a new list the
     * caller owns; with nothing queued it is empty, and because deliver keeps one entry it holds
     * zero or one location.
     */
    public final Collection<PendingLocation> takePending() {

        ArrayList arrayList = new ArrayList();
        Collection<PendingLocation> pendingLocations = this.pendingLocations;

        synchronized (pendingLocations) {
            arrayList.addAll(this.pendingLocations);
            this.pendingLocations.clear();

            return arrayList;
        }
    }

    /**
     * Fetches whatever is queued on the calling thread and returns when done; unlike execute, a
     * JSONException reaches the caller and no failure Observation is sent.
     */
    @Override          // app.weather.net.WeatherTask
    public void executeJson() throws JSONException {

        LOG.trace("updateSync()");
        fetchWeather(takePending());
    }

    /**
     * Returns at once; the fetch runs later on the executor's thread, after any earlier runs
     * finish.
     */
    @Override          // app.weather.net.WeatherTask
    public void execute() {

        LOG.trace("updateAsync()");


        executor.execute(new Runnable() {
            @Override          // java.lang.Runnable
            public void run() {

                // Taken inside the task, not when execute is called, so a place delivered between
                // the call and the run is still fetched.
                Collection<PendingLocation> pending = takePending();
                LOG.trace("Running [" + pending.size() + "]");

                if (pending.size() <= 0) {
                    OpenWeatherSource.this.notifyFailure(pending, new Exception("No weather to run"));
                } else {

                    // Keep going while new locations were queued during the previous run
                    while (pending.size() > 0) {
                        try {
                            OpenWeatherSource.this.fetchWeather(pending);

                        } catch (JSONException e) {
                            LOG.warn("Problem in thread", e);
                            // Since the batch holds at most one place, that place gets one
                            // EXCEPTION-status Observation whose provider field carries the
                            // exception's message.
                            OpenWeatherSource.this.notifyFailure(pending, e);
                        }

                        pending = takePending();
                    }
                }
            }

        });
    }

    /**
     * Each call adds a new weak reference with no duplicate check; the list alone does not keep
     * the listener reachable, so the caller must hold its own strong reference or the listener may
     * be garbage collected.
     */
    @Override          // app.weather.net.WeatherTask
    public void setListener(WeatherTask.WeatherListener listener) {

        LOG.trace("addWeatherSourceCallback()");

        OpenWeatherSource.this.listeners.references.add(new WeakReference(listener));
    }

    /**
     * Only queues; nothing is fetched until execute or executeJson runs.
     */
    @Override          // app.weather.net.WeatherTask
    public void deliver(Place place, Observation observation) {

        LOG.trace("addWeatherLocationToFetch()");

        Collection<PendingLocation> pendingLocations = this.pendingLocations;
        synchronized (pendingLocations) {

            // Only the newest place waits, so a run fetches one place: one left from a refresh that
            // another source answered is not fetched later, and a failure is that place's alone.
            this.pendingLocations.clear();
            this.pendingLocations.add(this.new PendingLocation(place, observation));
        }
    }

    /**
     * For each place, announces the start, then calls the current-weather, daily and hourly
     * endpoints in that order, each only if every earlier call returned 2xx, and reports one
     * outcome. Malformed JSON or a missing required key in a 2xx body throws JSONException, which
     * leaves this method at once without reporting that place.
     */
    public final void fetchWeather(Collection<PendingLocation> pending) throws JSONException {


        LOG.debug("Running " + pending.size() + " weather locations");


        Iterator iterator = pending.iterator();

        // Exits only through the return below once the iterator is exhausted, or by an exception.
        while (true) {


            if (!iterator.hasNext()) return;
            Object item = iterator.next();
            LOG.debug("Running " + item + " weather location");
            Place location = ((OpenWeatherSource.PendingLocation) item).location;
            Observation request = ((OpenWeatherSource.PendingLocation) item).getRequest();

            // Listeners hear onStartUpdate before any request is made, so a place gets a start
            // notice even if the fetch later throws.
            listeners.forEachLive(new ResultNotifier(this, request));

            // Seeded from the request Observation and filled from all three responses; it is built
            // only if every status is 2xx.
            CurrentConditions.Builder builder = new CurrentConditions.Builder(request);

            // Float.toString gives the plain decimal form, e.g. 51.5f becomes "51.5", which
            // replaces the placeholders in each URL.
            String latitude = Float.toString(location.getLatitude());
            String longitude = Float.toString(location.getLongitude());

            // Asks for imperial units, so the temperatures and wind speeds parsed below are in
            // those units.
            String weatherUrl = "http://api.openweathermap.org/data/2.5/weather?lat={latitude}&lon={longitude}&units=imperial&appid=YOUR_OPENWEATHERMAP_APP_ID"
                    .replace("{latitude}", latitude).replace("{longitude}", longitude);
            String weatherBody = null;
            int weatherStatus;
            try {
                // The URL goes through SettingsManager.toServerUrl before it is opened; connect
                // and read each time out after five seconds.
                HttpURLConnection connection = (HttpURLConnection) new URL(SettingsManager.toServerUrl(weatherUrl)).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", "NawRestClient/" + ((SettingsManager) this.context).getVersionName());
                try {
                    // getInputStream throws IOException for a 4xx or 5xx status, so the inner
                    // catch keeps only the status code and weatherBody stays null.
                    weatherBody = HttpClient.readStream(new BufferedInputStream(connection.getInputStream()));
                    weatherStatus = connection.getResponseCode();
                } catch (IOException e) {
                    HttpClient.LOG.info("", e);
                    // If getResponseCode itself throws here, the finally still disconnects and the
                    // outer catch records IO_EXCEPTION as the status.
                    weatherStatus = connection.getResponseCode();
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                LOG.warn("Problem calling OpenWeatherMap:", e);
                // Recorded as the status when opening the connection or reading its response code
                // failed.
                weatherStatus = HttpStatus.IO_EXCEPTION.code;
            }

            // Only 200-299 counts as success here and in every later check.
            if ((weatherStatus >= 200) && (weatherStatus < 300)) {
                LOG.debug("Weather responseBody[" + weatherBody + "]");
                JSONObject obj = new JSONObject(weatherBody);
                JSONObject main = obj.getJSONObject("main");
                // Only the first entry of the weather array supplies the condition code.
                JSONObject weather1 = obj.getJSONArray("weather").getJSONObject(0);
                JSONObject coord = obj.getJSONObject("coord");
                JSONObject sys = obj.getJSONObject("sys");
                JSONObject wind = obj.getJSONObject("wind");

                // date is the moment of parsing, not a time taken from the response.
                builder.date = DateTime.now();
                builder.provider2 = "owm";
                builder.city = obj.getString("name");
                // optString falls back to an empty string when country is missing; every getX call
                // here throws JSONException on a missing key instead.
                builder.countryCode = sys.optString("country", "");
                builder.latitude = ((float) coord.getDouble("lat"));
                builder.longitude = ((float) coord.getDouble("lon"));
                builder.windSpeed = ((int) Math.round(wind.getDouble("speed")));
                builder.windDirection = WeatherConversions.toWindDirection(wind.getDouble("deg"));
                builder.humidity = main.getInt("humidity");
                builder.pressure = ((float) main.getDouble("pressure"));
                // Math.round rounds half up, e.g. 72.5 becomes 73 and 72.4 becomes 72.
                builder.temperature = ((int) Math.round(main.getDouble("temp")));
                // These high and low values are replaced by the daily forecast if that request
                // returns at least one day not before today.
                builder.high = ((int) Math.round(main.getDouble("temp_max")));
                builder.low = ((int) Math.round(main.getDouble("temp_min")));
                builder.conditionCode = WeatherConversions.toConditionCode(weather1.getInt("id"));
                builder.sunrise = WeatherConversions.fromEpochSeconds(sys.getLong("sunrise"));
                builder.sunset = WeatherConversions.fromEpochSeconds(sys.getLong("sunset"));
            }

            // Each later request only runs after the previous one succeeded; otherwise it carries the earlier status
            int dailyStatus;
            if ((weatherStatus >= 200) && (weatherStatus < 300)) {
                // This default stays if the daily body has no list, a null list or an empty one,
                // and such a response still counts as success for the later checks.
                builder.dailyForecasts = CurrentConditions.EMPTY_DAILY;

                String dailyUrl = "http://api.openweathermap.org/data/2.5/forecast/daily?lat={latitude}&lon={longitude}&units=imperial&cnt=10&appid=YOUR_OPENWEATHERMAP_APP_ID"
                        .replace("{latitude}", latitude).replace("{longitude}", longitude);
                String dailyBody = null;
                try {
                    // Same connection setup and error handling as the current-weather call: a 4xx
                    // or 5xx keeps its code, a failed connection gives IO_EXCEPTION.
                    HttpURLConnection connection = (HttpURLConnection) new URL(SettingsManager.toServerUrl(dailyUrl)).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("User-Agent", "NawRestClient/" + ((SettingsManager) this.context).getVersionName());
                    try {
                        dailyBody = HttpClient.readStream(new BufferedInputStream(connection.getInputStream()));
                        dailyStatus = connection.getResponseCode();
                    } catch (IOException e) {
                        HttpClient.LOG.info("", e);
                        dailyStatus = connection.getResponseCode();
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    LOG.warn("Problem calling OpenWeatherMap DailyForecasts:", e);
                    dailyStatus = HttpStatus.IO_EXCEPTION.code;
                }

                if ((dailyStatus >= 200) && (dailyStatus < 300)) {
                    LOG.debug("DailyForecasts responseBody[" + dailyBody + "]");
                    JSONObject obj2 = new JSONObject(dailyBody);
                    // has and isNull together skip both a missing key and an explicit JSON null.
                    if ((obj2.has("list")) && (!obj2.isNull("list"))) {
                        JSONArray array = obj2.getJSONArray("list");
                        if (array.length() > 0) {
                            List<DailyForecast> dailyForecasts = new ArrayList<>();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject dayObj = array.getJSONObject(i);
                                JSONObject dayTempObj = dayObj.getJSONObject("temp");
                                // Each day's dt, in epoch seconds, becomes a DateTime and is
                                // compared by calendar date only, so a day falling today at any
                                // hour is kept.
                                DateTime day = WeatherConversions.fromEpochSeconds(dayObj.getLong("dt"));
                                LocalDate today = day.toLocalDate();
                                // Skip days before today
                                if (!today.isBefore(LocalDate.now())) {
                                    DailyForecast.Builder forecastBuilder = new DailyForecast.Builder();
                                    forecastBuilder.date = today;
                                    forecastBuilder.high = WeatherConversions.roundValue(dayTempObj.getDouble("max"));
                                    forecastBuilder.low = WeatherConversions.roundValue(dayTempObj.getDouble("min"));
                                    forecastBuilder.weatherCode = WeatherConversions.toConditionCode(dayObj.getJSONArray("weather").getJSONObject(0).getInt("id"));
                                    dailyForecasts.add(forecastBuilder.build());
                                }
                            }

                            // Set the current high/low as retrieved for "today"
                            if (!dailyForecasts.isEmpty()) {
                                // Index 0 is the first kept day in response order, e.g. with days
                                // yesterday, today, tomorrow it is today's entry; if every day was
                                // skipped, the current-weather high and low stay.
                                builder.high = (dailyForecasts.get(0)).getHigh();
                                builder.low = (dailyForecasts.get(0)).getLow();
                            }

                            // Record the Forecasts
                            DailyForecast[] dayArray = dailyForecasts.toArray(new DailyForecast[dailyForecasts.size()]);
                            // If every day was skipped this is an empty array rather than
                            // EMPTY_DAILY.
                            builder.dailyForecasts = dayArray;
                        }
                    }
                }
            } else {
                dailyStatus = weatherStatus;
            }

            int hourlyStatus;
            if ((dailyStatus >= 200) && (dailyStatus < 300)) {

                String hourlyUrl = "http://api.openweathermap.org/data/2.5/forecast?lat={latitude}&lon={longitude}&units=imperial&appid=YOUR_OPENWEATHERMAP_APP_ID"
                        .replace("{latitude}", latitude).replace("{longitude}", longitude);
                String hourlyBody = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(SettingsManager.toServerUrl(hourlyUrl)).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setRequestMethod("GET");
                    connection.setRequestProperty("User-Agent", "NawRestClient/" + ((SettingsManager) this.context).getVersionName());
                    try {
                        hourlyBody = HttpClient.readStream(new BufferedInputStream(connection.getInputStream()));
                        hourlyStatus = connection.getResponseCode();
                    } catch (IOException e) {
                        HttpClient.LOG.info("", e);
                        hourlyStatus = connection.getResponseCode();
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    LOG.warn("Problem calling OpenWeatherMap HourlyForecasts:", e);
                    hourlyStatus = HttpStatus.IO_EXCEPTION.code;
                }

                if ((hourlyStatus >= 200) && (hourlyStatus < 300)) {
                    LOG.debug("HourlyForecasts responseBody[" + hourlyBody + "]");
                    JSONObject hourlyObj = new JSONObject(hourlyBody);

                    if ((hourlyObj.has("list")) && (!hourlyObj.isNull("list"))) {

                        JSONArray hourlyArray = hourlyObj.getJSONArray("list");
                        if (hourlyArray.length() > 0) {
                            // At most the first eight list entries are converted, e.g. a 40-entry
                            // list yields 8 HourlyForecast items and a 3-entry list yields 3.
                            int hourlyCount = Math.min(8, hourlyArray.length());
                            HourlyForecast[] hourly = new HourlyForecast[hourlyCount];
                            for (int i = 0; i < hourlyCount; i++) {

                                JSONObject json = hourlyArray.getJSONObject(i);
                                JSONObject main = json.getJSONObject("main");
                                JSONObject wind = json.getJSONObject("wind");
                                JSONObject weather1 = json.getJSONArray("weather").getJSONObject(0);
                                HourlyForecast.Builder builder4 = new HourlyForecast.Builder();
                                builder4.time = WeatherConversions.fromEpochSeconds(json.getLong("dt"));
                                builder4.temperature = WeatherConversions.roundValue(main.getDouble("temp"));
                                builder4.humidity = WeatherConversions.roundValue(main.getInt("humidity"));
                                builder4.windSpeed = WeatherConversions.roundValue(wind.getDouble("speed"));
                                builder4.windDirection = WeatherConversions.toWindDirection(wind.getDouble("deg"));
                                builder4.conditionCode = WeatherConversions.toConditionCode(weather1.getInt("id"));
                                if ((json.has("rain")) && (!json.isNull("rain"))) {

                                    JSONObject rain = json.getJSONObject("rain");
                                    if ((rain.has("3h")) && (!rain.isNull("3h"))) {
                                        String rainRate = rain.getString("3h");
                                        float rainFloat = 0.0F;
                                        try {
                                            rainFloat = Float.parseFloat(rainRate);

                                        } catch (NumberFormatException e) {
                                            // unparsable amounts count as no rain
                                        }
                                        // The parsed amount times 100, rounded, is stored in
                                        // visibility, e.g. "0.37" becomes 37; an unparsable amount
                                        // stores 0, and entries without rain or 3h leave
                                        // visibility untouched on the builder.
                                        builder4.visibility = Math.round(100.0F * rainFloat);
                                    }
                                }
                                hourly[i] = builder4.build();


                            }

                            // Assigned only when the hourly list has entries; otherwise
                            // hourlyForecasts is not set here.
                            builder.hourlyForecasts = hourly;

                        }
                    }
                }
            } else {
                hourlyStatus = dailyStatus;
            }
            // The place is attached and the status set to OK only at this point, once all three
            // statuses are 2xx.
            if ((weatherStatus >= 200) && (weatherStatus < 300) && (dailyStatus >= 200) && (dailyStatus < 300) && (hourlyStatus >= 200) && (hourlyStatus < 300)) {
                builder.setPlace(location);
                builder.status = HttpStatus.OK.code;

                CurrentConditions result = builder.build();
                // One CurrentConditions goes to each listener's onSuccess through
                // ForecastNotifier.
                listeners.forEachLive(new ForecastNotifier(this, result));
            } else {
                // hourlyStatus holds the first non-2xx status because each stage copies it
                // forward, e.g. current weather 200 and daily 503 gives a report with 503, built
                // from the original request.
                notifyResult(new Observation.Builder(request).setStatus(hourlyStatus).build());
            }
        }
    }

    /**
     * Sends each location in the collection an Observation built from its request with status
     * EXCEPTION.code and the exception's message as provider; an empty collection sends nothing.
     */
    public final void notifyFailure(Collection<PendingLocation> pending, Exception exception) {

        Iterator iterator = pending.iterator();


        while (iterator.hasNext()) {
            Observation request = ((PendingLocation) iterator.next()).request;

            notifyResult(new Observation.Builder(request).setStatus(HttpStatus.EXCEPTION.code).setProvider(exception.getMessage()).build());

        }
    }

    /**
     * Failure path shared by fetchWeather and notifyFailure: each listener receives the
     * Observation through onObservation via WeatherUpdateNotifier.
     */
    public final void notifyResult(final Observation result) {

        listeners.forEachLive(new WeatherUpdateNotifier(this, result));
    }

    /**
     * Pairs the place to fetch with the request Observation that seeds the result builder and any
     * failure report; it does not override equals, so the HashSet compares entries by identity.
     */
    public class PendingLocation {
        public final Place location;
        public final Observation request;

        public PendingLocation(Place place, Observation observation) {

            this.location = place;
            this.request = observation;
        }

        public Observation getRequest() {

            return this.request;
        }
    }

}
