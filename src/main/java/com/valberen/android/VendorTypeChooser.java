/*
 * Shows the vendors for a venue passed in the launching intent and sends the user on to a browse
 * or food screen for the vendor that is picked or chosen automatically. Each resume builds a fresh
 * adapter and calls getCounters, which checks that the venue is open and picks the request by its
 * seat-required value: 1 asks for the counters of the saved section and row, and any other value
 * asks for the venue's default vendor. The reply goes to the ParseCounters task, which reads one
 * vendor object when the value is 0 or 2 and a list otherwise. Its onPostExecute either forwards
 * straight to the next screen and finishes, or fills the list when there is more than one vendor.
 * A ViewSwitcher flips between a progress layout and the list layout, and failures show dialogs
 * that retry or close the activity.
 */
package com.valberen.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.valberen.android.data.CartInfo;
import com.valberen.android.data.Counter;
import com.valberen.android.data.Level;
import com.valberen.android.data.RowNew;
import com.valberen.android.data.SeatInfo;
import com.valberen.android.data.SeatNew;
import com.valberen.android.data.SectionNew;
import com.valberen.android.data.Stadium;
import com.valberen.android.http.Request;
import com.valberen.android.http.WebClient;
import com.valberen.android.util.ErrorDialog;
import com.valberen.android.util.WidgetUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the item click listener itself, so taps on the vendor list arrive in onItemClick
 * below.
 */
