package app.widget2;

import androidx.viewpager.widget.ViewPager;

/**
 * Adds no members; implementers take on exactly the methods of ViewPager.OnPageChangeListener.
 */
public interface PageChangeListener extends ViewPager.OnPageChangeListener {
}
