package com.evrifen.naw.view.android.widget;

import app.widget.WeatherNewsWidget;

import com.evrifen.android.nawnry.R;

/**
 * Home-screen widget showing the current weather and the newest cached news headlines, one per
 * update, on a transparent background.
 */
public class NewsAndWeatherWidgetClear extends WeatherNewsWidget {
	@Override
	public int getLayoutId() {
		return R.layout.widget_news_and_weather_clear;
	}

	@Override
	public boolean isNewsEnabled() {
		return true;
	}

	@Override
	public boolean isWeatherEnabled() {
		return true;
	}
}
