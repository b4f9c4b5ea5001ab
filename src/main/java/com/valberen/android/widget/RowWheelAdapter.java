/*
 * Supplies row names to a scrolling wheel picker from a list that setList sorts by leading number.
 * The wheel reads names through getItemText and the count through getItemsCount. Callers map a
 * chosen index back to its RowNew through getItem.
 */
package com.valberen.android.widget;

import android.content.Context;
import android.text.TextUtils;

import com.valberen.android.R;
import com.valberen.android.data.RowNew;
import com.valberen.android.wheel.adapter.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RowWheelAdapter extends AbstractWheelTextAdapter {
	ArrayList<RowNew> list = new ArrayList<RowNew>();
	
	public RowWheelAdapter(Context context){
		super(context, R.layout.appetize_wheel_text, R.id.text);		
	}

	public RowNew getItem(int index) {
		return list.get(index);
	}

	public ArrayList<RowNew> getList(){
		return list;
	}
	
	/**
	 * Sorts the given list in place and keeps that same list, not a copy, so the caller and this
	 * adapter share it afterwards.
	 */
	public void setList(ArrayList<RowNew> list){
		
		// Sort list alphanumerically
		Comparator<RowNew> c = new Comparator<RowNew>(){

			@Override
			public int compare(RowNew lhs, RowNew rhs) {
				String lhsName = lhs.getRowName();
				String rhsName = rhs.getRowName();
				
				// Truncate non numbers
			    while(lhsName.length() > 1 && TextUtils.isDigitsOnly(lhsName) == false) {
				   lhsName = lhsName.substring(0,lhsName.length() - 1);
			    }
			    
			    while(rhsName.length() > 1 && TextUtils.isDigitsOnly(rhsName) == false) {
				   rhsName = rhsName.substring(0,rhsName.length() - 1);
			    }
			    
				// Two names that reduce to digits compare by value, so "9" comes before "10". A name
				// that does not comes after every numeric one, and two such names compare equal.
				if(TextUtils.isDigitsOnly(lhsName) && TextUtils.isDigitsOnly(rhsName)) {
					// A digit run too long for an int makes parseInt throw NumberFormatException.
					if(Integer.parseInt(lhsName) > Integer.parseInt(rhsName))return 1;
					else if(Integer.parseInt(lhsName) < Integer.parseInt(rhsName))return -1;
					else return 0;
				}
				else
					return (TextUtils.isDigitsOnly(lhsName) ? 0 : 1) - (TextUtils.isDigitsOnly(rhsName) ? 0 : 1);
			}
			
		};
		// Collections.sort is stable, so names that compare equal, such as two non-numeric ones,
		// keep their incoming order.
		Collections.sort(list, c);	
		this.list = list;
	}
	
	@Override 
	public CharSequence getItemText(int index) { 
		RowNew row = list.get(index);
		return row.getRowName();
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
