/*
 * Shows the name of each Counter in a list as one text row of a wheel widget, and gives back the
 * Counter at a wheel index.
 */
package com.valberen.android.widget;

import android.content.Context;

import com.valberen.android.R;
import com.valberen.android.data.Counter;
import com.valberen.android.wheel.adapter.AbstractWheelTextAdapter;

import java.util.ArrayList;

public class CounterWheelAdapter extends AbstractWheelTextAdapter {

	ArrayList<Counter> list = new ArrayList<Counter>();

	public CounterWheelAdapter(Context context) {

		super(context, R.layout.appetize_wheel_text, R.id.text);
	}

	public Counter getItem(int index) {
		return list.get(index);
	}

	public ArrayList<Counter> getList(){
		return list;
		
	} 
	
	/**
	 * Stores the caller's list itself rather than a copy, so later edits to that list change what
	 * the wheel shows.
	 */
	public void setList(ArrayList<Counter> list){
		this.list = list;
	}
	
	@Override
	public CharSequence getItemText(int index) {

		Counter counter = list.get(index);
		return counter.getName();
	}

	@Override
	public int getItemsCount() {
		return list.size();
	}
	
	@Override
	public void notifyDataChangedEvent() {
		super.notifyDataChangedEvent();
	}

}
