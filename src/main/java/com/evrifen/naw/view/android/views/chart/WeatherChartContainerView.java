package com.evrifen.naw.view.android.views.chart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.ui.cursor.CursorEvent;
import app.ui.cursor.CursorListener;
import app.ui.settings.ThemeManager;
import app.ui.settings.ThemeManager.ThemeColorAttr;
import app.weather.model2.CurrentConditions;
import app.weather.model2.HourlyForecast;

import app.common.text.helpers.StringUtils;

import com.evrifen.android.nawnry.R;

import java.text.DecimalFormat;

/**
 * This container view should be used in place of the WeatherChartView.  This container real estate is used to display
 * weather information above the chart itself, so that when the user is moving the cursor, the weather values are at the top of the chart.
 *
 * */
public class WeatherChartContainerView extends LinearLayout {

  /**
   * DecimalFormat is not synchronized, so these shared instances should only be used from one
   * thread. The listener below picks one by size: "#" gives 150.0 → "150", "#.0" gives 12.34 →
   * "12.3", and "0.00" gives 0.256 → "0.26".
   */
  public static final DecimalFormat wholeNumberFormat = new DecimalFormat("#");
  public static final DecimalFormat oneDecimalFormat = new DecimalFormat("#.0");
  public static final DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");

  /** The listener setWeather added to the chart, replaced by the next call's. */
  public CursorListener cursorListener;

  public WeatherChartContainerView(Context context) {
    this(context, null);
  }

  public WeatherChartContainerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Attaches the inflated children to this view, so R.id.chart and the text views looked up in
    // setWeather must exist in that layout.
    LayoutInflater.from(context).inflate(R.layout.weather_chart_container, this, true);
  }

  /**
   * Updates the views with the CurrentConditions object attached.  All views are updated on cursor moves by the user through
   * the {@link WeatherChartView} object.
   *
   * @param weather the current conditions object
   */
  public void setWeather(final CurrentConditions weather) {
    // Expects weather to be non-null. When it is not world data, hourlyForecasts must also hold at
    // least one entry. The chart is given the weather first because its cursor events read the
    // chart's own copy.
    final WeatherChartView chart = (WeatherChartView) findViewById(R.id.chart);
    chart.setWeather(weather);
    chart.performClick();

    // get the views
    final TextView temperatureView = (TextView) findViewById(R.id.temperature);
    // Shows placeholders until the cursor first moves; the listener then overwrites them.
    temperatureView.setText(new StringBuilder("--").append(getContext().getString(R.string.degree_symbol)).toString());

    final TextView chanceOfRainView = (TextView) findViewById(R.id.chanceOfRain);
    chanceOfRainView.setText(new StringBuilder("--").append((weather.isWorld() ? "%" : weather.hourlyForecasts[0].converter.getPrecipitationUnit())).toString());

    // For world data "%%" is a literal percent sign, so 40 becomes "40%". %1$d needs an integral
    // value, or String.format throws.
    String precipString = weather.isWorld() ? "%1$d%%" : "%1$.2f";

    final TextView temperatureHighView = (TextView) findViewById(R.id.temperature_high);
    // High and low are set once here and are not changed by cursor moves.
    temperatureHighView.setText(weather.getHigh() + getContext().getString(R.string.degree_symbol));

    final TextView temperatureLowView = (TextView) findViewById(R.id.temperature_low);
    temperatureLowView.setText(weather.getLow() + getContext().getString(R.string.degree_symbol));

    final TextView windView = (TextView) findViewById(R.id.wind);
    windView.setText(String.format(getContext().getString(R.string.weather_wind), "--", "", ""));

    final TextView humidityView = (TextView) findViewById(R.id.humidity);
    humidityView.setText(String.format(getContext().getString(R.string.weather_humidity), "--"));

    if (ThemeManager.supportsMaterial()) {
      temperatureLowView.setTextColor(ThemeManager.getColor(ThemeColorAttr.TEXT_SECONDARY));
      humidityView.setTextColor(ThemeManager.getColor(ThemeColorAttr.TEXT_SECONDARY));
      windView.setTextColor(ThemeManager.getColor(ThemeColorAttr.TEXT_SECONDARY));
    } else {
      final int textColorSecondary = ThemeManager.resolveThemeAttr(getContext(), android.R.attr.textColorSecondary);
      temperatureLowView.setTextColor(textColorSecondary);
      humidityView.setTextColor(textColorSecondary);
      windView.setTextColor(textColorSecondary);
    }

    // update the values shown above the chart whenever the cursor moves
    chart.listeners.remove(cursorListener);
    cursorListener = new CursorListener() {
      @Override
      public void onCursorEvent(CursorEvent event) {
        final HourlyForecast hourlyForecast = event.forecast;
        String precipText;
        if (weather.isWorld()) {
          precipText = String.format(precipString, hourlyForecast.visibility);
        } else {
          // Scaled down by 100 to match the chart's plotted value: 1234 → 12.34 → "12.3", and 25 →
          // 0.25 → "0.25".
          float vis = hourlyForecast.getVisibility() / 100f;
          DecimalFormat formatter = wholeNumberFormat;
          if (vis >= 100) {
            formatter = wholeNumberFormat;
          } else if (vis >= 10) {
            formatter = oneDecimalFormat;
          } else {
            formatter = twoDecimalFormat;
          }
          precipText = formatter.format(vis) + hourlyForecast.converter.getPrecipitationUnit();
        }

        temperatureView.setText(hourlyForecast.getTemperature() + getContext().getString(R.string.degree_symbol));
        chanceOfRainView.setText(precipText);
        windView.setText(StringUtils.formatWind(getContext(), hourlyForecast));
        // %1$d requires humidity to be an integral type.
        humidityView.setText(String.format(getContext().getString(R.string.weather_humidity), String.format("%1$d", hourlyForecast.humidity)));
      }
    };
    chart.addListener(cursorListener);
  }
}
