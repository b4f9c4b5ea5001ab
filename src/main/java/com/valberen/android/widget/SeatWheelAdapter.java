/*
 * Supplies seat names to a wheel picker in the same way as the row wheel. setList sorts seats by
 * the number at the start of each name and keeps the list. The wheel reads names and count by
 * index, while getItem maps a chosen index back to its SeatNew.
 */
package com.valberen.android.widget;

import android.content.Context;
import android.text.TextUtils;

import com.valberen.android.R;
import com.valberen.android.data.SeatNew;
import com.valberen.android.wheel.adapter.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SeatWheelAdapter extends AbstractWheelTextAdapter{
	ArrayList<SeatNew> list = new ArrayList<SeatNew>();

	public SeatWheelAdapter(Context context) {
		super(context, R.layout.appetize_wheel_text, R.id.text);		
	}
	
	public SeatNew getItem(int index) {
		return list.get(index);
	}

	public ArrayList<SeatNew> getList(){
		return list;
	}
	
	/**
	 * The sort happens in place on the caller's list, which the adapter then holds by reference,
	 * so later edits by the caller change what the wheel shows.
	 */
	public void setList(ArrayList<SeatNew> list){
		Comparator<SeatNew> c = new Comparator<SeatNew>(){

			@Override
			public int compare(SeatNew lhs, SeatNew rhs) {
				String lhsName = lhs.getSeatName();
				String rhsName = rhs.getSeatName();
				
				// Truncate non numbers
			    while(lhsName.length() > 1 && TextUtils.isDigitsOnly(lhsName) == false) {
				   lhsName = lhsName.substring(0,lhsName.length() - 1);
			    }
			    
			    while(rhsName.length() > 1 && TextUtils.isDigitsOnly(rhsName) == false) {
				   rhsName = rhsName.substring(0,rhsName.length() - 1);
			    }
				
				// Two names that reduce to digits compare by value, so "2" comes before "11". A name
				// that does not comes after every numeric one, and two such names compare equal.
				if(TextUtils.isDigitsOnly(lhsName) && TextUtils.isDigitsOnly(rhsName)) {
					if(Integer.parseInt(lhsName) > Integer.parseInt(rhsName))return 1;
					else if(Integer.parseInt(lhsName) < Integer.parseInt(rhsName))return -1;
					else return 0;
				}
				else
					return (TextUtils.isDigitsOnly(lhsName) ? 0 : 1) - (TextUtils.isDigitsOnly(rhsName) ? 0 : 1);
			}
		};
		// Being a stable sort, seats that compare equal, such as "4A" and "4B", keep the order
		// they arrived in.
		Collections.sort(list, c);
		this.list = list;
	}
	

	@Override
	public CharSequence getItemText(int index) {
		SeatNew seat = list.get(index);
		return seat.getSeatName();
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
