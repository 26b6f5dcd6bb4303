/*
 * Fetches news feeds in the background: setLocations queues topics, and execute drains the queue
 * and submits one task per topic to the shared low-priority pool. Each task runs fetchFeed, which
 * picks a section path or builds a search path and resolves the edition from the stored setting or
 * the device locale. It then fetches the body through download, turns the RSS XML into a Weather
 * through parseFeed, and sends the outcome to the weakly held listeners. The pending set is the
 * only state touched by both queuing and draining, and its own monitor guards it. Fetches for
 * different topics run concurrently and may report in any order. Callers must queue with
 * setLocations before calling execute, which only starts work already queued.
 */
package app.weather.events;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLException;

import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import app.news.core.AppComponent;
import app.news.feed.HttpStatus;
import app.news.feed.WeakListenerList;
import app.weather.model.HourlyForecast;
import app.weather.model.Location;
import app.weather.model.Weather;
import app.weather.net.ApiException;
import app.weather.net.HttpClient;
import app.weather.net.LocationTask;
import app.news.feed2.SettingsManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves news through LocationTask: each Location names a section or search topic, the feed
 * returns as a Weather whose hourlyForecasts are the items, and outcomes reach LocationListener
 * callbacks.
 */
public class NewsFeedFetcher implements LocationTask, FeedConfig {

    public static final Logger LOG = LoggerFactory.getLogger(NewsFeedFetcher.class);

    /**
     * fetchFeed and download cast this to SettingsManager, so the object passed in must be one;
     * any other type makes those casts throw ClassCastException.
     */
    public final AppComponent context;

    public NewsFeedFetcher(AppComponent context) {
        this.context = context;
    }

    /**
     * Listeners are held through WeakReference, so a caller must keep its own strong reference to
     * a listener for callbacks to keep arriving once memory is reclaimed.
     */
    public WeakListenerList<LocationListener> listeners = new WeakListenerList<>();

    @Override
    public void setListener(LocationListener l) {
        // This adds rather than replaces: each call appends another reference, so earlier
        // listeners stay registered and a listener set twice is held twice.
        listeners.references.add(new WeakReference<>(l));
    }

    /**
     * The topics waiting to be fetched.
     */
    public final Collection<Location> pendingRequests = new HashSet<>();

    /**
     * pendingRequests is a set guarded by its own monitor, so a topic queued twice before a drain
     * is fetched once, by Location equality. Copying and clearing under the lock leaves requests
     * added meanwhile for the next drain.
     */
    public final Collection<Location> drainPending() {
        // A fresh list is returned, so callers iterate it without holding the lock. An empty queue
        // gives an empty list, which is what ends the loop in execute.
        Collection<Location> results = new ArrayList<>();
        synchronized (pendingRequests) {
            results.addAll(pendingRequests);
            pendingRequests.clear();
        }
        return results;
    }

    @Override
    public void setLocations(Collection<Location> requests) {
        // Only queues, under the drain lock; execute starts the work.
        synchronized (pendingRequests) {
            // A null collection makes addAll throw NullPointerException.
            pendingRequests.addAll(requests);
        }
    }

    @Override
    public void executeJson() {
        // Behaves exactly like execute; nothing on this path reads or produces JSON.
        execute();
    }

