package com.valberen.android.wheel.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel view adapter interface.
 */
public interface WheelViewAdapter {
	// Gets items count
	/**
	 * @return the count of wheel items
	 */
	public int getItemsCount();
	
	/**
	 * Gets a wheel item view.<br>
	 * WheelView it used as wheel item container
	 * @param index the item index
	 * @param convertView the old view to reuse if possible
	 * @param parent the parent that this view will eventually be attached to
	 * @return the wheel item View
	 */
	public View getItem(int index, View convertView, ViewGroup parent);
	
	/**
	 * Gets a empty item view
	 * @param convertView the old view to reuse if possible
	 * @param parent the parent that this view will eventually be attached to
	 * @return the empty item View
	 */
	public View getEmptyItem(View convertView, ViewGroup parent);
	
	/**
	 * Register an observer that is called when changes happen to the data used by this adapter.
	 * @param observer
	 */
	public void registerDataSetObserver(DataSetObserver observer);
	
	/**
     * Unregister an observer that has previously been registered with this
     * adapter via {@link #registerDataSetObserver}.
	 */
	public void unregisterDataSetObserver(DataSetObserver observer);
}
