/*
 * Shows one day's forecast as a vertical column. The constructor inflates the layout into this
 * view and caches its four children. setDailyForecast fills in the weekday initial, a daytime icon
 * from WeatherConditions.getIconForCode, and the high and low temperatures with a degree symbol.
 * When the view is attached to a window, it replaces its own layout params with wrap-content
 * width, full height, side margins and vertical padding.
 */
package app.weather.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.slf4j.LoggerFactory;
import app.news.feed2.WeatherConditions;
import app.common.text.helpers.StringUtils;
import app.weather.model2.DailyForecast;

import com.evrifen.android.nawnry.R;

public class DailyForecastView extends LinearLayout
{
  public TextView dayText;
  public ImageView conditionImage;
  public TextView highTempText;
  public TextView lowTempText;

  static
  {
    LoggerFactory.getLogger(DailyForecastView.class);
  }

  public DailyForecastView(Context context, int iconSize)
  {
    super(context);

    setOrientation(VERTICAL);

    // attachToRoot is true, so the inflated children become children of this view. That must
    // happen first, or the findViewById calls below return null.
    LayoutInflater.from(context).inflate(R.layout.weather_daily_forecast_view, this, true);

    dayText = (TextView) findViewById(R.id.daily_forecast_day);
    conditionImage = (ImageView) findViewById(R.id.daily_forecast_condition_image);
    highTempText = (TextView) findViewById(R.id.daily_forecast_high_temp);
    lowTempText = (TextView) findViewById(R.id.daily_forecast_low_temp);

    // Both limits are in pixels, so iconSize must already be converted by the caller.
    conditionImage.setMaxWidth(iconSize);
    conditionImage.setMaxHeight(iconSize);
  }

  @Override
  public void onAttachedToWindow()
  {
    super.onAttachedToWindow();

    // The 7dp margin and 10dp padding are converted to pixels for the current density and rounded
    // to whole pixels.
    int margin = Math.round(StringUtils.dpToPx(7.0F, this.getContext()));
    int padding = Math.round(StringUtils.dpToPx(10.0F, this.getContext()));

    // The cast assumes the parent is a LinearLayout; any other parent type throws
    // ClassCastException.
    LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) getLayoutParams();
    param.width = LinearLayout.LayoutParams.WRAP_CONTENT;
    param.height = LinearLayout.LayoutParams.FILL_PARENT;
    param.leftMargin = margin;
    param.rightMargin = margin;
    setLayoutParams(param);
    setPadding(0, padding, 0, padding);
    requestLayout();
  }

  public void setDailyForecast(DailyForecast forecast)
  {
    // Takes the first character of the day name in the default locale; for example, "Monday"
    // becomes "M".
    dayText.setText(forecast.getDate().dayOfWeek().getAsText().substring(0, 1));

    // Passes night as false, so forecasts always show daytime icons.
    conditionImage.setImageResource(WeatherConditions.getIconForCode(forecast.getWeatherCode(), false));
    highTempText.setText(forecast.getHigh() + getContext().getString(R.string.degree_symbol));
    lowTempText.setText(forecast.getLow() + getContext().getString(R.string.degree_symbol));
  }
}
