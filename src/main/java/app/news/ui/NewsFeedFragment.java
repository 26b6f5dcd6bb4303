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

import b.h.a.a0;

import com.evrifen.android.nawnry.R;

import e.b.a.j;

import java.io.Serializable;

import org.greenrobot.eventbus.ThreadMode;

/**
 * The list fragment of a news tab.
 */
public class NewsFeedFragment
		extends a0
		implements NewsStatusView
{

	public static final e.c.b_2 LOG = e.c.c_2.a(NewsFeedFragment.class);

	/**
	 * Stays empty until the view is built from a Weather bundle, so feed events match no feed
	 * before then.
	 */
	public String feedTag = "";
	public TextView statusMessageTextView = null;
	public TextView statsTimeTextView = null;
	public boolean showStatusMessage = true;

	/**
	 * updateStatus reads the static strings that loadResources fills, so they are loaded here with
	 * this context.
	 */
	@Override
	public void a(Context context){
		super.a(context);

		NewsStatusHelper.loadResources(context);
	}

	/**
	 * Null until the view has been created; the null is logged and returned as is.
	 */
	@Override
	public TextView getStatusMessageTextView() {
		if(statusMessageTextView==null) {
			LOG.a("newsStatusMessageTextView needs to be initialized");
		}
		return statusMessageTextView;
	}

	@Override
	public TextView getStatsTimeTextView() {
		if(statsTimeTextView==null) {
			LOG.a("newsStatsTimeTextView needs to be initialized");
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

	/**
	 * Only events whose feed name equals feedTag update this fragment's status; others are
	 * ignored.
	 */
	@j(threadMode = ThreadMode.MAIN)
	public synchronized void onNewsFeedFailed(EventBroadcaster.NewsFeedFailedEvent event) {
		LOG.d("onNewsFeedFailed()");

		String tag = event.newsFeed.name;

		if (feedTag.equals(tag)) {
			NewsStatusHelper.updateStatus(event.cached, event.newsFeed.updateTime, event.newsFeed.type, this);
		}
	}

	@j(threadMode = ThreadMode.MAIN)
	public void onNewsFeedStartUpdate(EventBroadcaster.NewsFeedStartUpdateEvent event) {
		LOG.d("onNewsFeedStartUpdate()");

		if (feedTag.equals(event.newsFeed.name)) {
			NewsStatusHelper.updateStatus(event.cached, event.newsFeed.updateTime, event.newsFeed.type, this);
		}
	}

	@Override
	public void q0() {
		F = true;
		LOG.d("onStart()");
		e.b.a.c_2.a().b(this);
	}

	@Override
	public void r0() {
		F = true;
		LOG.d("onStop()");
		e.b.a.c_2.a().c(this);
	}

	/**
	 * Returns null, with no adapter set, when there is no container, no bundle, or the "newsFeed"
	 * entry is not a Weather. The status views are still assigned in the no-bundle case.
	 */
	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		LOG.d("onCreateView");

		Bundle bundle = o();

		// This fragment returns a view to display, so we inflate the view
		// that was created in the xml
		if(container != null) {

			View newsLayout = inflater.inflate(R.layout.fragment_news, container, false);

			statsTimeTextView = (TextView)newsLayout.findViewById(R.id.news_status_time);
			statusMessageTextView = (TextView)newsLayout.findViewById(R.id.news_status_message);

			final View divider = newsLayout.findViewWithTag("news_divider");
			divider.setBackgroundColor(ThemeManager.getColor(ThemeColorAttr.NEWS_DIVIDER));

			if(bundle == null) {
				LOG.c("news updateRefreshedText has a null view");
				return null;
			}

			Serializable s = bundle.getSerializable("newsFeed");
			if (s instanceof Weather) {
				Weather newsFeed = (Weather) s;
				boolean showImages = bundle.getBoolean("showImages");
				boolean showStatusMessage = bundle.getBoolean("showStatusMessage");

				feedTag = newsFeed.tag;

				NewsItemsAdapter adapter = new NewsItemsAdapter(container.getContext(), newsFeed.getHourlyForecasts(), showImages);
				a(adapter);

				// The bundle flag is passed as updateStatus's active flag. When it is false, only
				// a failed status shows time and message, and a successful or loading feed shows
				// neither.
				NewsStatusHelper.updateStatus(showStatusMessage, newsFeed.updateTime, newsFeed.status, this);

				return newsLayout;

			} else {
				LOG.a("bundle.getSerializable(NEWS_FEED) is not found or not of type NewsFeed");
				return null;
			}
		}

		return null;
	}

	/**
	 * Returning true from the long-click listener consumes the gesture, so it does not also reach
	 * a(ListView, ...).
	 */
	@Override
	public void a(Bundle savedInstanceState) {
		LOG.d("onActivityCreated");
		F = true;
		final Context context = q();

		// long click shares the article
		K0().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
				LOG.d("getListView().onItemLongClick()");
				// The cast relies on every adapter item being an HourlyForecast.
				HourlyForecast item = (HourlyForecast) J0().getItem(pos);
				LinkOpener.shareText(j(), item.text, item.url,
						context.getString(R.string.news_items_share_article));
				return true;
			}
        });
	}

	/**
	 * Opens the item's url. A missing adapter, an adapter of another type or a null item only logs
	 * and returns.
	 */
	@Override
	public void a(ListView listview, View view, int position, long rowid){

		LOG.d("onListItemClick()");

		ListAdapter adapter = J0();

		if(adapter==null) {
			LOG.a("Adapter is null");
			return;
		}

		if(!(adapter instanceof NewsItemsAdapter)){
			LOG.a("Adapter is not an instance of NewsItemsArrayAdapter");
			return;
		}

		NewsItemsAdapter newsItemsArrayAdapter = (NewsItemsAdapter)adapter;

		HourlyForecast newsFeedItem = newsItemsArrayAdapter.getItem(position);

		if (newsFeedItem == null) {
			LOG.b("onListItemClick item was null, how?", new Exception());
			return;
		}

		LOG.e("Item clicked! [" + newsFeedItem.text + " : " + newsFeedItem.url + "]");

		LinkOpener.openLink(j(), newsFeedItem.url);
	}

    public void onNewsFeedChanged(EventBroadcaster.NewsFeedChangedEvent event) {
    	LOG.d("onNewsFeedChanged()");

    	Weather newsFeed = event.newsFeed;

    	if (feedTag.equals(newsFeed.tag)) {
    		ListAdapter adapter = J0();
    		if( adapter != null && adapter instanceof NewsItemsAdapter) {
    			NewsItemsAdapter adapt = (NewsItemsAdapter) adapter;
	    		adapt.updateItems(newsFeed.getHourlyForecasts());
    		}

    		NewsStatusHelper.updateStatus(event.cached, newsFeed.updateTime, newsFeed.status, this);
        }
    }

}
