/*
 * Shows the receipt for an order: either the checkout just finished, read from the CartInfo
 * singleton, or a stored order from the orders table when the intent carries "_id". onResume runs
 * getOrder, which fills the header views and then calls fillList. fillList parses the cart JSON
 * into merged WrapperCartItem rows, works out meal savings and hands the rows to ConfirmAdapter.
 * setupChaseBannerVisibility runs after getOrder because it reads the mWrapperItems and mCounter
 * set there. Done closes the screen and clears the current cart, and Share sends text naming the
 * stadium.
 */
package com.valberen.android;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valberen.android.data.CartInfo;
import com.valberen.android.data.CartItem;
import com.valberen.android.data.Counter;
import com.valberen.android.data.DbAdapter;
import com.valberen.android.data.MyInteger;
import com.valberen.android.data.Stadium;
import com.valberen.android.util.BarUtils;
import com.valberen.android.util.Money;
import com.valberen.android.widget.ConfirmAdapter;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

public class ConfirmationActivity extends MenuBaseActivity {
	private static final String TAG = "ConfirmationActivity";
	private Context mContext;
	private DbAdapter mDbHelper;
	private ListView mList;
	private ConfirmAdapter mAdapter;
	private TextView mDeliveryView, mOrderIdView, mSeatView, mGrandTotal; 
	private String mStadiumName;
    private Counter mCounter;
    private Stadium mStadium;
    private CartInfo mCartInfo;
    private RelativeLayout mChaseVoucherLayout;
	private TextView mChaseVoucherEarnedTextView, mPickupInfoTextView;
	private ArrayList<WrapperCartItem> mWrapperItems;
	private BannerManager mBannerManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this.getApplicationContext();
		mDbHelper = new DbAdapter(mContext);
		mBannerManager = BannerManager.getBannerManager();
		initViews();
		initActionBarProxy();
	}	
	
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	@Override	
	protected void onResume() {
		// getOrder must run before the banner check, since the check depends on the rows and
		// counter it loads. Both run on every resume, so the receipt is rebuilt each time.
		getOrder();
		setupChaseBannerVisibility();
		BarUtils.setupBarDrawable(this, R.drawable.appetize_confirmation_title);
		super.onResume();
		findViewById(R.id.barBackButton).setVisibility(View.GONE);
		((TextView)(findViewById(R.id.appetize_actionbar_title))).setText(getResources().getString(R.string.appetize_confirmation_title));
	}
	
	private void setupChaseBannerVisibility() {
		ImageView chaseBanner = (ImageView) findViewById(R.id.chaseBanner);
		if (mWrapperItems != null) {
			// The banner shows when the counter allows banners or the cart holds at least one
			// BUNDLE row. A non-null result means meals exist, because getMealsFromCart returns
			// null rather than an empty list when there are none.
			if ((mCounter != null && Preferences.shouldShowChaseBannersForCounter(mCounter)) || (getMealsFromCart() != null)) {
				chaseBanner.setVisibility(View.VISIBLE);
			} else {
				chaseBanner.setVisibility(View.GONE);
			}
		} else {
			chaseBanner.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void updateScreen() {
		
	}
	
	@Override
	protected void toggleSpinner(int visibility) {
	
	}
	
	@Override
	protected void enableDisableMainView(boolean enable) {

	}	
	
	private void initViews() {
		setContentView(R.layout.appetize_confirmation_new);
		mOrderIdView = (TextView)findViewById(R.id.orderId);
		mSeatView = (TextView)findViewById(R.id.seat);
		mDeliveryView = (TextView)findViewById(R.id.deliveryTime);
		mGrandTotal = (TextView)findViewById(R.id.grand_total);
		mChaseVoucherLayout = (RelativeLayout)findViewById(R.id.chase_voucher_layout);
		mChaseVoucherEarnedTextView = (TextView)findViewById(R.id.appetize_chase_voucher_amount);
		mPickupInfoTextView = (TextView)findViewById(R.id.pickup_info);
		mList = (ListView)findViewById(R.id.list);
		mAdapter = new ConfirmAdapter(mContext);
		mList.setAdapter(mAdapter);
		
		ImageView chaseBanner = (ImageView) findViewById(R.id.chaseBanner);
		// The click is wired only when banners are clickable and BannerManager returns a banner.
		// Tapping opens ChaseTermsOfServiceActivity with the banner's page. When the page is
		// empty, the intent carries no extras, so that screen shows "Default Info".
		if (Preferences.isChaseBannerClickable) {
			final Banner banner = mBannerManager.getNextBanner();
			if (banner != null) {
				chaseBanner.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent(ConfirmationActivity.this, ChaseTermsOfServiceActivity.class);
						if (banner != null && banner.getHtmlPage() != null && banner.getHtmlPage().length() > 0)
							intent.putExtra("html_page", banner.getHtmlPage());
						ConfirmationActivity.this.startActivity(intent);
				}});
				
				banner.initChaseBanner(this);
			} else {
				chaseBanner.setOnClickListener(null);
				if (Preferences.isAppetizeLogEnabled) {
					Log.e("APPETIZE_SDK", "Banners are enabled and clickable, but no banners was defined");
				}
			}
		} else {
			chaseBanner.setOnClickListener(null);
		}
	}
	
	private void fillList(String cartJson) throws JSONException {
		GsonBuilder builder = new GsonBuilder();
		builder.setDateFormat("yyyy-MM-dd HH:mm:ss");
	    // Integers sent as strings are parsed leniently: "12" gives 12, while "" or "abc" gives 0
	    // instead of failing the whole cart.
	    builder.registerTypeAdapter(MyInteger.class, new JsonDeserializer<MyInteger>() {
	    	public MyInteger deserialize(JsonElement json, Type typeOfT,
	            JsonDeserializationContext context) throws JsonParseException {
	    		try{
	    			String val = json.getAsString();
	    			if (val.length() > 0){
	    				return (new MyInteger(Integer.parseInt(val)));	    				
	    			}else{
	    				return new MyInteger(0);	    				
	    			}
	    		} catch (NumberFormatException e) {
	    			return new MyInteger(0);
	    		}
	        }
	    });		
		
		Gson gson = builder.create();
		
		// A fresh list is made on each call, so resuming replaces rows instead of adding to them.
		// If parsing below fails, the list stays empty while the adapter keeps its old rows.
		mWrapperItems = new ArrayList<WrapperCartItem>();
		CartItem[] cartItemArray = gson.fromJson(cartJson, CartItem[].class);
		List<CartItem> items = Arrays.asList(cartItemArray);
		
		// Ungrouped items are counted per item and add-ons; grouped items are merged into one entry
		for(int i=0;i<items.size();i++){
			// An ungrouped item (groupId null or -1) merges into the first row with the same item
			// id only when both add-on lists are non-null, of equal size and with equal ids in the
			// same order. The row's count then goes up by one. E.g. two burgers each with [cheese]
			// become one row of count 2, but [cheese] and [bacon], or a null list on either side,
			// give separate rows.
			if(items.get(i).getGroupId() == null || items.get(i).getGroupId()==-1){
				boolean isAdded = false;
				for(int j=0;j<mWrapperItems.size();j++){
					if(mWrapperItems.get(j).item.getItem().getId()==items.get(i).getItem().getId()){
						boolean not_match = false;
						// same item
						if(items.get(i).getAdditionalItems() != null &&
						   mWrapperItems.get(j).item.getAdditionalItems() != null){
							if(mWrapperItems.get(j).item.getAdditionalItems().size()!=items.get(i).getAdditionalItems().size()){
								not_match = true;
							}else{
								// same length
								for(int k=0;k<mWrapperItems.get(j).item.getAdditionalItems().size();k++){
									if(mWrapperItems.get(j).item.getAdditionalItems().get(k).getId() != items.get(i).getAdditionalItems().get(k).getId()){
										not_match = true;
									}
								}
							}
							if(!not_match){
								mWrapperItems.get(j).count++;
								isAdded = true;
								break;
							}
						}
					}
				}
				if(!isAdded){
					mWrapperItems.add(new WrapperCartItem(items.get(i), 1));
				}
			}
			else{
				// Items sharing a groupId fold into the first row of that group: names are joined
				// with " + " and costs are summed. So "Burger" at 5.00 and "Fries" at 2.50 become
				// "Burger + Fries" at "7.5". The parsed CartItem of that first row is changed in
				// place.
				boolean isAdded = false;
				for (int j = 0;j<mWrapperItems.size();j++){
					if(mWrapperItems.get(j).item.getGroupId() != null && items.get(i).getGroupId() != null){
						if(mWrapperItems.get(j).item.getGroupId().equals(items.get(i).getGroupId())){
							// Costs are parsed from strings. A null or non-numeric cost throws,
							// and the exception reaches the catch in getOrder or showStoredOrder,
							// which shows it as a toast.
							BigDecimal cost_decimal_1 = Money.asBigDecimal(Double.parseDouble(mWrapperItems.get(j).item.getItem().getCost()));
							BigDecimal cost_decimal_2 = Money.asBigDecimal(Double.parseDouble(items.get(i).getItem().getCost()));
							BigDecimal sum = Money.getSum(cost_decimal_1, cost_decimal_2);
							mWrapperItems.get(j).item.getItem().setName(mWrapperItems.get(j).item.getItem().getName() + " + " + items.get(i).getItem().getName());
							mWrapperItems.get(j).item.getItem().setCost(String.valueOf(sum.doubleValue()));
							// Add-ons of the later item are appended only when both lists exist;
							// otherwise they are left out of the merged row.
							if((items.get(i).getAdditionalItems() != null) && (mWrapperItems.get(j).item.getAdditionalItems()!=null)){
								for(int k=0; k<items.get(i).getAdditionalItems().size();k++){
									mWrapperItems.get(j).item.getAdditionalItems().add(items.get(i).getAdditionalItems().get(k));
								}
							}
							isAdded = true;
							break;
						}
					}
				}
				if(!isAdded){
					mWrapperItems.add(new WrapperCartItem(items.get(i), 1));
				}
			}
		}
		
		ArrayList<WrapperCartItem> mealsItems = getMealsFromCart();
		// Savings per meal row are original bundle cost minus cost, e.g. 12.00 - 9.50 gives "2.50".
		// Rows missing either value add nothing.
		if (mealsItems != null && mealsItems.size() > 0) {
			BigDecimal sumSaved = BigDecimal.ZERO;
			for (WrapperCartItem item: mealsItems) {
				if (item.item.getItem().getCost() != null && item.item.getItem().getOriginalBundleCost() != null) {
					String sum_each = item.item.getItem().getOriginalBundleCost();
					sumSaved = sumSaved.add(Money.asBigDecimal(Double.parseDouble(sum_each)).subtract(Money.asBigDecimal(Double.parseDouble(item.item.getItem().getCost()))));
				}
			}
			
			// Shown only when at least one BUNDLE row exists; the total is rounded by Money before
			// formatting.
			findViewById(R.id.meal_saved_amount).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.meal_saved_amount)).setText(String.format(getResources().getString(R.string.appetize_meal_saved_amount), Money.rounded(sumSaved).toPlainString()));
		} else {
			findViewById(R.id.meal_saved_amount).setVisibility(View.GONE);
		}
		
		mAdapter.setItems(mWrapperItems);
		mAdapter.notifyDataSetChanged();
	}
	
	/**
	 * One list row. For ungrouped items, count is how many identical items were merged. Grouped
	 * rows are created with 1, and the group merge does not change it.
	 */
	public static class WrapperCartItem {
		public CartItem item;
		public int count;
		public WrapperCartItem(CartItem item, int count) {
			this.item = item;
			this.count = count;
		}
	}
	
	/**
	 * Returns the rows whose item type is "BUNDLE", or null when there are none; callers treat
	 * null as no meals. mWrapperItems must already be set, which both callers ensure.
	 */
	public ArrayList<WrapperCartItem> getMealsFromCart() {
		boolean first = true;
		ArrayList<WrapperCartItem> mealsItems = null;
		for (WrapperCartItem item: mWrapperItems) {
			if (item.item.getItem().getType().equals("BUNDLE")) {
				if (first) {
					first = false;
					mealsItems = new ArrayList<WrapperCartItem>();
				}
				mealsItems.add(item);
			}
		}
		
		return mealsItems ;
	}
	
	private void getOrder() {
        Intent intent = getIntent();
        // The counter extra is needed for pickup orders below, which read its receipt text.
        mCounter = intent.getParcelableExtra("counter");
        mStadium = intent.getParcelableExtra("stadium");
        // A past order opened from OrdersActivity comes as the _id of its orders row.
        if (intent.hasExtra("_id")) {
        	showStoredOrder(intent.getLongExtra("_id", 0));
        	return;
        }
        // The singleton still holds the checkout that led here; onDoneClick clears it.
        mCartInfo = CartInfo.getInstance();
        mOrderIdView.setText(mCartInfo.getSavedOrderId());
        //set the receipt info
        if("DELIVERY".equals(mCartInfo.deliveryType())){
        	String time;
        	boolean shouldUseTimeText = false;
        	String waitTimeString = mCartInfo.waitTime();
        	if (waitTimeString != null) {
        		waitTimeString = waitTimeString.trim();
        		if (waitTimeString.length() > 0) {
        			shouldUseTimeText = true;
        		}
        	}
        	
        	if (shouldUseTimeText) {
        		time = String.format(getResources().getString(R.string.appetize_delivery_time), mCartInfo.waitTime());
        	} else {
        		time = getResources().getString(R.string.appetize_delivery_no_time);
        	}
        	mDeliveryView.setText(time);
        	mSeatView.setVisibility(View.VISIBLE);
        	mSeatView.setText(mCartInfo.getSeatString(mContext));
        	mPickupInfoTextView.setVisibility(View.GONE);
        }else{
        	mPickupInfoTextView.setVisibility(View.VISIBLE);
        	mPickupInfoTextView.setText(mCounter.getReceipt_text());
        	mDeliveryView.setVisibility(View.GONE);
        	mSeatView.setVisibility(View.GONE);
        }
           
        mGrandTotal.setText(Money.FORMAT_PRICE.format(mCartInfo.getTotal(false)));
        
        TextView cardTextView = (TextView)findViewById(R.id.appetize_confirmation_charged_to_text_view);
        String lastFourUsed = mCartInfo.getLastFourForCardUsedToCheckout();
        // With no last four digits, the text from the layout is left as it is.
        if(lastFourUsed != null && lastFourUsed.length() > 0) {
        	cardTextView.setText(String.format(getString(R.string.appetize_confirmation_charged_to_card_format), lastFourUsed));
        }
        
        // The voucher block shows only when the counter allows banners and
        // didUseChaseCardInCheckout is true; the amount is filled in either way.
        boolean shouldShowChaseInfo = Preferences.shouldShowChaseBannersForCounter(mCounter) && mCartInfo.didUseChaseCardInCheckout();
        mChaseVoucherLayout.setVisibility(shouldShowChaseInfo ? View.VISIBLE : View.GONE);
        mChaseVoucherEarnedTextView.setText(Money.FORMAT_PRICE.format(mCartInfo.chaseVoucherEarnedAmount()));
        
        TextView originalSubtotalTextView = (TextView)findViewById(R.id.appetize_original_total);
        // When the subtotal changed at checkout, the original total is shown struck through.
        if (mCartInfo.isOriginalSubtotalDiffersFromSubtotalAfterCheckout()) {
        	originalSubtotalTextView.setVisibility(View.VISIBLE);
        	originalSubtotalTextView.setText(Money.FORMAT_PRICE.format(mCartInfo.getOriginalTotalAfterCheckout()));
        	originalSubtotalTextView.setPaintFlags(originalSubtotalTextView.getPaintFlags() |Paint.STRIKE_THRU_TEXT_FLAG);
        	originalSubtotalTextView.setVisibility(View.VISIBLE);
        } else {
        	originalSubtotalTextView.setVisibility(View.GONE);
        }
        
        // mStadiumName feeds the share text; without a stadium extra it stays null.
        if ( mStadium != null ) {
    		mStadiumName = mStadium.getName();
        }

        // Any exception from parsing the cart, not only JSONException, is shown as a toast with
        // its message.
        try {
			fillList(mCartInfo.getCartItemsString());
		} catch (JSONException e) {
			Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}catch (Exception e) {
			Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
    }
		
	/**
	 * The stored order as it was written at checkout (CartInfo.saveOrder): the current cart is not
	 * read, and no counter is known, so pickup text, card and voucher stay hidden.
	 */
	private void showStoredOrder(long id) {
		Cursor c = mDbHelper.get("orders", id);
		// With no matching row, the views keep their layout text; the cursor is closed in both
		// cases.
		if (c.moveToFirst()) {
			mOrderIdView.setText(c.getString(c.getColumnIndex("order_id")));
			// A missing or blank wait gives the no-time text, as in getOrder's delivery branch.
			String wait = c.getString(c.getColumnIndex("wait"));
			if (wait != null && wait.trim().length() > 0) {
				mDeliveryView.setText(String.format(getResources().getString(R.string.appetize_delivery_time), wait));
			} else {
				mDeliveryView.setText(getResources().getString(R.string.appetize_delivery_no_time));
			}
			mSeatView.setText(c.getString(c.getColumnIndex("seat")));
			mPickupInfoTextView.setVisibility(View.GONE);
			mChaseVoucherLayout.setVisibility(View.GONE);
			findViewById(R.id.appetize_original_total).setVisibility(View.GONE);
			// The stored total is a decimal string, turned into a BigDecimal for the price format.
			mGrandTotal.setText(Money.FORMAT_PRICE.format(new BigDecimal(c.getString(c.getColumnIndex("total")))));
			try {
				// The cart column goes through the same fillList, so stored rows merge and show
				// savings like a live order.
				fillList(c.getString(c.getColumnIndex("cart")));
			} catch (Exception e) {
				Toast.makeText(mContext, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			}
		}
		c.close();
	}

	/**
	 * finish() does not return early, so the cart is still cleared after it. A stored order leaves
	 * the current cart alone.
	 */
	public void onDoneClick(View target) {
		finish();
		if (mCartInfo != null) mCartInfo.clearCart();
	}
	
	public void onShareClick(View target) {
		
		Intent i = new Intent(android.content.Intent.ACTION_SEND);
		i.setType("text/plain");
		
		// mStadiumName is set only on getOrder's live-order path, so for a stored order it is not
		// set.
		i.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.appetize_share, mStadiumName));
		
		// If no app can take the text, a toast says so instead of the screen failing.
		try {
		    startActivity(Intent
		            .createChooser(
		                    i,
		                    getString(R.string.appetize_share_title)));
		} catch (ActivityNotFoundException ex) {
		    Toast.makeText(this, "No app found to share.", Toast.LENGTH_SHORT).show();
		}
	    
	}
}
