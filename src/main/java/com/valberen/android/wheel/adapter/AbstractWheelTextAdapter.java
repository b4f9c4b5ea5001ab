package com.valberen.android.wheel.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Wheel adapter whose items are a layout with a text view showing getItemText.
 */
public abstract class AbstractWheelTextAdapter implements WheelViewAdapter {

	private final LayoutInflater mInflater;
	private final int mItemResource;
	private final int mItemTextResource;
	// null keeps the colour the item layout gives
	private Integer mTextColor;
	private final List<DataSetObserver> mObservers = new ArrayList<DataSetObserver>();

	/**
	 * @param itemResource the item layout
	 * @param itemTextResource the id of the text view inside it
	 */
	protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
		mInflater = LayoutInflater.from(context);
		mItemResource = itemResource;
		mItemTextResource = itemTextResource;
	}

	/**
	 * @return the text of item index
	 */
	protected abstract CharSequence getItemText(int index);

	public void setTextColor(int color) {
		mTextColor = color;
	}

	@Override
	public View getItem(int index, View convertView, ViewGroup parent) {
		return getItemView(getItemText(index), convertView, parent);
	}

	/**
	 * An item with no text.
	 */
	@Override
	public View getEmptyItem(View convertView, ViewGroup parent) {
		return getItemView(null, convertView, parent);
	}

	private View getItemView(CharSequence text, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : mInflater.inflate(mItemResource, parent, false);
		TextView textView = (TextView) view.findViewById(mItemTextResource);
		textView.setText(text);
		if (mTextColor != null) {
			textView.setTextColor(mTextColor);
		}
		return view;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mObservers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mObservers.remove(observer);
	}

	/**
	 * Tells the observers, such as the wheel showing this adapter, that the items changed.
	 */
	public void notifyDataChangedEvent() {
		for (DataSetObserver observer : mObservers) {
			observer.onChanged();
		}
	}
}
