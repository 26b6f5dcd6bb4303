/*
 * Shows one news topic's items in a list, with a status line above them. onCreateView reads a
 * Weather feed and display flags from the "newsFeed" arguments bundle, stores the feed's name in
 * feedTag and fills a NewsItemsAdapter with its hourly forecasts. From onStart to onStop the
 * fragment is registered on the default EventBus. Feed events whose feed name equals feedTag are
 * passed to NewsStatusHelper.updateStatus, with this fragment serving as the NewsStatusView. The
 * two status TextViews it hands out are found in onCreateView, so status updates depend on that
 * call having inflated the layout.
 */
package app.news.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.weather.model.HourlyForecast;
import app.weather.model.Weather;
import app.ui.settings.EventBroadcaster;
import app.ui.settings.ThemeManager;
import app.ui.settings.ThemeManager.ThemeColorAttr;
import app.news.feed2.LinkOpener;

import androidx.fragment.app.ListFragment;

import com.evrifen.android.nawnry.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.io.Serializable;

import org.greenrobot.eventbus.ThreadMode;

/**
 * The list fragment of a news tab.
 */
public class NewsFeedFragment
		extends ListFragment
		implements NewsStatusView
{

	public static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(NewsFeedFragment.class);

	/**
	 * Empty until onCreateView sets it from the bundle's feed; every event handler compares
	 * incoming feed names with it and ignores the others.
	 */
	public String feedTag = "";
	public TextView statusMessageTextView = null;
	public TextView statsTimeTextView = null;
	/**
	 * TabbedPagerAdapter.getItemPosition keeps this page only while the flag is true;
	 * hideStatusMessages clears it so the page is recreated on the next refresh.
	 */
	public boolean showStatusMessage = true;

	@Override
	public void onAttach(Context context){
		super.onAttach(context);

		// Status strings and date formats are loaded here, before onCreateView first calls
		// updateStatus; loadResources only fills fields that are still null, so later attaches
		// reuse them.
		NewsStatusHelper.loadResources(context);
	}

	@Override
	public TextView getStatusMessageTextView() {
		// Called before onCreateView has found the view, this logs and still returns null.
		if(statusMessageTextView==null) {
			LOG.error("newsStatusMessageTextView needs to be initialized");
		}
		return statusMessageTextView;
	}

	@Override
	public TextView getStatsTimeTextView() {
		if(statsTimeTextView==null) {
			LOG.error("newsStatsTimeTextView needs to be initialized");
		}
		return statsTimeTextView;
	}

	@Override
	public boolean isStatusMessageVisible() {
		return showStatusMessage;
	}

	@Override
	public void setStatusMessageVisible(boolean visible) {
		showStatusMessage = visible;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public synchronized void onNewsFeedFailed(EventBroadcaster.NewsFeedFailedEvent event) {
		LOG.trace("onNewsFeedFailed()");

		String tag = event.newsFeed.name;

		// Every registered fragment receives the event, so only the one showing the failed feed
		// updates its status.
		if (feedTag.equals(tag)) {
			// When the feed's type is a non-success status code, updateStatus shows the refresh
			// time and error message whatever the first argument is.
			NewsStatusHelper.updateStatus(event.cached, event.newsFeed.updateTime, event.newsFeed.type, this);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onNewsFeedStartUpdate(EventBroadcaster.NewsFeedStartUpdateEvent event) {
		LOG.trace("onNewsFeedStartUpdate()");

		if (feedTag.equals(event.newsFeed.name)) {
			NewsStatusHelper.updateStatus(event.cached, event.newsFeed.updateTime, event.newsFeed.type, this);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		LOG.trace("onStart()");
		// Registration lasts only from here until onStop, and the MAIN thread mode delivers events
		// on the main thread where the views can be changed.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		LOG.trace("onStop()");
		EventBus.getDefault().unregister(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		LOG.trace("onCreateView");

		Bundle bundle = getArguments();

		// This fragment returns a view to display, so we inflate the view
		// that was created in the xml
		if(container != null) {

			// With no container the method returns null without inflating, and the status
			// TextViews stay null.
			View newsLayout = inflater.inflate(R.layout.fragment_news, container, false);

			// These back getStatsTimeTextView and getStatusMessageTextView, so they must be set
			// before updateStatus runs below.
			statsTimeTextView = (TextView)newsLayout.findViewById(R.id.news_status_time);
			statusMessageTextView = (TextView)newsLayout.findViewById(R.id.news_status_message);

			// The divider is looked up by its view tag and coloured from the current theme.
			final View divider = newsLayout.findViewWithTag("news_divider");
			divider.setBackgroundColor(ThemeManager.getColor(ThemeColorAttr.NEWS_DIVIDER));

			// Without arguments the layout just inflated is discarded and feedTag stays empty.
			if(bundle == null) {
				LOG.warn("news updateRefreshedText has a null view");
				return null;
			}

			Serializable s = bundle.getSerializable("newsFeed");
			// instanceof is false for a missing key too, so an absent feed and a feed of another
			// type both log and return null.
			if (s instanceof Weather) {
				Weather newsFeed = (Weather) s;
				boolean showImages = bundle.getBoolean("showImages");
				// This local shadows the field; its value goes to updateStatus as the first
				// argument, while the field keeps its current value.
				boolean showStatusMessage = bundle.getBoolean("showStatusMessage");

				// From here on, the event handlers compare incoming feed names against this.
				feedTag = newsFeed.name;

				NewsItemsAdapter adapter = new NewsItemsAdapter(container.getContext(), newsFeed.getHourlyForecasts(), showImages);
				setListAdapter(adapter);

				NewsStatusHelper.updateStatus(showStatusMessage, newsFeed.updateTime, newsFeed.type, this);

				return newsLayout;

			} else {
				LOG.error("bundle.getSerializable(NEWS_FEED) is not found or not of type NewsFeed");
				return null;
			}
		}

		return null;
	}

	/**
	 * Returning true from the long-click listener consumes the gesture, so it does not also reach
	 * onListItemClick(ListView, ...).
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		LOG.trace("onActivityCreated");
		super.onActivityCreated(savedInstanceState);
		final Context context = getContext();

		// long click shares the article
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
				LOG.trace("getListView().onItemLongClick()");
				// The item is cast to HourlyForecast, matching the NewsItemsAdapter set in
				// onCreateView; the context captured above supplies the share label.
				HourlyForecast item = (HourlyForecast) getListAdapter().getItem(pos);
				LinkOpener.shareText(getActivity(), item.text, item.url,
						context.getString(R.string.news_items_share_article));
				return true;
			}
        });
	}

	@Override
	public void onListItemClick(ListView listview, View view, int position, long rowid){

		LOG.trace("onListItemClick()");

		ListAdapter adapter = getListAdapter();

		// Each guard logs and returns without opening anything, since the adapter is unset before
		// onCreateView succeeds.
		if(adapter==null) {
			LOG.error("Adapter is null");
			return;
		}

		if(!(adapter instanceof NewsItemsAdapter)){
			LOG.error("Adapter is not an instance of NewsItemsArrayAdapter");
			return;
		}

		NewsItemsAdapter newsItemsArrayAdapter = (NewsItemsAdapter)adapter;

		HourlyForecast newsFeedItem = newsItemsArrayAdapter.getItem(position);

		if (newsFeedItem == null) {
			LOG.info("onListItemClick item was null, how?", new Exception());
			return;
		}

		LOG.debug("Item clicked! [" + newsFeedItem.text + " : " + newsFeedItem.url + "]");

		// A tap opens the item's url, while a long press shares its text and url instead.
		LinkOpener.openLink(getActivity(), newsFeedItem.url);
	}

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNewsFeedChanged(EventBroadcaster.NewsFeedChangedEvent event) {
    	LOG.trace("onNewsFeedChanged()");

    	Weather newsFeed = event.newsFeed;

    	// For the matching feed, updateItems clears the adapter, re-adds every forecast and
    	// notifies the list, then the status line is refreshed.
    	if (feedTag.equals(newsFeed.name)) {
    		ListAdapter adapter = getListAdapter();
    		if( adapter != null && adapter instanceof NewsItemsAdapter) {
    			NewsItemsAdapter adapt = (NewsItemsAdapter) adapter;
	    		adapt.updateItems(newsFeed.getHourlyForecasts());
    		}

    		NewsStatusHelper.updateStatus(event.cached, newsFeed.updateTime, newsFeed.type, this);
        }
    }

}
