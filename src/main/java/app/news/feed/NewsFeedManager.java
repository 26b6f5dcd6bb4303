package app.news.feed;

import app.news.core.AppComponent;
import app.weather.model.CityLocation;
import app.weather.model.HourlyForecast;
import app.weather.model.Location;
import app.weather.model.Weather;
import app.ui.settings.EventBroadcaster;
import app.news.feed2.SettingsManager;
import app.weather.net.LocationTask;
import app.weather.net.NewsStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONException;

/**
 * Passes the selected news topics to a primary news source, falls back to the secondary
 * sources when it fails, keeps the results in the news store and notifies weakly held listeners.
 */
public class NewsFeedManager implements AppComponent.PreferenceListener {

    public static final Logger LOG = LoggerFactory.getLogger(NewsFeedManager.class);

    public final AppComponent prefs;
    public final WeakListenerList<FeedMarker> listeners = new WeakListenerList<FeedMarker>();

    public final NewsStore store;
    public LocationTask primarySource;
    public FallbackListener fallbackListener;

    public NewsSourceListener sourceListener;

    /**
     * Primary source failures go to fallbackListener, which retries on the secondary sources.
     * Secondary sources report to sourceListener, which records failures in the store.
     */
    public NewsFeedManager(AppComponent prefs, LocationTask primarySource,
                           Collection<LocationTask> secondaryNewsSources, NewsStore store) {

        this.prefs = prefs;
        this.primarySource = primarySource;

        this.fallbackListener = new FallbackListener(secondaryNewsSources);
        this.primarySource.setListener(fallbackListener);

        this.sourceListener = new NewsSourceListener();
        for (LocationTask source : secondaryNewsSources) {
            source.setListener(this.sourceListener);
        }

        // store must be assigned before syncTopics, which reads it.
        this.store = store;
        syncTopics();

        // register for preference changes; the preferences hold their listeners weakly
        ((SettingsManager) this.prefs).callbacks.references.add(new WeakReference(this));
    }

    /**
     * Stored topics in selection order. Stored topics that are no longer selected get index -1 and
     * come first.
     */
    public List<Location> getSortedTopics() {
        LOG.trace("getNewsTopics()");
        Collection<Location> newsTopics = store.getNewsTopics();
        final List<Location> order = collectTopics();
        final ArrayList<Location> storedNewsTopics = new ArrayList<Location>(newsTopics);
        Collections.sort(storedNewsTopics, new TopicOrderComparator(this, order));
        LOG.debug("returning [" + storedNewsTopics.toString() + "]");
        return storedNewsTopics;
    }

    /**
     * Selected feeds come first, then custom topics, and this order decides the display order. A
     * name in both lists appears twice, and indexOf ranks it by the first.
     */
    public final List<Location> collectTopics() {
        // create a list of Locations matching the ones selected
        List<Location> tempResults = new ArrayList<Location>();
        Collection<Location> newsTopics = store.getNewsTopics();
        for (String topic : prefs.getSelectedFeeds()) {
            tempResults.add(new Location.LocationBuilder(topic).build());
        }
        for (CityLocation customFeedLocation : prefs.getCustomTopics()) {
            tempResults.add(new Location.LocationBuilder(customFeedLocation.name).build());
        }

        // For each Location, look for an equivalent one in the store already and use that instead
        List<Location> correctedLocations = new ArrayList<Location>();
        for (Location myLoc : tempResults) {
            boolean found = false;
            for (Location storedLoc : newsTopics) {
                // The stored instance is used so callers keep the state the store holds for the
                // topic, not a freshly built copy.
                if (myLoc.equals(storedLoc)) {
                    found = true;
                    correctedLocations.add(storedLoc);
                    break;
                }
            }
            if (!found) {
                correctedLocations.add(myLoc);
            }
        }
        return correctedLocations;
    }

    /**
     * Order matters here. Topics are stored before the deletion scan, so new topics are present
     * but never deleted. Updates run before removal, and one refresh covers both.
     */
    public final void syncTopics() {
        List<Location> newsTopics = collectTopics();

        boolean needsUpdate = false;

        LOG.debug("Adding " + newsTopics.size() + " news topics");

        // Store the topics; a non-empty result means those topics need updating.
        Collection<Location> result = store.putNewsTopics(newsTopics);
        if (result.size() > 0) { needsUpdate = true; }

        // get all the stored topics and see if they have been removed.
        List<Location> toDelete = new ArrayList<Location>();
        for (final Location storedTopic : getSortedTopics()) {
            if (!newsTopics.contains(storedTopic)) {
                LOG.debug("Removing news topic [" + storedTopic.name + "]");
                toDelete.add(storedTopic);
            }
        }

        // Update all the topics if we had an update
        if (needsUpdate) {
            // Fetch errors are only logged; the removal and the refresh below still run.
            try { updateTopics(result, false); }
            catch (IOException e) { LOG.error("syncFeedsWithPreferences IOException updating: ", e); }
            catch (JSONException e) { LOG.error("syncFeedsWithPreferences JSONException updating: ", e); }
        }

        // if we removed any topics, the subscribers also need to know
        if (this.store.removeNewsTopics(toDelete)) {
            needsUpdate = true;
        }

        // tell the subscribers if the topics changed.
        if (needsUpdate) {
            LOG.trace("newsTopicChanged()");
            this.listeners.forEachLive(new RefreshVisitor(this));
        }
    }

