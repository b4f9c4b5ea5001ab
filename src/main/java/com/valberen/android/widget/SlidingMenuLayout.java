package com.valberen.android.widget;

import android.content.Context;
import android.view.View;

/**
 * Lays out the menu (child 0) left of the screen (child 1), and a third child, if any, right of
 * the screen. The sliding and the listener calls are SlidingCartLayout's: opening the menu moves
 * both right by the slide distance, opening the cart moves them left.
 */
public class SlidingMenuLayout extends SlidingCartLayout {

	public SlidingMenuLayout(Context context, SlidingListener listener) {
		super(context, listener);
	}

	public void openMenu() {
		open(true);
	}

	public void closeMenu() {
		closeMenuOrCart();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = MeasureSpec.getSize(widthMeasureSpec);
		m_slidedDX = w * 9 / 10;
		setMeasuredDimension(w, MeasureSpec.getSize(heightMeasureSpec));

		// The screen is full width; the menu and the cart are as wide as the slide distance, whatever
		// layout parameters they were added with.
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(i == 1 ? w : m_slidedDX, MeasureSpec.EXACTLY),
					heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int dx = isMenu ? m_currentDX : -m_currentDX;
		int[] lefts = { dx - m_slidedDX, dx, dx + r - l };
		for (int i = 0; i < getChildCount() && i < lefts.length; i++) {
			View child = getChildAt(i);
			child.layout(lefts[i], 0, lefts[i] + child.getMeasuredWidth(), b - t);
		}
	}
}
