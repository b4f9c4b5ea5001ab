/*
 * Shows a counter's drink items under two tabs: a build-your-own view where alcohol items scroll
 * in a gallery, and a list of prebuilt drinks. Items come from the "item" intent extra. When that
 * extra is empty, onResume asks WebService for the counter's items, and a local broadcast receiver
 * hands the JSON reply to a background Gson parse. separateItems splits the items into alcohol and
 * non-alcohol mixer lists and rebinds the gallery, whose selection listener keeps mSelectedItem
 * current for the next-step button. The receiver is registered in onResume and unregistered in
 * onPause, so replies that arrive while paused are not handled.
 */
package com.valberen.android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valberen.android.data.Item;
import com.valberen.android.data.Level;
import com.valberen.android.data.MyInteger;
import com.valberen.android.util.WidgetUtils;
import com.valberen.android.widget.AlcoholAdapter;
import com.valberen.android.widget.ItemListAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class BuildDrinkActivityNew extends MenuCartBaseActivity {

	private String TAG = "BuildDrinkActivityNew";
	private ProgressBar mSpinner;
	/**
	 * Both stay 0 until getItems reads them from the extras, and they are used only in the
	 * seat-required request path.
	 */
	private long mSectionId, mLevelId;
	private LocalBroadcastManager mBroadcastManager;
	private ItemListAdapter mAdapter;
	/**
	 * The alcohol item centred in the gallery, set by SelectListener; it is null until the gallery
	 * reports a selection.
	 */
	private Item mSelectedItem;
	private Gallery mGallery;
	private AlcoholAdapter mAlcoholAdapter;
	/**
	 * Rebuilt on each separateItems call with only "MIXER" items, split by isAlcohol.
	 */
	private ArrayList<Item> mAlcoholItems;
	private ArrayList<Item> mMixerItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mBroadcastManager = LocalBroadcastManager
				.getInstance(getApplicationContext());
		// setContentView happens inside initViews, so view lookups work only after this call.
		initViews();
		initActionBarProxy();
	}

	/**
	 * True when either list has an entry, so alcohol items alone are enough.
	 */
	private boolean isMixersOnList() {
		if ((mMixerItems != null && mMixerItems.size() > 0)
				|| (mAlcoholItems != null && mAlcoholItems.size() > 0)) {
			return true;
		}
		return false;
	}

	/**
	 * Reads mAllItems directly, so it does not depend on separateItems having run.
	 */
	private boolean isPrebuiltOnList() {
		if (mAllItems == null) {
			return false;
		}
		for (int i = 0; i < mAllItems.size(); i++) {
			if (mAllItems.get(i).getType().equals("MIXER_BUILT")) {
				return true;
			}
		}
		return false;
	}

	private void initViews() {
		setContentView(R.layout.appetize_build_drink_new);

		mSpinner = (ProgressBar) findViewById(R.id.spinner);
		mGallery = (Gallery) findViewById(R.id.gallery);

		mAllItems = getIntent().getParcelableArrayListExtra("item");
		// This must precede the tab choice below, because isMixersOnList reads the lists that
		// separateItems builds.
		separateItems(mAllItems);
		findViewById(R.id.action_cart_btn).setVisibility(View.VISIBLE);

		findViewById(R.id.lv).setVisibility(View.GONE);
		findViewById(R.id.alcohol_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.next_step_layout).setVisibility(View.VISIBLE);
		
		// If both kinds are present, the build view opens and both tab buttons show. With one
		// kind, the buttons hide and that view opens. With neither, no branch runs and the
		// build-drink layout set just above stays.
		if (isMixersOnList() && isPrebuiltOnList()) {
			onTabBuildDrinkClick(null);
			findViewById(R.id.drinks_buttons).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.drinks_buttons).setVisibility(View.GONE);
			if (isMixersOnList()) {
				onTabBuildDrinkClick(null);
			} else if (isPrebuiltOnList()) {
				onTabPreBuilt(null);
				preBuiltDrinks(mAllItems);
			}
		}

		findViewById(R.id.tab_build_drink)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Re-splitting rebuilds the gallery adapter, so switching back resets the
						// selection to the middle item.
						separateItems(mAllItems);
						onTabBuildDrinkClick(null);
					}
				});

		findViewById(R.id.tab_pre_built)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						preBuiltDrinks(mAllItems);
						onTabPreBuilt(null);
					}
				});

		findViewById(R.id.btn_next_step)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(BuildDrinkActivityNew.this,
								SelectMixerActivity.class);
						// All original extras are copied first, then "item" is overwritten with
						// the current mAllItems, which may have come from the network.
						intent.putExtras(getIntent().getExtras());
						intent.putExtra("item", mAllItems);
						intent.putExtra("selected_item", mSelectedItem);
						intent.putParcelableArrayListExtra("mixer_item",
								mMixerItems);
						startActivity(intent);
					}
				});

		// set up the bottom bar of the app
		setupNonRemainingBottomBarButtonsCallbacks(this,
				R.id.btn_build_drink);
		setSelectedStateForBottomBarButton(R.id.btn_build_drink);
	}

	private void checkTopTabs(ArrayList<Item> items) {
		ArrayList<Item> prebuiltItems = new ArrayList<Item>();
		if (items != null && items.size() > 0) {
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).getType().equals("MIXER_BUILT")) {
					prebuiltItems.add(items.get(i));
				}
			}
		}
		if (prebuiltItems == null || prebuiltItems.size() == 0) {
			findViewById(R.id.drinks_buttons).setVisibility(View.GONE);
		} else {
			findViewById(R.id.drinks_buttons).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Filters "MIXER_BUILT" items and binds a fresh ItemListAdapter only when at least one is
	 * found; otherwise the list keeps its previous adapter. mAdapter is the adapter that
	 * updateScreen and onResume refresh.
	 */
	private void preBuiltDrinks(ArrayList<Item> items) {
		ListView lv = (ListView) findViewById(R.id.lv);
		ArrayList<Item> prebuiltItems = new ArrayList<Item>();
		if (items != null && items.size() > 0) {
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).getType().equals("MIXER_BUILT")) {
					prebuiltItems.add(items.get(i));
				}
			}
			if (prebuiltItems != null && prebuiltItems.size() > 0) {
				mAdapter = new ItemListAdapter(this, mDbHelper,
						mOnChangeListener, mStadium, mCounter,
						WidgetUtils
								.InitializedImageLoader(getApplicationContext()),
						true);

				lv.setAdapter(mAdapter);

				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int position, long id) {
						Item item = (Item) adapterView.getAdapter().getItem(
								position);
						// Only items that are clickable and can show details open a details
						// screen, chosen by isMerch. Others with status 0 get an unavailable
						// toast, and any other status does nothing.
						if (item.isClickable() && item.canShowDetails()) {
							Intent i = new Intent(
									BuildDrinkActivityNew.this,
									(item.isMerch() ? MerchItemDetailsActivity.class
											: ItemDetailsActivity.class));
							i.putExtras(getIntent().getExtras());
							i.putExtra("requestType", "get_counter_foods");
							i.putExtra("counter", mCounter);
							i.putExtra("item", item);
							i.putExtra("MERCH", false);
							startActivity(i);
						} else if (item.getStatus() == 0) {
							Toast.makeText(BuildDrinkActivityNew.this,
									R.string.appetize_item_unavailable,
									Toast.LENGTH_SHORT).show();
						}
					}
				});
				mAdapter.setItems(prebuiltItems);
			}
		}
	}

	/**
	 * Null or empty input leaves the previous lists and gallery unchanged. Types other than
	 * "MIXER", such as "MIXER_BUILT", go into neither list.
	 */
	private void separateItems(ArrayList<Item> items) {
		if (items != null && items.size() > 0) {
			mAlcoholItems = new ArrayList<Item>();
			mMixerItems = new ArrayList<Item>();
			for (int i = 0; i < items.size(); i++) {
				Item item = items.get(i);
				if ("MIXER".equals(item.getType()) && item.isAlcohol()) {
					mAlcoholItems.add(item);
				} else if ("MIXER".equals(item.getType()) && !item.isAlcohol()) {
					mMixerItems.add(item);
				}
			}
			mAlcoholAdapter = new AlcoholAdapter(this, R.id.price,
					mAlcoholItems, WidgetUtils
							.InitializedImageLoader(getApplicationContext()));
			mGallery.setAdapter(mAlcoholAdapter);
			mGallery.setOnItemSelectedListener(new SelectListener(this));
			// Starts on the middle item: 5 alcohol items select index 2, 4 select index 2, and 0
			// select index 0.
			mGallery.setSelection(mAlcoholItems.size() / 2);
		}
	}

	/**
	 * Enlarges the centred gallery cell and returns the previously centred cell to normal size.
	 */
	private class SelectListener implements AdapterView.OnItemSelectedListener {

		private Animation grow = null;
		private View lastView = null;

		public SelectListener(Context c) {
			grow = AnimationUtils.loadAnimation(c, R.anim.appetize_grow);
		}

		public void onItemSelected(AdapterView<?> parent, final View v,
				int position, long id) {
			try {
				// Failures here are swallowed, so a problem with the old cell does not stop the
				// new cell from being highlighted.
				if (null != lastView) {
					lastView.findViewById(R.id.cover_page).setLayoutParams(
							new RelativeLayout.LayoutParams(
									(int) getResources().getDimension(
											R.dimen.appetize_gallery_item_width),
									(int) getResources()
											.getDimension(
													R.dimen.appetize_gallery_item_height)));
					lastView.findViewById(R.id.cover_page).clearAnimation();
				}
			} catch (Exception e) {
			}

			try {
				// The cell is resized to the 2x dimensions before the grow animation starts on it.
				v.findViewById(R.id.cover_page).setLayoutParams(
						new RelativeLayout.LayoutParams(
								(int) getResources()
										.getDimension(
												R.dimen.appetize_gallery_item_width_2x),
								(int) getResources()
										.getDimension(
												R.dimen.appetize_gallery_item_height_2x)));
				v.findViewById(R.id.cover_page).startAnimation(grow);
			} catch (Exception e) {
				e.getStackTrace();
			}
			// Remembered so the next selection can shrink it back.
			lastView = v;
			((TextView) findViewById(R.id.alcohol_name)).setText(mAlcoholItems
					.get(position).getName());
			((TextView) findViewById(R.id.alcohol_price)).setText("$"
					+ mAlcoholItems.get(position).getCost());
			// The position indexes mAlcoholItems, the same list the gallery adapter was built
			// from, so the two stay aligned.
			mSelectedItem = mAlcoholItems.get(position);
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	/**
	 * The View argument is not read, so the code calls it with null.
	 */
	private void onTabBuildDrinkClick(View v) {
		findViewById(R.id.lv).setVisibility(View.GONE);
		findViewById(R.id.alcohol_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.next_step_layout).setVisibility(View.VISIBLE);
		selectTopButton(R.id.tab_build_drink);
	}

	private void onTabPreBuilt(View v) {
		findViewById(R.id.lv).setVisibility(View.VISIBLE);
		findViewById(R.id.alcohol_layout).setVisibility(View.GONE);
		findViewById(R.id.next_step_layout).setVisibility(View.GONE);
		selectTopButton(R.id.tab_pre_built);
	}

	/**
	 * An id that matches neither tab changes nothing.
	 */
	private void selectTopButton(int buttonId) {
		if (R.id.tab_build_drink == buttonId) {

			findViewById(R.id.tab_build_drink).setBackgroundColor(
					getResources().getColor(
							R.color.menu_section_selected_color_appetizelibrary));
			findViewById(R.id.tab_pre_built).setBackgroundColor(
					getResources().getColor(
							R.color.menu_section_normal_color_appetizelibrary));
			findViewById(R.id.tab_build_drink).setSelected(true);
			findViewById(R.id.tab_pre_built).setSelected(false);
		} else if (R.id.tab_pre_built == buttonId) {
			findViewById(R.id.tab_pre_built).setBackgroundColor(
					getResources().getColor(
							R.color.menu_section_selected_color_appetizelibrary));
			findViewById(R.id.tab_build_drink).setBackgroundColor(
					getResources().getColor(
							R.color.menu_section_normal_color_appetizelibrary));
			findViewById(R.id.tab_pre_built).setSelected(true);
			findViewById(R.id.tab_build_drink).setSelected(false);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Listens for the action "get_all_items", the same string getItems sends as requestType.
		mBroadcastManager.registerReceiver(mReceiver, new IntentFilter(
				"get_all_items"));

		// The fetch runs only when the intent carried no items, and it repeats on every resume
		// while that stays true.
		ArrayList<Item> items = getIntent().getParcelableArrayListExtra("item");
		if (items == null || items.size() == 0)
			getItems(false);

		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		initializeTabs();
	}

	private void initializeTabs() {
		findViewById(R.id.btn_layout).setVisibility(View.VISIBLE);
		setupBottomBarButton();
	}

	@Override
	protected void onPause() {
		super.onPause();

		mBroadcastManager.unregisterReceiver(mReceiver);
	}

	/**
	 * Callers here always pass false, so the spinner is shown before each request.
	 */
	private void getItems(boolean isRefresh) {

		if (!isRefresh) {
			toggleSpinner(View.VISIBLE);
		}

		long stadiumId = 0;

		Bundle extras = getIntent().getExtras();

		// read the stadium, level and section ids when extras were passed
		if (!extras.isEmpty()) {
			// If the extras are empty, stadiumId stays 0 in the request path.
			stadiumId = mStadium.getId();

			// Without a "level" parcel, mLevelId keeps its earlier value, which starts at 0.
			if (extras.getParcelable("level") != null)
				mLevelId = ((Level) extras.getParcelable("level")).getId();

			if (mSection != null)
				mSectionId = mSection.getSectionId();

		}

		String action = null;
		// get all items from the counter
		if (mStadium.getSeatRequired() != 0
				&& mStadium.getSeatRequired() != 2)
			action = String
					.format("/stadiums/%d/levels/%d/sections/%d/counters/%d/all_items",
							stadiumId, mLevelId, mSectionId,
							mCounter.getId());
		else
			action = String.format("/stadiums/%d/counters/%d/all_items",
					stadiumId, mCounter.getId());

		// The reply does not come back here; it arrives as a local broadcast handled by mReceiver.
		Intent intent = new Intent(this, WebService.class);
		intent.setAction(action);
		intent.putExtra("requestType", "get_all_items");
		intent.putExtra("api_key", Preferences.API_KEY);
		startService(intent);
	}

	/**
	 * An empty bundle is ignored, and "error" is checked before "response", so a bundle with both
	 * shows the error.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Bundle data = intent.getExtras();

			if (!data.isEmpty()) {

				// error
				if (data.containsKey("error")) {

					String msg = data.getString("error");
					showErrorDialog(msg);
				}
				// successful response
				else if (data.containsKey("response")) {

					String response = data.getString("response");
					// parse the response in the background
					new ParseItems().execute(response);
				}
			}
		}
	};

	// Asynchronous Task which parses the response.
	private class ParseItems extends AsyncTask<String, Integer, ArrayList<Item>> {

		/**
		 * On malformed JSON, the exception is caught and the empty list created above is returned.
		 */
		protected ArrayList<Item> doInBackground(String... response) {

			String reply = response[0];
			ArrayList<Item> items = new ArrayList<Item>();

			try {

				// configure the converter to parse the string to Item object
				GsonBuilder builder = new GsonBuilder();
				builder.registerTypeAdapter(Date.class,
						new JsonDeserializer<Date>() {
							@Override
							public Date deserialize(JsonElement json,
									Type typeOfT,
									JsonDeserializationContext context) {

								// A new formatter is built for each value. A string that does not
								// match the pattern yields a null date instead of failing the
								// whole parse.
								SimpleDateFormat FORMATTER = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm:ss");
								try {
									return FORMATTER.parse(json.getAsString());
								} catch (ParseException e) {
									return null;
								}
							}
						});

				// "12" becomes 12, while "" and a non-numeric string such as "abc" both become 0.
				builder.registerTypeAdapter(MyInteger.class,
						new JsonDeserializer<MyInteger>() {
							@Override
							public MyInteger deserialize(JsonElement json,
									Type typeOfT,
									JsonDeserializationContext context) {
								try {
									String val = json.getAsString();
									if (val.length() > 0)
										return new MyInteger(Integer
												.parseInt(val));
									else
										return new MyInteger(0);

								} catch (NumberFormatException e) {
									return new MyInteger(0);
								}
							}
						});

				Gson gson = builder.create();

				Type type = new TypeToken<ArrayList<Item>>() {
				}.getType();

				// Gson returns null for an empty reply, which the check below turns into an empty
				// list.
				items = gson.fromJson(reply, type);

			} catch (JsonSyntaxException e) {
			}

			// Gson yields null for an empty response
			if (items == null)
				items = new ArrayList<Item>();

			if (Preferences.isAppetizeLogEnabled)
				Log.i("APPETIZE_SDK", "Parsed Items: " + items.size());

			return items;
		}

		/**
		 * Runs on the UI thread. It replaces mAllItems and rebuilds the gallery, but the prebuilt
		 * list picks up the new items only when its tab is next tapped.
		 */
		protected void onPostExecute(ArrayList<Item> items) {
			toggleSpinner(View.GONE);
			mAllItems = items;
			separateItems(mAllItems);
		}
	}

	/**
	 * Either button closes the slider when it is open. Otherwise the navigation button opens the
	 * menu, and the cart button or cart layout opens the cart.
	 */
	public void onActionBtnClick(View v) {
		if (v.getId() == R.id.action_navigation_btn) {
			if (mSlider.isOpen()) {
				mSlider.closeMenuOrCart();
			} else {
				mSlider.openMenu();
			}
		} else if (v.getId() == R.id.action_cart_btn
				|| v.getId() == R.id.cart_layout) {
			if (mSlider.isOpen()) {
				mSlider.closeMenuOrCart();
			} else {
				mSlider.openCart();
			}
		}
	}

	/**
	 * Retry reissues the request. Cancel, or dismissing with back, triggers the cancel listener,
	 * which closes the activity.
	 */
	private void showErrorDialog(String msg) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.appetize_error);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.appetize_retry,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						getItems(false);
					}
				});
		builder.setNegativeButton(R.string.appetize_cancel,
				new DialogInterface.OnClickListener() {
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

	@Override
	protected void updateScreen() {
		if (mAdapter != null)
			mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void enableDisableMainView(boolean enable) {
	}

	@Override
	protected void toggleSpinner(int visibility) {
		if (visibility == View.VISIBLE) {
			mSpinner.setVisibility(View.VISIBLE);
			mNavList.setVisibility(View.GONE);
			mCartSlider.getView().setVisibility(View.GONE);
			findViewById(R.id.gallery).setVisibility(View.GONE);
			findViewById(R.id.next_step_layout).setVisibility(View.GONE);

		} else {
			mSpinner.setVisibility(View.GONE);
			findViewById(R.id.gallery).setVisibility(View.VISIBLE);
			mNavList.setVisibility(View.VISIBLE);
			mCartSlider.getView().setVisibility(View.VISIBLE);
			findViewById(R.id.next_step_layout).setVisibility(View.VISIBLE);
		}
	}
}
