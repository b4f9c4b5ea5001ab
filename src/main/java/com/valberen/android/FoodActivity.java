/*
 * Shows a vendor's items as a filterable main list and a separate list of bundle items, with tab
 * buttons for food, drinks, alcohol and bundles. Items come either from the launching intent's
 * "item" extra or from getFood, which sends a get_all_items request and passes the reply to the
 * ParseItems task. That task's onPostExecute stores the list in mAllItems, refills both adapters,
 * picks a tab and redraws the tab strip. mSelectedFoodType is the shared state behind tab
 * highlighting (selectButton) and the adapter filter, and setAvailableItemType falls back to the
 * first type present when the chosen one is missing. onResume fetches only when the main adapter
 * is empty, while both pull-to-refresh lists and the error dialog's retry call getFood again.
 */
package com.valberen.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valberen.android.data.CartInfo;
import com.valberen.android.data.Item;
import com.valberen.android.data.Level;
import com.valberen.android.data.MyInteger;
import com.valberen.android.data.User;
import com.valberen.android.http.WebClient;
import com.valberen.android.revolving.RevolvingImageView;
import com.valberen.android.util.CardNumberParser;
import com.valberen.android.util.WidgetUtils;
import com.valberen.android.widget.ItemListAdapter;
import com.valberen.android.widget.MealsAdapter;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Uses the base activity's fields mStadium, mCounter, mAllItems, mSection, mRow, the slider and
 * cart views, and its item-type checks such as isFoodOnItemList and isMealOnItemList.
 */
public class FoodActivity extends MenuCartBaseActivity {
	private static final String TAG = "FoodActivity"; 
	private Context mContext;
	private ItemListAdapter mAdapter;
	private ProgressBar mSpinner;
	/**
	 * Raw body of the last get_all_items reply, written on the ParseItems background thread just
	 * before parsing.
	 */
	private String mResponse;
	/**
	 * Set in getFood from the intent's "level" extra and used only in the seat-based request path.
	 * It keeps its last value when the extra is absent, so the first request without it sends 0.
	 */
	private long mLevelId;
	/**
	 * Set in getFood from mSection when that is non-null, with the same keep-last-value rule as
	 * mLevelId.
	 */
	private long mSectionId;
	/**
	 * Holds FOOD, DRINK, ALCOHOL, BUNDLE or null, and drives both selectButton and the main
	 * adapter's filter. onMealsClick sets BUNDLE without refiltering, so the main list keeps its
	 * previous filter.
	 */
	private String mSelectedFoodType;
	private RevolvingImageView mRevolvingImageView;

	// This is "special" menu.
	private PullToRefreshListView mList;

	/**
	 * True when the intent's isLaunchedFromBottomBar extra is set; it keeps the cart in onCreate
	 * and enables the one-time revolving-image refresh in onResume.
	 */
	private boolean mIsLaunchedFromBottomBar = false;
	/**
	 * Cleared on the first onResume, so the bottom-bar refresh of the revolving image happens once
	 * per creation.
	 */
	private boolean mIsJustAfterOnCreate = true;

	// Meals
	private MealsAdapter mMealsAdapter;
	private ArrayList<Item> mMealsItems = new ArrayList<Item> ();
	private PullToRefreshListView mMealsList;

	// Drinks/Alcohol Buttons
	private LinearLayout mDrinksButtonsLayout;
	private Button mFoodTab;
	private Button mDrinksTab;
	private Button mAlcoholTab;
	private Button mMealsTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = getApplicationContext();
		mIsLaunchedFromBottomBar = getIntent().getBooleanExtra("isLaunchedFromBottomBar", false);
		// Opening the menu other than from the bottom bar starts a new order, so both the
		// in-memory cart and its database copy are cleared.
		if(CartInfo.getInstance()!=null && !mIsLaunchedFromBottomBar){
			CartInfo cartInfo = CartInfo.getInstance();
			cartInfo.clearCart();
			cartInfo.clearCartInDatabase(mContext);
		}

		// initViews sets the content view and assigns the lists, adapters and tab buttons that
		// onResume and every later method use.
		initViews();
		initActionBarProxy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The analytics session opens here and closes in onStop, so it covers the time the
		// activity is visible.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	@Override
	protected void onStop(){
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Tab visibility is recomputed from mAllItems on every resume.
		initializeFoodTab();
		initializeTabs();

		// An empty adapter means neither the intent nor an earlier fetch supplied items, so a full
		// load with the spinner starts. Otherwise both lists are only redrawn and no request is
		// sent.
		if(mAdapter.isEmpty()){
			getFood(false);
		} else {
			mAdapter.notifyDataSetChanged();
			mMealsAdapter.notifyDataSetChanged();
		}

		// Outside this first bottom-bar resume, the revolving image is refreshed only when
		// ParseItems finishes.
		if(mIsLaunchedFromBottomBar && mIsJustAfterOnCreate){
			mIsJustAfterOnCreate = false;
			refreshRevolvingImageView();
		}
	}

