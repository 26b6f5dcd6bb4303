package com.evrifen.naw.view.android.widget;

import com.evrifen.android.nawnry.R;

/**
 * Home-screen widget showing the current weather, on a transparent background.
 */
public class WeatherWidgetClear extends WeatherWidget {
	@Override
	public int getLayoutId() {
		return R.layout.widget_weather_clear;
	}
}
