package com.valberen.android.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valberen.android.ConfirmationActivity.WrapperCartItem;
import com.valberen.android.R;
import com.valberen.android.data.AdditionalItem;
import com.valberen.android.data.Item;
import com.valberen.android.util.Money;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class ConfirmAdapter extends BaseAdapter {
	private static final String TAG = "ConfirmAdapter";
	private List<WrapperCartItem> mItems;
	/** The context. */
	private Context mContext;

	/** The inflater. */
	private LayoutInflater mInflater;

	/**
	 * Instantiates a new confirm adapter.
	 * 
	 * @param context
	 *            the context
	 */
	public ConfirmAdapter(Context context) {
		mContext = context;
		mItems = new ArrayList<WrapperCartItem>();

		mInflater = LayoutInflater.from(mContext);
	}

	/**
	 * The adapter keeps the given list itself, not a copy, so later add and clear calls change the
	 * caller's list. The previous list is emptied first, which also empties any list obtained
	 * earlier from getItems.
	 */
	public void setItems(List<WrapperCartItem> items){
		mItems.clear();
		this.mItems = items;
		
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		return mItems.size();
	}

	/**
	 * Adds the item.
	 * 
	 * @param object
	 *            the object
	 */
	public void add(WrapperCartItem object) {
		mItems.add(object);

	}

	/**
	 * Adds the item at the given index.
	 * 
	 * @param index
	 *            the index
	 * @param object
	 *            the object
	 */
	public void add(int index, WrapperCartItem object) {
		mItems.add(index, object);
	}

	/**
	 * Adds all items.
	 * 
	 * @param item
	 *            the item
	 */
	public void addAll(List<WrapperCartItem> item) {
		mItems.addAll(item);
	}

	/**
	 * Adds all items at the given index.
	 * 
	 * @param index
	 *            the index
	 * @param item
	 *            the item
	 */
	public void addAll(int index, List<WrapperCartItem> item) {
		mItems.addAll(index, item);
	}

	/**
	 * Clear.
	 */
	public void clear() {
		mItems.clear();
	}

	/**
	 * Gets the items.
	 * 
	 * @return the items
	 */
	public List<WrapperCartItem> getItems() {

		return mItems;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public WrapperCartItem getItem(int location) {
		return mItems.get(location);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they shift whenever items are inserted or removed.
		return position;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.BaseAdapter#notifyDataSetChanged()
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.BaseAdapter#areAllItemsEnabled()
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.widget.Adapter#getView(int, android.view.View,
	 * android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder = null;

		// Recycled rows carry their ViewHolder as the tag, so a convertView must come from this
		// same layout.
		if (row == null) {
			row = this.mInflater.inflate(R.layout.appetize_row_confirm_new,
					parent, false);
			holder = new ViewHolder(row);

			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}
		WrapperCartItem item = mItems.get(position);

		
		holder.cost.setText(getCost(item,holder));
		holder.title.setText(item.item.getItem().getName());
		// Shown as "X" followed by the count, e.g. "X3".
		holder.item_count.setText( String.valueOf("X" + item.count));
		return row;
	}

	/**
	 * The Class ViewHolder.
	 */
	static class ViewHolder {

		/** The additional items view. */
		TextView additional;
		/** The title, cost and count views. */
		TextView title, cost, item_count;

		/**
		 * Instantiates a new view holder.
		 * 
		 * @param base
		 *            the base
		 */
		public ViewHolder(View base) {
			title = (TextView) base.findViewById(R.id.list_title);
			additional = (TextView) base.findViewById(R.id.list_additional);
			cost = (TextView) base.findViewById(R.id.list_price);
			item_count = (TextView) base.findViewById(R.id.list_count);
		}

	}
	
	/**
	 * Returns the line total and, as a side effect, fills in or hides the add-on text in the given
	 * row.
	 */
	private String getCost(WrapperCartItem wrapperItem, ViewHolder holder){
		
		Item item = wrapperItem.item.getItem();
		// An empty cost counts as 0.00 and one leading "$" is dropped, so "$4.50" parses as 4.50;
		// any other non-numeric text throws NumberFormatException.
		Double originalCost = Double.parseDouble(TextUtils.isEmpty(item.getCost()) ? "0.00": item.getCost().startsWith("$") ? (item.getCost().substring(1)) : item.getCost());
		StringBuilder additionalString = new StringBuilder();
		ArrayList<AdditionalItem> additionals = wrapperItem.item.getAdditionalItems();
		int size = additionals.size();
		if (size > 0) {
			// With add-ons, the base cost is added only for FOOD, MIXER and BUNDLE types; other
			// types charge just the add-ons. For example, FOOD at 5.00 with add-ons 1.00 and 0.50
			// and a count of 2 gives (5.00 + 1.50) × 2 = 13.00.
			BigDecimal total = new BigDecimal("0.00");
			// get the price of the cost if this is a stand alone
			if ("FOOD".equals(item.getType()) || "MIXER".equals(item.getType()) || "BUNDLE".equals(item.getType())) {
				BigDecimal price = Money.asBigDecimal(originalCost);
				total = Money.getSum(total, price);
			}
			// Each name is followed by ", ", and size > 0 here, so there is always a trailing
			// separator to trim after the loop.
			for (int i = 0; i < size; i++) {
				AdditionalItem additional = additionals.get(i);
				String baseString = additional.getName();
				additionalString.append(baseString);
				additionalString.append(", ");
				Double additionalCost = additional.getCost();
				BigDecimal price = Money.asBigDecimal(additionalCost);
				total = Money.getSum(total, price);

			}
			// removes trailing space and comma
			String concate = additionalString.substring(0, (additionalString.length() - 2));
			holder.additional.setText(concate);
			holder.additional.setVisibility(View.VISIBLE);

			BigDecimal multiplier = Money.asBigDecimal(wrapperItem.count * 1.00);
		
			return Money.FORMAT_PRICE.format(total.multiply(multiplier));

		} else {
			// Visibility is set in both branches because a recycled row may still show a previous
			// item's add-ons.
			holder.additional.setVisibility(View.GONE);
			// Without add-ons the total is the parsed base cost times the count, computed in
			// double rather than BigDecimal.
			return Money.FORMAT_PRICE.format((originalCost * (wrapperItem.count * 1.00)));

		}
	
		
	}
}
