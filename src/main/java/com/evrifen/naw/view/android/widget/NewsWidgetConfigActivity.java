package com.evrifen.naw.view.android.widget;

import app.widget.WidgetConfigActivity;

import com.evrifen.android.nawnry.R;

/**
 * Configuration screen of {@link NewsWidget}: pushes its layout once the user is through the EULA
 * and the changelog.
 */
public class NewsWidgetConfigActivity extends WidgetConfigActivity {
	@Override
	public int getLayoutId() {
		return R.layout.widget_news;
	}
}
