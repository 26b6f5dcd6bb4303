/*
 * Shows up to six daily forecasts in a single row, split evenly across the width of the display,
 * with a thin themed divider between each neighbouring pair. WeatherConditionsView passes in the
 * display metrics through setDisplayMetrics before setDailyForecasts, which reads widthPixels to
 * size each item. Each call to setDailyForecasts rebuilds all of the children from the array it is
 * given.
 */
package com.evrifen.naw.view.android.views;

import app.common.text.helpers.StringUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.weather.model2.DailyForecast;
import app.ui.settings.ThemeManager;
import app.weather.ui.DailyForecastView;

import com.evrifen.android.nawnry.R;

import java.util.ArrayList;
import java.util.List;

public class DailyForecastsLayout extends LinearLayout {

    /**
     * Must be set before setDailyForecasts is given a non-empty array, since that method reads
     * widthPixels from it.
     */
    public DisplayMetrics displayMetrics;
    public ViewGroup.LayoutParams dividerLayoutParams;

    public DailyForecastsLayout(Context context) {
        this(context, null);
    }

    public DailyForecastsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDailyForecasts(DailyForecast[] forecasts) {
        // A null or empty array only hides the layout and leaves existing children as they are;
        // forecasts show it again.
        if (forecasts == null || forecasts.length == 0) {
            setVisibility(View.INVISIBLE);
            return;
        }
        setVisibility(View.VISIBLE);

        // Rounding up keeps the 1dp divider at least one pixel wide on any density.
        int dividerWidthInPixels = (int) Math.ceil(StringUtils.dpToPx(1, getContext()));
        dividerLayoutParams = new ViewGroup.LayoutParams(dividerWidthInPixels, ViewGroup.LayoutParams.MATCH_PARENT);

        List<DailyForecast> actualForecasts = new ArrayList<>();
        // Only the first six forecasts are used. Ten forecasts give six items and five dividers,
        // and three forecasts give three items and two dividers.
        for (int i = 0; i < 6; i++) {
            if (i < forecasts.length) {
                actualForecasts.add(forecasts[i]);
            }
        }

        // Old children are removed before the rebuild, so repeated calls replace the row instead
        // of growing it.
        removeAllViews();

        int available = displayMetrics.widthPixels;
        int widgetMargin = (int) Math.ceil(StringUtils.dpToPx(7, getContext()));
        int totalMargin = widgetMargin * 2;
        // The list size is at least one here, because the empty case returned earlier.
        int marginPerItem = totalMargin / actualForecasts.size();
        int widthPerItem = available / actualForecasts.size();
        // If 7dp rounds up to 21px on a 1080px-wide screen with six items, then totalMargin is 42,
        // marginPerItem is 7, widthPerItem is 180, and the content width is 180 - 42 - 7 = 131px.
        int contentWidthPerItem = widthPerItem - totalMargin - marginPerItem;

        for (int i = 0; i < actualForecasts.size(); i++){
            DailyForecast forecast = actualForecasts.get(i);
            // A divider follows every item except the last, so n items get n - 1 dividers.
            boolean needsDivider = i < actualForecasts.size() - 1;

            DailyForecastView dailyForecastView = new DailyForecastView(getContext(), contentWidthPerItem);
            dailyForecastView.setDailyForecast(forecast);
            addView(dailyForecastView);

            if (needsDivider) {
                View divider = new View(getContext());
                divider.setLayoutParams(dividerLayoutParams);
                // Material themes take the divider colour from ThemeManager's colour table, and
                // other themes resolve it from the weatherForecastDividerColor theme attribute.
                if (ThemeManager.supportsMaterial()) {
                    divider.setBackgroundColor(ThemeManager.getColor(ThemeManager.ThemeColorAttr.WEATHER_FORECAST_DIVIDER));
                } else {
                    divider.setBackgroundColor(ThemeManager.resolveThemeAttr(getContext(), R.attr.weatherForecastDividerColor));
                }
                addView(divider);
            }
        }



    }

    public void setDisplayMetrics(DisplayMetrics displayMetrics) {
        this.displayMetrics = displayMetrics;
    }
}