    /**
     * Returns the topic's feed without the items of topics sorted before it. With sorted topics
     * [A, B, C] and topic B, weAreAt is 1, [B, C] is dropped and only A's items are excluded. At
     * index 0 or -1 nothing is excluded.
     */
    public final Weather getItemsBeforeTopic(Location newsTopic, long updateTime) {
        // Get the feed for this topic
        List<Weather> find = store.getNewsFeedsForTopics(Arrays.asList(newsTopic));
        if (find.isEmpty() || find.get(0) == null) {
            LOG.warn("feed for topic [" + newsTopic.toString() + "] not found!");
            // A missing feed yields a Weather built from the topic alone, with no source filter or
            // article count applied.
            return new Weather(new Weather.WeatherBuilder(newsTopic));
        }
        LOG.trace("getNewsItemsBeforeTopic()");
        // If it is the first one we are done.
        Collection<Location> storedNewsTopics = store.getNewsTopics();
        // get the order in which these feeds appear in our selected topics
        final List<Location> order = collectTopics();
        final List<Location> sortedTopics = new ArrayList<Location>(storedNewsTopics);
        Collections.sort(sortedTopics, new TopicOrderComparator(this, order));
        int weAreAt = sortedTopics.indexOf(newsTopic);
        int storedSize = sortedTopics.size();
        LOG.debug("newsTopic[" + newsTopic + "] weAreAt[" + weAreAt + "] storedSize[" + storedSize + "] storedNewsTopics[" + sortedTopics.toString() + "]");
        Collection<HourlyForecast> toBeRemoved = Collections.emptyList();
        if (weAreAt > 0) {
            // Else collect the items that belong to the topics before this one.
            final List<Location> subList = new ArrayList<Location>(sortedTopics.subList(weAreAt, storedSize));
            LOG.debug("newsTopic[" + newsTopic + "] storedNewsTopics[" + sortedTopics.toString() + "] toRemove[" + subList.toString() + "]");
            sortedTopics.removeAll(subList);
            LOG.debug("newsTopic[" + newsTopic + "] asking for just storedNewsTopics[" + sortedTopics.toString() + "]");
            toBeRemoved = this.store.getNewsItemsForTopics(sortedTopics);
        }
        LOG.debug("Removing " + toBeRemoved.size() + " newsItems");
        // create a new Weather object with just the set of stories that we want to see and return that.
        return new Weather(new Weather.WeatherBuilder(find.get(0))
                .updateProvider(prefs.getNewsFilterSources())
                .setExcludedForecasts(toBeRemoved)
                .setSortHourly(true)
                .setUpdateTime(updateTime)
                .updateForecast(prefs.getNewsArticleCount()));
    }

    public final Weather getItemsNow(Location newsTopic) {
        return getItemsBeforeTopic(newsTopic, System.currentTimeMillis());
    }

    public Weather buildItem(Location newsTopic) {
        return new Weather(
                new Weather.WeatherBuilder(getItemsNow(newsTopic))
                        .updateProvider(prefs.getNewsFilterSources())
                        .updateForecast(prefs.getNewsArticleCount()));
    }

    /**
     * With clearCache, the stored data for each topic is deleted before the fetch starts. Results
     * and failures come back through fallbackListener.
     */
    public final void updateTopics(Collection<Location> topics, boolean clearCache) throws IOException, JSONException {
        LOG.trace("updateNewsTopics(" + topics + "," + clearCache + ")");
        if (clearCache) {
            for (Location topic : topics) {
                store.deleteNewsTopic(topic);
            }
        }
        this.primarySource.setLocations(topics);
        this.primarySource.execute();
    }

