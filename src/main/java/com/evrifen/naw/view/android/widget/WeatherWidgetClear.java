package com.evrifen.naw.view.android.widget;

import app.widget.WeatherNewsWidget;

import com.evrifen.android.nawnry.R;

/**
 * Home-screen widget showing the current weather, on a transparent background.
 */
public class WeatherWidgetClear extends WeatherNewsWidget {
	@Override
	public int getLayoutId() {
		return R.layout.widget_weather_clear;
	}

	@Override
	public boolean isNewsEnabled() {
		return false;
	}

	@Override
	public boolean isWeatherEnabled() {
		return true;
	}
}
