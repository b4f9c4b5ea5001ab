package com.valberen.android.widget;

import android.content.Context;

import com.valberen.android.R;
import com.valberen.android.data.Level;
import com.valberen.android.wheel.adapter.AbstractWheelTextAdapter;

import java.util.ArrayList;

/**
 * Wheel adapter whose entries are the names of the Level objects in list.
 */
public class LevelWheelAdapter extends AbstractWheelTextAdapter {

	ArrayList<Level> list = new ArrayList<Level>();

	/**
	 * Constructor
	 */
	public LevelWheelAdapter(Context context) {
		super(context, R.layout.appetize_wheel_text, R.id.text);
		setTextColor(context.getResources().getColor(
				android.R.color.holo_orange_light));
	}

	/**
	 * Get level object
	 * @param index index in list
	 * @return Level object
	 */
	public Level getItem(int index) {
		// Throws IndexOutOfBoundsException for an index outside 0 to size - 1, as does
		// getItemText.
		return list.get(index);
	}
	
	/**
	 * Get levels list
	 * @return
	 */
	public ArrayList<Level> getList() {
		return list;
	}
	
	/**
	 * Set levels list
	 * @param list
	 */
	public void setList(ArrayList<Level> list) {
		// Stores the caller's list itself and does not call notifyDataChangedEvent.
		this.list = list;
	}
	
	/* (non-Javadoc)
	 * @see com.valberen.android.wheel.adapter.AbstractWheelTextAdapter#getItemText(int)
	 */
	@Override
	public CharSequence getItemText(int index) {
		Level level = list.get(index);
		return level.getName();
	}

	/* (non-Javadoc)
	 * @see com.valberen.android.wheel.adapter.AbstractWheelTextAdapter#getItemsCount()
	 */
	@Override
	public int getItemsCount() {
		return list.size();
	}
	
	/* (non-Javadoc)
	 * @see com.valberen.android.wheel.adapter.AbstractWheelTextAdapter#notifyDataChangedEvent()
	 */
	@Override
	public void notifyDataChangedEvent() {
		super.notifyDataChangedEvent();
	}
}
