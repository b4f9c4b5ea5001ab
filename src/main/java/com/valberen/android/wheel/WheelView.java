package com.valberen.android.wheel;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.valberen.android.wheel.adapter.WheelViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel picker. It draws the adapter's item views with the current item in the middle
 * row, scrolls and flings by touch and then snaps to the nearest item.
 * <p>The changing listeners hear of every change of the current item, while scrolling and on
 * setCurrentItem. The scrolling listeners hear when a touch scroll starts and when it has
 * snapped, after the last change.
 */
public class WheelView extends View {

	private static final int DEFAULT_VISIBLE_ITEMS = 5;
	private static final int SNAP_DURATION = 200;
	private static final int FRAME_DELAY = 16;

	private WheelViewAdapter mAdapter;
	private int mVisibleItems = DEFAULT_VISIBLE_ITEMS;
	private int mCurrentItem;
	// How far the items are drawn below their resting place, in pixels
	private int mScrollingOffset;
	private boolean mScrolling;

	// Holds the item views around the current item; it is measured and drawn here, never attached.
	private final LinearLayout mItemsLayout;
	private int mFirstItem;

	private final GestureDetector mGestureDetector;
	private final Scroller mScroller;
	private int mLastScrollY;
	private final Paint mCenterPaint = new Paint();

	private final List<OnWheelChangedListener> mChangingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> mScrollingListeners = new ArrayList<OnWheelScrollListener>();

