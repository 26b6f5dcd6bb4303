package com.evrifen.naw.view.android.widget;

import app.widget.WeatherNewsWidget;

import com.evrifen.android.nawnry.R;

/**
 * Home-screen widget showing the newest cached news headlines, one per update, on a transparent
 * background.
 */
public class NewsWidgetClear extends WeatherNewsWidget {
	@Override
	public int getLayoutId() {
		return R.layout.widget_news_clear;
	}

	@Override
	public boolean isNewsEnabled() {
		return true;
	}

	@Override
	public boolean isWeatherEnabled() {
		return false;
	}
}
