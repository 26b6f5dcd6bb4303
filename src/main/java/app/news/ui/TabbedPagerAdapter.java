package app.news.ui;

import static app.news.feed.NewsFeedManager.NewsSection.*;

import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.news.core.AppComponent;
import app.news.core.AppComponent.PreferenceKey;
import app.news.feed.NewsFeedManager;
import app.news.feed.WeatherController;
import app.weather.model.Location;
import app.weather.model.Weather;
import app.weather.model2.CurrentConditions;
import app.ui.settings.EventBroadcaster;
import app.service.ServiceSource;
import app.news.feed2.SettingsManager;

import com.evrifen.android.nawnry.R;
import com.viewpagerindicator.TabPageIndicator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Pager adapter that handles the weather and news tabs.
 *
 */
public class TabbedPagerAdapter
		extends FragmentStatePagerAdapter
		implements AppComponent.PreferenceListener
{

	/**
	 * Positions below the weather location count are weather tabs, and the rest index newsItems.
	 * E.g. 1 location and 3 topics give a count of 4, and position 2 maps to newsItems[1].
	 */
	public static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(TabbedPagerAdapter.class);

	public final FragmentActivity activity;
	public final ServiceSource newsState;
	public final TabPageIndicator tabIndicator;
	public final List<Location> newsItems = new ArrayList<>();
	/**
	 * Held weakly and pruned of cleared references on every register and hide.
	 */
	public final ArrayList<WeakReference<NewsStatusView>> listeners = new ArrayList<>();

	/**
	 * Guards the name of the tab to select on the next refresh, which is taken once by takePendingTabName().
	 */
	public final Object pageLock = new Object();
	public String pendingTabName;

	public final AppComponent preferences;
	public final Object refreshLock = new Object();

	public TabbedPagerAdapter(final FragmentActivity activity,
													  AppComponent preferences,
													  final ServiceSource newsStateSource,
													  TabPageIndicator tabIndicator,
													  final String tabName)
	{

		super(activity.getSupportFragmentManager());
		LOG.trace("TabbedPagerAdapter()");

		this.tabIndicator = tabIndicator;
		this.activity = activity;
		this.preferences = preferences;
		this.newsState = newsStateSource;
		this.pendingTabName = tabName;

		// Registered only weakly with the preference registry, so this adapter must be kept
		// referenced elsewhere to keep receiving changes.
		EventBus.getDefault().register(this);
		((SettingsManager)preferences).callbacks.references.add(new WeakReference(this));
	}

	@Override
	public synchronized void finishUpdate(ViewGroup container) {
		// A NullPointerException from the superclass call is logged and swallowed.
		try {
			LOG.trace("finishUpdate(["+container+"])");
			super.finishUpdate(container);
		} catch (NullPointerException ex) {
			LOG.warn("NullPointerException in TabbedPagerAdapter.finishUpdate()");
		}
	}

	/**
	 * Selects the tab with the given name.
	 *
	 * @param pageName the page title name as shown in the tab strip.
	 */
	public synchronized void setTabName(String pageName) {
		LOG.trace("setToTabName(" + pageName + ")");
		setTabNameNoReload(pageName);
	}

	/**
	 * Sets the current tab and stores its position as the last page.
	 *
	 * @param pageName page title name as shown in tab strip
	 */
	public final void setTabNameNoReload(String pageName) {

		LOG.trace("setToTabNameNoReload(" + pageName + ")");
		// A null name leaves the selection untouched. An unknown name resolves to 0, which is
		// stored in "lastPage" and selected.
		if (pageName != null) {
			int position = getPositionByTag(pageName);
			LOG.debug("setting tab potion to " + position);
			if (position < 0) position = 0;
			((SettingsManager)preferences).putIntPref("lastPage", position);
			this.tabIndicator.setCurrentItem(position);
		}
	}

	/**
	 * Returns the name at most once. Later calls get null until pendingTabName is set again, so
	 * only the first notifyDataSetChanged() selects it.
	 */
	public final String takePendingTabName() {
		String tabName;
		synchronized(pageLock) {
			tabName = pendingTabName;
			pendingTabName = null;
		}
		return tabName;
	}

	/**
	 * Clearing the flag makes getItemPosition(Object) return -2 for every live status view.
	 */
	public final void hideStatusMessages() {
		synchronized(listeners) {
			Collection<WeakReference<NewsStatusView>> inactiveListeners = new ArrayList<>();
			for (WeakReference<NewsStatusView> ref : listeners) {
				NewsStatusView listener = ref.get();
				if (listener==null) {
					inactiveListeners.add(ref);
				}
				else {
					listener.setStatusMessageVisible(false);
				}
			}
			listeners.removeAll(inactiveListeners);
		}
	}

	public void reloadNewsTopics() {

		LOG.trace("onNewsTopicsChanged()");

		NewsFeedManager newsManager = newsState.getNewsController();
		// Without a manager the topic list is emptied, leaving only weather tabs.
		if (newsManager == null) {
			synchronized(newsItems) {
				newsItems.clear();
			}
		} else {
			if (LOG.isDebugEnabled()) {
				int idx = 1;
				for (Location item : newsManager.getSortedTopics()) {
					LOG.debug("[" + item + "] = " + (idx++));
				}
			}

			synchronized(newsItems) {
				newsItems.clear();
				newsItems.addAll(newsManager.getSortedTopics());
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Called when the current news feed items have changed.
	 *
	 * @param event the feed changed event
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onNewsFeedChanged(EventBroadcaster.NewsFeedChangedEvent event) {
		LOG.trace("onNewsFeedChanged()");
		// Each forwarded fragment filters by its own feed tag, and the pager is then refreshed.
		for (WeakReference<NewsStatusView> ref : listeners) {
			final NewsStatusView listener = ref.get();
			if (listener!=null && listener instanceof NewsFeedFragment) {
				((NewsFeedFragment) listener).onNewsFeedChanged(event);
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * Called when the news topics have changed.
	 * @param event the topics changed event
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onNewsTopicsChanged(EventBroadcaster.TopicsChangedEvent event) {
		LOG.trace("onNewsTopicsChanged()");
		reloadNewsTopics();
	}

	@Override
	public Fragment getItem(final int position) {
		LOG.trace("getItem(" + position + ")");

		Fragment tab;
		NewsStatusView statusHandler;
		NewsFeedManager newsController = newsState.getNewsController();
		WeatherController weatherController = newsState.getWeatherController();
		if (newsController == null || weatherController == null) {
			LOG.trace("getItem(" + position + ") returning new Fragment()");
			tab = new Fragment();
			statusHandler = null;
		} else {
			final int numWeatherPages = weatherController.getLocations().size();
			final Bundle b = new Bundle();

			// if the position is less than the number of weather tabs return the weather tab
			if (numWeatherPages > position) {
				LOG.trace("getItem("+position+") returning weather");
					WeatherFragment weatherTab = new WeatherFragment();
					tab = weatherTab;
					statusHandler = weatherTab;

				LOG.debug("weatherController is not null");
				CurrentConditions weather = weatherController.fetchWeather();
				// With no current conditions the bundle simply lacks "weatherObject".
				if (weather == null) {
					LOG.warn("Weather was null!");
				} else {
					b.putSerializable("weatherObject", weather);
				}

				b.putString("weatherTitle", activity.getString(R.string.weather_tab_label));
			}
			else {
				// index into the news topic tabs
				int newsPosition = position - numWeatherPages;

				// create the new fragment per tab and initialize its title
				Location item;
				synchronized(newsItems) {
					item = newsItems.get(newsPosition);
				}
				LOG.trace("creating new TabbableFragment [" + item.name + "]");

				NewsFeedFragment newsTab = new NewsFeedFragment();
				tab = newsTab;
				statusHandler = newsTab;

				// get the news feed from our controller
				final Weather feed = newsController.buildItem(item);
				b.putSerializable("newsFeed", feed);
                b.putBoolean("showImages", ((SettingsManager)preferences).isLiteVersion() ? false : false);
			}

			final boolean showStatusOnTab = ((SettingsManager)preferences).isShowRefreshTimeOnTab();
			b.putBoolean("showStatusMessage", showStatusOnTab);

			tab.setArguments(b);

			// track the listener so that the status views can be cleared when the adapter is refreshed
			registerListener(statusHandler);
		}

		return tab;
	}

	/**
	 * Returns -1 (unchanged) for status views whose message is visible, otherwise -2 (none).
	 */
	@Override
	public int getItemPosition(Object object) {
		LOG.trace("getItemPosition(" + object + ")");
		int ret = POSITION_NONE;
		// Objects that are not NewsStatusView always get -2.
		if (object instanceof NewsStatusView) {
			if (((NewsStatusView)object).isStatusMessageVisible()) ret = POSITION_UNCHANGED;
		}
		return ret;
	}

	/**
	 * Takes a tab position and returns the tag for the view.
	 *
	 * @param position a tab position from 0 to n
	 * @return the label
	 */
	public final String getTagByPosition(final int position) {

		LOG.trace("getTagByPosition(" + position + ")");
		String tag = "";

		WeatherController weatherController = newsState.getWeatherController();

		if (weatherController != null) {

			// the number of weather tabs we have on the pager
			final int numWeatherPages = weatherController.getLocations().size();

			// if the position is less than the number of weather tabs return the weather tab
			if (numWeatherPages > position) {
				LOG.debug("getTagByPosition(): return weather");
				tag = "Weather";
			}
			else {
				// index into the news topic tabs
				int newsPosition = position - numWeatherPages;

				// look up the topic name
				synchronized(newsItems) {
					if (newsItems.size() > newsPosition) {
						tag = newsItems.get(newsPosition).name;
					}
				}

				LOG.debug("getTagByPosition(): return [" + tag + "] newsController position "+newsPosition);
			}
		}

		return tag;
	}

	/**
	 * Public method takes a tag and returns the index position of that tag on the pager.
	 *
	 * @param tag the tab tag
	 * @return the page index from 0 to n
	 */
	public int getPositionByTag(String tag) {
		if(tag == null){
			LOG.info("getPositionByTag(null): ",new Exception());
            return 0;
        }

		for (int i = 0; i < getCount(); i++) {
			if (getTagByPosition(i).equals(tag)) {
				LOG.debug("found tab [" + tag + "] at position " + i);
				return i;
			}
		}

		LOG.warn("getPositionByTag(" + tag + ") not found!");
		return 0;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		LOG.debug("getPageTitle(" + position + ")");

        String tag = getTagByPosition(position);

		// A topic literally named "Weather" would also get the weather label.
		if(tag.equals("Weather")) return activity.getString(R.string.weather_tab_label);
		if(tag.equals(TOP_STORIES.path)) return activity.getString(R.string.preferences_newsTopics_topStories_title);
		if(tag.equals(WORLD.path)) return activity.getString(R.string.preferences_newsTopics_world_title);
		if(tag.equals(NATION.path)) return activity.getString(R.string.preferences_newsTopics_nation_title);
		if(tag.equals(BUSINESS.path)) return activity.getString(R.string.preferences_newsTopics_business_title);
		if(tag.equals(SCIENCE.path)) return activity.getString(R.string.preferences_newsTopics_science_title);
		if(tag.equals(TECHNOLOGY.path)) return activity.getString(R.string.preferences_newsTopics_technology_title);
		if(tag.equals(ENTERTAINMENT.path)) return activity.getString(R.string.preferences_newsTopics_entertainment_title);
		if(tag.equals(SPORTS.path)) return activity.getString(R.string.preferences_newsTopics_sports_title);
		if(tag.equals(HEALTH.path)) return activity.getString(R.string.preferences_newsTopics_health_title);

		// otherwise the tag itself is the title
		return tag;
	}

	@Override
	public void notifyDataSetChanged() {
		LOG.trace("notifyDataSetChanged()");

		// The order matters. Flags are cleared before the base refresh so status pages are
		// rebuilt, and the pending tab is looked up only after the pager and tab strip are
		// refreshed. With no pending name the selection stays as is.
		synchronized(refreshLock) {
			// hide status messages so that the status views get recreated
			hideStatusMessages();

			super.notifyDataSetChanged();

			this.tabIndicator.notifyDataSetChanged();

			this.setTabNameNoReload(takePendingTabName());
		}
	}

	@Override
	public int getCount() {
		LOG.trace("getCount()");
		WeatherController weatherController = newsState.getWeatherController();
		synchronized (newsItems) {
			// With no weather state the count is 0 even when topics exist, so getItem() is never asked
			// for a page.
			if (weatherController == null) {
				LOG.debug("getCount() returning 0");
				return 0;
			} else {
				int sz = weatherController.getLocations().size()+newsItems.size();
				LOG.debug("getCount() returning "+sz);
				return sz;
			}
		}
	}

	/**
	 * Reacts to preference changes.
	 */
	@Override
	public void onPreferenceChanged(AppComponent pref, PreferenceKey key) {
		LOG.trace("onSharedPreferenceChanged()");
		// Changes arrive on SettingsManager's worker thread; the pager and tab strip are changed on
		// the main thread.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			activity.runOnUiThread(() -> onPreferenceChanged(pref, key));
			return;
		}
		if (PreferenceKey.SHOW_REFRESH_TIME_ON_TAB.equals(key)) {
			notifyDataSetChanged();
		}
		else if (PreferenceKey.WEATHER_USER_LOCATION.equals(key)) {
			// A location change refreshes the weather controller rather than the pager. The other
			// handled keys rebuild the pages through notifyDataSetChanged().
			WeatherController weatherController = newsState.getWeatherController();
			if (weatherController != null) weatherController.refresh();
		}
		else if (PreferenceKey.WEATHER_CONVERSION.equals(key)) {
			notifyDataSetChanged();
		}
		else if (PreferenceKey.NEWS_ARTICLE_COUNT.equals(key) || PreferenceKey.NEWS_FILTER.equals(key)) {
			notifyDataSetChanged();
		}
		else if (PreferenceKey.DISPLAY_IMAGES.equals(key)) {
			notifyDataSetChanged();
		}
        else{
            LOG.debug(new StringBuilder("Unhandeled SharedPreferenceChange (").append(key.name()).append(")").toString());
        }
	}

    /**
	 * Adds a listener for status updates
	 *
	 * @param listener weakly referenced status listener
	 */
	public final void registerListener(NewsStatusView listener) {
		synchronized (listeners) {
			// Cleared references are swept on every registration, so the list grows only with live
			// views and duplicates.
			listeners.add(new WeakReference<>(listener));
			Collection<WeakReference<NewsStatusView>> toBeRemoved = new ArrayList<>();
			for (WeakReference<NewsStatusView> item : listeners) {
				if (item.get() == null) {
					toBeRemoved.add(item);
				}
			}
			listeners.removeAll(toBeRemoved);
		}
	}
}