	// shows the tabs for the item types present in the list
	private void initializeFoodTab() {
		// hide drinks section if stadium has food but no drinks
		if (mStadium != null) {
			// The strip is hidden only when the stadium reports food but zero drinks. The tab
			// logic below may change its visibility again when mAllItems is set.
			if(mStadium.getFoodCount() > 0 && mStadium.getDrinkCount() == 0){
				findViewById(R.id.drinks_buttons).setVisibility(View.GONE);
			} else {
				findViewById(R.id.drinks_buttons).setVisibility(View.VISIBLE);
			}
		}

		// setup on item of revolving view click
		mRevolvingImageView = (RevolvingImageView)findViewById(R.id.revolving_imageview);
		// The revolving view may be missing from the layout, so its click handler is attached only
		// when the view is found. A tap opens details for the item currently displayed.
		if(mRevolvingImageView != null){
			mRevolvingImageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showItemDetailsView(mRevolvingImageView.getCurrentItem());
				}
			});
		}

		if(mAllItems!=null){
			// weightSum starts at one per tab and loses one for each hidden tab, so the visible
			// tabs share the strip equally. Example: food and drinks present, no alcohol, bundles
			// flag off gives 4-1-1 = 2.
			float weightSum = 4;

			boolean isFood = isFoodOnItemList();
			boolean isDrink = isDrinkOnItemList();
			boolean isAlcohol = isAlcoholOnItemList();
			boolean isMeals = isMealOnItemList();

			if(isFood) mFoodTab.setVisibility(View.VISIBLE);
			else { mFoodTab.setVisibility(View.GONE); weightSum--; }

			if(isDrink) mDrinksTab.setVisibility(View.VISIBLE);
			else { mDrinksTab.setVisibility(View.GONE); weightSum--; }

			if(isAlcohol) mAlcoholTab.setVisibility(View.VISIBLE);
			else { mAlcoholTab.setVisibility(View.GONE); weightSum--; }

			// With the bundles flag off, the meals tab is hidden even when bundle items exist.
			if(Preferences.shouldShowBundlesFoodType){
				if(isMeals) mMealsTab.setVisibility(View.VISIBLE);
				else { mMealsTab.setVisibility(View.GONE); weightSum--; }
			} else {
				mMealsTab.setVisibility(View.GONE); weightSum--;
			}

			// Finished Calculation
			mDrinksButtonsLayout.setWeightSum(weightSum);
			// With one visible tab the strip is hidden and a single list is shown directly: the
			// meals list if isMeals is true, otherwise the main list container. With zero visible
			// tabs, visibility is left unchanged.
			switch((int)weightSum){
			case 0: break;
			case 1: 
				mDrinksButtonsLayout.setVisibility(View.GONE); 
				if(isMeals){
					mMealsList.setVisibility(View.VISIBLE);
					findViewById(R.id.list_container).setVisibility(View.GONE);
				} else {
					mMealsList.setVisibility(View.GONE);
					findViewById(R.id.list_container).setVisibility(View.VISIBLE);
				}
				break;
			default: mDrinksButtonsLayout.setVisibility(View.VISIBLE); break;
			}
		}
	}

	/**
	 * Only the bottom bar is set up here; the item-type tabs are handled by initializeFoodTab.
	 */
	private void initializeTabs() {
		setupBottomBarButton();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private void initViews(){
		setContentView(R.layout.appetize_food_drink);
		mSpinner = (ProgressBar)findViewById(R.id.spinner);

		// Special Menu
		mList = (PullToRefreshListView)findViewById(R.id.list);
		// Both lists reload on a pull through getFood(true), which skips the full-screen spinner;
		// onPostExecute ends the pull indicator.
		mList.setOnItemClickListener(mListItemClick);
		mList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {			
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				getFood(true);
			}
		});

		// Meals
		mMealsList = (PullToRefreshListView)findViewById(R.id.meals_list);
		mMealsList.setOnItemClickListener(mMealsListClick);
		mMealsList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {			
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				getFood(true);
			}
		});

		mDrinksButtonsLayout = (LinearLayout) findViewById(R.id.drinks_buttons);
		mFoodTab = (Button)findViewById(R.id.food_btn);
		mDrinksTab = (Button)findViewById(R.id.drinks_btn);
		mAlcoholTab = (Button)findViewById(R.id.alcohol_btn);
		mMealsTab = (Button)findViewById(R.id.meals_btn);

		// Both adapters share the db helper, change listener, stadium and counter. The main
		// adapter holds all items and is narrowed by its filter, and the meals adapter holds only
		// the BUNDLE items from getMeals.
		mAdapter = new ItemListAdapter(this,mDbHelper, mOnChangeListener, mStadium, mCounter, WidgetUtils.InitializedImageLoader(mContext), false);
		mList.setAdapter(mAdapter);

		mMealsAdapter = new MealsAdapter(mContext, mDbHelper, mOnChangeListener, mStadium, mCounter, WidgetUtils.InitializedImageLoader(mContext));
		mMealsList.setAdapter(mMealsAdapter);

		// Items passed in the intent fill both lists at once, so onResume finds the adapter
		// non-empty and sends no request.
		mAllItems = this.getIntent().getParcelableArrayListExtra("item");
		if(mAllItems != null && mAllItems.size()>0){
			mAdapter.setItems(mAllItems);
			mMealsAdapter.setItems(getMeals(mAllItems));
			mAdapter.notifyDataSetChanged();
			mMealsAdapter.notifyDataSetChanged();
		}
		// A tab is chosen from the counter's setting even with no items. When the intent supplied
		// items, setAvailableItemType then resets the choice to the first type present, in the
		// order food, drink, alcohol, bundle.
		selectFirstScreen();
		if(mAllItems != null && mAllItems.size()>0){
			setAvailableItemType();
		}

		final ImageLoader imageLoader = WidgetUtils.InitializedImageLoader(mContext);
		DisplayImageOptions options = new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.EXACTLY)
		.cacheOnDisc(true)
		.build();
		// The counter's image is loaded with EXACTLY scaling and disk caching.
		imageLoader.displayImage(mCounter.getImageUrl(), ((ImageView)findViewById(R.id.stadium_image)), options);		


		findViewById(R.id.action_cart_btn).setVisibility(View.VISIBLE);

		// Setup Bottom Nav Bar Button
		setupNonRemainingBottomBarButtonsCallbacks(this, R.id.btn_menu);
		setSelectedStateForBottomBarButton(R.id.btn_menu);
	}

	/**
	 * Maps the counter's first-screen setting to a tab. Null, FOOD or any unknown value opens
	 * food; ALCOHOL opens alcohol only when the stadium allows it and falls to food otherwise;
	 * DRINKS opens drinks. The setting spells drinks as DRINKS, while mSelectedFoodType uses
	 * DRINK.
	 */
	public void selectFirstScreen() {
		if( null == mCounter.getFirstScreen() || mCounter.getFirstScreen().equals("FOOD")){
			onFoodClick(null);	
		} else if (mCounter.getFirstScreen().equals("ALCOHOL") && mStadium.isAlcoholEnabled()){
			onAlcoholClick(null);
		} else if (mCounter.getFirstScreen().equals("DRINKS")){
			onDrinkClick(null);			
		} else {
			onFoodClick(null);
		}		
	}

	/**
	 * The navigation button opens the menu, and the cart button or cart layout opens the cart.
	 * Either one closes whatever the slider has open.
	 */
	public void onActionBtnClick(View v){
		if(v.getId() == R.id.action_navigation_btn){
			if(mSlider.isOpen()){
				mSlider.closeMenuOrCart();
			}else {
				mSlider.openMenu();
			}
		} else if(v.getId() == R.id.action_cart_btn || v.getId() == R.id.cart_layout){
			if(mSlider.isOpen()){
				mSlider.closeMenuOrCart();
			}else {
				mSlider.openCart();
			}
		}
	}

	private void getFood(boolean isRefresh){
		// A pull-to-refresh shows its own indicator, so the full-screen spinner appears only for a
		// plain load.
		if(!isRefresh){
			toggleSpinner(View.VISIBLE);
		}
		long stadiumId = 0;
		String action;

		Bundle extras = getIntent().getExtras();
		// Ids are read only when the intent carries extras; otherwise stadiumId stays 0.
		if(!extras.isEmpty()){
			stadiumId = mStadium.getId();
			if(extras.getParcelable("level")!=null){
				mLevelId = ((Level)extras.getParcelable("level")).getId();
			}

			if(mSection != null){
				mSectionId = mSection.getSectionId();
			}
		}

		// Seat-required values 0 and 2 use the vendor path with the counter id, or the stadium's
		// default vendor when there is no counter. Any other value builds the path through level,
		// section and row. Example: stadium 5, counter 12 gives /venues/5/vendors/12/all_items.
		if(mStadium.getSeatRequired() == 0 || mStadium.getSeatRequired() == 2)
			action = String.format("/venues/%d/vendors/%d/all_items", stadiumId,mCounter!=null?mCounter.getId():mStadium.getDefaultVendorId());
		else
			action = String.format("/venues/%d/levels/%d/sections/%d/rows/%d/vendors/%d/all_items", stadiumId, mLevelId, mSectionId, mRow.getRowId(), mCounter.getId());
		Bundle paramsBundle = new Bundle();
		paramsBundle.putString("requestType", "get_all_items");
		paramsBundle.putString("api_key", Preferences.API_KEY);
		// On success the reply is parsed off the main thread by ParseItems. On failure, the
		// retry/cancel dialog shows the reply content.
		WebClient.sendRequestV3(this, "get", action, paramsBundle, new WebClient.ResponseHandler(){

			@Override
			public void onSuccess(String response) {
				new ParseItems().execute(response);
			}

			@Override
			public void onFailure(Throwable e, String content) {
				showErrorDialog(content);			
			}

		});
	}

	/**
	 * A single-method test used by filter; featuredItems supplies one that keeps items shown in
	 * browse.
	 */
	public interface Predicate<T> { boolean apply(T type); }

	/**
	 * Parses the JSON array in doInBackground and applies it to the views in onPostExecute on the
	 * main thread. A null result marks a reply that did not parse.
	 */
	private class ParseItems extends AsyncTask<String, Integer, List<Item>> {
		protected List<Item> doInBackground(String... response) {
			mResponse = response[0];
			List<Item> items = new ArrayList<Item>();
			try{
				GsonBuilder builder = new GsonBuilder();
				// Dates are read as yyyy-MM-dd HH:mm:ss, and a value in another form becomes null
				// instead of failing the whole parse. A new SimpleDateFormat is made for each
				// value, so no formatter instance is shared.
				builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {
					public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
						SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						try {
							return FORMATTER.parse(json.getAsString());
						} catch (ParseException e) {
							return null;
						}
					}
				});

				// MyInteger fields accept numbers sent as strings. An empty string, or text that
				// is not an int, gives MyInteger(0). Example: "42" gives 42, while "" and "4.5"
				// both give 0.
				builder.registerTypeAdapter(MyInteger.class, new JsonDeserializer<MyInteger>() {  
					public MyInteger deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) { 
						try{
							String val;
							val = json.getAsString();
							if(val.length() > 0) return new MyInteger(Integer.parseInt(val));
							return new MyInteger(0);
						}catch(NumberFormatException e){
							return new MyInteger(0);
						}
					}     
				});

				Gson gson = builder.create();
				// The TypeToken keeps the ArrayList<Item> element type, so Gson builds Item
				// objects rather than generic maps.
				Type type = new TypeToken<ArrayList<Item>>(){}.getType();
				items = gson.fromJson(mResponse, type);
			} catch(JsonSyntaxException e){
				if(Preferences.isAppetizeLogEnabled){
					Log.e("APPETIZE_SDK","ParseItems: " + e.toString());
				}
				// a reply that does not parse gets the error dialog in onPostExecute
				return null;
			}
			// Gson yields null for an empty response
			if(items == null) items = new ArrayList<Item>();
			if(Preferences.isAppetizeLogEnabled){
				Log.i("APPETIZE_SDK","Items parsed : " + items.size());
			}
			return items; 
		}

		protected void onPostExecute(List<Item> items) {
			int alcoholic = 0;
			// The spinner is hidden first in every case, including a failed parse.
			toggleSpinner(View.GONE);
			// Both pull indicators are ended before the dialog appears, so neither keeps spinning;
			// the dialog's retry calls getFood(false).
			if(items == null){
				mMealsList.onRefreshComplete();
				mList.onRefreshComplete();
				showErrorDialog(getString(R.string.appetize_error_uncaught));
				return;
			}
			// mAllItems now holds the fresh list read by the tab checks, the featured items and
			// the empty-vendor check.
			mAllItems = (ArrayList<Item>)items;

			// Each item's additional-item count is set from its add-on list, or 0 when that list
			// is null, and alcoholic items are counted. Example: items with three add-ons, an
			// empty list and a null list get counts 3, 0 and 0.
			for(int i=0; i<items.size(); i++){
				if(items.get(i).getAdditionalItems() != null){
					items.get(i).setAdditionalItemCount(items.get(i).getAdditionalItems().size());
				} else {
					items.get(i).setAdditionalItemCount(0);
				}
				if(items.get(i).isAlcohol()) alcoholic++;
			}
			//show alcoholic beverage button if at least 1 item is alcoholic and stadium and vendor allow alcohol
			showAlcoholicBtn((alcoholic > 0 && mStadium.isAlcoholEnabled() && isVendorAlcoholEnabled()));
			mMealsList.onRefreshComplete();
			mList.onRefreshComplete();
			// The filter is reapplied after the new items are set, so the main list shows only the
			// current tab's type.
			mAdapter.setItems((ArrayList<Item>)items);
			mAdapter.notifyDataSetChanged();
			mAdapter.getFilter().filter(mSelectedFoodType);
			mMealsAdapter.setItems(getMeals(items));
			mMealsAdapter.notifyDataSetChanged();

			// The current tab is kept if the new list has that type; otherwise the selection moves
			// to the first type present.
			if(isSelectedItemTypeOnList()){
				selectButton(mSelectedFoodType);
			} else {
				setAvailableItemType();
			}

			// An empty list shows the vendor-closed toast and finishes the activity. The calls
			// after it still run on this pass, because finish does not return early.
			checkIfVendorHasItems();
			refreshRevolvingImageView();

			// initialize tabs again.
			initializeTabs();
			// initializeFoodTab runs last, so its tab visibility and weight sum replace those set
			// by showAlcoholicBtn above.
			initializeFoodTab();
		}
	}

	/**
	 * Null, FOOD and ALL all count as food, and matching ignores case. Any other value counts as
	 * absent, which makes onPostExecute fall back to setAvailableItemType.
	 */
	private boolean isSelectedItemTypeOnList() {
		if(mSelectedFoodType == null || mSelectedFoodType.equalsIgnoreCase("FOOD") || mSelectedFoodType.equalsIgnoreCase("ALL")) return isFoodOnItemList();
		if(mSelectedFoodType.equalsIgnoreCase("DRINK")) return isDrinkOnItemList();
		if(mSelectedFoodType.equalsIgnoreCase("ALCOHOL")) return isAlcoholOnItemList();
		if(mSelectedFoodType.equalsIgnoreCase("BUNDLE")) return isMealOnItemList();
		return false;
	}

	/**
	 * Picks the first type present in the order food, drink, alcohol, bundle and applies it to the
	 * tabs and filter. If none is present, mSelectedFoodType stays null and the screen moves to
	 * the drink builder when mixers are listed, else to merch when merch is listed; with neither,
	 * nothing changes.
	 */
	private void setAvailableItemType() {
		mSelectedFoodType = null;

		if(isFoodOnItemList()) mSelectedFoodType = "FOOD";
		else if(isDrinkOnItemList()) mSelectedFoodType = "DRINK";
		else if(isAlcoholOnItemList()) mSelectedFoodType = "ALCOHOL";
		else if(isMealOnItemList()) mSelectedFoodType = "BUNDLE";

		if(mSelectedFoodType != null){
			selectButton(mSelectedFoodType);
			mAdapter.getFilter().filter(mSelectedFoodType);			
		} else {
			if(isMixerOrMixerBuiltOnTheList()) onBuildDrinkClick();
			else if(isMerchOnTheList()){
				onMerchClick();
			}
		}
	}

	// Meals
	private ArrayList<Item> getMeals(List<Item> items) {
		// Keeps items whose type is exactly BUNDLE, case-sensitive unlike
		// isSelectedItemTypeOnList, in input order. An empty input gives an empty list.
		ArrayList<Item> meals = new ArrayList<Item>();

		for(Item item : items){
			if (item.getType().equals("BUNDLE")) {
				meals.add(item);
			}
		}

		return meals;
	}

	/**
	 * The screen closes only for a list that was loaded and came back empty. A null mAllItems,
	 * meaning nothing has loaded yet, is left alone.
	 */
	public void checkIfVendorHasItems() {
		if (mAllItems != null && mAllItems.size() == 0) {
			Toast.makeText(this, getString(R.string.appetize_vendor_closed), Toast.LENGTH_SHORT).show();      
			finish();
		}
	}

	public void refreshRevolvingImageView() {
		// Nothing happens when the view is missing from the layout or no items are loaded.
		// Otherwise the view is shown only if at least one item is marked for browse, and hidden
		// when none are.
		if(mRevolvingImageView != null && mAllItems != null){
			List<Item> featuredItems = featuredItems(mAllItems); // only items shown in browse
			if(featuredItems != null && featuredItems.size() > 0){
				mRevolvingImageView.updateWithItems(featuredItems);
				mRevolvingImageView.setVisibility(View.VISIBLE);
			} else {
				mRevolvingImageView.setVisibility(View.GONE);
			}
		}   
	}

	/**
	 * Each tab handler stores its type, highlights the tab and narrows the main list with the
	 * adapter filter.
	 */
	public void onFoodClick(View v) {
		mSelectedFoodType = "FOOD";  
		selectButton(mSelectedFoodType);
		mAdapter.getFilter().filter(mSelectedFoodType);
	}

	public void onDrinkClick(View v) {
		mSelectedFoodType = "DRINK";  
		selectButton(mSelectedFoodType);
		mAdapter.getFilter().filter(mSelectedFoodType);
	}

	public void onAlcoholClick(View v) {
		mSelectedFoodType = "ALCOHOL"; 
		selectButton(mSelectedFoodType);
		mAdapter.getFilter().filter(mSelectedFoodType);
	}

	/**
	 * The bundle tab only switches to the meals list and leaves the main adapter's filter as it
	 * was.
	 */
	public void onMealsClick(View v) {
		mSelectedFoodType = "BUNDLE"; 
		selectButton(mSelectedFoodType);
	}

	/**
	 * When shown, alcohol, drinks and food each get weight 1 in a sum of 3. When hidden, the sum
	 * drops to 2, the drinks tab takes the right-end segment background, and a selected alcohol
	 * tab moves the selection to the first available type.
	 */
	private void showAlcoholicBtn(boolean show) {
		if (show) {
			mAlcoholTab.setVisibility(View.VISIBLE);
			mDrinksButtonsLayout.setWeightSum(3);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mAlcoholTab.getLayoutParams();
			params.weight = 1;
			mAlcoholTab.setLayoutParams(params);
			params = (LinearLayout.LayoutParams) mDrinksTab.getLayoutParams();
			params.weight = 1;
			mDrinksTab.setLayoutParams(params);
			params = (LinearLayout.LayoutParams) mFoodTab.getLayoutParams();
			params.weight = 1;
			mFoodTab.setLayoutParams(params);			
		} else {
			mAlcoholTab.setVisibility(View.GONE);
			mDrinksButtonsLayout.setWeightSum(2);

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mDrinksTab.getLayoutParams();
			params.weight = 1;
			mDrinksTab.setLayoutParams(params);
			mDrinksTab.setBackgroundResource(R.drawable.appetize_segmented_control_right);
			params = (LinearLayout.LayoutParams) mFoodTab.getLayoutParams();
			params.weight = 1;
			mFoodTab.setLayoutParams(params);			

			if( mSelectedFoodType != null ){
				if(mSelectedFoodType.equals("ALCOHOL")) setAvailableItemType();
			}
		}
	}

	/**
	 * Highlights one of the four tab buttons with the selected color and state and resets the
	 * other three. FOOD, DRINK and ALCOHOL show the main list container and hide the meals list
	 * and banner; BUNDLE reverses this and shows the banner only when the banner flag is on. Any
	 * other value, including null, changes nothing.
	 */
	private void selectButton(String type){
		if ("FOOD".equals(type)) {
			findViewById(R.id.food_btn).setBackgroundColor(getResources().getColor(R.color.menu_section_selected_color_appetizelibrary));
			findViewById(R.id.drinks_btn).setBackgroundColor(getResources().getColor(R.color.menu_section_normal_color_appetizelibrary));
			findViewById(R.id.alcohol_btn).setBackgroundColor(getResources().getColor(R.color.menu_section_normal_color_appetizelibrary));
			findViewById(R.id.meals_btn).setBackgroundColor(getResources().getColor(R.color.menu_section_normal_color_appetizelibrary));

			findViewById(R.id.food_btn).setSelected(true);
			findViewById(R.id.drinks_btn).setSelected(false);
			findViewById(R.id.alcohol_btn).setSelected(false);
			findViewById(R.id.meals_btn).setSelected(false);

			findViewById(R.id.chase_meal_banner).setVisibility(View.GONE);
			findViewById(R.id.list_container).setVisibility(View.VISIBLE);
			mMealsList.setVisibility(View.GONE);

		} else if ("DRINK".equals(type)) {
			findViewById(R.id.food_btn).setSelected(false);
			findViewById(R.id.drinks_btn).setSelected(true);
			findViewById(R.id.alcohol_btn).setSelected(false);
			findViewById(R.id.meals_btn).setSelected(false);

			findViewById(R.id.food_btn).setBackgroundColor(getResources().getColor(R.color.menu_section_normal_color_appetizelibrary));
			findViewById(R.id.drinks_btn).setBackgroundColor(getResources().getColor(R.color.menu_section_selected_color_appetizelibrary));
			findViewById(R.id.alcohol_btn).setBackgroundColor(getResources().getColor(R.color.menu_section_normal_color_appetizelibrary));
			findViewById(R.id.meals_btn).setBackgroundColor(getResources().getColor(R.color.menu_section_normal_color_appetizelibrary));

			findViewById(R.id.chase_meal_banner).setVisibility(View.GONE);
			findViewById(R.id.list_container).setVisibility(View.VISIBLE);
			mMealsList.setVisibility(View.GONE);

		} else if ("ALCOHOL".equals(type)) {
			findViewById(R.id.food_btn).setBackgroundColor(getResources().getColor(R.color.menu_section_normal_color_appetizelibrary));
			findViewById(R.id.drinks_btn).setBackgroundColor(getResources().getColor(R.color.menu_section_normal_color_appetizelibrary));
			findViewById(R.id.alcohol_btn).setBackgroundColor(getResources().getColor(R.color.menu_section_selected_color_appetizelibrary));
			findViewById(R.id.meals_btn).setBackgroundColor(getResources().getColor(R.color.menu_section_normal_color_appetizelibrary));

			findViewById(R.id.food_btn).setSelected(false);
			findViewById(R.id.drinks_btn).setSelected(false);
			findViewById(R.id.alcohol_btn).setSelected(true);
			findViewById(R.id.meals_btn).setSelected(false);

			findViewById(R.id.chase_meal_banner).setVisibility(View.GONE);
			findViewById(R.id.list_container).setVisibility(View.VISIBLE);
			mMealsList.setVisibility(View.GONE);

		} else if ("BUNDLE".equals(type)) {
			findViewById(R.id.food_btn).setBackgroundColor(getResources().getColor(R.color.menu_section_normal_color_appetizelibrary));
			findViewById(R.id.drinks_btn).setBackgroundColor(getResources().getColor(R.color.menu_section_normal_color_appetizelibrary));
			findViewById(R.id.alcohol_btn).setBackgroundColor(getResources().getColor(R.color.menu_section_normal_color_appetizelibrary));
			findViewById(R.id.meals_btn).setBackgroundColor(getResources().getColor(R.color.menu_section_selected_color_appetizelibrary));

			findViewById(R.id.food_btn).setSelected(false);
			findViewById(R.id.drinks_btn).setSelected(false);
			findViewById(R.id.alcohol_btn).setSelected(false);
			findViewById(R.id.meals_btn).setSelected(true);

			if(Preferences.enableChaseBanners) findViewById(R.id.chase_meal_banner).setVisibility(View.VISIBLE);
			else findViewById(R.id.chase_meal_banner).setVisibility(View.GONE);
			findViewById(R.id.list_container).setVisibility(View.GONE);
			mMealsList.setVisibility(View.VISIBLE);

		}
	}

	private AdapterView.OnItemClickListener mListItemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// One is subtracted from the position before indexing the adapter, so the adapter's
			// first item is taken to be at list position 1.
			Item item = mAdapter.getItem(position-1);
			// Items that cannot show details only give feedback when their status is 0, which
			// triggers the unavailable toast; other taps are ignored.
			if(item.isClickable() && item.canShowDetails()){
				showItemDetailsView(item);
			} else if(item.getStatus() == 0) {
				Toast.makeText(mContext,R.string.appetize_item_unavailable , Toast.LENGTH_SHORT).show();
			}
		}
	};

	private void showItemDetails(Item item) {
		// Same rule as the main list's click handler, used by the meals list and its card dialog.
		if(item.isClickable() && item.canShowDetails()){
			showItemDetailsView(item);
		} else if(item.getStatus() == 0) {
			Toast.makeText(mContext,R.string.appetize_item_unavailable , Toast.LENGTH_SHORT).show();
		}
	}

	private AdapterView.OnItemClickListener mMealsListClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			final Item item = mMealsAdapter.getItem(position-1);
			// With the restriction flag on, a bundle opens directly only for a user of type 2
			// whose stored card is non-empty, is not the text "false", and who passes
			// isChaseCardHolder(). Every other user gets ChaseMealDialog instead.
			if(Preferences.shouldRestrictMealsPurchase && item.getType().equals("BUNDLE")){
				User user = getCurrentUser();
				if (user != null && user.getUserType() == 2 && 
						!TextUtils.isEmpty(getCurrentUser().getCreditCard()) && !user.getCreditCard().equals("false") && user.isChaseCardHolder()) {
					showItemDetails(item);
				} else {
					ChaseMealDialog dialog = new ChaseMealDialog(FoodActivity.this, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									AlertDialog alertDialog = (AlertDialog) dialog;
									if(null != alertDialog){
										// Details open only when CardNumberParser predicts CHASE
										// for the typed number; any other prediction shows a long
										// toast and leaves the item closed.
										String cardToParse = ((TextView) alertDialog.findViewById(R.id.chase_credit_card)).getText().toString();
										if(CardNumberParser.cardNamePrediction(cardToParse).equals("CHASE")){
											showItemDetails(item);
										} else {
											Toast.makeText(mContext, "Typed card is not valid Chase Card", Toast.LENGTH_LONG).show();
										}
									}
								}
							}, 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}) ;
					dialog.show();
				}
			} else {
				showItemDetails(item);
			}
		}
	};

	/**
	 * Merch items open MerchItemDetailsActivity and all others open ItemDetailsActivity. Both
	 * receive this activity's extras plus the counter and the item, and MERCH is set to false
	 * here.
	 */
	private void showItemDetailsView(Item item){
		Intent i;
		if(item.isMerch()){
			i = new Intent(mContext, MerchItemDetailsActivity.class);
		} else {
			i = new Intent(mContext, ItemDetailsActivity.class);
		}
		i.putExtras(this.getIntent().getExtras());
		i.putExtra("requestType", "get_counter_foods");
		i.putExtra("counter", mCounter);
		i.putExtra("item", item);
		i.putExtra("MERCH", false);
		startActivity(i);
	}

	// override super class to add additional view animation
	@Override
	protected void toggleSpinner(int visibility){
		// While loading, the tab strip, nav list, image layout and cart slider are hidden behind
		// the spinner. Hiding the spinner brings them back and fades the main list in; it shows
		// the tab strip unconditionally, so onPostExecute later recomputes that strip through
		// initializeFoodTab.
		if(visibility == View.VISIBLE){
			findViewById(R.id.drinks_buttons).setVisibility(View.GONE);
			mSpinner.setVisibility(View.VISIBLE);
			mNavList.setVisibility(View.GONE);
			findViewById(R.id.imageLayout).setVisibility(View.GONE);
			mCartSlider.getView().setVisibility(View.GONE);
		} else {
			findViewById(R.id.drinks_buttons).setVisibility(View.VISIBLE);
			mSpinner.setVisibility(View.GONE);
			mList.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			mNavList.setVisibility(View.VISIBLE);
			mCartSlider.getView().setVisibility(View.VISIBLE);
			findViewById(R.id.imageLayout).setVisibility(View.VISIBLE);
		}   	
	}

	/**
	 * Retry reloads with the spinner. Cancel cancels the dialog, whose cancel listener finishes
	 * the activity, and the back key does the same.
	 */
	private void showErrorDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.appetize_error);    
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.appetize_retry, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				getFood(false);
			}
		});
		builder.setNegativeButton(R.string.appetize_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		builder.show();
	}

	/**
	 * Besides the list itself, each row's add button is toggled. While disabled it carries
	 * mOnTouchListener, and enabling removes it. Only rows currently laid out are reached, since
	 * getChildCount counts visible children.
	 */
	@Override
	protected void enableDisableMainView(boolean enabled){
		// enable/disable main listview
		mList.setClickable(enabled);
		mList.setFocusable(enabled);
		mList.setFocusableInTouchMode(enabled);
		mList.setEnabled(enabled);

		for(int i=0; i<mList.getChildCount(); i++){
			View v = mList.getChildAt(i);
			View btn_add = v.findViewById(R.id.list_btn_add);
			if(btn_add!=null){
				btn_add.setClickable(enabled);
				btn_add.setOnTouchListener(enabled?null:mOnTouchListener);
			}
		}
	}

	/**
	 * Redraws both lists from their current items without a new request.
	 */
	@Override
	protected void updateScreen(){
		mAdapter.notifyDataSetChanged();
		mMealsAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns a new ArrayList holding the elements the predicate accepts, in iteration order, and
	 * leaves the input unchanged.
	 */
	public static <T> Collection<T> filter(Collection<T> col, Predicate<T> predicate) {
		Collection<T> result = new ArrayList<T>();
		for (T element: col)       
			if(predicate.apply(element)) result.add(element);
		return result;
	}

	private List<Item> featuredItems(List<Item> unfilteredList) {
		Predicate<Item> featItemsPredicate = new Predicate<Item>() {
			@Override
			public boolean apply(Item item){
				return item.showInBrowse();
			}
		};

		// The cast holds because filter builds its result as an ArrayList.
		return (List<Item>) filter(unfilteredList,featItemsPredicate);
	}
}
