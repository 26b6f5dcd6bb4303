/*
 * Renders home-screen widgets that show current weather and one rotating news headline from data
 * cached on the device. Process-wide static state holds the latest conditions and a list of up to
 * ten news items, newest first. refreshWeather() and refreshNews() rebuild that state from the
 * DAOs, and nextNewsItem() steps through the list. onReceive() ties these together for every
 * widget id of the concrete subclass, building RemoteViews from that state. Subclasses choose the
 * layout and whether the weather and news parts are shown.
 */
package app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import app.news.feed.WeatherController;
import app.news.feed2.SettingsManager;
import app.news.feed2.WeatherConditions;
import app.weather.cache.NewsDao;
import app.weather.cache.WeatherDao;
import app.weather.model.HourlyForecast;
import app.weather.model.Weather;
import app.weather.model2.CurrentConditions;
import app.weather.model2.Observation;

import com.evrifen.android.nawnry.R;
import com.evrifen.naw.view.android.MainActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;

	/**
	 * Represents a customizable weather and news widget.
	 */
	public abstract class WeatherNewsWidget extends AppWidgetProvider {
		// ------------------------------------------------------------------------------------------- Static
		public static final Logger LOG = LoggerFactory.getLogger(WeatherNewsWidget.class);

		/**
		 * Shared by every subclass and widget instance. Only refreshWeather() assigns it;
		 * onReceive() reads it even when weather is disabled, so it may be null or left over from
		 * an earlier refresh.
		 */
		public static CurrentConditions weather = null;

		/**
		 * Also compared with the two full weather layouts in onReceive() to decide whether
		 * location, condition and high/low texts are set.
		 */
		public abstract int getLayoutId();
		
		/**
		 * @return a boolean indicating if news is enabled.
		 */
		public abstract boolean isNewsEnabled();
		/**
		 * @return a boolean indicating if weather is enabled.
		 */
		public abstract boolean isWeatherEnabled();
		public int getNewsLayoutId() {
			return R.id.widget_news_layout;  
		}
		public int getWeatherImageId() {
			return R.id.widget_weather_image;
		}
		public int getWeatherLayoutId() {
			return R.id.widget_weather_layout;
		}
		/**
		 * Kept sorted newest first and capped at ten entries by setNewsItems(); its own monitor
		 * guards it, separate from newsLock.
		 */
		public static final List<HourlyForecast> newsItems = new ArrayList<HourlyForecast>();
		/**
		 * Position of the item most recently returned by nextNewsItem(); it is not reset when the
		 * list is replaced.
		 */
		public static int newsIndex = 0;

		public static final Object newsLock = new Object();
		/**
		 * Earliest create date seen at the last rebuild; null until the first refreshNews() call,
		 * which forces a rebuild.
		 */
		public static DateTime newsExpiry = null;

		public static void refreshNews(Context context) {
			SettingsManager settingsManager = new SettingsManager(context);
			synchronized (newsLock) {
				NewsDao newsDao = NewsDao.getInstance(context);
				DateTime earliest = newsDao.getEarliestCreateDate();
				// Rebuilds only when nothing was built yet or the DAO's earliest create date has
				// moved past the stored one. Otherwise the cached list is reused and the DAO feeds
				// are not read again.
				if (newsExpiry == null || newsExpiry.isBefore(earliest)) {
					List<Weather> feeds = newsDao.getAllNewsFeeds();

					List<HourlyForecast> items = new ArrayList<HourlyForecast>();
					for (Weather feed : feeds) {
						Collection<HourlyForecast> feedItems = newsDao.getAllNewsItems(feed);
						if (!feedItems.isEmpty()) items.addAll(feedItems);
					}
						
					Weather.WeatherBuilder builder = new Weather.WeatherBuilder("Widget");
					builder.hourlyForecasts.clear();
					builder.hourlyForecasts.addAll(items);
					// Sources the user filtered out are handed to the builder as excluded
					// categories, so they drop out of getHourlyForecasts().
					builder.excludedCategories = settingsManager.getNewsFilterSources();
					// Newest first, so that the trim to maxHourly keeps the newest stories.
					builder.setSortHourly(true);
					// Setting newsExpiry after the list is replaced means a later call with the
					// same earliest date skips the rebuild.
					setNewsItems(new Weather(builder).getHourlyForecasts());
					newsExpiry = earliest;
				}
			}
		}
		public static final Object weatherLock = new Object();
	    public static void refreshWeather(Context context) {
	    	synchronized (weatherLock) {
	    		WeatherDao weatherDao = WeatherDao.getInstance(context);
				SettingsManager settingsManager = new SettingsManager(context);
				// Loads the cached conditions and converts them to the user's unit preference; the
				// result replaces the shared field on every call.
				CurrentConditions cached = weatherDao.getWeather(new Observation.Builder(1L).build());
				weather = WeatherController.applyUnitPreference(settingsManager, cached);
			}
	    }
		public static HourlyForecast nextNewsItem() {
			synchronized (newsItems) {
				if (newsItems.isEmpty()) {
					LOG.debug("newsItems.isEmpty()");
					return null;
					
				}
				// Advances before reading, so the first call after a fresh list returns index 1.
				// With three items the index goes 0→1, 1→2, 2→0, wrapping by the modulo.
				newsIndex = ++newsIndex % newsItems.size();
				LOG.debug("Returning index [" + newsIndex + "] out of [" + newsItems.size() + "] items");
				return newsItems.get(newsIndex);
			}
		}			
		/**
		 * Called when widget instances are deleted; only logs the ids.
		 */
		@Override
		public void onDeleted(Context context, int[] appWidgetIds) {
			LOG.trace("onDeleted(context, [" + Arrays.toString(appWidgetIds) + "])");
		}

		/**
		 * Invoked when the user removes the last widget instance of this certain type.
		 */
		@Override
		public void onDisabled(Context context) {
			LOG.trace("onDisabled()");
			super.onDisabled(context);
		}

		/**
		 * Invoked when the user creates the first instance of this certain type.
		 * <p>
		 * Loads the enabled news and weather data.
		 */
		@Override
		public void onEnabled(Context context) {
			LOG.trace("onEnabled()");
			super.onEnabled(context);
			if (isNewsEnabled()) refreshNews(context);
			if (isWeatherEnabled()) refreshWeather(context);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			LOG.trace("onReceive()");
			
			super.onReceive(context, intent);
			
			// A switch on a null String throws NullPointerException, so a missing action becomes a
			// placeholder that falls to the default branch.
			String action = intent.getAction() == null ? "NULL_ACTION" : intent.getAction();
			switch (action) {
			case AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED:
			case AppWidgetManager.ACTION_APPWIDGET_ENABLED:
			case AppWidgetManager.ACTION_APPWIDGET_UPDATE:
			case "com.evrifen.android.nawnry.action.APPWIDGET_UPDATE":
			case Intent.ACTION_BOOT_COMPLETED:{
				LOG.debug("Updating views... action[" + action + "]");
				
				
				//Get all ids
				AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
				ComponentName thisWidget = new ComponentName(context, getClass().getName());
				// Only ids bound to this concrete subclass are updated, since the ComponentName is
				// built from getClass().
				int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(thisWidget);
				//Update each one
				for (int widgetId : ids) {
					LOG.trace("updateViews(Context, widgetId[" + widgetId + "])");
					
					//The App Widget is bound to this activity now. Get a handle on the RemoteViews (the Java representation of the widget rendered in the home screen).
					int layoutId = getLayoutId();
					final RemoteViews views = new RemoteViews(context.getPackageName(), layoutId);

					LOG.debug("refreshing...");
					if (isWeatherEnabled()) {
						LOG.debug("requesting new weather info");
						// The refresh runs once per widget id, inside the loop.
						refreshWeather(context);
					}
					// Read once into a local, so every view below uses the same conditions object.
					CurrentConditions conditions = weather;
					app.weather.model2.HourlyForecast now = WeatherController.selectCurrentForecast(conditions);
					
					// If weather is disabled or no current forecast was selected, the icon is
					// still set from the conditions and the temperature shows the unavailable
					// text. No click intent is attached in this case.
					if (!isWeatherEnabled() || now == null) {
						LOG.debug("no weather info");
						views.setImageViewResource(getWeatherImageId(), WeatherConditions.getConditionIcon(conditions));
						views.setTextViewText(R.id.widget_weather_temperature, context.getString(R.string.widget_weather_unavailable));
					} else {
						Intent launchWeather = new Intent(context, MainActivity.class);
						launchWeather.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						launchWeather.putExtra("com.evrifen.naw.intent.command.SHOW_WEATHER", true);
						// The per-widget data URI and the widgetId request code keep each widget's
						// PendingIntent distinct. Without them, FLAG_UPDATE_CURRENT would
						// overwrite one shared intent for all widgets.
						launchWeather.setData(Uri.withAppendedPath(Uri.parse("weather://widget/id/"), String.valueOf(widgetId)));
						
						PendingIntent pendingWeatherIntent = PendingIntent.getActivity(context, widgetId, launchWeather, PendingIntent.FLAG_UPDATE_CURRENT);
						views.setOnClickPendingIntent(getWeatherLayoutId(), pendingWeatherIntent);
						
						views.setImageViewResource(getWeatherImageId(), WeatherConditions.getConditionIcon(conditions));
						views.setTextViewText(R.id.widget_weather_temperature, now.getTemperature() + context.getString(R.string.degree_symbol));
						// Only these two layouts get the location, condition and high/low texts.
						if (getLayoutId() == R.layout.widget_weather || getLayoutId() == R.layout.widget_weather_clear) {
							views.setTextViewText(R.id.widget_weather_location, conditions.city);
							views.setTextViewText(R.id.widget_weather_condition, WeatherConditions.getConditionText(conditions));
							views.setTextViewText(R.id.widget_weather_forecast_high, conditions.getHigh() + context.getString(R.string.degree_symbol));
							views.setTextViewText(R.id.widget_weather_forecast_low, conditions.getLow() + context.getString(R.string.degree_symbol));
						}
					}
					if (isNewsEnabled()) {
						LOG.debug("requesting new news items");
						refreshNews(context);
					}
					// Each widget id takes the next item, so two widgets updated in one pass show
					// consecutive headlines.
					HourlyForecast newsItem = nextNewsItem();

					// When news is disabled the headline views are left untouched. When it is
					// enabled but there is no item, only the info line shows the unavailable text.
					if (!isNewsEnabled() || newsItem == null) {
						//No news
						if (isNewsEnabled()) {
							LOG.debug("no news info");
							views.setTextViewText(R.id.widget_headline_info, context.getString(R.string.widget_news_unavailable));
						}
					} else {
						//News exists and is enabled
						Intent launchNews = new Intent(context, MainActivity.class);
						launchNews.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						// The item's name travels as the extra value, so MainActivity receives
						// which story was tapped.
						launchNews.putExtra("com.evrifen.naw.intent.command.SHOW_NEWS", newsItem.getName());
						launchNews.setData(Uri.withAppendedPath(Uri.parse("news://widget/id/"), String.valueOf(widgetId)));
						
						PendingIntent pendingNewsIntent = PendingIntent.getActivity(context, widgetId, launchNews, PendingIntent.FLAG_UPDATE_CURRENT);
						views.setOnClickPendingIntent(getNewsLayoutId(), pendingNewsIntent);
						
						views.setTextViewText(R.id.widget_headline_title, newsItem.text);
						views.setTextViewText(R.id.widget_headline_info, newsItem.host);						
					}
					// Pushes the whole RemoteViews for this id.
					widgetManager.updateAppWidget(widgetId, views);					
				}
				break;
			}
			default:{
				LOG.warn("Got an unhandled action [" + action + "]");
			}
			}
		}

		/**
		 * Called when widget instances are restored; only logs the old and new ids.
		 * 
		 * @param oldWidgetIds the ids before the restore
		 * @param newWidgetIds the ids after the restore
		 */
		@Override
		public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
			LOG.trace("onRestored(context, [" + Arrays.toString(oldWidgetIds) + "],[" + Arrays.toString(newWidgetIds) + "])");
		}

		/**
		 * Logs the update request; views are refreshed in onReceive().
		 */
		@Override
		public void onUpdate(Context context, AppWidgetManager widgetManager, int[] ids) {
			LOG.trace("onUpdate(context, widgetManager, [" + Arrays.toString(ids) + "])");
			
			super.onUpdate(context, widgetManager, ids);
		}
		
		public static void setNewsItems(Collection<HourlyForecast> news) {
			// A null or empty collection leaves the current list and index unchanged.
			if (news != null && news.size() > 0) {
				synchronized (newsItems) {
					newsItems.clear();
					for (HourlyForecast n : news) {
						// Duplicates are dropped using the items' equals().
						if (!newsItems.contains(n)) newsItems.add(n);
					}
					// Newest first
					Collections.sort(newsItems, new Comparator() {
						@Override
						public int compare(Object lhs, Object rhs) {
							// The arguments are swapped (rhs against lhs) so later times sort
							// first.
							return ((HourlyForecast)rhs).time.compareTo(((HourlyForecast)lhs).time);
						}
					});
					
					//Only keep the 10 newest stories.
					for (int n = newsItems.size()-1; n > 9; n--) newsItems.remove(n);
				}
			}
		}
	}
