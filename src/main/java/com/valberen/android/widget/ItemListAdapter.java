/*
 * Backs a menu list of Item rows for one counter, showing name, price, image and cart quantity,
 * and lets the user add or remove single units. Cart contents live in the "items" database table
 * through DbAdapter: each unit is one row, and every bind of a row recounts those rows to refresh
 * the item's inCart value. Additions go through addToCart, which checks sold-out state, age
 * consent and the drink limit (per cart or per event, built from counter, stadium and
 * shared-preference values) before changeTotal writes the row and informs the OnCountChanged
 * listener. setItems keeps a full snapshot that the Filter uses to show food, non-alcoholic drinks
 * or alcohol.
 */
package com.valberen.android.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valberen.android.AppUtil;
import com.valberen.android.Preferences;
import com.valberen.android.R;
import com.valberen.android.SharedPreferencesUtil;
import com.valberen.android.data.Counter;
import com.valberen.android.data.DbAdapter;
import com.valberen.android.data.Item;
import com.valberen.android.data.Stadium;
import com.valberen.android.util.ErrorDialog;
import com.valberen.android.util.Money;
import com.valberen.android.util.WidgetUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * List adapter for array list of {@link Item}
 */
public class ItemListAdapter extends BaseAdapter implements Filterable {

	private Context mContext;
	private LayoutInflater mInflater;
	/**
	 * List currently shown; getCount, getItem and getView read it, and the filter replaces it with
	 * its result.
	 */
	private ArrayList<Item> mItems;
	/**
	 * Full snapshot taken in setItems; the filter always works from this copy, so add, addAll and
	 * clear, which touch only mItems, do not change what a later filter shows.
	 */
	private ArrayList<Item> mAllItems;
	private DbAdapter mDbHelper;
	private ColorFilter mIndicatorColorFilter;
	private OnCountChanged mOnChangeListener;
	private Stadium mStadium;
	/**
	 * Scope for all cart queries: database rows and alcohol counts are matched on this counter's
	 * id.
	 */
	private Counter mCounter;
	private boolean mFromPreBuilt;

	/**
	 * Init items list
	 * @param context
	 * @param db
	 * @param listener
	 * @param imageLoader - universal loader 
	 */
	public ItemListAdapter(Context context, DbAdapter db,
			OnCountChanged listener, Stadium stadium, Counter counter, ImageLoader imageLoader, boolean fromPreBuilt) {
		mContext = context;
		mItems = new ArrayList<Item>();
		mAllItems = new ArrayList<Item>();
		mInflater = LayoutInflater.from(mContext);
		mDbHelper = db;
		mOnChangeListener = listener;
		mStadium = stadium;
		mCounter = counter;
		mFromPreBuilt = fromPreBuilt;
		// Set indicator color
		int color = mContext.getResources().getColor(R.color.item_list_indicator_color_appetizelibrary);
		float r = (color & 0x00FF0000) / 0xFFFF; 
		float g = (color & 0x0000FF00) / 0xFF;
		float b = color & 0x000000FF;
		// The matrix zeroes every source colour channel and adds the fixed r, g, b values as
		// offsets while passing alpha through, so the indicator keeps its shape but is painted in
		// a single colour.
		float[] mat_normal = { 
				0, 0, 0, 0, r, 
				0, 0, 0, 0, g, 
				0, 0, 0, 0, b, 
				0, 0, 0, 1, 0};
		mIndicatorColorFilter = new ColorMatrixColorFilter(new ColorMatrix(mat_normal));
	}