	private final DataSetObserver mDataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			requestLayout();
			invalidate();
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mItemsLayout = new LinearLayout(context);
		mItemsLayout.setOrientation(LinearLayout.VERTICAL);
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				mScroller.forceFinished(true);
				removeCallbacks(mAnimation);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				startScrolling();
				doScroll((int) -distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				startScrolling();
				mLastScrollY = 0;
				mScroller.fling(0, 0, 0, (int) velocityY, 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
				postDelayed(mAnimation, FRAME_DELAY);
				return true;
			}
		});
		// The middle row is marked by a light grey band drawn behind the item.
		mCenterPaint.setColor(0x40808080);
	}

	public void setVisibleItems(int count) {
		mVisibleItems = count;
		requestLayout();
		invalidate();
	}

	/**
	 * Shows the given adapter's items, and those it reports through notifyDataChangedEvent later.
	 * The current item stays as it is.
	 */
	public void setViewAdapter(WheelViewAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mDataObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mDataObserver);
		}
		mItemsLayout.removeAllViews();
		requestLayout();
		invalidate();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		mChangingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		mScrollingListeners.add(listener);
	}

	/**
	 * Moves to the item at index, kept within the items, and tells the changing listeners if it
	 * differs from the current one.
	 */
	public void setCurrentItem(int index) {
		int count = getItemsCount();
		if (count > 0) {
			index = Math.min(index, count - 1);
		}
		mScrollingOffset = 0;
		setCurrent(Math.max(index, 0));
		invalidate();
	}

	private void setCurrent(int index) {
		int old = mCurrentItem;
		if (index == old) return;
		mCurrentItem = index;
		for (OnWheelChangedListener listener : mChangingListeners) {
			listener.onChanged(this, old, index);
		}
	}

	private int getItemsCount() {
		return mAdapter == null ? 0 : mAdapter.getItemsCount();
	}

	//#region scrolling

	private void startScrolling() {
		if (mScrolling) return;
		mScrolling = true;
		for (OnWheelScrollListener listener : mScrollingListeners) {
			listener.onScrollingStarted(this);
		}
	}

	/**
	 * Moves the items by delta pixels, down for a positive delta. The item nearest the middle
	 * becomes the current one; past the first or last item the items move at most half a row.
	 */
	private void doScroll(int delta) {
		int itemHeight = getItemHeight();
		int count = getItemsCount();
		mScrollingOffset += delta;
		int index = mCurrentItem - Math.round((float) mScrollingOffset / itemHeight);
		index = Math.max(0, Math.min(index, count - 1));
		mScrollingOffset -= (mCurrentItem - index) * itemHeight;
		int limit = itemHeight / 2;
		if (Math.abs(mScrollingOffset) > limit) {
			mScrollingOffset = mScrollingOffset > 0 ? limit : -limit;
			mScroller.forceFinished(true);
		}
		setCurrent(index);
		invalidate();
	}

	/**
	 * Runs a fling or a snap one frame at a time; when it ends the items snap to the current one.
	 */
	private final Runnable mAnimation = new Runnable() {
		@Override
		public void run() {
			mScroller.computeScrollOffset();
			int y = mScroller.getCurrY();
			int delta = y - mLastScrollY;
			mLastScrollY = y;
			if (delta != 0) {
				doScroll(delta);
			}
			if (!mScroller.isFinished()) {
				postDelayed(this, FRAME_DELAY);
			} else {
				justify();
			}
		}
	};

	/**
	 * Snaps the current item to the middle, then ends the scroll.
	 */
	private void justify() {
		if (mScrollingOffset != 0) {
			mLastScrollY = 0;
			mScroller.startScroll(0, 0, 0, -mScrollingOffset, SNAP_DURATION);
			postDelayed(mAnimation, FRAME_DELAY);
			return;
		}
		if (mScrolling) {
			mScrolling = false;
			for (OnWheelScrollListener listener : mScrollingListeners) {
				listener.onScrollingFinished(this);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled() || getItemsCount() == 0) {
			return false;
		}
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN && getParent() != null) {
			// Keeps a scrolling parent from taking the vertical moves
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (!mGestureDetector.onTouchEvent(event)
				&& (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
			justify();
		}
		return true;
	}

	//#endregion

	//#region layout and drawing

	/**
	 * Fills the items layout with the views of the items that can show, from half the visible
	 * count plus one above the current item to as many below, and measures it. With no items it
	 * holds one empty item, which gives the row height.
	 */
	private void buildItems(int width) {
		if (mAdapter == null) return;
		int count = getItemsCount();
		int half = mVisibleItems / 2 + 1;
		mFirstItem = Math.max(0, mCurrentItem - half);
		int views = count == 0 ? 1 : Math.min(count - 1, mCurrentItem + half) - mFirstItem + 1;
		for (int i = 0; i < views; i++) {
			View old = mItemsLayout.getChildAt(i);
			View view = count == 0 ? mAdapter.getEmptyItem(old, mItemsLayout)
					: mAdapter.getItem(mFirstItem + i, old, mItemsLayout);
			if (view != old) {
				if (old != null) mItemsLayout.removeViewAt(i);
				mItemsLayout.addView(view, i);
			}
		}
		while (mItemsLayout.getChildCount() > views) {
			mItemsLayout.removeViewAt(views);
		}
		mItemsLayout.measure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mItemsLayout.layout(0, 0, mItemsLayout.getMeasuredWidth(), mItemsLayout.getMeasuredHeight());
	}

	private int getItemHeight() {
		View first = mItemsLayout.getChildAt(0);
		if (first != null && first.getMeasuredHeight() > 0) {
			return first.getMeasuredHeight();
		}
		return Math.max(1, getHeight() / mVisibleItems);
	}

	/**
	 * The width is what the parent gives; the height, unless fixed, is the visible count of rows.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		buildItems(width - getPaddingLeft() - getPaddingRight());
		int height = getItemHeight() * mVisibleItems + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mAdapter == null) return;
		buildItems(getWidth() - getPaddingLeft() - getPaddingRight());
		int itemHeight = getItemHeight();
		int centerTop = (getHeight() - itemHeight) / 2;
		canvas.drawRect(0, centerTop, getWidth(), centerTop + itemHeight, mCenterPaint);
		if (getItemsCount() == 0) return;

		canvas.save();
		canvas.translate(getPaddingLeft(), centerTop - (mCurrentItem - mFirstItem) * itemHeight + mScrollingOffset);
		mItemsLayout.draw(canvas);
		canvas.restore();
	}

	//#endregion
}
