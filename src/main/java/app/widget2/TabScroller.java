/*
 * Runnable that scrolls a TabPageIndicator so the given tab sits centred in it, then clears the
 * indicator's tabSelector field.
 */
package app.widget2;

import android.view.View;

import com.viewpagerindicator.TabPageIndicator;

public final
class TabScroller implements Runnable {
	private final View tab;

	private final TabPageIndicator indicator;

	public
	TabScroller(final TabPageIndicator indicator, final View tab) {
		this.indicator = indicator;
		this.tab = tab;
	}

	@Override
	public
	void run() {
		final int left = tab.getLeft();
		final int width = indicator.getWidth();
		final int tabWidth = tab.getWidth();
		// Example: indicator 400 wide, tab 100 wide at left 500: (400 − 100) / 2 = 150, so it
		// scrolls to 350.
		final int screenPadding = (width - tabWidth) / 2;
		final int extraOffset = left - screenPadding;
		indicator.smoothScrollTo(extraOffset, 0);
		indicator.tabSelector = null;
	}
}