	/**
	 * Set items list
	 * @param items items list
	 */
	public void setItems(ArrayList<Item> items) {
		mAllItems.clear();
		// mItems becomes the caller's own list, while mAllItems receives a separate copy of its
		// elements.
		mItems = items;
		mAllItems.addAll(items);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	public int getCount() {
		// Guards against a null list, returning 0 so the list view shows no rows.
		if (mItems != null) {
			return mItems.size();
		} else {
			return 0;
		}
	}

	/**
	 * Add item to items list
	 * @param item item
	 */
	public void add(Item item) {
		mItems.add(item);
	}

	/**
	 * Add item to items list at defined position
	 * @param position position for item
	 * @param item item
	 */
	public void add(int position, Item item) {
		mItems.add(position, item);
	}

	/**
	 * Add items list
	 * @param items items list
	 */
	public void addAll(List<Item> items) {
		mItems.addAll(items);
	}

	/**
	 * Add items list
	 * @param position position for item list
	 * @param items item list
	 */
	public void addAll(int position, ArrayList<Item> items) {
		mItems.addAll(position, items);
	}
	
	/**
	 * Remove all items from list
	 */
	public void clear() {
		mItems.clear();
	}

	/**
	 * Get item list
	 * @return item list
	 */
	public List<Item> getItems() {
		return mItems;
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */
	public Item getItem(int position) {
		return mItems.get(position);
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */
	public long getItemId(int position) {
		return position;
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#notifyDataSetChanged()
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#areAllItemsEnabled()
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#isEnabled(int)
	 */
	@Override
	public boolean isEnabled(int position) {
		// A row reacts to clicks only when its item shows a description or has add items; other
		// rows use the add and remove buttons instead.
		Item item = mItems.get(position);
		return item.showDesc() || item.hasAddItems();
	}

	/* (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder = null;
		Item item = getItem(position);

		if (row == null) {
			// Inflated only when the list gives no recycled row; the holder is stored as the tag
			// so later binds skip the findViewById lookups.
			row = mInflater.inflate(R.layout.appetize_row_item, parent, false);
			holder = new ViewHolder(row);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}

		// Count all items with same id
		item.inCart = getCount(item);

		// Set icon, text and cost for
		holder.title.setText(item.getName());
		// An empty cost is read as 0.00; for example a cost of "4.5" becomes 4.5 before
		// Money.FORMAT_PRICE formats it into the cost string resource.
		double amount = Double.parseDouble(TextUtils.isEmpty(item.getCost()) ? "0.00" : item.getCost());
		String price = mContext.getString(R.string.appetize_list_cost, Money.FORMAT_PRICE.format(amount));
		holder.cost.setText(price);
		
		// Make it async loading
		if (item.anyItemsImageURL() != null) {
			// A recycled row still holds the previous item's bitmap, so it is cleared before the
			// asynchronous load starts.
			holder.icon.setImageBitmap(null);
			holder.icon.destroyDrawingCache();
			// Add progress without text
			final ProgressBar spinner = holder.spinner;
			final String uri = item.anyItemsImageURL();
			ImageLoader imageLoader = WidgetUtils.InitializedImageLoader(mContext);
			DisplayImageOptions imageOptions = WidgetUtils.imageDownloaderAppetizeOptions(mContext, 5);
			imageLoader.displayImage(uri, holder.icon, imageOptions, new SimpleImageLoadingListener()
			{
				@Override
				public void onLoadingStarted(String imageUri, View view) 
				{
					// The spinner is shown while loading and hidden on both completion and
					// failure, so it never stays on screen after a load ends.
					spinner.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
					
					String message = null;
					switch (failReason.getType()) {
						case IO_ERROR:
							message = "Input/Output error";
							break;
						case DECODING_ERROR:
							message = "Image can't be decoded";
							break;
						case NETWORK_DENIED:
							message = "Downloads are denied";
							break;
						case OUT_OF_MEMORY:
							message = "Out Of Memory error";
							break;
						case UNKNOWN:
							message = "Unknown error";
							break;
						default: 
							break;
					}
					
					spinner.setVisibility(View.GONE);
				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					spinner.setVisibility(View.GONE);
				}

			});
		} else {
			// Items without an image URL use a local icon looked up by AppUtil, and the spinner
			// left over from a recycled row is hidden.
			holder.spinner.setVisibility(View.GONE);
			Drawable dr = AppUtil.getIcon(item.getImage(), mContext);
			holder.icon.setImageDrawable(dr);
		}

		// Set right indicator of added items or description
		boolean hasItems = ((item.getStatus() == 1) && item.hasAddItems())
				|| item.showDesc();
		
		holder.indicator.setVisibility(hasItems ? View.VISIBLE : View.INVISIBLE);
		holder.indicator.setVisibility(item.isClickable() ? View.VISIBLE : View.INVISIBLE);
		holder.indicator.setColorFilter(mIndicatorColorFilter);

		// Setup add and remove individual buttons
		boolean hasAddItems = getItem(position).hasAddItems();
		boolean isClickable = getItem(position).isClickable();
		
		// The add button is hidden for items that have add items or are not clickable; it is made
		// non-focusable so the row itself can still take list clicks.
		holder.add.setVisibility(hasAddItems || !isClickable ? View.GONE : View.VISIBLE);
		holder.add.setFocusable(false);
		holder.add.setFocusableInTouchMode(false);
		holder.add.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// position is final and captured here, so the listener acts on the item bound to
				// this row at bind time.
				addToCart(v.getContext(), true, position);
			}
		});
		
		// Remove is offered only when at least one unit is in the cart and the same conditions as
		// the add button hold.
		holder.remove.setVisibility(item.inCart > 0 && !hasAddItems && isClickable ? View.VISIBLE : View.GONE);
		holder.remove.setFocusable(false);
		holder.remove.setFocusableInTouchMode(false);
		holder.remove.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The button is disabled for the synchronous changeTotal call; removing skips the
				// sold-out, age and drink-limit checks that adding goes through.
				v.setEnabled(false);
				changeTotal(false, position);
				v.setEnabled(true);
			}
		});
		// Set count of item in the cart
		holder.total.setVisibility(item.inCart > 0 ? View.VISIBLE : View.INVISIBLE);
		holder.total.setFocusable(false);
		holder.total.setFocusableInTouchMode(false);
		// Shows the quantity as, for example, "x 3" when three rows for this item exist.
		holder.total.setText(String.valueOf("x " + item.inCart));
		
		if (getCount() > 0) {
            // The separator is hidden only under the last row, so no line is drawn below the list.
            holder.separator.setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
		}

		return row;
	}

	/**
	 * Get count of items in cart with same id
	 * @param item item
	 * @return number of items in cart
	 */
	private int getCount(Item item) {
		// Each cart unit is one row in "items", so the number of rows with this counter id and
		// item id is the quantity; a null cursor counts as 0.
		Cursor c = mDbHelper.getAll("items", new String[] {"_id"},
				"counter_id= " + mCounter.getId() +
				" AND " + "id" + "= " +item.getId(), null, null);
		int count = 0;
		if (c != null) {
			count += c.getCount();
			// The cursor is closed right after its count is read, as this runs on every row bind.
			c.close();
		}
		return count;
	}

	/**
	 * Caches a row's child views so getView finds them once per inflated row.
	 */
	static class ViewHolder {

		ImageView icon;
		ImageView indicator;
		TextView title;
		TextView cost;
		TextView total;
		LinearLayout addRemove;
		ImageButton add;
		ImageButton remove;
		ProgressBar spinner;
		View separator;

		public ViewHolder(View row) {
			icon = (ImageView) row.findViewById(R.id.list_icon);
			title = (TextView) row.findViewById(R.id.list_title);
			cost = (TextView) row.findViewById(R.id.list_price);
			total = (TextView) row.findViewById(R.id.list_total);
			addRemove = (LinearLayout) row.findViewById(R.id.list_add_remove);
			add = (ImageButton) row.findViewById(R.id.list_btn_add);
			remove = (ImageButton) row.findViewById(R.id.list_btn_remove);
			indicator = (ImageView) row.findViewById(R.id.list_indicator);
			spinner = (ProgressBar) row.findViewById(R.id.appetize_item_image_spinner);
			separator = row.findViewById(R.id.itemrowseparator);
		}
	}

	/**
	 * Called by changeTotal after every add or remove attempt with the direction and the item,
	 * including when an add is refused for an unavailable item.
	 */
	public static interface OnCountChanged {
		public void onChange(boolean addOrRemove, Item item);
	}

	private Filter filter;

	@Override
	public Filter getFilter() {
		// Created lazily once and reused for every later filter request.
		if(filter == null) {
			filter = new ItemFilter();
			return filter;
		} else {
			return filter;
		}
	}

	/**
	 * Filter items by FOOD, DRINK or ALCOHOL type
	 */
	private class ItemFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// The constraint is lowercased, and every comparison below also ignores case.
			constraint = constraint != null ? constraint.toString().toLowerCase() : null;
			FilterResults result = new FilterResults();
			if(constraint != null && constraint.toString().length() > 0) {
				ArrayList<Item> filt = new ArrayList<Item>();
				ArrayList<Item> lItems = new ArrayList<Item>();
				// The snapshot is copied under the filter's monitor and the loop then runs on the
				// copy.
				synchronized(this) {
					lItems.addAll(mAllItems);
				}
				int size = lItems.size();
				for(int i = 0; i < size; i++) {

					Item item = lItems.get(i);

					// FOOD keeps items whose type is FOOD, DRINK keeps non-alcoholic drinks, and
					// ALCOHOL keeps alcoholic drinks plus every MIXER_BUILT item whatever its
					// alcohol flag; any other word yields an empty list.
					if("FOOD".equalsIgnoreCase(constraint.toString())) {
						if(item.getType().equalsIgnoreCase(constraint.toString()))
							filt.add(item);
					} else if("DRINK".equalsIgnoreCase(constraint.toString())) {
						if(item.getType().equalsIgnoreCase("DRINK") && !item.isAlcohol())
							filt.add(item); 
					} else if("ALCOHOL".equalsIgnoreCase(constraint.toString())) {
						if((item.getType().equalsIgnoreCase("DRINK") && item.isAlcohol()) || item.getType().equalsIgnoreCase("MIXER_BUILT"))
							filt.add(item);
					} 
				}
				result.count = filt.size();
				result.values = filt;

			} else {
				synchronized(this) {
					// A null or empty constraint shows every item again, from the mAllItems snapshot.
					result.values = new ArrayList<Item>(mAllItems);
					result.count = mAllItems.size();
				}
			}
			return result;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Swaps in the filtered list; mAllItems stays as it is, so clearing the filter later
			// restores every item.
			mItems = (ArrayList<Item>) results.values;
			notifyDataSetChanged();
			notifyDataSetInvalidated();
		}

	}

	/**
	 * Get normal drink limit for per tab/per stadium dialog notifications
	 * @return
	 */
	private int getNormalDrinkLimit() {
		int drink_limit = 0;
		// The counter's limit wins when it is 0 or more, then the stadium's, else 0; for example
		// counter "-1" and stadium "3" give 3, and non-numeric text throws NumberFormatException.
		if (Integer.parseInt(mCounter.getDrinkLimit()) >= 0) {
			drink_limit = Integer.valueOf(mCounter.getDrinkLimit());
		} else if (Integer.valueOf(mStadium.getDrinkLimit()) >= 0) {
			drink_limit = Integer.valueOf(mStadium.getDrinkLimit());
		}
		return drink_limit;
	}

	/**
	 * Get per event drink limit for per event dialog notifications or processing
	 * @return
	 */
	private int getPerEventDrinkLimit() {
		int drink_limit = 0;
		if (Integer.parseInt(mCounter.getDrinkLimit()) >= 0) {
			drink_limit = Integer.valueOf(mCounter.getDrinkLimit());
		} else if (Integer.valueOf(mStadium.getDrinkLimit()) >= 0) {
			drink_limit = Integer.valueOf(mStadium.getDrinkLimit());
		}
		return drink_limit;
	}

	private int getDrinkLimit() {
		// Both branches read the same sources, so the result is the counter or stadium limit
		// whichever mode is set.
		if (isPerEventDrinkLimitEnabled()) {
			return getPerEventDrinkLimit();
		}
		return getNormalDrinkLimit();
	}

	/**
	 * Is drink limit per event enabled?
	 * @return
	 */
	private boolean isPerEventDrinkLimitEnabled() {
		return mStadium.getIs_drink_limit_per_event() == 1 ? true : false;
	}

	private void processDrinkLimit(Context context, boolean add, int position) {

		// A limit of 0 means no limit in either mode; because the getters never return a negative
		// value, these four branches cover every case.
		if ((getDrinkLimit() == 0) && !isPerEventDrinkLimitEnabled()) //0 == no  limit
		{
			changeTotal(add, position);
		}
		else if ((getDrinkLimit() == 0) && isPerEventDrinkLimitEnabled()) //0 == no  limit
		{
			changeTotal(add, position);
		}
		else if ((getDrinkLimit() > 0) && !isPerEventDrinkLimitEnabled()) //limited
		{
			// For example with a limit of 2 and two alcoholic rows already in the cart the add is
			// refused and the dialog shown.
			if (!isDrinkLimitReached())
			{
				changeTotal(add, position);
			}
			else //limit reached
			{
				showDialogWithDrinkLimit(context);
			}
		}
		else if ((getDrinkLimit() > 0) && isPerEventDrinkLimitEnabled()) //limited
		{
			processPerEventAlcoholLimitation(context, add, position);
		}
	}

	/**
	 * Add item to total count or notify unavailability or unacceptance age 
	 * 
	 */
	private void addToCart(Context context, boolean add, int position) {

        // Sold-out items never reach the cart; the alcohol check applies only to DRINK or
        // MIXER_BUILT types matched exactly and flagged as alcohol, and everything else goes
        // straight to changeTotal.
        if (getItem(position).soldOut())
		{
			Toast.makeText(mContext, R.string.appetize_item_soldout, Toast.LENGTH_SHORT).show();
		}
		else if (( "DRINK".equals(getItem(position).getType())
				|| "MIXER_BUILT".equals(getItem(position).getType()) )
				&& getItem(position).isAlcohol())
		{
			// Users not yet marked adult see the consent dialog, which leads back to
			// processDrinkLimit only if consent is saved.
			if (AppUtil.isAdult(mContext)) {
				processDrinkLimit(context, add, position);
			} else {
				showDialog(context, add, position);
			}
		} else {
			changeTotal(add, position);
		}
	}

	/**
	 * Process per event limitations
	 * @param add
	 * @param position
	 */
	private void processPerEventAlcoholLimitation(Context context, boolean add, int position) {
		String lastOrderedAlcoholTimeStamp = SharedPreferencesUtil.getSharedPreferencesString(mContext, "last_ordered_alcohol_timestamp", null);
		// Per event, earlier orders stored in shared preferences add to the cart count: with limit
		// 4, saved 3 and 1 in cart the limit is reached, so the add depends on how long ago the
		// last alcohol order was.
		if (isPerEventDrinkLimitReached()) {
			if (lastOrderedAlcoholTimeStamp != null) {
				long milisLastOrdered = 0;
				long milisNow = (new Date()).getTime();
				try {
					// If parsing fails, milisLastOrdered stays 0, so the elapsed time equals the
					// current epoch time and the check below passes.
					milisLastOrdered =  (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).parse(lastOrderedAlcoholTimeStamp).getTime();
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// Only after the configured period has passed are the saved quantity and timestamp
				// reset; in the example above the cart's 1 against limit 4 then allows the add.
				if ((milisNow - milisLastOrdered) > Preferences.perEventAlcoholOrderTimeLimitationInMilis) {
					//time limitation has been exceeded, so set counter to 0
					//and allow user to order alcohol again
					SharedPreferencesUtil.putSharedPreferencesInt(mContext, "ordered_alcohol_quantity", 0);
					SharedPreferencesUtil.putSharedPreferencesString(mContext, "last_ordered_alcohol_timestamp", null);

					// With the saved quantity now 0, the alcoholic items in the cart alone are
					// checked against the limit again.
					if (!isPerEventDrinkLimitReached()) {
						changeTotal(add, position);
					} else { //limit reached
						showDialogWithDrinkLimit(context);
					}
				} else { //not enough time passed
					showDialogWithDrinkLimit(context);
				}
			} else { //timestamp is not set, just show dialog
				showDialogWithDrinkLimit(context);
			}
		} else { //not enough quantity
			changeTotal(add, position);
		}
	}

	/**
	 * Shows dialog with the message about exceeded drink limit
	 */
	private void showDialogWithDrinkLimit(Context context) {


		// The limit shown is the same value the checks use, inserted into the per-event or
		// per-cart message resource.
		String drink_limit = String.valueOf(getDrinkLimit());
		CharSequence title = null;
		if (mStadium.getIs_drink_limit_per_event() == 1) 
			title = context.getText(R.string.appetize_alcohol_per_event_limit_reached_dialog_title);
		else
			title = context.getText(R.string.appetize_alcohol_limit_reached_dialog_title);

		String msg = null;
		if (mStadium.getIs_drink_limit_per_event() == 1) 
			msg= String.format(context.getResources().getString(R.string.appetize_alcohol_per_event_limit_reached_dialog_text), drink_limit);
		else
			msg = String.format(context.getResources().getString(R.string.appetize_alcohol_limit_reached_dialog_text), drink_limit);

		ErrorDialog.showOkDialog(context, title, msg, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Shows dialog about the per event alcohol limit
	 */
	private void showPerEventDialog(Context context) {
		CharSequence title = null;
		String msg = null;
		// The message depends on whether the cart's own alcoholic count is still below the limit,
		// and repeats the saved quantity of earlier orders.
		if (mDbHelper.getAlcoholicCount(mCounter.getId()) < getDrinkLimit())
			msg = "You have earlier ordered " +
				SharedPreferencesUtil.getSharedPreferencesInt(mContext, "ordered_alcohol_quantity", 0) +
				" alcohol drinks.";
		else
			msg = "Sorry but not enough time has elapsed since your last order with alcohol";

		if (mStadium.getIs_drink_limit_per_event() == 1)
			title = context.getText(R.string.appetize_alcohol_per_event_limit_reached_dialog_title);
		else
			title = context.getText(R.string.appetize_alcohol_limit_reached_dialog_title);

		ErrorDialog.showOkDialog(context, title, msg, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * Checks is drink limit exceeded etc.
	 * @return
	 */
	private boolean isDrinkLimitReached() {
		int drink_limit = getDrinkLimit();
		int alcohol_count = mDbHelper.getAlcoholicCount(mCounter.getId());
		// Counts only the cart's alcoholic rows for this counter; saved earlier orders are not
		// included here.
		return alcohol_count >= drink_limit;
	}

	/**
	 * Checks is drink limit per event exceeded etc.
	 * @return
	 */
	private boolean isPerEventDrinkLimitReached() {
		int drink_limit = getDrinkLimit();
		int saved_alcohol_quantity = SharedPreferencesUtil.getSharedPreferencesInt(mContext, "ordered_alcohol_quantity", 0);
		int alcohol_count = mDbHelper.getAlcoholicCount(mCounter.getId());
		// Earlier orders kept in shared preferences are added to the cart's alcoholic rows, with 0
		// used when nothing is saved.
		return ((saved_alcohol_quantity + alcohol_count) >= drink_limit);
	}

	/**
	 * Shows dialog with alcohol restrictions
	 * @param add if true then increment count
	 * @param position position of item
	 */
	private void showDialog(final Context context, final boolean add, final int position) {
		String msg = String.format(mContext.getResources().getString(R.string.appetize_alcohol_restrictions_dialog_text), getDrinkLimit());
		new AlertDialog.Builder(mContext).setTitle(R.string.appetize_alcohol_restrictions_dialog_title).setMessage(msg)
    	.setPositiveButton(R.string.appetize_okay, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Confirming runs the normal drink-limit path only when AppUtil.saveConsent
				// returns true; cancelling leaves the cart unchanged.
				if (AppUtil.saveConsent()) {
					processDrinkLimit(context, add, position);
				}
			}
		})
		.setNegativeButton(R.string.appetize_cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		}).show();	
		
	}

	/**
	 * Adds or subtract from item count total counter in memory
	 * @param add if true then increment count
	 * @param position position of item
	 */
	private void changeTotal(boolean add, int position) {
		Item item = getItem(position);
		int inCart = item.inCart;
		if (add) {
			// Only items with status 1 can be added; each add inserts one database row, which
			// getCount(Item) later counts as one unit.
			if (item.getStatus() == 1) {
				inCart++;
				item.inCart = inCart;
				mDbHelper.create("items", item.getValues(item.getId()));
			} else {
				// An unavailable item leaves inCart and the database unchanged, but the listener
				// below is still told about an add.
				Toast.makeText(mContext, R.string.appetize_item_unavailable, Toast.LENGTH_SHORT).show();
			}
		} else {
			inCart--;
			item.inCart = inCart;
			// A removal deletes by item id and lowers the in-memory count at once; the next bind
			// recounts from the database anyway.
			mDbHelper.deleteItem("items", item.getId());
		}
		mOnChangeListener.onChange(add, item);
		// Redraws the rows, and each bind reloads inCart from the database, so the shown quantity
		// follows the stored rows.
		notifyDataSetChanged();
	}

}
