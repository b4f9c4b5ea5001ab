/*
 * Lists the optional extras for an item, each row showing an icon, name, formatted cost and either
 * an add or a remove button depending on the extra's selected flag. Taps on the buttons or on the
 * row go through changeSelected. It flips the flag on the shared AdditionalItem objects and calls
 * notifyDataSetChanged, so the list rebinds and the buttons swap. When the type passed in is
 * "DRINK", selecting one extra first clears every other, so at most one stays selected; removing
 * never touches the others.
 */
package com.valberen.android.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valberen.android.AppUtil;
import com.valberen.android.R;
import com.valberen.android.data.AdditionalItem;
import com.valberen.android.util.Money;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the additional items that can be selected for an item.
 * For the "DRINK" type only one item can be selected at a time.
 */
public class AddItemListAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<AdditionalItem> mAdditionalItems;
    private LayoutInflater mInflater;
    /**
     * Compared against "DRINK" in changeSelected to decide whether a new selection clears the
     * others.
     */
    private String mType;
            
    public AddItemListAdapter(Context context, String myType) {
        mContext = context;
        mAdditionalItems = new ArrayList<AdditionalItem>();
        mInflater = LayoutInflater.from(mContext);
        mType = myType;
    }
    
    /**
     * Keeps the given list itself rather than a copy, so the add and clear methods below change
     * the caller's list too. Nothing is redrawn until notifyDataSetChanged is called.
     */
    public void setItems(ArrayList<AdditionalItem> items) {
        mAdditionalItems = items;
    }
    public int getCount() {
        return mAdditionalItems.size();
    }
    
    public void add(AdditionalItem item) {
        mAdditionalItems.add(item);
    }
    
    public void add(int position, AdditionalItem item) {
        mAdditionalItems.add(position, item);
    }
    
    public void addAll(List<AdditionalItem> adds) {
        mAdditionalItems.addAll(adds);
    }
    
    public void addAll(int position, ArrayList<AdditionalItem> adds) {
        mAdditionalItems.addAll(position, adds);
    }
    
    public void clear() {
        mAdditionalItems.clear();
    }
    
    /**
     * Returns the live backing list, whose selected flags hold the user's choices.
     */
    public List<AdditionalItem> getItems() {
        return mAdditionalItems;
    }

    public AdditionalItem getItem(int position) {
        return mAdditionalItems.get(position);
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
    
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;
        
        if(row == null) {
            row = mInflater.inflate(R.layout.appetize_row_add_item, parent, false);
            holder = new ViewHolder(row);
            row.setTag(holder);
        } else {
            holder = (ViewHolder) row.getTag();
        }
        
        final AdditionalItem item = getItem(position);
        final String name              = item.getName();
        final double cost              = item.getCost();
        // Formats the cost with Money.FORMAT_PRICE and places it into the appetize_list_cost
        // string resource.
        final String price             = mContext.getString(R.string.appetize_list_cost, Money.FORMAT_PRICE.format(cost));
        final boolean selected         = item.isSelected();
        
        // Any exception from loading the icon is swallowed, so the rest of the row still binds.
        try {
            holder.icon.setImageDrawable(AppUtil.getIcon(item.getImage(), mContext));
        } catch (Exception e) {
        }
        
        holder.title.setText(name);
        holder.cost.setText(price);

        // Exactly one of the add and remove buttons is visible: add while the extra is unselected,
        // remove once it is selected.
        holder.add.setVisibility(selected? View.GONE : View.VISIBLE);
        // The buttons are made non-focusable so they don't take focus away from the row.
        holder.add.setFocusable(false);
        holder.add.setFocusableInTouchMode(false);
        holder.add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeSelected(true, position, true);
            }
        });
        
        holder.remove.setVisibility(selected? View.VISIBLE : View.GONE);
        holder.remove.setFocusable(false);
        holder.remove.setFocusableInTouchMode(false);
        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                changeSelected(false, position, false);
            }
        });
        
        // selected is captured at bind time. Every change calls notifyDataSetChanged and rebinds
        // the row, so the captured value stays current and a row tap toggles the flag.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (!selected){
                    changeSelected(true, position, true);
                }
                else
                    changeSelected(false, position, false);
            }
        });
        return row;
    }
    
    /**
     * add decides whether the DRINK clearing runs; selected is the value written to the tapped
     * item. It is written after the clearing so that it survives it. Example: with type DRINK and
     * extra A selected, tapping B clears A and B, then sets B.
     */
    private void changeSelected(boolean add, int position, boolean selected) {
        AdditionalItem item = getItem(position);
        if(add && "DRINK".equals(mType)) {
            for(AdditionalItem add_item: mAdditionalItems) {
                add_item.setSelected(false);
            }
        }
        item.setSelected(selected);
        notifyDataSetChanged();
    }
    
    // Rows
    static class ViewHolder {
        ImageView icon;
        TextView title;
        TextView cost;
        LinearLayout addRemove;
        ImageButton add;
        ImageButton remove;
        
        public ViewHolder(View row) {
            this.icon = (ImageView) row.findViewById(R.id.list_icon);
            this.title = (TextView) row.findViewById(R.id.list_title);
            this.cost = (TextView) row.findViewById(R.id.list_price);
            this.addRemove = (LinearLayout) row.findViewById(R.id.list_add_remove);
            this.add = (ImageButton) row.findViewById(R.id.list_btn_add);
            this.remove = (ImageButton) row.findViewById(R.id.list_btn_remove);
        }
    }
}
