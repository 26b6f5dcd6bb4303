/*
 * A compound view that inflates the current-conditions layout into itself and fills it in from one
 * CurrentConditions value. setWeather shows the icon, the temperature and its unit, the high and
 * low, the condition text, humidity, wind, and sunrise and sunset times. It passes the stored
 * display metrics and the daily forecasts on to the nested DailyForecastsLayout. Callers set the
 * display metrics first, because the forecast row needs them to size its items.
 */
package com.evrifen.naw.view.android.views;

import app.common.text.helpers.StringUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.weather.model2.CurrentConditions;
import app.ui.settings.ThemeManager;
import app.news.feed2.WeatherConditions;

import com.evrifen.android.nawnry.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeatherConditionsView extends LinearLayout {

    private static final Logger LOG = LoggerFactory.getLogger(WeatherConditionsView.class);

    /**
     * Kept only so that setWeather can pass it to the nested DailyForecastsLayout, which needs it
     * before it can lay out forecasts.
     */
    public DisplayMetrics displayMetrics;

    public WeatherConditionsView(Context context) {
        this(context, null);
    }

    public WeatherConditionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is attached to this view, so the findViewById calls in setWeather find its
        // children.
        LayoutInflater.from(context).inflate(R.layout.weather_conditions_view, this, true);

    }

    public void setDisplayMetrics(DisplayMetrics displayMetrics) {
        this.displayMetrics = displayMetrics;
    }

    /**
     * The child views are looked up again on every call rather than cached. Every field of current
     * that is read here must be non-null, including converter, sunrise and sunset.
     */
    public void setWeather(CurrentConditions current) {

        ImageView weatherConditionImage = (ImageView) findViewById(R.id.weather_condition_image);

        TextView temperature = (TextView) findViewById(R.id.weather_temperature_text);
        TextView temperatureUnit = (TextView) findViewById(R.id.weather_temperature_unit);

        TextView forecastHigh = (TextView) findViewById(R.id.weather_forecast_high);
        TextView forecastLow = (TextView) findViewById(R.id.weather_forecast_low);
        TextView condition = (TextView) findViewById(R.id.weather_condition);

        TextView humidity = (TextView) findViewById(R.id.weather_humidity);
        TextView windSpeed = (TextView) findViewById(R.id.weather_wind);

        TextView sunrise = (TextView) findViewById(R.id.weather_sunrise);
        TextView sunset = (TextView) findViewById(R.id.weather_sunset);

        DailyForecastsLayout dailyForecastsLayout = (DailyForecastsLayout) findViewById(R.id.daily_forecasts);

        // Secondary text colour goes to the unit, the low, humidity, wind and sunset. Material
        // themes get it from ThemeManager, and other themes get it from the platform
        // textColorSecondary attribute.
        if (ThemeManager.supportsMaterial()) {
            temperatureUnit.setTextColor(ThemeManager.getColor(ThemeManager.ThemeColorAttr.TEXT_SECONDARY));
            forecastLow.setTextColor(ThemeManager.getColor(ThemeManager.ThemeColorAttr.TEXT_SECONDARY));
            humidity.setTextColor(ThemeManager.getColor(ThemeManager.ThemeColorAttr.TEXT_SECONDARY));
            windSpeed.setTextColor(ThemeManager.getColor(ThemeManager.ThemeColorAttr.TEXT_SECONDARY));
            sunset.setTextColor(ThemeManager.getColor(ThemeManager.ThemeColorAttr.TEXT_SECONDARY));
        } else {
            int textSecondary = ThemeManager.resolveThemeAttr(getContext(), android.R.attr.textColorSecondary);
            temperatureUnit.setTextColor(textSecondary);
            forecastLow.setTextColor(textSecondary);
            humidity.setTextColor(textSecondary);
            windSpeed.setTextColor(textSecondary);
            sunset.setTextColor(textSecondary);
        }

        weatherConditionImage.setImageResource(WeatherConditions.getConditionIcon(current));
        // The current temperature is passed through the converter before the degree symbol is
        // added, and the converter also supplies the unit label on the next line.
        temperature.setText(current.converter.convertTemperature(current.temperature) + this.getContext().getString(R.string.degree_symbol));
        temperatureUnit.setText(current.converter.getTemperatureUnit());

        // The high and the low are shown as getHigh and getLow return them, each followed by the
        // degree symbol.
        forecastHigh.setText(current.getHigh() + this.getContext().getString(R.string.degree_symbol));
        forecastLow.setText(current.getLow() + this.getContext().getString(R.string.degree_symbol));

        condition.setText(WeatherConditions.getConditionText(current));

        // The inner format turns humidity into a decimal string with %1$d, which needs an integral
        // value. The outer format then places that string into the weather_humidity resource text.
        humidity.setText(String.format(getContext().getString(R.string.weather_humidity), String.format("%1$d", current.humidity)));
        windSpeed.setText(StringUtils.formatWind(getContext(), current));

        // The pattern h:mma gives the hour without a leading zero, two-digit minutes and the am/pm
        // marker, and lowercasing turns 6:05AM into 6:05am.
        sunrise.setText(current.sunrise.toString("h:mma").toLowerCase());

        sunset.setText(current.sunset.toString("h:mma").toLowerCase());

        // The metrics must be passed down before the forecasts, because setDailyForecasts reads
        // them right away.
        dailyForecastsLayout.setDisplayMetrics(this.displayMetrics);
        dailyForecastsLayout.setDailyForecasts(current.dailyForecasts);

    }
}
