package com.evrifen.naw.view.android.widget;

import com.evrifen.android.nawnry.R;

/**
 * Home-screen widget showing the current weather and the newest cached news headlines, one per
 * update, on a transparent background.
 */
public class NewsAndWeatherWidgetClear extends NewsAndWeatherWidget {
	@Override
	public int getLayoutId() {
		return R.layout.widget_news_and_weather_clear;
	}
}
