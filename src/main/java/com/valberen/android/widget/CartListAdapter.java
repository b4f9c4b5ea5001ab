/*
 * Binds cart rows from a database cursor, showing each line's title, quantity, extras and price,
 * plus a remove button when editing is on. A row whose group_id is not -1 is a built drink: its
 * title and base price come from the alcohol and mixer rows of that group, and its extras lookup
 * also passes the mixer's id. The remove button deletes the item and its extras through DbAdapter,
 * then calls the OnChangeListener, which is left to refresh the list. newView inflates the row and
 * tags it with the ViewHolder that bindView later reads.
 */
package com.valberen.android.widget;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.valberen.android.R;
import com.valberen.android.data.DbAdapter;
import com.valberen.android.data.Item;
import com.valberen.android.util.CursorBasedCalculations;
import com.valberen.android.util.Money;

import java.math.BigDecimal;
import java.text.ParseException;

public class CartListAdapter extends CursorAdapter {
    private static final String TAG = "CartListAdapter";
    
    private Context mContext;
    private LayoutInflater mInflater;
    private DbAdapter mDbHelper;
    private boolean mEditable;
    private OnChangeListener mOnChangeListener;
    
    /**
     * Notified after a row's item and its extras have been deleted; it receives the clicked remove
     * button.
     */
    public interface OnChangeListener {
        public void onRemove(View view);
    }

