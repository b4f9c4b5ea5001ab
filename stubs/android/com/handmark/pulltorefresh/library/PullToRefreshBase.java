package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * Stand-in for the Android-PullToRefresh library (not available to this build), written for the
 * calls the app makes: a layout around a scrolling view T. Pulling down while T is at its top
 * shows the pull indicator; letting go past a threshold starts a refresh and calls the refresh
 * listener, and onRefreshComplete ends it.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T mRefreshableView;
	private OnRefreshListener<T> mOnRefreshListener;
	private boolean mRefreshing;
	// y of a touch that went down with T at its top, or -1
	private float mStartY = -1;
	private int mPull;
	private final int mTouchSlop;
	private final int mThreshold;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mThreshold = (int) (64 * getResources().getDisplayMetrics().density);
		mRefreshableView = createRefreshableView(context);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * Called from the constructor, before the subclass's field initializers have run.
	 */
	protected abstract T createRefreshableView(Context context);

	/**
	 * @return true when the view is scrolled to its top, so a pull down can start
	 */
	protected abstract boolean isReadyForPull();

	/**
	 * Shows the pull indicator the given number of pixels high; 0 hides it.
	 */
	protected abstract void showPullIndicator(int height);

	protected T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		showPullIndicator(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mRefreshing || !isEnabled()) return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mStartY = isReadyForPull() ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			return mStartY >= 0 && ev.getY() - mStartY > mTouchSlop;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mRefreshing || mStartY < 0) return false;
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			// The indicator follows the finger at half its speed.
			mPull = Math.max(0, (int) (ev.getY() - mStartY) / 2);
			showPullIndicator(mPull);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mStartY = -1;
			if (mPull >= mThreshold && ev.getActionMasked() == MotionEvent.ACTION_UP) {
				mRefreshing = true;
				showPullIndicator(mThreshold);
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh(this);
				}
			} else {
				showPullIndicator(0);
			}
			mPull = 0;
			break;
		}
		return true;
	}
}
