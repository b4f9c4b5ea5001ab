package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

/**
 * Stand-in for the Android-PullToRefresh library (not available to this build): a ListView that
 * can be pulled to refresh. The pull indicator, a spinner, is the list's first row (a header), so
 * the positions the item click listener gets are one more than the adapter's.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

	// Set in createRefreshableView, which runs inside the super constructor; no initializer.
	private ProgressBar mIndicator;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		ListView list = new ListView(context);
		// A list gives a row of height 0 its natural height, so the spinner's height is set inside
		// a frame, and the spinner is gone while hidden.
		FrameLayout header = new FrameLayout(context);
		mIndicator = new ProgressBar(context);
		mIndicator.setVisibility(View.GONE);
		header.addView(mIndicator, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, 0, Gravity.CENTER));
		list.addHeaderView(header, null, false);
		return list;
	}

	@Override
	protected boolean isReadyForPull() {
		ListView list = getRefreshableView();
		View first = list.getChildAt(0);
		return list.getFirstVisiblePosition() == 0 && (first == null || first.getTop() >= list.getPaddingTop());
	}

	@Override
	protected void showPullIndicator(int height) {
		mIndicator.getLayoutParams().height = height;
		mIndicator.setVisibility(height > 0 ? View.VISIBLE : View.GONE);
		mIndicator.requestLayout();
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}
}
