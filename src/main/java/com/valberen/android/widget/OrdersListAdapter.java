/*
 * Shows past orders from a database cursor, one row each with venue name, formatted date, dollar
 * total and order id. The CursorAdapter base calls newView to inflate a row and store its
 * ViewHolder. It then calls bindView to fill that holder from the cursor's current row, so
 * bindView depends on newView having set the tag.
 */
package com.valberen.android.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.valberen.android.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class OrdersListAdapter extends CursorAdapter {
	/*
	 *  Debug variables
	 */
	private final static String TAG = "OrdersListAdapter";
	
	private Context mContext;
	private final LayoutInflater mInflater;
	
	public OrdersListAdapter(Context context, Cursor c) {
		super(context, c);
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View row = mInflater.inflate(R.layout.appetize_row_order, parent, false);
		ViewHolder holder = new ViewHolder(row);
		row.setTag(holder);
		return row;
	}

	@Override
	public void bindView(View row, Context context, Cursor cursor) {
		ViewHolder holder = (ViewHolder)row.getTag();
		
		holder.stadium.setText(cursor.getString(cursor.getColumnIndex("stadium")));
		
		// The date column holds epoch milliseconds, formatted in the device's default locale and
		// time zone as weekday, day, month name, four-digit year, 24-hour time and zone.
		long milliseconds = cursor.getLong(cursor.getColumnIndex("date"));
		DateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(milliseconds);
        holder.date.setText(formatter.format(cal.getTime()));
        
		// The total is shown as stored, with only a dollar sign put in front, e.g. 12.50 becomes
		// $12.50.
		holder.total.setText("$" + cursor.getString(cursor.getColumnIndex("total")));
		holder.orderId.setText(String.valueOf(cursor.getLong(cursor.getColumnIndex("_id"))));
	}
	
	public static class ViewHolder {
		public TextView stadium;
		public TextView date;
		public TextView total;
		public TextView orderId;
		
		public ViewHolder(View row) {
			stadium = (TextView)row.findViewById(R.id.stadium);
			date = (TextView)row.findViewById(R.id.date);
			total = (TextView)row.findViewById(R.id.total);
			orderId = (TextView)row.findViewById(R.id.id);
		}
	}

}
