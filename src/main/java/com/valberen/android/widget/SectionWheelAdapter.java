/*
 * Supplies section names to a wheel picker, but unlike the row and seat wheels it sorts in getList
 * rather than setList. setList just stores the caller's list. Each getList call sorts that stored
 * list in place by leading number and returns it. Positions seen by getItem and getItemText
 * therefore follow sorted order only once getList has run.
 */
package com.valberen.android.widget;

import android.content.Context;
import android.text.TextUtils;

import com.valberen.android.R;
import com.valberen.android.data.SectionNew;
import com.valberen.android.wheel.adapter.AbstractWheelTextAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SectionWheelAdapter extends AbstractWheelTextAdapter {
	ArrayList<SectionNew> list = new ArrayList<SectionNew>();

	public SectionWheelAdapter(Context context) {
		super(context, R.layout.appetize_wheel_text, R.id.text);
	}
	
	public SectionNew getItem(int index) {
		return list.get(index);
	}
	
	public ArrayList<SectionNew> getList(){
		Comparator<SectionNew> c = new Comparator<SectionNew>(){

			@Override
			public int compare(SectionNew lhs, SectionNew rhs) {
				String lhsName = lhs.getSectionName();
				String rhsName = rhs.getSectionName();
				
				// Truncate non numbers
			    while(lhsName.length() > 1 && TextUtils.isDigitsOnly(lhsName) == false) {
				   lhsName = lhsName.substring(0,lhsName.length() - 1);
			    }
			    
			    while(rhsName.length() > 1 && TextUtils.isDigitsOnly(rhsName) == false) {
				   rhsName = rhsName.substring(0,rhsName.length() - 1);
			    }
				
				// Two names that reduce to digits compare by value, so "9" comes before "101". A name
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
		// Sorting is stable and in place, so equal keys keep their relative order and the caller's
		// list is reordered too.
		Collections.sort(list, c);	
		return list;
	}
	
	public void setList(ArrayList<SectionNew> list){
		this.list = list;
	}
	

	@Override
	public CharSequence getItemText(int index) {
		SectionNew section = list.get(index);
		return section.getSectionName();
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
