/*
 * Keeps a tab row in step with a ViewPager: page selections and tab clicks both go through
 * setCurrentItem, which marks one tab selected and posts a scroll to it.
 */
package com.viewpagerindicator;

// Stands in for the ViewPagerIndicator library's TabPageIndicator (com.viewpagerindicator), whose
// published build is tied to the old support ViewPager. Written on the app's own app.widget2 parts:
// DividerLinearLayout holds the tabs, TabScroller centres the selected one and PageChangeListener
// follows the androidx ViewPager.

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.widget2.DividerLinearLayout;
import app.widget2.PageChangeListener;
import app.widget2.TabScroller;

/**
 * A scrolling row of tabs, one per page of the bound pager, titled by the adapter's page titles.
 */
public
class TabPageIndicator extends HorizontalScrollView implements PageChangeListener {
	/**
	 * Centres the selected tab once posted; TabScroller clears it when it has run.
	 */
	public Runnable tabSelector;

	private final DividerLinearLayout tabLayout;

	private ViewPager viewPager;

	private int selectedTabIndex;

	private final OnClickListener tabClickListener = new OnClickListener() {
		@Override
		public
		void onClick(final View view) {
			viewPager.setCurrentItem(tabLayout.indexOfChild(view));
		}
	};

	public
	TabPageIndicator(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		tabLayout = new DividerLinearLayout(context, android.R.attr.actionBarTabBarStyle);
		addView(tabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public
	void setViewPager(final ViewPager view) {
		// Unlike the library, which returns for a pager already bound, unhooks the old pager and
		// throws IllegalStateException for a pager without an adapter, this checks nothing, so
		// each call adds the listener again.
		viewPager = view;
		view.addOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	public
	void notifyDataSetChanged() {
		tabLayout.removeAllViews();
		final PagerAdapter adapter = viewPager.getAdapter();
		final int count = adapter.getCount();
		for (int i = 0; i < count; i++) {
			CharSequence title = adapter.getPageTitle(i);
			if (title == null) {
				title = "";
			}
			addTab(title);
		}
		if (count > 0 && selectedTabIndex >= count) {
			selectedTabIndex = count - 1;
		}
		setCurrentItem(selectedTabIndex);
		requestLayout();
	}

	public
	void setCurrentItem(final int item) {
		selectedTabIndex = item;
		viewPager.setCurrentItem(item);
		final int tabCount = tabLayout.getChildCount();
		for (int i = 0; i < tabCount; i++) {
			final View child = tabLayout.getChildAt(i);
			final boolean isSelected = (i == item);
			child.setSelected(isSelected);
			if (isSelected) {
				animateToTab(child);
			}
		}
	}

	private
	void addTab(final CharSequence text) {
		final TextView tab = new TextView(getContext(), null, android.R.attr.actionBarTabStyle);
		final TypedValue textStyle = new TypedValue();
		if (getContext().getTheme().resolveAttribute(android.R.attr.actionBarTabTextStyle, textStyle, true)) {
			tab.setTextAppearance(textStyle.resourceId);
		}
		tab.setGravity(Gravity.CENTER);
		tab.setFocusable(true);
		tab.setOnClickListener(tabClickListener);
		tab.setText(text);
		tabLayout.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
	}

	private
	void animateToTab(final View tab) {
		if (tabSelector != null) {
			removeCallbacks(tabSelector);
		}
		tabSelector = new TabScroller(this, tab);
		post(tabSelector);
	}

	@Override
	protected
	void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (tabSelector != null) {
			post(tabSelector);
		}
	}

	@Override
	protected
	void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (tabSelector != null) {
			removeCallbacks(tabSelector);
		}
	}

	@Override
	public
	void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
	}

	@Override
	public
	void onPageSelected(final int position) {
		setCurrentItem(position);
	}

	@Override
	public
	void onPageScrollStateChanged(final int state) {
	}
}
