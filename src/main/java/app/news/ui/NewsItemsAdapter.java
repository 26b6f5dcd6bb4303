package app.news.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.weather.model.HourlyForecast;
import app.ui.settings.ThemeManager;
import app.ui.settings.ThemeManager.ThemeColorAttr;

import com.koushikdutta.urlimageviewhelper.UrlImageViewCallback;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import com.evrifen.android.nawnry.R;

import java.util.Collection;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.base.AbstractInstant;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * This class is an adapter that keeps track of displayed list items.
 */
public class NewsItemsAdapter
		extends ArrayAdapter<HourlyForecast>
{
	public static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(NewsItemsAdapter.class);

	/**
	 * Month abbreviation and day with no year, so dates from different years look alike.
	 */
	public static final DateTimeFormatter dateFormatter = DateTimeFormat.forPattern("MMM d");

	public final boolean showImages;//boolean to indicate if images should be shown

	public final LayoutInflater inflater;

	public class ViewHolder{
		//to be kept for each holder/current item
		public ImageView iconView;
		public TextView titleView;
		public TextView infoView;
	}

	/**
	 * @param context   the context
	 * @param items     a collection of items to display to the user
	 * @param showImages use images in this adapter
	 */
	public NewsItemsAdapter(Context context, Collection<HourlyForecast> items, boolean showImages){
		// Automatic notification is off, so each add() in updateItems does not redraw. updateItems
		// notifies once at the end.
		super(context, R.layout.list_news_item);
		setNotifyOnChange(false);
		inflater = LayoutInflater.from(context);
		this.showImages = showImages;
		updateItems(items);
	}

	/**
	 * Clears first, then refills. An empty collection leaves the list empty and still notifies
	 * once.
	 */
	public void updateItems(Collection<HourlyForecast> news){
		LOG.trace("updateItems()");
		clear();

		for(HourlyForecast item : news){
			add(item);
		}

		notifyDataSetChanged();
	}

	/**
	 * @see android.widget.ArrayAdapter#getView(int, View, ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup container){

		ViewHolder viewHolder;
		View view;

		// re-use convertView if it isn't null to avoid having to call inflate each time
		if(convertView == null){
			viewHolder = new ViewHolder();
			view = inflater.inflate(R.layout.list_news_item, container, false);

			viewHolder.titleView = (TextView)view.findViewById(R.id.news_list_item_title);
			viewHolder.infoView = (TextView)view.findViewById(R.id.news_list_item_info);
			viewHolder.iconView = (ImageView)view.findViewById(R.id.news_list_item_icon);

			if (ThemeManager.supportsMaterial()) {
				viewHolder.infoView.setTextColor(ThemeManager.getColor(ThemeColorAttr.TEXT_SECONDARY));
			}

			view.setTag(viewHolder);
		}
		else{
			//just re-use view and holder from convertView
			view = convertView;
			viewHolder = (ViewHolder)convertView.getTag();
		}

		HourlyForecast item = getItem(position);

		if(item != null){
			viewHolder.titleView.setText(item.text);

			viewHolder.infoView.setText(
					new StringBuilder().append(item.host).append(" - ")
												.append(formatLastViewedSince(item.time))
												.toString()
			);

			// show the image only when there is one and images are enabled
			if(item.group != null && showImages){
				try{
					viewHolder.iconView.setVisibility(View.VISIBLE);
					// When no drawable arrives, the icon is hidden so the row keeps no blank slot.
					UrlImageViewCallback callback = new UrlImageViewCallback() {
						@Override
						public void onLoaded(ImageView imageView, Bitmap loadedBitmap, String imageUrl, boolean loadedFromCache) {
							if(loadedBitmap == null){
								imageView.setVisibility(View.GONE);
							}
						}
					};

					UrlImageViewHelper.setUrlDrawable(viewHolder.iconView, item.group, null, UrlImageViewHelper.CACHE_DURATION_THREE_DAYS, callback);
				}
				catch(IllegalStateException e){
					LOG.error(new StringBuilder("IllegalStateException caught: ").append(e.getMessage()).toString());
				}
			}
			else{
				// if there isn't an image URL then just don't show an empty space
				try{
					viewHolder.iconView.setVisibility(View.GONE);
				}
				catch(IllegalStateException e){
					LOG.error(new StringBuilder("IllegalStateException caught: ").append(e.getMessage()).toString());
				}
			}
		}

		return view;
	}


	/**
	 * Example: 45 s ago gives "just now", 1 min gives the one-minute string, and 90 min gives
	 * hours = 1 and so the one-hour string. 3 h formats 3 into the hours string, and anything past
	 * a whole day shows the date. A future time gives negative counts and follows the same
	 * branches.
	 */
	private String formatLastViewedSince(AbstractInstant time){
		if(time == null) return "???";

		DateTime now = DateTime.now();
		Minutes minutes = Minutes.minutesBetween(time, now);
		Hours hours = Hours.hoursBetween(time, now);
		Days days = Days.daysBetween(time, now);

		// older than a day: show the date
		if(days.getDays() != 0) return time.toString(dateFormatter);

                Context ctx = getContext();
		String template = null;
		String value = null;
		// The singular string is kept only when the count is exactly 1. Every other count takes
		// the formatted plural.
		if(hours.getHours() != 0){
			template = ctx.getString(R.string.news_items_one_hour_ago);
			value = String.format(ctx.getString(R.string.news_items_x_hours_ago), hours.getHours());

			// if hour value is not 1, leave as plural
			if(hours.getHours() != 1) template = value;
		}
		else{
			if(minutes.getMinutes() == 0){
				template = ctx.getString(R.string.news_items_just_now);
			}
			else{
				template = ctx.getString(R.string.news_items_one_minute_ago);
				value = String.format(ctx.getString(R.string.news_items_x_minutes_ago), minutes.getMinutes());

				// if minute value is not 1, leave as plural
				if(minutes.getMinutes() != 1) template = value;
			}
		}

		return template;
	}
}
