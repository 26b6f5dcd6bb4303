package com.evrifen.naw.view.android.widget;

import com.evrifen.android.nawnry.R;

/**
 * Home-screen widget showing the newest cached news headlines, one per update, on a transparent
 * background.
 */
public class NewsWidgetClear extends NewsWidget {
	@Override
	public int getLayoutId() {
		return R.layout.widget_news_clear;
	}
}