    /**
     * Preference change listener.
     * If the feed or edition has been changed then a notification of its change is broadcast
     * so that the view can update itself.
     */
    @Override
    public void onPreferenceChanged(AppComponent preferences, AppComponent.PreferenceKey key) {

        LOG.trace("onSharedPreferenceChanged()");

        // Keys not listed here are ignored.
        switch (key) {
            case NEWS_EDITION:
                // clear the cache and re-read all topics in the new edition
                LOG.debug("recieved NEWS_EDITION Preference Change");
                try {
                    // The topic list is read before updateTopics deletes those topics, so the
                    // fetch still covers every deleted topic.
                    updateTopics(getSortedTopics(), true);
                } catch (IOException e1) {
                    LOG.error("Problem updating all topics", e1);
                } catch (JSONException e1) {
                    LOG.error("Problem updating all topics", e1);
                }
                return;

            case SELECTED_FEEDS:
                // sync the news topics with what is in the selected feeds list
                syncTopics();
                return;

            case NEWS_ARTICLE_COUNT:
                // tell the subscribers that the topics changed, then push a rebuilt item for each topic.
                LOG.trace("newsTopicChanged()");
                this.listeners.forEachLive(new RefreshVisitor(this));
                LOG.trace("refreshNewsFeeds()");
                for (Location topic : getSortedTopics()) {
                    Weather item = new Weather(new Weather.WeatherBuilder(buildItem(topic))
                            .setUpdateTime(topic.id));
                    // After the refresh above, each listener gets one onNewsFeedChanged per
                    // stored topic.
                    this.listeners.forEachLive(new ItemUpdateVisitor(this, item));
                }
                return;

        }


    }

    /**
     * Get the set of item ids that are in the news stories db
     *
     * @return The extracted set of ids.
     */
    public Collection<String> getItemIds() {
        // A HashSet, so an id shared by several items is returned once.
        Collection<String> ids = new HashSet<String>();
        Collection<HourlyForecast> forecasts = store.getNewsItemsForTopics(store.getNewsTopics());
        for (HourlyForecast forecast : forecasts) {
            ids.add(forecast.host);
        }
        return ids;
    }

    public enum NewsSection {
        TOP_STORIES("topStories"),
        WORLD("world"),
        NATION("nation"),
        BUSINESS("business"),
        SCIENCE("science"),
        TECHNOLOGY("technology"),
        ENTERTAINMENT("entertainment"),
        SPORTS("sports"),
        HEALTH("health");

        public final String path;

        NewsSection(String path) {
            this.path = path;
        }

        /**
         * Paths come in declaration order, in a new list on each call.
         */
        public static List<String> getPaths() {
            List<String> paths = new ArrayList<String>();
            for (NewsSection type : NewsSection.values()) {
                paths.add(type.path);
            }
            return paths;
        }
    }


    /**
     * Carries no methods; listeners are cast to EventBroadcaster when notified.
     */
    public interface FeedMarker {
    }

    /**
     * Registered on the secondary sources. A failure there is stored and reported with no further
     * retry.
     */
    public class NewsSourceListener implements LocationTask.LocationListener {
        public final NewsFeedManager feedManager = NewsFeedManager.this;

        public void onLoading(final Location newsTopic) {
            // The topic is marked with LOADING's code (-1) so readers of the store can tell a
            // fetch is in progress.
            final Location loading = new Location.LocationBuilder(newsTopic).
                    setType(HttpStatus.LOADING.code).build();

            // Set the type here so people know this topic is loading
            store.putNewsTopics(Collections.singletonList(loading));
            listeners.forEachLive(new WeakListenerList.ItemVisitor<FeedMarker>() {
                @Override
                public void visit(FeedMarker item) {
                    ((EventBroadcaster) item).onNewsFeedStartUpdate(loading);
                }
            });
        }

        @Override
        public void onFailure(final Location newsTopic, Exception e) {

            final Weather updated = store.setNewsFeed(new Weather(new Weather.WeatherBuilder(loadItem(NewsFeedManager.this, newsTopic))
                    .setType(newsTopic.type)
                    .updateFromLocation(newsTopic)));

            store.setNewsFeed(updated);

            listeners.forEachLive(new WeakListenerList.ItemVisitor<FeedMarker>() {
                @Override
                public void visit(FeedMarker item) {
                    ((EventBroadcaster) item).onNewsFeedFailed(updated);
                }
            });
        }
    }

    public static Weather loadItem(NewsFeedManager newsFeedManager, Location newsTopicFinal) {
        return newsFeedManager.getItemsNow(newsTopicFinal);
    }

    public class FallbackListener extends NewsSourceListener {

        public Collection<LocationTask> secondarySources;

        public FallbackListener(Collection<LocationTask> secondarySources) {
            this.secondarySources = secondarySources;
        }

        /**
         * This replaces the inherited failure handling, so a primary failure does not update the
         * store. Every secondary source is tried, not just until one starts. Each one that throws
         * on execute sends its own failure notice, and the loop goes on.
         */
        @Override
        public void onFailure(final Location newsTopic, Exception e) {
            LOG.trace("onFailed:[" + newsTopic + "] calling secondaryNewsSources");
            // try all of the secondary news sources with this location.
            for (LocationTask source : secondarySources) {
                try {
                    source.setLocations(Collections.singletonList(newsTopic));
                    source.execute();
                } catch (Exception taskFailed) {
                    taskFailed.printStackTrace();
                    listeners.forEachLive(new WeakListenerList.ItemVisitor<FeedMarker>() {
                        @Override
                        public void visit(FeedMarker item) {
                            ((EventBroadcaster) item).onNewsFeedFailed(newsTopic);
                        }
                    });
                }
            }
        }
    }
}