    @Override
    public void execute() {
        // Loops until a drain comes back empty, so topics queued from another thread while tasks
        // are being submitted are picked up in the same call. For example, after setLocations with
        // WORLD and SPORTS, the first drain submits two tasks and the second returns nothing.
        // execute returns once submission is done, not when the fetches finish.
        for (;;) {
            Collection<Location> requests = drainPending();
            if (requests.size() <= 0) {
                break;
            }
            for (final Location location: requests) {
                // Each location gets its own task; results come back only through listener events.
                executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                fetchFeed(location);
                            } catch (IOException | JSONException e) {
                                // Failures inside fetchFeed's try block are turned into events
                                // there. Anything that reaches this catch is only logged, and
                                // listeners get no outcome after their LocationEvent.
                                LOG.warn("Problem in thread", e);
                            }
                        }
                    });
            }
        }
    }

    /**
     * Fetches the news feed of a section or search topic and reports the
     * result or the failure to the listeners.
     */
    private void fetchFeed(Location location) throws IOException, JSONException {
        // LocationEvent comes first; once the try below is reached, exactly one of RefreshEvent,
        // SslFailureEvent, ResultEvent, UnknownHostEvent, FailureEvent, ExceptionEvent or
        // ThrowableEvent follows.
        listeners.forEachLive(new LocationEvent(this, location));
        String path;
        // Any name that is not a key of sectionPaths becomes a search. The name is wrapped in
        // double quotes and URL-encoded, so "solar power" becomes
        // "search/section/q/%22solar+power%22".
        if (sectionPaths.get(location.name) == null) {
            StringBuilder sb = new StringBuilder("search/section/q/");
            // search for the topic as a quoted phrase
            String query = new StringBuilder("\"").append(location.name).append("\"").toString();
            try {
                query = URLEncoder.encode(query, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // fall back to the platform default encoding
                query = URLEncoder.encode(query);
            }
            sb.append(query);
            path = sb.toString();
        } else {
            path = sectionPaths.get(location.name);
        }
        // Both branches below leave feedKey as a key of editionFeeds: every path that finds no
        // matching key ends with "us", so the lookup that builds the URL always finds query
        // parameters.
        String feedKey = null;

        // A stored edition wins over the locale. It is first looked up as an alias, so a stored
        // "en_GB" becomes "uk", while a stored "fr_ca" has no alias and is used as is. A value
        // that is null or not in editionFeeds falls back to "us".
        if (((SettingsManager)context).hasNewsEdition()) {
            feedKey = editionKeyAliases.get(((SettingsManager)context).getNewsEdition());
            if (feedKey == null) {
                feedKey = ((SettingsManager)context).getNewsEdition();
                LOG.error("News Edition is set to [" + feedKey + "]");
            } else {
                LOG.error("News Edition custom feed key [" + feedKey + "]");
            }
            if (feedKey == null || ! editionFeeds.containsKey(feedKey)) {
                LOG.error("FEED_EDITION_MAP does not contain [" + feedKey + "]");
                feedKey = "us";
            }
        } else {
            LOG.debug("News Edition is not set");
            // without a stored edition, derive the feed key from the device locale
            Locale locale = ((SettingsManager)context).context.getResources().getConfiguration()
                    .locale;
            if (locale == null) {
                LOG.debug("locale is null");
                feedKey = "us";
            } else {
                // if there's a custom feed key, use it
                feedKey = editionKeyAliases.get(locale.toString());
                // The locale lookup tries, in order, an alias of the full locale string, the
                // lowercased full locale, then the lowercased country; the first that is a key of
                // editionFeeds wins. For example, "fr" matches "fr" directly, "en_US" misses
                // "en_us" and matches by country "us", and "de_DE" matches "de". "ja_JP" misses
                // both "ja_jp" and "jp" and becomes "us". An alias that is not in editionFeeds is
                // ignored, and the later steps run.
                if (feedKey != null && editionFeeds.containsKey(feedKey)) {
                    LOG.error("Found custom feed key (" + feedKey + ")");
                } else {
                    if (locale.toString() != null) {
                        // fallback to checking for full locale (en_us style)
                        feedKey = locale.toString().toLowerCase();
                        if (editionFeeds.containsKey(feedKey)) {
                            LOG.error("Found full locale (" + feedKey + ")");
                        }
                    }
                    if (!editionFeeds.containsKey(feedKey)) {
                        if (locale.getCountry() != null) {
                            // fallback to checking for country locale (us style)
                            feedKey = locale.getCountry().toLowerCase();
                            if (editionFeeds.containsKey(feedKey)) {
                                LOG.error("Found with country (" + feedKey + ")");
                            } else {
                                LOG.debug(new StringBuilder("No news entry found for [")
                                        .append(locale.toString()).append("]").toString());
                                feedKey = "us";
                            }
                        } else {
                            LOG.debug(new StringBuilder("No news entry found for [")
                                    .append(locale.toString()).append("]")
                                    .toString());
                            feedKey = "us";
                        }
                    }
                }
            }
        }
        // The request is "rss/" plus the path plus "?" plus the edition parameters, for example
        // "rss/headlines/section/topic/WORLD?ned=de" for WORLD with the "de" edition.
        String url = "https://news.google.com/rss/" + path + "?" + editionFeeds.get(feedKey);

        LOG.error("calling(" + url + ")");
        try {

            // The URL goes through SettingsManager.toServerUrl before download. A non-2xx status
            // comes back as ApiException and network problems as IOException subclasses, each
            // caught below.
            String response = download(SettingsManager.toServerUrl(url));

            // create a feed source
            InputStream is_feed = new ByteArrayInputStream(response.getBytes());

            // turn the XML into a news feed
            Weather.WeatherBuilder weatherBuilder = new Weather.WeatherBuilder(parseFeed(is_feed));
            // The parsed feed is copied and stamped with the topic name, fetch time, OK status,
            // empty message and the request id, which lets listeners match the result to its
            // Location.
            weatherBuilder.setName(location.name);
            weatherBuilder.updateTime = System.currentTimeMillis();
            weatherBuilder.type = HttpStatus.OK.code;
            weatherBuilder.key = "";
            weatherBuilder.locationId = location.id;
            final Weather result = new Weather(weatherBuilder);
            // Success is reported once, as a RefreshEvent carrying the stamped copy; nothing else
            // in this method keeps the result.
            listeners.forEachLive(new RefreshEvent(this, result));

        } catch (SSLException e) {
            // Each catch below sends a copy of the Location whose type is an HttpStatus code and
            // whose key is the exception message, which may be null. SSLException and
            // UnknownHostException are subclasses of IOException, so their catches must come
            // before the IOException one or they could never be reached.
            LOG.warn("SSLException caught: ", e);
            final Location loc_ssl_failure = new Location
                    .LocationBuilder(location)
                    .setType(HttpStatus.SSL_EXCEPTION.code)
                    .setKey(e.getMessage())
                    .build();
            listeners.forEachLive(new SslFailureEvent(this, loc_ssl_failure, e));
        } catch (ApiException e) {
            // The type is the HttpStatus that fromCode picks for the status code carried by the
            // exception, such as a 404 thrown by download.
            LOG.warn("HttpException caught: ", e);
            final Location loc_http_exception = new Location
                    .LocationBuilder(location)
                    .setType(HttpStatus.fromCode(e.getCode()).code)
                    .setKey(e.getMessage())
                    .build();
            listeners.forEachLive(new ResultEvent(this, loc_http_exception, e));
        } catch (UnknownHostException e) {
            LOG.warn("UnknownHostException caught: ", e);
            final Location loc_unknown_host = new Location
                    .LocationBuilder(location)
                    .setType(HttpStatus.UNKNOWN_GOOGLE_HOST_EXCEPTION.code)
                    .setKey(e.getMessage())
                    .build();
            listeners.forEachLive(new UnknownHostEvent(this, loc_unknown_host, e));
        } catch (IOException | org.xmlpull.v1.XmlPullParserException e) {
            // Covers the remaining I/O errors from download and parseFeed and any XML the parser
            // rejects.
            LOG.warn("IOException | org.xmlpull.v1.XmlPullParserException caught: ", e);
            final Location loc_io_exception = new Location
                    .LocationBuilder(location)
                    .setType(HttpStatus.IO_EXCEPTION.code)
                    .setKey(e.getMessage())
                    .build();
            listeners.forEachLive(new FailureEvent(this, loc_io_exception, e));
        } catch (Exception e) {
            // Catches unchecked exceptions from toServerUrl, parsing or building the result;
            // Errors fall through to the Throwable catch.
            LOG.warn("Exception caught: ", e);
            final Location loc_exception = new Location
                    .LocationBuilder(location)
                    .setType(HttpStatus.EXCEPTION.code)
                    .setKey(e.getMessage())
                    .build();
            listeners.forEachLive(new ExceptionEvent(this, loc_exception, e));
        } catch (Throwable e) {
            LOG.warn("Throwable caught: ", e);
            final Location loc_throwable = new Location
                    .LocationBuilder(location)
                    .setType(HttpStatus.UNKNOWN.code)
                    .setKey(e.getMessage())
                    .build();
            listeners.forEachLive(new ThrowableEvent(this, loc_throwable, e));
        }
    }

    /**
     * Opens a GET with 5000 ms connect and read timeouts and a User-Agent carrying the app version
     * code. A 2xx status returns the body, a 2xx with no body read throws IOException, and any
     * other status throws ApiException with an empty message and that code. When getInputStream
     * fails, as it does for error statuses, the failure is logged and the status is still read. If
     * getResponseCode then throws too, for example when the host cannot be resolved, that
     * IOException leaves this method.
     */
    public final String download(String urlString) throws ApiException, IOException {
        String response = null;
        URL url = new URL(urlString);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(5 * 1000);
        conn.setReadTimeout(5 * 1000);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("User-Agent",
                "NawRestClient/" + ((SettingsManager)context).getVersionCode());
        int code;
        try {
            InputStream in = new BufferedInputStream(conn.getInputStream());
            response = HttpClient.readStream(in);
            code = conn.getResponseCode();
        } catch (IOException e) {
            HttpClient.LOG.info("", e);
            code = conn.getResponseCode();
        } finally {
            // disconnect runs on every path, including when getResponseCode throws.
            conn.disconnect();
        }
        LOG.debug("response.getCode() " + code);

        // The range is 200 to 299 inclusive. Unfollowed 3xx, 4xx and 5xx statuses, and the -1
        // returned for an invalid status line, all go to ApiException.
        if (200 <= code && code < 300) {
            if (response == null) {
                throw new IOException("Response was " + code + " but body was null");
            }
            return response;
        }
        throw new ApiException("", code);
    }

    public static Weather parseFeed(InputStream in) throws IOException, XmlPullParserException {
        // create the xpp parser
        XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
        XmlPullParser newsXMLParser = xmlFactoryObject.newPullParser();

        // tell it to ignore the namespaces
        newsXMLParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // tell it the content to parse
        newsXMLParser.setInput(in, null);
        // Parsing starts at START_DOCUMENT, and the for loop advances with next() until
        // END_DOCUMENT.
        int event_type = newsXMLParser.getEventType();
        // for each news item in the feed, grab the info we want out of it
        XmlPullParser parser = newsXMLParser;
        Weather result = null;
        documentLoop:
        for (; event_type != XmlPullParser.END_DOCUMENT; event_type = parser.next()) {
            // getName is null on TEXT events, so names are compared only inside the START_TAG and
            // END_TAG cases.
            String s = parser.getName();
            switch (event_type) {
                case XmlPullParser.START_TAG:
                    if (s.equals("channel")) {
                        Weather.WeatherBuilder wb = new Weather.WeatherBuilder();
                        List<HourlyForecast> hfs = new ArrayList<>();

                        event_type = parser.next();
                        String curChar = "";
                        while (event_type != XmlPullParser.END_DOCUMENT) {
                            s = parser.getName();
                            switch (event_type) {
                                case XmlPullParser.START_TAG:
                                    if (s.equals("item")) {
                                        // hfb stays null until the item's title end tag; any link,
                                        // description, category, pubDate or image seen before that
                                        // is dropped.
                                        HourlyForecast.HourlyForecastBuilder hfb = null;
                                        // Each end tag below reads the most recent text event, not
                                        // text collected for that element alone.
                                        String itemChars = "";
                                        HourlyForecast item;
                                        event_type = parser.next();
                                        itemLoop:
                                        while (true) {
                                            // A partial item is kept if its title has closed;
                                            // otherwise item is null and is not added.
                                            if (event_type == XmlPullParser.END_DOCUMENT) {
                                                // the document ended inside the item
                                                item = hfb == null ? null : hfb.build();
                                                break;
                                            }
                                            s = parser.getName();
                                            switch (event_type) {
                                                case XmlPullParser.START_TAG:
                                                    // With namespace processing off, getName returns the
                                                    // prefixed name, which is what this comparison
                                                    // relies on.
                                                    if (s.equals("media:content")) {
                                                        if (hfb != null) {
                                                            // a picture
                                                            LOG.trace("parseImageFromDescription()");
                                                            String image = parser.getAttributeValue(null, "url");
                                                            // The url attribute is kept only when medium is
                                                            // exactly "image". Each media:content overwrites the
                                                            // previous value, so the last one wins, and a
                                                            // non-image one clears it to null.
                                                            if (!"image".equals(
                                                                    parser.getAttributeValue(null, "medium"))) {
                                                                image = null;
                                                            }
                                                            hfb.setGroup(image);
                                                        }
                                                    }
                                                    break;
                                                case XmlPullParser.END_TAG:
                                                    if (s.equals("item")) {
                                                        // An item closed without a title gets a builder made
                                                        // from the latest text, which may come from another
                                                        // child element.
                                                        if (hfb == null) {
                                                            LOG.warn("NewsItemBuilder was null, returning default NewsItem");
                                                            item = new HourlyForecast.HourlyForecastBuilder(itemChars)
                                                                    .build();
                                                        } else {
                                                            item = hfb.build();
                                                        }
                                                        break itemLoop;
                                                    } else if (s.equals("title")) {
                                                        // A second title in the same item starts a fresh
                                                        // builder and discards the fields set so far.
                                                        hfb = new HourlyForecast.HourlyForecastBuilder(
                                                                itemChars.trim());
                                                    } else if (s.equals("link")) {
                                                        if (hfb != null) {
                                                            hfb.setUrl(itemChars);
                                                        }
                                                    } else if (s.equals("description")) {
                                                        if (hfb != null) {
                                                            hfb.setImageUrl(itemChars);
                                                        }
                                                    } else if (s.equals("category")) {
                                                        if (hfb != null) {
                                                            hfb.setCategory(itemChars);
                                                        }
                                                    } else if (s.equals("pubDate")) {
                                                        if (hfb != null) {
                                                            // RssDates.parse returns a DateTime at epoch 0 when
                                                            // the date does not match its pattern, so an
                                                            // unreadable pubDate still yields an item.
                                                            hfb.setTime(RssDates.parse(itemChars));
                                                        }
                                                    }
                                                    break;
                                                case XmlPullParser.TEXT:
                                                    itemChars = parser.getText();
                                                    break;
                                            }

                                            // Advancing here, after the switch, moves past the
                                            // current event. The break out of itemLoop skips this,
                                            // so the channel loop's own next() moves past the item
                                            // end tag.
                                            event_type = parser.next();
                                        }
                                        // item is null only when the document ended before the
                                        // item's title closed.
                                        if (item != null) {
                                            hfs.add(item);
                                        }
                                    }
                                    break;
                                case XmlPullParser.TEXT:
                                    curChar = parser.getText();
                                    break;
                                case XmlPullParser.END_TAG:
                                    if (s.equals("channel")) {
                                        // The builder's list is cleared before the parsed items
                                        // are copied in, so it holds exactly this channel's items.
                                        // The continue then runs the outer loop's next(), which
                                        // moves past the channel end tag.
                                        wb.hourlyForecasts.clear();
                                        wb.hourlyForecasts.addAll(hfs);
                                        result = new Weather(wb);
                                        continue documentLoop;
                                    } else if (s.equals("title")) {
                                        // strip the feed name suffixes of the editions
                                        wb.setTitle(curChar
                                                .replace(" - Google News", "")
                                                .replace("Google News: ", "")
                                                .replace(" \u00e2\u20ac\u201c \u00d0\ufffd\u00d0\u00be\u00d0\u00b2\u00d0\u00b8\u00d0\u00bd\u00d0\u00b8 Google", "")
                                                .replace(": Google Noticias", "")
                                                .replace(" \u00e2\u20ac\u201c \u00d0\ufffd\u00d0\u00be\u00d0\u00b2\u00d0\u00be\u00d1\ufffd\u00d1\u201a\u00d0\u00b8 Google", "")
                                                .replace(" - Google Actualit\u00c3\u00a9s", "")
                                                .replace(" \u00e2\u20ac\u201c \u00d0\ufffd\u00d0\u00be\u00d0\u00b2\u00d0\u00be\u00d1\ufffd\u00d1\u201a\u00d0\u00b8 Google", "")
                                                .replace(" \u00e2\u20ac\u201c Zpr\u00c3\u00a1vy Google", "")
                                                .replace(" - Google Actualit\u00c3\u00a9s", "")
                                                .replace(" - Google \u00e0\u00b0\u00b5\u00e0\u00b0\u00be\u00e0\u00b0\u00b0\u00e0\u00b1\ufffd\u00e0\u00b0\u00a4\u00e0\u00b0\u00b2\u00e0\u00b1\ufffd", "")
                                                .replace(": Google Noticias", "")
                                                .replace(" - Google \u00eb\u2030\u00b4\u00ec\u0160\u00a4", "")
                                                .replace(": Schlagzeilen", "")
                                                .replace(" - Google Not\u00c3\u00adcias", "")
                                                .replace(" \u00e2\u20ac\u201c Google Nyheter", "")
                                                .replace(" \u00e2\u20ac\u201c Google News", "")
                                                .replace(" - Google \u00e6\u2013\u00b0\u00e9\u2014\u00bb", "")
                                                .replace(" \u00e2\u20ac\u201c Google-nyheter", "")
                                                .replace(": Google Noticias", "")
                                                .replace(" - Google Actualit\u00c3\u00a9s", "")
                                                .replace(" - Google Nieuws", "")
                                                .replace(" - Google \u00e6\u2013\u00b0\u00e8\ufffd\u017e", "")
                                                .replace(": Schlagzeilen", "")
                                                .replace(" - Google \u00e0\u00b4\u00b5\u00e0\u00b4\u00be\u00e0\u00b4\u00b0\u00e0\u00b5\ufffd\u00e2\u20ac\ufffd\u00e0\u00b4\u00a4\u00e0\u00b5\ufffd\u00e0\u00b4\u00a4", "")
                                                .replace(" - \u00ce\u2022\u00ce\u00b9\u00ce\u00b4\u00ce\u00ae\u00cf\u0192\u00ce\u00b5\u00ce\u00b9\u00cf\u201a Google", "")
                                                .replace(" - Google Actualit\u00c3\u00a9s", "")
                                                .replace(" \u00e2\u20ac\u201c Google \u00d0\u00b2\u00d0\u00b5\u00d1\ufffd\u00d1\u201a\u00d0\u00b8", "")
                                                .replace(" - Google Haberler", "")
                                                .replace(" - Google Actualit\u00c3\u00a9s", "")
                                                .replace(" - Google H\u00c3\u00adrek", "")
                                                .replace(" - Google \u00e0\u00a4\u00b8\u00e0\u00a4\u00ae\u00e0\u00a4\u00be\u00e0\u00a4\u0161\u00e0\u00a4\u00be\u00e0\u00a4\u00b0", "")
                                                .replace(" - Google Actualit\u00c3\u00a9s", "")
                                                .replace(" - Google Not\u00c3\u00adcias", "")
                                                .replace(" - Google Tin t\u00e1\u00bb\u00a9c", "")
                                                .replace(" - Google \u00e6\u2013\u00b0\u00e8\ufffd\u017e", "")
                                                .replace(" \u00e2\u20ac\u201c Google \u00e0\u00ae\u0161\u00e0\u00af\u2020\u00e0\u00ae\u00af\u00e0\u00af\ufffd\u00e0\u00ae\u00a4\u00e0\u00ae\u00bf\u00e0\u00ae\u2022\u00e0\u00ae\u00b3\u00e0\u00af\ufffd", "")
                                                .replace(": Schlagzeilen", "")
                                        );

                                    } else if (s.equals("copyright")) {
                                        // Like the title, the provider comes from curChar, the
                                        // latest channel-level text.
                                        wb.provider = curChar;
                                    }
                                    break;
                            }

                            event_type = parser.next();
                        }
                        // the document ended inside the channel
                        wb.hourlyForecasts.clear();
                        // This is reached only when the document ends before the channel end tag;
                        // the items parsed so far still form a result.
                        wb.hourlyForecasts.addAll(hfs);
                        result = new Weather(wb);
                    }
                    break;
                case XmlPullParser.TEXT:
                    // Text outside the channel is read and discarded.
                    parser.getText();
                    break;
            }
        }
        // A document without a channel start tag leaves result null; fetchFeed reports it through
        // FailureEvent.
        if (result == null) {
            throw new IOException("Problem creating a NewsFeed from XML");
        }
        return result;
    }
}
