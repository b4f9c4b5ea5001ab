/*
 * Builds navigation list rows from two parallel arrays, titles and icon resources, and reuses row
 * views through a ViewHolder in the view tag. Only the first row can show a seat line. Its text is
 * fetched from AppUtil with the adapter's database on each bind, and it is shown unless the seat
 * feature is off and no seat string exists.
 */
package com.valberen.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valberen.android.AppUtil;
import com.valberen.android.R;
import com.valberen.android.data.DbAdapter;

public class MenuAdapter extends ArrayAdapter<String>{
	
	/**
	 * Indexed by list position in parallel with mIcons, so mIcons needs at least as many entries
	 * as mItems.
	 */
	private String[] mItems;
	private int[] mIcons;
	private LayoutInflater mInflater;
	private Context mContext;
	private boolean mShowSeat;
	private DbAdapter mDb;

	public MenuAdapter(Context context,
			int textViewResourceId, String[] objects, int[] resources, boolean showSeatNumbers, DbAdapter db) {
		super(context, textViewResourceId, objects);
		mItems = objects;
		mIcons = resources;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
		mShowSeat = showSeatNumbers;
		mDb = db;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View row = convertView;
		ViewHolder holder = null;

		if (row == null) {
			row = mInflater.inflate(R.layout.appetize_navigation_list_item, null);
			holder = new ViewHolder(row);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}
		
		// Set the values of the Row to display
		holder.textView.setText(mItems[position]);
		holder.icon.setImageResource(mIcons[position]);
		
		// Display seat if exists and feature is enabled
		String strSeat = AppUtil.getSeatString(mContext, mDb);
		
		// Example: with seat display off and no stored seat the first row hides the line; with the
		// feature on, the line is made visible even when strSeat is null.
		if(position == 0) {
			if( (!mShowSeat) && (strSeat == null)) {
				 holder.seat.setVisibility(View.GONE);
			} else {
				holder.seat.setVisibility(View.VISIBLE);
				holder.seat.setText(strSeat);
			}
		} else {
			// Rows other than the first always hide the seat line, which also resets a recycled
			// view that last served as the first row.
			holder.seat.setVisibility(View.GONE);
		}
		
		return row;
	}
	
	public static class ViewHolder{
		public TextView textView;
		public TextView seat;
		public ImageView icon;
		
		public ViewHolder(View row) {
			textView = (TextView)row.findViewById(R.id.list_item_title);
			seat = (TextView)row.findViewById(R.id.seat);
			icon = (ImageView)row.findViewById(R.id.nav_item_icon);
		}
	}

}
