/*
 * Reserves room between the children of a LinearLayout and paints a divider drawable in that room.
 * Before each child is measured, measureChildWithMargins widens the child's top margin (vertical)
 * or left margin (horizontal) by the divider thickness. It records the amount in a map so the next
 * pass can take it back. onDraw then paints each divider at the outer edge of that margin,
 * choosing children with the same shouldDrawDivider test used while measuring.
 */
package app.widget2;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.LinearLayout;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Draws horizontal or vertical dividers on a {@link LinearLayout}.
 */
@SuppressWarnings({"javadoc", "FieldCanBeLocal"})
public
class DividerLinearLayout extends LinearLayout {
	// Read in this order, so the TypedArray indexes 0, 1 and 2 used in the constructor mean
	// divider, showDividers and dividerPadding.
	private static final int[] DIVIDER_ATTRS = {
		android.R.attr.divider,
		android.R.attr.showDividers,
		android.R.attr.dividerPadding
	};

	private Drawable divider;

	// Divider thickness across a horizontal layout (the drawable's intrinsic width); the field
	// below is the thickness down a vertical one (intrinsic height); both are zero without a
	// drawable.
	private int dividerWidth;

	private int dividerHeight;

	private int showDividers;

	// Inset in pixels applied at both ends of each divider, along the layout's cross axis.
	private int dividerPadding;

	// The divider thickness last added to each child's leading margin, taken back before the next
	// measure so that a declared margin is kept and a divider that went leaves no gap.
	private final Map<LayoutParams, Integer> reserved = new WeakHashMap<>();

	public
	DividerLinearLayout(final Context context, final int defaultDividerStyle) {
		super(context);
		// defaultDividerStyle is the default style attribute; if showDividers is not set it reads
		// as 0, so no divider is reserved or drawn.
		final TypedArray typedArray = context.obtainStyledAttributes(null, DIVIDER_ATTRS, defaultDividerStyle, 0);
		setDividerDrawable(typedArray.getDrawable(0));
		dividerPadding = typedArray.getDimensionPixelSize(2, 0);
		showDividers = typedArray.getInteger(1, 0);
		typedArray.recycle();
	}

	// Adds the divider's thickness to the child's leading margin before measuring, so the divider
	// has room between children.
	@Override
	protected
	void measureChildWithMargins(final View child, final int parentWidthSpec, final int widthUsed,
														   final int parentHeightSpec, final int heightUsed) {
		final int index = indexOfChild(child);
		final int orientation = getOrientation();
		final LayoutParams params = (LayoutParams) child.getLayoutParams();
		// Undoes the last pass's reservation before deciding again. Example: declared top margin 8
		// and divider height 2 make 8 + 2 = 10 with 2 recorded; the next pass goes 10 − 2 = 8,
		// then back to 10, so the margin never grows; if no divider is due, it stays at 8.
		final Integer added = reserved.remove(params);
		if (added != null) {
			if (orientation == VERTICAL) {
				params.topMargin -= added;
			} else {
				params.leftMargin -= added;
			}
		}
		if (shouldDrawDivider(index)) {
			if (orientation == VERTICAL) {
				params.topMargin += dividerHeight;
				reserved.put(params, dividerHeight);
			} else {
				params.leftMargin += dividerWidth;
				reserved.put(params, dividerWidth);
			}
		}
		final int count = getChildCount();
		if (index == count - 1) {
			if (shouldDrawDivider(count)) {
				if (orientation == VERTICAL) {
					params.bottomMargin = dividerHeight;
				} else {
					params.rightMargin = dividerWidth;
				}
			}
		}
		super.measureChildWithMargins(child, parentWidthSpec, widthUsed, parentHeightSpec, heightUsed);
	}

	private
	void drawHorizontalDivider(final Canvas canvas, final int top) {
		divider.setBounds(
			getPaddingLeft() + dividerPadding,
			top,
			getWidth() - getPaddingRight() - dividerPadding,
			top + dividerHeight);
		divider.draw(canvas);
	}

	private
	void drawVerticalDivider(final Canvas canvas, final int left) {
		divider.setBounds(
			left,
			getPaddingTop() + dividerPadding,
			left + dividerWidth,
			getHeight() - getPaddingBottom() - dividerPadding);
		divider.draw(canvas);
	}

	@Override
	protected
	void onDraw(final Canvas canvas) {
		if (divider != null) {
			final int count = getChildCount();
			final int orientation = getOrientation();
			if (orientation == VERTICAL) {
				for (int index = 0; index < count; index++) {
					final View child = getChildAt(index);
					if (child != null) {
						if (child.getVisibility() != GONE) {
							if (shouldDrawDivider(index)) {
								final LayoutParams params = (LayoutParams) child.getLayoutParams();
								// Draws at the top of the whole margin, where the reserved
								// thickness begins. Example: child top 110 with top margin 10 (8
								// declared + 2 reserved) gives a divider from 100 to 102, with the
								// declared 8 pixels below it.
								drawHorizontalDivider(canvas, child.getTop() - params.topMargin);
							}
						}
					}
				}
				if (shouldDrawDivider(count)) {
					final View child = getChildAt(count - 1);
					int bottom;
					if (child == null) {
						bottom = getHeight() - getPaddingBottom() - dividerHeight;
					} else {
						bottom = child.getBottom();
					}
					drawHorizontalDivider(canvas, bottom);
				}
			} else {
				for (int index = 0; index < count; index++) {
					final View child = getChildAt(index);
					if (child != null) {
						if (child.getVisibility() != GONE) {
							if (shouldDrawDivider(index)) {
								final LayoutParams params = (LayoutParams) child.getLayoutParams();
								drawVerticalDivider(canvas, child.getLeft() - params.leftMargin);
							}
						}
					}
				}
				if (shouldDrawDivider(count)) {
					final View child = getChildAt(count - 1);
					int right;
					if (child == null) {
						right = getWidth() - getPaddingRight() - dividerWidth;
					} else {
						right = child.getRight();
					}
					drawVerticalDivider(canvas, right);
				}
			}
		}
		super.onDraw(canvas);
	}

	@Override
	public
	void setDividerDrawable(final Drawable drawable) {
		if (drawable == divider) {
			return;
		}
		divider = drawable;
		if (drawable != null) {
			dividerWidth = drawable.getIntrinsicWidth();
			dividerHeight = drawable.getIntrinsicHeight();
		} else {
			dividerWidth = 0;
			dividerHeight = 0;
		}
		// ViewGroups skip onDraw unless told otherwise, so drawing is turned on only when there is
		// a divider; requestLayout makes the next measure pass reserve the new thickness.
		setWillNotDraw(drawable == null);
		requestLayout();
	}

	private
	boolean shouldDrawDivider(final int index) {
		// True only for an index from 1 to childCount − 1, with the middle flag set and at least
		// one earlier child not GONE, so no divider precedes the first visible child.
		if (index == 0) {
			return false;
		}
		if (index == getChildCount()) {
			return false;
		}
		if ((showDividers & SHOW_DIVIDER_MIDDLE) == 0) {
			return false;
		}
		for (int i = index - 1; i >= 0; i--) {
			if (getChildAt(i).getVisibility() != GONE) {
				return true;
			}
		}
		return false;
	}
}