public class VendorTypeChooser extends MenuBaseActivity implements
		AdapterView.OnItemClickListener {

	private static final String TAG = "MSGAPPETIZ";
	private CountersListAdapter mAdapter;
	private ViewSwitcher progressButtonsViewSwitcher;
	private ListView countersListView;
	/**
	 * Both proxies are read from the intent extras in setContentViewWithNavIfRequired and stay
	 * null when the launcher passed none; menuProxy is consulted again for options menu
	 * selections.
	 */
	private MenuProxy menuProxy;
	private OnBackPressProxy onBackPressProxy;
	private Context mContext;
	/**
	 * These typefaces stay null when the named asset is not available, and getView then leaves the
	 * row's default typeface in place.
	 */
	private Typeface lightFont;
	private Typeface boldFont;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Must run before the findViewById call below, since the switcher only exists once the
		// layout is set.
		setContentViewWithNavIfRequired(R.layout.appetize_vendor_type_chooser);
		initActionBarProxy();

		progressButtonsViewSwitcher = (ViewSwitcher) findViewById(R.id.vendorTypeProgressBarButtonsSwitcher);

		mContext = getApplicationContext();
		if (AppUtil.isFontAvailable(mContext,
				Preferences.vendorChooserCustomFontLight)) {
			lightFont = Typeface.createFromAsset(getAssets(),
					"fonts/" + Preferences.vendorChooserCustomFontLight);
		}

		if (AppUtil.isFontAvailable(mContext,
				Preferences.vendorChooserCustomFontBold)) {
			boldFont = Typeface.createFromAsset(getAssets(),
					"fonts/" + Preferences.vendorChooserCustomFontBold);
		}

	}

	/**
	 * Chooses one of three ways to set the layout. A menu proxy takes precedence and gets the
	 * styled support action bar. A back-press proxy alone gets a custom action bar with a close
	 * button. Without either, the layout's own title bar shows the activity title. In the first
	 * two modes the layout's own action bar view is hidden.
	 */
	public void setContentViewWithNavIfRequired(int layoutId) {

		Bundle extras = getIntent().getExtras();
		if (extras != null && !extras.isEmpty()) {
			menuProxy = (MenuProxy) extras.getSerializable("INTENT_PROXY_PARAM");
			onBackPressProxy = (OnBackPressProxy) extras
					.getSerializable("on_back_proxy_intent");
			if (menuProxy != null) {
				menuProxy.setContentViewWithNavigation(this, layoutId);
				// Records the chosen mode in the inherited status field; in the back-press branch
				// below it is set only when a support action bar exists.
				mActionBarStatus = MENU_PROXY;
				ActionBar ab = getSupportActionBar();
				if (ab != null) {
					ab.show();
					ab.setDisplayHomeAsUpEnabled(true);
					ab.setDisplayShowHomeEnabled(true);
					ab.setBackgroundDrawable(getResources().getDrawable(
							R.color.action_bar_color_appetizelibrary));
					findViewById(R.id.actionbar).setVisibility(View.GONE);
					// setTitle takes a CharSequence, so the title colour is applied as a span over
					// the whole title, from index 0 to its length.
					Spannable actionBarTitle = new SpannableString(getTitle());
					actionBarTitle.setSpan(new ForegroundColorSpan(
							getResources().getColor(
									R.color.action_bar_text_color_appetizelibrary)), 0,
							actionBarTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					ab.setTitle(actionBarTitle);
				}
			} else if (onBackPressProxy != null) {
				setContentView(layoutId);
				ActionBar ab = getSupportActionBar();
				if (ab != null) {
					mActionBarStatus = ON_BACK_PRESS_PROXY;
					ab.show();
					findViewById(R.id.actionbar).setVisibility(View.GONE);
					ab.setDisplayShowCustomEnabled(true);
					ab.setCustomView(R.layout.appetize_custom_action_bar);
					ab.setDisplayShowHomeEnabled(false);
					ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
					findViewById(R.id.close).setOnClickListener(
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// The proxy is told about the close first, then the normal
									// back handling runs.
									onBackPressProxy
											.OnBackPress(VendorTypeChooser.this);
									onBackPressed();
								}
							});
				}
			} else {
				super.setContentView(layoutId);
				((TextView) findViewById(R.id.appetize_actionbar_title))
						.setText(getTitle());
			}
		} else {
			super.setContentView(layoutId);
			((TextView) findViewById(R.id.appetize_actionbar_title))
					.setText(getTitle());
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// The proxy gets the first chance at the item, and only when it reports it unhandled does
		// the base class see it.
		if (menuProxy != null) {
			if (menuProxy.handleOptionsItemSelected(this, item)) {
				return true;
			}
		}

		return super.onOptionsItemSelected(item);

	}

	@Override
	protected void updateScreen() {

	}

	@Override
	protected void toggleSpinner(int visible) {

	}

	@Override
	protected void enableDisableMainView(boolean status) {

	}

	/**
	 * Holds the vendors shown in the list and binds each one to a row, reusing recycled rows
	 * through a ViewHolder kept in the row's tag.
	 */
	public class CountersListAdapter extends BaseAdapter {
		ArrayList<Counter> counterArrayList = null;
		Context mContext;
		LayoutInflater mInflater;

		public CountersListAdapter(Context context) {
			super();
			counterArrayList = new ArrayList<Counter>();
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		public void add(Counter counter) {
			counterArrayList.add(counter);
		}

		public void add(int position, Counter counter) {
			counterArrayList.add(position, counter);
		}

		public void addAll(List<Counter> counters) {
			counterArrayList.addAll(counters);
		}

		public void addAll(int position, ArrayList<Counter> counters) {
			counterArrayList.addAll(position, counters);
		}

		public int getCount() {
			return counterArrayList.size();
		}

		/**
		 * Clears the old list before replacing the reference, so the caller must pass a different
		 * list object; onPostExecute passes a fresh copy for this reason.
		 */
		public void setItems(ArrayList<Counter> counters) {
			if (counterArrayList != null) {
				counterArrayList.clear();
			}
			counterArrayList = counters;
		}

		public Counter getItem(int position) {
			return counterArrayList.get(position);
		}

		public long getItemId(int position) {
			// The row position doubles as the item id.
			return position;
		}

		/**
		 * Caches the row's child views once per inflated row, so rebinding a recycled row skips
		 * the view lookups.
		 */
		private class ViewHolder {
			ImageView vendorImage;
			TextView vendorNameTextView;
			TextView transportTypeTextView;
			TextView infoTextView;

			public ViewHolder(View row) {
				vendorImage = (ImageView) row.findViewById(R.id.vendorImage);
				vendorNameTextView = (TextView) row
						.findViewById(R.id.vendorName);
				transportTypeTextView = (TextView) row
						.findViewById(R.id.transportType);
				infoTextView = (TextView) row.findViewById(R.id.infoTextView);
			}
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View row = convertView;
			ViewHolder holder = null;
			// Fonts are applied only when a row is first inflated, since a recycled row keeps the
			// typefaces it already has.
			if (row == null) {
				row = mInflater.inflate(R.layout.appetize_vendor_row, parent,
						false);
				holder = new ViewHolder(row);
				row.setTag(holder);
				TextView textView = (TextView) row.findViewById(R.id.vendorName);
				if (boldFont != null) {
					textView.setTypeface(boldFont);
				}
				textView = (TextView) row.findViewById(R.id.transportType);
				if (lightFont != null) {
					textView.setTypeface(lightFont);
				}
			} else {
				holder = (ViewHolder) row.getTag();
			}

			Counter vendorToDisplay = counterArrayList.get(position);

			// Only these two delivery values set the description; for any other value the
			// transport text view is left unchanged.
			if (vendorToDisplay.deliveryType().equals("DELIVERY")) {
				holder.transportTypeTextView
						.setText(getString(R.string.appetize_vendor_delivery_description));
			} else if (vendorToDisplay.deliveryType().equals("PICKUP")) {
				holder.transportTypeTextView
						.setText(getString(R.string.appetize_vendor_pickup_description));
			}

			holder.vendorNameTextView.setText(vendorToDisplay.getName());
			holder.infoTextView.setText(vendorToDisplay.getAdditionalInfo());

			// Without an image URL no load starts and the image view keeps whatever it was
			// showing.
			if (counterArrayList.get(position).getImageUrl() != null) {
				WidgetUtils.InitializedImageLoader(getApplicationContext())
						.displayImage(getItem(position).getImageUrl(),
								holder.vendorImage,
								WidgetUtils.defaultDisplayImageOptions());

			}
			return row;

		}
	}

	@Override
	protected void onResume() {

		super.onResume();
		setupVenueViews(stadiumFromExtras());
		// A new adapter is created on every resume, so the list starts empty and is fetched again
		// each time the screen returns to the foreground.
		mAdapter = new CountersListAdapter(this);
		countersListView = (ListView) findViewById(R.id.vendor_list);
		countersListView.setAdapter(mAdapter);
		countersListView.setOnItemClickListener(this);
		getCounters();

	}

	/**
	 * Move to menu activity
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

		Counter counter = mAdapter.getItem(position);

		// The stored items and the cart are emptied before a vendor is opened, so the cart starts
		// empty for the chosen vendor.
		clearItemsInDatabase();

		if (Preferences.isSaveSeatEnabled) {
			SaveSeatInfo();
		}

		Intent i;
		// Merchandise vendors open the browse screen; every other vendor type opens the food
		// screen.
		if (counter.getVendorType() == Counter.VendorTypeMerch) {
			i = new Intent(this, BrowseActivity.class);

		} else {
			i = new Intent(this, FoodActivity.class);

		}

		// Unless the seat-required value is 2, all launch extras, including level, section, row
		// and seat, are forwarded; with 2 only the stadium goes along.
		if (stadiumFromExtras().getSeatRequired() != 2) {
			i.putExtras(getIntent().getExtras());
		} else {
			i.putExtra("stadium", stadiumFromExtras());
		}
		i.putExtra("counter", counter);
		startActivity(i);

	}

	private void clearItemsInDatabase() {
		mDbHelper.deleteAll("items");
		mDbHelper.deleteAll("additems");
		CartInfo.clearCartInfoInstance();
	}

	/**
	 * Saves the seat only when all five parcelables are present in the intent; if any is missing
	 * nothing is stored.
	 */
	private void SaveSeatInfo() {
		Intent intent = getIntent();
		Stadium stadium = intent.getParcelableExtra("stadium");
		Level level = intent.getParcelableExtra("level");
		SectionNew section = intent.getParcelableExtra("section");
		RowNew row = intent.getParcelableExtra("row");
		SeatNew seat = intent.getParcelableExtra("seat");
		if (stadium != null && level != null && section != null && row != null
				&& seat != null) {
			SeatInfo.SaveSeatInfo(stadium, level, section, row, seat,
					getApplicationContext());
		}
	}

	/**
	 * Returns null when the intent has no extras or they are empty.
	 */
	private Level levelFromExtras() {
		Bundle extras = getIntent().getExtras();
		if (extras != null && !extras.isEmpty()) {
			return extras.getParcelable("level");
		}
		return null;
	}

	private Stadium stadiumFromExtras() {
		Bundle extras = getIntent().getExtras();
		if (extras != null && !extras.isEmpty()) {
			return extras.getParcelable("stadium");
		}
		return null;
	}

	private void setupVenueViews(Stadium stadium) {
	}

	/**
	 * Parses the server reply off the main thread and, back on the main thread, decides whether to
	 * show the list or skip straight to a vendor.
	 */
	private class ParseCounters extends AsyncTask<String, Integer, List<Counter>> {

		protected List<Counter> doInBackground(String... response) {
			String reply = response[0];
			Gson gson;
			GsonBuilder builder = new GsonBuilder();
			// Date fields in the reply are read with this pattern, for example "2020-01-31
			// 18:30:00".
			builder.setDateFormat("yyyy-MM-dd HH:mm:ss");
			gson = builder.create();
			Type type = null;
			// Seat-required 0 and 2 use the default vendor request, whose reply is one object, so
			// the token matches that shape.
			if (stadiumFromExtras().getSeatRequired() == 0
					|| stadiumFromExtras().getSeatRequired() == 2) {

				/**
				 * the default vendor comes as a single object, not a list
				 */

				type = new TypeToken<Counter>() {
				}.getType();
			} else {
				type = new TypeToken<List<Counter>>() {
				}.getType();
			}

			List<Counter> list = null;
			try {
				if (stadiumFromExtras().getSeatRequired() == 0
						|| stadiumFromExtras().getSeatRequired() == 2) {
					Counter counter = gson.fromJson(reply, type);
					list = new ArrayList<Counter>();
					// A null or blank reply parses to no vendor, which leaves the list empty.
					if (counter != null) {
						list.add(counter);
					}
				} else {
					list = gson.fromJson(reply, type);
				}
			} catch (JsonSyntaxException e) {
				if(Preferences.isAppetizeLogEnabled){
				  Log.e("APPETIZE_SDK", "Parse Counters " + e.toString());
				}
			}
			if(Preferences.isAppetizeLogEnabled) {
			  Log.i("APPETIZE_SDK", "Parsed Vendors " + (list == null ? 0 : list.size()));
			}

			return list;
		}

		protected void onPostExecute(List<Counter> list) {
			// Example: with seat-required 1 and three vendors the list is shown; with one vendor
			// that vendor opens at once; with 0 or 2 the single default vendor always opens at
			// once.
			if (list != null && !list.isEmpty()) {
				Counter defaultCounter = null;
				if (stadiumFromExtras().getSeatRequired() == 0
						|| stadiumFromExtras().getSeatRequired() == 2) {
					defaultCounter = list.get(0);
					Intent i;
					if (defaultCounter.getVendorType() == Counter.VendorTypeMerch) {
						i = new Intent(VendorTypeChooser.this,
								BrowseActivity.class);

					} else {
						i = new Intent(VendorTypeChooser.this,
								FoodActivity.class);

					}

					// Only the stadium is forwarded on this path, matching the seat-required 2
					// case in onItemClick.
					i.putExtra("stadium", stadiumFromExtras());
					i.putExtra("counter", defaultCounter);
					startActivity(i);
					// Passing 0 and 0 right after the start suppresses the transition animation, so
					// the skipped chooser does not flash on screen.
					overridePendingTransition(0, 0);
					finish();

				} else {
					if (list.size() > 1) {
						mAdapter.setItems(new ArrayList<Counter>(list));
						mAdapter.notifyDataSetChanged();
					} else {
						defaultCounter = list.get(0);
						Intent i;
						if (defaultCounter.getVendorType() == Counter.VendorTypeMerch) {
							i = new Intent(VendorTypeChooser.this,
									BrowseActivity.class);

						} else {
							i = new Intent(VendorTypeChooser.this,
									FoodActivity.class);

						}
						// All launch extras are copied first, then the stadium and chosen vendor
						// are put on top.
						i.putExtras(getIntent().getExtras());
						i.putExtra("stadium", stadiumFromExtras());
						i.putExtra("counter", defaultCounter);
						startActivity(i);
						finish();
					}
				}
				// Switches the switcher to the list layout; this also runs after finish has been
				// called.
				hideProgressIndicator();
			} else {
				// Reached for a null or empty result; confirming the dialog closes the activity.
				CharSequence title = getText(R.string.appetize_mobile_order_closed_title);
				ErrorDialog
						.showOkDialog(
								VendorTypeChooser.this,
								title,
								getResources()
										.getString(
												R.string.appetize_vendor_type_server_no_vendors_error_text),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										VendorTypeChooser.this.finish();
									}
								});
			}
		}
	}

	private void showProgressIndicator() {
		// The check makes repeated calls harmless: the switcher moves only when the progress
		// layout is not already showing.
		if (progressButtonsViewSwitcher.getCurrentView().getId() != R.id.vendorTypeProgressLayout) {
			progressButtonsViewSwitcher.showPrevious();
		}
	}

	private void hideProgressIndicator() {
		// Likewise moves only when the button layout is not already showing.
		if (progressButtonsViewSwitcher.getCurrentView().getId() != R.id.vendorTypeButtonLayout) {
			progressButtonsViewSwitcher.showNext();
		}
	}

	/**
	 * Shows the progress layout first, then requests vendors only for a venue that is present and
	 * has an open value above zero; otherwise the no-vendors dialog is shown.
	 */
	private void getCounters() {

		showProgressIndicator();
		if (stadiumFromExtras() != null && stadiumFromExtras().getIsOpen() > 0) {

			String path;

			Bundle params = Request.paramsBundleWithApiKey();

			if (stadiumFromExtras().getSeatRequired() == 1) {
				// seat is required: load the counters for the saved section
				// and row
				SectionNew section = AppUtil.getSection(mDbHelper);
				RowNew row = AppUtil.getRow(mDbHelper);
				path = Request.pathForCounters(stadiumFromExtras(),
						levelFromExtras(), section, row);

				// On success the raw reply is handed to a new ParseCounters task; a task can run
				// only once, so each reply needs a new instance.
				WebClient.sendRequestV3(this, "get", path, params,
						new WebClient.ResponseHandler() {

							public void onSuccess(String response) {

								new ParseCounters().execute(response);

							}

							public void onFailure(Throwable e, String content) {
								showErrorDialog(content);

							}
						});

			} else {
				// otherwise the venue's default vendor path is used
				path = String.format("/venues/%d/vendors/%d",
						stadiumFromExtras().getId(), stadiumFromExtras()
								.getDefaultVendorId());
				WebClient.sendRequestV3(this, "get", path, params,
						new WebClient.ResponseHandler() {

							public void onSuccess(String response) {

								new ParseCounters().execute(response);

							}

							// A failed request shows the error dialog, whose retry option calls
							// getCounters again.
							public void onFailure(Throwable e, String content) {
								showErrorDialog(content);

							}
						});

			}

		} else {
			CharSequence title = getText(R.string.appetize_mobile_order_closed_title);
			ErrorDialog
					.showOkDialog(
							VendorTypeChooser.this,
							title,
							getResources()
									.getString(
											R.string.appetize_vendor_type_server_no_vendors_error_text),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									VendorTypeChooser.this.finish();
								}
							});
		}

	}

	/**
	 * The first listener retries by calling getCounters again, which shows the progress layout
	 * once more; the second closes the activity.
	 */
	private void showErrorDialog(String msg) {
		ErrorDialog.showErrorDialog(this, msg,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						getCounters();

					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						VendorTypeChooser.this.finish();
					}
				});
	}

}
