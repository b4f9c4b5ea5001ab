/*
 * Backs the account menu with one of two fixed label arrays, a short one and a longer one that
 * starts with Logout. setList points the public list field at one of them and notifies observers.
 * getView inflates or reuses a row, caching its views in a ViewHolder tag, then shows the label
 * and hides the indicator for row 0.
 */
package com.valberen.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valberen.android.R;

/**
 * List adapter for the account menu entries.  The first row
 * does not display the indicator graphic.
 */
public class AccountListAdapter extends BaseAdapter {
    private static final String[] mOutList = {
        "Login",
        "About Us",
        "Contact"
    };
    private static final String[] mInList = {
        "Logout",
        "Change Seat",
        "Edit Payment Info",
        "Past Orders",        
        "Edit Account Info",
        "About Us",
        "Contact"
    };
    
    private Context mContext;
    private LayoutInflater mInflater;
    /**
     * Starts on the short array. Count, item and view lookups all read this field, so assigning it
     * directly sends none of the change notification that setList sends.
     */
    public String[] list = mOutList;
    
    public AccountListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }
    
    /**
     * 0 selects the short array and 1 the long one; any other value keeps the current array but
     * still notifies observers.
     */
    public void setList(int which) {
        switch(which) {
        case 0:
            list = mOutList;
            break;
        case 1:
            list = mInList;
        }
        notifyDataSetChanged();
    }
    
    public int getCount() {
        return list.length;
    }

    public String getItem(int position) {
        return list[position];
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return super.isEnabled(position);
    }
    
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;
        
        // A recycled row already carries its ViewHolder in its tag, so only a newly inflated row
        // needs the findViewById lookups.
        if(row == null) {
            row = mInflater.inflate(R.layout.appetize_row_account, parent, false);
            holder = new ViewHolder(row);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        
        String name = getItem(position);
        
        holder.title.setText(name);
        // The first entry (Login or Logout) never shows the indicator graphic; the others always do.
        holder.indicator.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        return row;
    }
    
    // Rows
    static class ViewHolder {
        TextView title;
        ImageView indicator;
        
        public ViewHolder(View row) {
            this.title = (TextView) row.findViewById(R.id.list_title);
            this.indicator = (ImageView) row.findViewById(R.id.list_indicator);
        }
    }
}
