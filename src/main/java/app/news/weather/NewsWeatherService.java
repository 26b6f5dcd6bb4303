/*
 * Collects news topic requests and weather requests, sends them to one server endpoint and reports
 * results to weakly held listeners. setLocations and deliver add to two shared sets; execute, on a
 * two-thread low-priority pool, or executeJson, on the caller's thread, drains both sets and hands
 * them to splitRequests. That method rejects topics missing from NewsTopics.TOPICS, then calls
 * fetchWeather once per pending location, or once with no location when only supported topics are
 * queued, sending the topic list with the first call only. fetchWeather builds a form-encoded
 * request signed by buildSignedQuery and answers through onFailure, onObservation or onSuccess.
 */
package app.news.weather;

import app.common.text.helpers.StringUtils;
import app.news.core.AppComponent;
import app.news.feed.HttpStatus;
import app.news.feed.WeakListenerList;
import app.news.feed.WeakListenerList.ItemVisitor;
import app.weather.model.Location;
import app.weather.model2.CurrentConditions;
import app.weather.model2.Observation;
import app.weather.model2.Place;
import app.news.feed2.SettingsManager;
import app.news.feed2.Sha1Hasher;
import app.weather.net.HttpClient;
import app.weather.net.LocationTask;
import app.weather.net.LocationTask.LocationListener;
import app.weather.net.WeatherTask;
import app.weather.net.WeatherTask.WeatherListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.joda.time.DateTimeZone;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsWeatherService implements LocationTask, WeatherTask {
    public static final Logger LOG = LoggerFactory.getLogger(NewsWeatherService.class);

    /**
     * Two worker threads at minimum priority. Each execute call submits one drain loop, so up to
     * two loops can run at once, and both take work from the same shared sets.
     */
    public final ExecutorService executor =
            Executors.newFixedThreadPool(2, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r);
                    t.setPriority(Thread.MIN_PRIORITY);
                    return t;
                }
            });

    /**
     * setListener wraps each listener in a WeakReference, so a caller must keep its own strong
     * reference or the listener may be collected and stop receiving callbacks.
     */
    public final WeakListenerList<LocationListener> newsListeners =
            new WeakListenerList<>();

    public final WeakListenerList<WeatherListener> weatherListeners =
            new WeakListenerList<>();

    /**
     * fetchWeather casts this to SettingsManager for every header and parameter it reads, so any
     * other AppComponent implementation fails there with a ClassCastException.
     */
    public final AppComponent preferences;

    /**
     * Topics waiting to be sent. A HashSet, so a topic queued twice before a drain is sent once.
     * Every access synchronizes on this set.
     */
    public final Collection<Location> pendingNewsItems =
            new HashSet<>();

    /**
     * Weather requests waiting to be sent. PendingLocation keeps Object identity for equals, so
     * each deliver call adds a new entry even for the same place and observation.
     */
    public final Collection<PendingLocation> pendingLocations =
            new HashSet<>();

    public NewsWeatherService(AppComponent preferencesRepository) {
        this.preferences = preferencesRepository;
    }

    /**
     * Pairs the place to look up with the observation that is echoed back to weather listeners. An
     * inner class, so each instance also holds its service.
     */
    public class PendingLocation {
        public final Place location;
        public final Observation request;

        public PendingLocation(Place location, Observation request) {
            this.location = location;
            this.request = request;
        }
    }

    /**
     * Synchronous method to do the round-trip to the server for any extant News topic requests and/or
     * pending locations.
     */
    @Override
    public void executeJson() throws JSONException {
        // Runs one pass on the caller's thread. Unlike execute, it does not loop, and a
        // JSONException from a 2xx body that is not valid JSON propagates to the caller with no
        // failure notifications sent. The two lists below are only outputs of splitRequests and
        // are dropped afterwards.
        Collection<Location> pendingTopics = drainPendingItems();
        Collection<PendingLocation> locations = drainPendingLocations();

        Collection<Location> invalidNewsRequests = new ArrayList<Location>();
        Collection<Location> validNewsRequests = new ArrayList<Location>();

        splitRequests(locations, pendingTopics, invalidNewsRequests, validNewsRequests);
    }

    /**
     * Register a News listener for this service.
     *
     * @param listener A listener.
     */
    @Override
    public void setListener(LocationListener listener) {
        newsListeners.references.add(new WeakReference<>(listener));
    }

    /**
     * Adds locations to the retrieval queue.
     *
     * @param locations Locations.
     */
    @Override
    public void setLocations(Collection<Location> locations) {
        // Locks the same monitor that drainPendingItems uses, so a topic added during a drain
        // either lands in that snapshot or stays queued for the next one.
        synchronized (pendingNewsItems) {
            pendingNewsItems.addAll(locations);
        }
    }

    /**
     * Register a Weather listener for this service.
     *
     * @param listener A listener.
     */
    @Override
    public void setListener(WeatherListener listener) {
        weatherListeners.references.add(new WeakReference<>(listener));
    }

    /**
     * Places a weather task to be executed by this provider.
     *
     * @param location A Place.
     * @param request the Observation to fulfill.
     */
    @Override
    public void deliver(Place location, Observation request) {
        // Locks the same monitor as drainPendingLocations, for the same reason as setLocations.
        synchronized (pendingLocations) {
            pendingLocations.add(new PendingLocation(location, request));
        }
    }

    /**
     * Submits a work Runnable to this provider's Executor to perform any extant News or Weather requests.
     */
    @Override
    public void execute() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // takePendingItems does the same as drainPendingItems.
                Collection<Location> queuedItems = takePendingItems(NewsWeatherService.this);

                // get locations need to run:
                Collection<PendingLocation> locations = drainPendingLocations();

                // Each pass re-drains both queues after it finishes, so work queued during a round
                // trip is handled by this same runnable without another execute call. The loop
                // ends once both drains come back empty.
                while (queuedItems.size() > 0 || locations.size() > 0) {
                    Collection<Location> invalidNewsRequests = new ArrayList<Location>();
                    Collection<Location> validNewsRequests = new ArrayList<Location>();

                    // Only JSONException is caught. Any other exception ends this runnable, and
                    // work queued later waits for the next execute call.
                    try {
                        splitRequests(locations, queuedItems, invalidNewsRequests, validNewsRequests);
                    } catch (JSONException exception) {
                        LOG.warn("Problem in thread", exception);
                        // validNewsRequests holds whatever splitRequests had sorted before the
                        // throw. Every location of this pass is then reported as EXCEPTION,
                        // including any whose onSuccess had already been sent earlier in the same
                        // pass.
                        notifyNewsFailure(validNewsRequests, HttpStatus.EXCEPTION.code, exception);
                        notifyLocationFailure(locations, exception);
                    }

                    // Is there anything more to do? Get any other pending News work:
                    queuedItems = drainPendingItems();
                    locations = drainPendingLocations();
                }
            }
        });
    }

    public static Collection<Location> takePendingItems(NewsWeatherService nws) {
        return nws.drainPendingItems();
    }

    /**
     * Copies and clears the queue under one lock and returns a new list, so callers iterate
     * without holding the lock. The result is empty, never null, when nothing is queued.
     */
    public final Collection<Location> drainPendingItems() {
        Collection<Location> pendingTopics = new ArrayList<Location>();

        synchronized (pendingNewsItems) {
            pendingTopics.addAll(pendingNewsItems);
            pendingNewsItems.clear();
        }
        return pendingTopics;
    }

    /**
     * Same snapshot-and-clear as drainPendingItems, for weather requests.
     */
    public final Collection<PendingLocation> drainPendingLocations() {
        Collection<PendingLocation> locations = new ArrayList<PendingLocation>();

        synchronized (pendingLocations) {
            locations.addAll(pendingLocations);
            pendingLocations.clear();
        }
        return locations;
    }

    /**
     * One server round trip for at most one location plus the given topic string. topicCsv must
     * not be null, because isEmpty is called on it. A JSONException is thrown only when a 2xx body
     * is not valid JSON. Parse problems inside the weather object are caught and reported as
     * NO_BODY.
     */
    public final void fetchWeather(final PendingLocation pendingLocation, final Collection<Location> topics, final String topicCsv)
            throws JSONException {

        final Place location;
        final Observation request;
        CurrentConditions weather = null;
        boolean weatherRequested = false;

        // We need to run the weather query:
        HttpClient.HttpRequest httpRequest = new HttpClient().new HttpRequest();
        HttpClient.HttpResponse httpResponse = new HttpClient().new HttpResponse();
        int responseCode;
        String responseBody;

        if (pendingLocation == null) {
            LOG.debug("Weather not in request");
            location = null;
            request = null;
        } else {
            location = pendingLocation.location;
            request = pendingLocation.request;

            // Weather is asked for only when both the place and the observation are present. A
            // PendingLocation with a null place and no topics goes through the branch below.
            weatherRequested = location != null && request != null;

            LOG.debug("Weather location=" + location);
        }

        // No topics and no weather location.
        // We know there isn't weather if the location is null or if the given PendingLocation is null.
        if (location == null && topicCsv.isEmpty()) {

            // When there is no place and no topics, a null observation means nothing to send.
            // Otherwise the observation is reported as LOCATION_NOT_DEFINED, and execution then
            // continues to the server call with params holding neither topics nor coordinates.
            if (request == null) {
                return; // Nothing to do.
            }

            // Not valid
            broadcastRequest(new Observation.Builder(request)
                    .setStatus(HttpStatus.LOCATION_NOT_DEFINED.code)
                    .build());
        }

        try {
            httpRequest.url = SettingsManager.toServerUrl("https://api.naw.example/v2/newsAndWeather");
            Map<String, String> properties = new HashMap<>();
            Map<String, String> params = new HashMap<>();
            Map<String, String> headers = new HashMap<String, String>();
            // The same map instances are attached before buildSignedQuery fills headers, so the
            // request carries the timestamp and signature added later.
            httpRequest.properties = properties;
            httpRequest.headers = headers;

            properties.put("Content-Type", "application/x-www-form-urlencoded");
            // A missing installation id is only logged. The request is still sent without that
            // property.
            if (((SettingsManager) preferences).getInstallationId() == null) {
                LOG.error("preferences.getInstallationId() IS NULL");
            } else {
                properties.put("X-Example-InstallationId", ((SettingsManager) preferences).getInstallationId());
            }

            if (((SettingsManager) preferences).getPurchaseInfo() != null) {
                properties.put("X-Example-PurchaseInfo", ((SettingsManager) preferences).getPurchaseInfo());
            }
            properties.put("X-Example-AppVersionCode", Integer.toString(((SettingsManager) preferences).getVersionCode()));

            // Topic parameters are sent only with a non-empty topic string, for example
            // "World-Sports" for two topics. Coordinates are sent only when weather was requested,
            // formatted by Float.toString, so 51.5f becomes "51.5".
            if (!topicCsv.isEmpty()) { // If there are any topics, add them:
                params.put("newsEdition", ((SettingsManager) preferences).getNewsEdition());
                params.put("newsTopics", topicCsv);
            }
            if (weatherRequested) {
                params.put("latitude", Float.toString(location.getLatitude()));
                params.put("longitude", Float.toString(location.getLongitude()));
            }

            // The body is the exact string that was signed. Changing it after this call would no
            // longer match the signature header.
            httpRequest.body = buildSignedQuery(params, headers);

            HttpClient.send(httpRequest, httpResponse);

        } catch (IOException ie) {
            LOG.warn("Problem in request", ie);
            // This also catches UnsupportedEncodingException from buildSignedQuery. The
            // IO_EXCEPTION code then goes through the same status check below as a server code.
            httpResponse.statusCode = HttpStatus.IO_EXCEPTION.code;
        }

        responseCode = httpResponse.statusCode;
        LOG.debug("responseCode="+responseCode);

        // Success covers 200 through 299 inclusive.
        if (responseCode >= 200 && responseCode < 300) { // It's a 2xx:
            // Parse content
            responseBody = httpResponse.body;

            LOG.debug("responseBody["+responseBody+"]");

            // After parsing, each valid topic is reported through onFailure with the 2xx code and
            // the message "not found". No topic data is read from the response.
            JSONObject responseJson = new JSONObject(responseBody);

            // OK, we're good!
            notifyNewsFailure(topics, responseCode, new Exception("not found"));

            if (weatherRequested) {
                // optJSONObject returns null for a missing or non-object "weather" value. weather
                // then stays null, and the observation is answered with NO_BODY.
                JSONObject weatherJsonObject = responseJson.optJSONObject("weather");
                if (weatherJsonObject == null) {
                    LOG.debug("weather tag not found in server JSON");
                } else {
                    WeatherJsonParser.LOG.trace("parseWeatherJson()");

                    // Any exception here, such as a missing key from getString or getInt or a date
                    // that does not match the pattern, is logged and leaves weather null. The
                    // observation then gets NO_BODY instead of the whole call failing.
                    try {
                        CurrentConditions.Builder builder = new CurrentConditions.Builder(request);
                        // Server times are read as UTC and shifted to the JVM default zone, so
                        // 12:00:00 becomes 14:00 when the default zone is UTC+2.
                        builder.date = WeatherJsonParser.DATE_TIME_FORMAT.parseDateTime(weatherJsonObject.getString("createDate")).withZone(
                                DateTimeZone.forTimeZone(TimeZone.getDefault()));
                        builder.provider2 = weatherJsonObject.getString("provider");
                        builder.city =weatherJsonObject.getString("city");
                        builder.state =weatherJsonObject.getString("state");
                        builder.countryCode =weatherJsonObject.getString("countryCode");
                        builder.countryName =weatherJsonObject.getString("countryName");
                        // JSON doubles are narrowed to float, which drops precision beyond about
                        // seven significant digits.
                        builder.latitude = (float) weatherJsonObject.getDouble("latitude");
                        builder.longitude = (float) weatherJsonObject.getDouble("longitude");
                        builder.windSpeed = weatherJsonObject.getInt("windSpeed");
                        builder.windDirection =weatherJsonObject.getString("windDirection");
                        builder.humidity = weatherJsonObject.getInt("humidity");
                        builder.visibility = weatherJsonObject.getInt("visibility");
                        builder.pressure = (float) weatherJsonObject.getDouble("pressure");
                        builder.sunrise = WeatherJsonParser.DATE_TIME_FORMAT.parseDateTime(weatherJsonObject.getString("sunrise"))
                                .withZone(DateTimeZone.forTimeZone(TimeZone.getDefault()));
                        builder.sunset = WeatherJsonParser.DATE_TIME_FORMAT.parseDateTime(weatherJsonObject.getString("sunset"))
                                .withZone(DateTimeZone.forTimeZone(TimeZone.getDefault()));
                        builder.temperature = weatherJsonObject.getInt("temperature");
                        builder.conditionCode = weatherJsonObject.getInt("conditionCode");
                        builder.high = weatherJsonObject.getInt("high");
                        builder.low = weatherJsonObject.getInt("low");
                        // Both helpers return an empty array instead of throwing when their
                        // forecast array is missing or malformed.
                        builder.dailyForecasts = WeatherJsonParser.parseDailyForecasts(weatherJsonObject);
                        builder.hourlyForecasts = WeatherJsonParser.parseHourlyForecasts(weatherJsonObject);


                        weather = builder.build();
                    }
                    catch (Exception ex) {
                        StringUtils.logWithMessage(ex,
                                new StringBuilder("Exception caught parsing weather JSON: "),
                                WeatherJsonParser.LOG);
                    }
                }

                if (weather == null) {
                    broadcastRequest(new Observation.Builder(request)
                            .setStatus(HttpStatus.NO_BODY.code)
                            .build());
                } else {
                    // Starts from the parsed conditions, then overwrites the name and coordinates
                    // with those of the requested place and sets status OK. The server's city,
                    // state and country fields are kept.
                    CurrentConditions.Builder builder = new CurrentConditions.Builder(weather);
                    builder.name = location.getName();
                    builder.latitude = location.getLatitude();
                    builder.longitude = location.getLongitude();
                    builder.status = HttpStatus.OK.code;
                    final CurrentConditions enriched = builder.build();

                    weatherListeners.forEachLive(new ItemVisitor<WeatherListener>() {
                        @Override
                        public void visit(WeatherListener wl) {
                            wl.onSuccess(enriched);
                        }
                    });
                }
            }

        } else {
            // On a non-2xx code, valid topics are reported with that code, and a requested
            // observation is sent back carrying the raw response code as its status.
            notifyNewsFailure(topics, responseCode, new Exception("bad server request"));

            if (weatherRequested) {
                broadcastRequest(new Observation.Builder(request)
                        .setStatus(responseCode)
                        .build());
            }
        }
    }

    /**
     * Builds the copies once, before visiting, so every listener gets the same objects. Each
     * copy's type is the code of HttpStatus.fromCode(responseCode), and its key is the exception
     * message. Each live listener gets one onFailure per topic with the same exception. An empty
     * collection produces no calls.
     */
    public final void notifyNewsFailure(Collection<Location> validNewsRequests, int responseCode, Exception e) {
        final List<Location> topics = new ArrayList<Location>();
        for (Location location: validNewsRequests) {
            topics.add(new Location.LocationBuilder(location)
                    .setType(HttpStatus.fromCode(responseCode).code)
                    .setKey(e.getMessage())
                    .build());
        }

        newsListeners.forEachLive(new ItemVisitor<LocationListener>() {
            @Override
            public void visit(LocationListener listener) {
                for (Location location : topics) {
                    listener.onFailure(location, e);
                }
            }
        });
    }

    public final void notifyLocationFailure(Collection<PendingLocation> locations, Exception exception) {

        // Each observation is re-sent with EXCEPTION status, and the exception message goes in its
        // provider field.
        for (PendingLocation pendingLocation : locations) {
            broadcastRequest(new Observation.Builder(pendingLocation.request)
                    .setStatus(HttpStatus.EXCEPTION.code)
                    .setProvider(exception.getMessage())
                    .build());
        }
    }

    /**
     * Delivers one observation to each live weather listener. Every weather outcome except success
     * goes through here.
     */
    public final void broadcastRequest(final Observation request) {
        weatherListeners.forEachLive(new ItemVisitor<WeatherListener>() {
            @Override
            public void visit(WeatherListener wl) {
                wl.onObservation(request);
            }
        });
    }

    /**
     * Fills the two output lists from pendingTopics, reports the invalid ones, then triggers the
     * round trips. It throws the first JSONException from fetchWeather, leaving any later
     * locations of the pass unsent.
     */
    public final void splitRequests(Collection<PendingLocation> pendingLocations,
                               Collection<Location> pendingTopics,
                               Collection<Location> invalidNewsRequests,
                               Collection<Location> validNewsRequests)
            throws JSONException {

        StringBuilder topics = new StringBuilder();

        // Split topics into valid and invalid:
        for (Location item : pendingTopics) {

            // Membership uses contains on the fixed list, so it depends on Location equality.
            if (NewsTopics.TOPICS.contains(item)) {
                validNewsRequests.add(item);
                // Names are joined with '-', in the iteration order of pendingTopics. World then
                // Sports gives "World-Sports-", and the step below trims it to "World-Sports".
                topics.append(item.name+"-");
            } else { // Invalid
                invalidNewsRequests.add(item);
            }
        }

        if (topics.length() > 0) {
            topics.deleteCharAt(topics.length() - 1); // Remove trailing '-'
        }
        String topicCSV = topics.toString();

        // Unsupported topics get UNSUPPORTED before any network call. With no invalid topics, no
        // listener method is called.
        notifyNewsFailure(invalidNewsRequests, HttpStatus.UNSUPPORTED.code, new Exception("Not supported"));

        LOG.debug("Running " + pendingLocations.size() + " weather locations");

        // Only supported topics and no locations means one call with a null PendingLocation. With
        // three locations there are three calls, and only the first carries the topic string. With
        // no locations and no valid topics, the loop body never runs and nothing is sent.
        if (pendingLocations.isEmpty() && !validNewsRequests.isEmpty()) {
            fetchWeather(null, validNewsRequests, topicCSV);
        } else {
            for (PendingLocation pendingLocation : pendingLocations) {
                fetchWeather(pendingLocation, validNewsRequests, topicCSV);
                topicCSV = ""; // Don't send any topic request for second (and additional) locations;
            }
        }
    }

    /**
     * Builds the form body from the entries sorted by key and adds timestamp and signature headers
     * to the given map. Values are URL-encoded as UTF-8, keys are appended as they are, and
     * entries with a null value are skipped. For example, latitude 51.5 and newsTopics
     * World-Sports give "latitude=51.5&newsTopics=World-Sports&timestamp=<seconds>".
     */
    public static String buildSignedQuery(Map<String, String> params, Map<String, String> headers)
            throws UnsupportedEncodingException {

        // Organise the parameters alphabetically and sign the resulting query
        Map<String, String> sorted = new TreeMap(params);

        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> stringStringEntry : sorted.entrySet()) {
            String key = stringStringEntry.getKey();
            String value = stringStringEntry.getValue();

            if (key != null && value != null) {
                if (builder.length() > 0) {
                    builder.append("&");
                }
                builder.append(key + "=" + URLEncoder.encode(value, "UTF-8"));
            }
        }

        // Whole seconds since the epoch, by integer division of milliseconds. With no parameters
        // the string starts with "&timestamp=".
        String timestamp = Long.toString(System.currentTimeMillis() / 1000);
        builder.append("&timestamp=" + timestamp);

        String queryString = builder.toString();
        // The signature covers the whole string, including the timestamp, which is also sent as
        // its own header so the two must match.
        String signature = Sha1Hasher.sha1(queryString);

        LOG.debug("queryString = "+ queryString);
        LOG.debug("signature = "+ signature);

        headers.put("X-Example-Timestamp", timestamp);
        headers.put("X-Example-Signature", signature);
        return queryString;
    }
}