    public CartListAdapter(Context context, DbAdapter dbHelper, Cursor c, OnChangeListener onRemoveListener) {
        super(context, c);
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mDbHelper = dbHelper;
        mOnChangeListener = onRemoveListener;
    }
    
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View row = mInflater.inflate(R.layout.appetize_row_cart, parent, false);
        ViewHolder holder = new ViewHolder(row);
        row.setTag(holder);
        return row;
    }
    
    /**
     * Only stored here; the remove buttons change on the next bind.
     */
    public void setEditable(boolean editable) {
        mEditable = editable;
    }
    
    public boolean getEditable() {
        return mEditable;
    }
    
    @Override
    public void bindView(View row, Context context, Cursor cursor) {
        // A ParseException thrown anywhere in here ends binding early, leaving the row with
        // whatever was set before it.
        try {
        	
            Item item = new Item(cursor);
            final long _id = cursor.getLong(cursor.getColumnIndex("_id"));
            long mixerId = -1;
            final int group_id = cursor.getInt(cursor.getColumnIndex("group_id")); 
            String alcoholTitle = "";
            String mixerTitle = "";
            double alcoholCost = 0;
            double mixerCost = 0;
            ViewHolder holder = (ViewHolder) row.getTag();
            // the last column holds the item count
            int count = cursor.getInt(cursor.getColumnCount() - 1);
            Cursor group_cursor;
            Cursor cursorAl = null;
            BigDecimal basePriceForMixer = null;
            BigDecimal price;
            
            // For a group the count is at least 1. The price below is the alcohol cost plus the
            // mixer cost and is not multiplied by count.
            if(group_id != -1) {
            	if(count == 0) count = 1;
            	group_cursor = mDbHelper.getBuildDrinkList(group_id);
            	cursorAl = mDbHelper.getAlcoholItemFromGroupedDrink(group_id);
            	// moveToPosition runs before the i == 0 test, so row 0 gives the alcohol and each
            	// later row overwrites the mixer fields. mixerId ends as the last group row whose
            	// _id differs from this row's.
            	for(int i = 0; i < group_cursor.getCount(); i++) {
            		if(group_cursor.moveToPosition(i) && i == 0) {
            			alcoholTitle = group_cursor.getString(group_cursor.getColumnIndex("name"));
                        alcoholCost = group_cursor.getDouble(group_cursor.getColumnIndex("cost"));                        
            			long m_id = group_cursor.getLong(group_cursor.getColumnIndex("_id"));
            			if(m_id != _id) {
            				mixerId = m_id;
            			}
            		} else {
            			mixerTitle = group_cursor.getString(group_cursor.getColumnIndex("name"));
                        mixerCost = group_cursor.getDouble(group_cursor.getColumnIndex("cost"));
                        long m_id = group_cursor.getLong(group_cursor.getColumnIndex("_id"));
            			if(m_id != _id) {
            				mixerId = m_id;
            			}
            		}
            	}
            	group_cursor.close();
            	
            	BigDecimal tempAlCost = Money.asBigDecimal(alcoholCost);
            	BigDecimal tempMixerCost = Money.asBigDecimal(mixerCost);
            	
            	price = Money.getSum(tempAlCost, tempMixerCost);
            	basePriceForMixer = price;
            	
            	holder.title.setText(alcoholTitle + " + " + mixerTitle);
            } else {
            	holder.title.setText(item.getName());
            	// An empty cost counts as 0.00. Otherwise the line price is unit cost times count;
            	// for example, "2.50" with count 3 gives 7.50.
            	Double cost = Double.parseDouble(TextUtils.isEmpty(item.getCost()) ? "0.00" : item.getCost());
            	double t_price = cost * count;
            	price = Money.asBigDecimal(t_price);
            }
            
            
            if(mEditable) {
                holder.remove.setVisibility(View.VISIBLE);
            } else {
                holder.remove.setVisibility(View.GONE);
            }
            
            // This listener is set on every bind and replaces the one on a recycled row, so the
            // click deletes the item the row shows now.
            holder.remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteItems(_id);
                    mOnChangeListener.onRemove(v);
                }            
            });
            
            // INVISIBLE rather than GONE keeps the count's space in the layout for single items.
            if(count > 1) {
                holder.count.setVisibility(View.VISIBLE);
                holder.count.setText("x " + String.valueOf(count));
            } else {
                holder.count.setVisibility(View.INVISIBLE);
            }
            
            
            

            StringBuilder builder = new StringBuilder();
            Cursor c = null;
            // Extras are additems rows whose fnd_key_id matches this row's _id; built drinks also
            // hand mixerId to the query.
            if(group_id == -1) {
            	c = mDbHelper.get("additems", _id, new String[]{"name", "cost"}, "fnd_key_id");
            } else {
            	c = mDbHelper.getAddItemMixerAlcohol("additems", _id, mixerId, new String[]{"name", "cost"}, "fnd_key_id");
            }
            // With extras, the shown price is the subtotal from CursorBasedCalculations, not the
            // price computed above. Without extras, that price is shown and the extras line is
            // hidden.
            if(c.moveToFirst()) {
            	BigDecimal subTotal = new BigDecimal("0.00");
            	if(!"DRINK".equals(item.getType())) {
            	}
            	do {
                    String name = c.getString(c.getColumnIndex("name"));
                    builder.append(name); builder.append(", ");                    
                } while(c.moveToNext());
            	// By default the subtotal starts from this row's own cost. When the group has an
            	// alcohol row, that cursor and the alcohol plus mixer sum are used instead.
            	Cursor cursorToCalculateCost = cursor;
            	BigDecimal basePrice = Money.asBigDecimal(cursor.getDouble(cursor.getColumnIndex("cost")));
            	
            	if(cursorAl != null && cursorAl.moveToFirst()){
            		cursorToCalculateCost = cursorAl;
            		basePrice = basePriceForMixer;
            	}
            	subTotal = CursorBasedCalculations.costWithAdditionalItems(cursorToCalculateCost, mDbHelper, basePrice, count);
            	holder.additional.setVisibility(View.VISIBLE);	                	
            	// Drops the trailing ", " left by the loop; for example, "Ice, Lime, " becomes
            	// "Ice, Lime".
            	String additionalItems = builder.substring(0, builder.length() - 2);	                    
            	holder.additional.setText(additionalItems);

            	holder.cost.setText(Money.FORMAT_PRICE.format(subTotal));
            } else {
                holder.additional.setVisibility(View.GONE);
                holder.cost.setText(Money.FORMAT_PRICE.format(price));
            }
            if(c != null) {
                c.close();
            }
            if(cursorAl != null) {
                cursorAl.close();
            }
        } catch (ParseException e) {
        }
    }

    /**
     * Deletes the item row first, then each additems row whose fnd_key_id is that item's _id, one
     * at a time by the extra's own _id.
     */
    private void deleteItems(long _id) {
    	Cursor c;
    	mDbHelper.delete("items", _id);
        c = mDbHelper.get("additems", _id, new String[]{"_id"}, "fnd_key_id");
        if(c.moveToFirst()) {
        	do {
        		long id = c.getLong(c.getColumnIndex("_id"));
        		mDbHelper.deleteFromAddItems("additems", id);
        	} while(c.moveToNext());
        }
        if(c != null) {
        	c.close();
        }
    }
    
    // Rows
    static class ViewHolder {
        TextView title;
        TextView additional;
        TextView cost;
        ImageButton remove;
        TextView count;
        
        public ViewHolder(View row) {
            this.title = (TextView) row.findViewById(R.id.list_title);
            this.additional = (TextView) row.findViewById(R.id.list_additional);
            this.cost = (TextView) row.findViewById(R.id.list_price);
            this.remove = (ImageButton) row.findViewById(R.id.list_btn_remove);
            this.count = (TextView) row.findViewById(R.id.list_count);
        }
    }

}
