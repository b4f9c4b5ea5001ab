/*
 * Runs the screen where a customer builds a mixed drink from the alcohol item passed in the
 * intent, choosing one mixer and any number of garnishes from pop-up list dialogs. Each choice
 * updates the mixer or garnish state fields and recomputes the total on the add-order button
 * through calculateCost. Adding to the cart takes a fixed path: a mixer must be chosen, then an
 * age check or consent dialog, then checkBeforeAddToCart applies the drink limit. It then writes
 * the alcohol and mixer rows, each with its selected garnishes, through mDbHelper and closes the
 * screen. Garnish state lives in two lists that the garnish dialog, the delete buttons and
 * updateView all read and change.
 */
package com.valberen.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valberen.android.data.AdditionalItem;
import com.valberen.android.data.Item;
import com.valberen.android.util.ErrorDialog;
import com.valberen.android.util.Money;
import com.valberen.android.util.WidgetUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class SelectMixerActivity extends MenuCartBaseActivity {
	private String TAG = "SelectMixerActivity";
	private DisplayImageOptions mImageOptions;
	/**
	 * Null until a mixer row is clicked; calculateCost adds the mixer's cost only once this is
	 * set.
	 */
	private Item mMixerItem;
	private Item mAlcoholItem;
	private ArrayList<Item> mMixerItems;
	/**
	 * Garnishes the user has picked, in the order picked; their costs are added to the total and
	 * they are stored with the alcohol row.
	 */
	private ArrayList<AdditionalItem> mSelectedGarnishes;
	/**
	 * Garnishes still offered in the garnish dialog; a garnish is in exactly one of the two lists
	 * at a time.
	 */
	private ArrayList<AdditionalItem> mUnselectedGarnishes;
	/**
	 * Set to true only by a click on a mixer row and never reset, so choosing another mixer just
	 * replaces mMixerItem.
	 */
	private boolean mMixerSelected = false;
	/**
	 * Application context, used for the shared-preference reads and writes behind the per-event
	 * drink limit.
	 */
	private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// While a mixer icon loads, the blank bottle image is shown in its place.
		mImageOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.appetize_blank_bottle)
		.imageScaleType(ImageScaleType.EXACTLY)
		.build();
		mContext = this.getApplicationContext();
		mAllItems = getIntent().getParcelableArrayListExtra("item");
		// Must be present, because initViews and every cost calculation read this item without a
		// null check.
		mAlcoholItem =  getIntent().getParcelableExtra("selected_item");
		mMixerItems = getIntent().getParcelableArrayListExtra("mixer_item");
		mSelectedGarnishes = new ArrayList<AdditionalItem>();
		// This is the alcohol item's own list, not a copy, so moving garnishes between lists
		// changes the item's list until addToCart replaces it with mSelectedGarnishes.
		mUnselectedGarnishes = mAlcoholItem.getAdditionalItems();
		// Must run after the extras are read, since the views are filled from mAlcoholItem.
		initViews();
		initActionBarProxy();
	}

	/**
	 * Calls from the base class do nothing on this screen.
	 */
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
		// The layout must be set before any findViewById call below. Of the garnish areas, only
		// the add-garnish row starts out visible; the others wait for updateView.
		setContentView(R.layout.appetize_select_mixer);
		findViewById(R.id.action_cart_btn).setVisibility(View.VISIBLE);
		findViewById(R.id.add_garnish_layout).setVisibility(View.VISIBLE);
		findViewById(R.id.add_more_garnish_layout).setVisibility(View.GONE);
		findViewById(R.id.new_garnish_layout).setVisibility(View.GONE);

		// A null or empty icon URL falls back to the blank bottle drawable instead of a download.
		if (mAlcoholItem.getMixerIconUrl() != null && mAlcoholItem.getMixerIconUrl().length()>0) {
			ImageLoader imageLoader = WidgetUtils.InitializedImageLoader(this.getApplicationContext());
			imageLoader.displayImage(mAlcoholItem.getMixerIconUrl(), ((ImageView)findViewById(R.id.alcohol_image)), mImageOptions);
		} else {
			((ImageView)findViewById(R.id.alcohol_image)).setImageResource(R.drawable.appetize_blank_bottle);
		}
		((TextView)findViewById(R.id.alcohol_name)).setText(mAlcoholItem.getName());
		// The cost string must parse as a decimal, or the BigDecimal constructor throws
		// NumberFormatException.
		BigDecimal costDecimal = new BigDecimal(mAlcoholItem.getCost());
		((TextView)findViewById(R.id.alcohol_price)).setText(Money.FORMAT_PRICE.format(costDecimal));
		// No mixer or garnish is chosen yet, so the first label shows only the alcohol's cost, for
		// example "8.00" gives the formatted 8.00 inside parentheses.
		String cost = String.format(getResources().getString(R.string.appetize_add_order), "(" + Money.FORMAT_PRICE.format(calculateCost()) + ")");
		((Button)findViewById(R.id.btn_add_order)).setText(cost);
		// The mixer cost label stays hidden until a mixer row sets and shows it.
		findViewById(R.id.label_mixer_cost).setVisibility(View.GONE);



		setupNonRemainingBottomBarButtonsCallbacks(this, R.id.btn_build_drink);

		setSelectedStateForBottomBarButton(R.id.btn_build_drink);

		findViewById(R.id.add_mixer_layout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMixerDialog();
			}
		});

		findViewById(R.id.add_garnish_layout).setVisibility(View.VISIBLE);
		// With status 1, the garnish row is shown only when the item has garnishes. Any other
		// status leaves the row visible, and the click handler then decides what happens.
		if(mAlcoholItem.getStatus() == 1) {

			if (mAlcoholItem.getAdditionalItems() != null && mAlcoholItem.getAdditionalItems().size() > 0) {
				findViewById(R.id.add_garnish_layout).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.add_garnish_layout).setVisibility(View.GONE);
			}
		}
		findViewById(R.id.add_garnish_layout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Status 1 with garnishes opens the dialog and status 0 shows a toast. Status 1
				// without garnishes, or any other status, does nothing on click.
				if(mAlcoholItem.getStatus() == 1) {

					if (mAlcoholItem.getAdditionalItems() != null && mAlcoholItem.getAdditionalItems().size() > 0) {
						showGarnishDialog();
					}
				}else if(mAlcoholItem.getStatus() == 0){
					Toast.makeText(SelectMixerActivity.this, "Garnish not available..",Toast.LENGTH_SHORT).show();
				}
			}
		});

		findViewById(R.id.image_ll).setOnClickListener(new View.OnClickListener() {



			@Override
			public void onClick(View v) {
				// Leaves the screen without adding anything to the cart.
				finish();
			}
		});


		findViewById(R.id.btn_add_order).setOnClickListener(new View.OnClickListener() {


			@Override
			public void onClick(View v) {
				// A mixer is required first. Then an adult goes straight to the limit checks, and
				// anyone else must accept the consent dialog before the same checks run.
				if(mMixerSelected) {
					if(AppUtil.isAdult(SelectMixerActivity.this)) {
						checkBeforeAddToCart(v.getContext());
					} else {
						showConsentDialog(v.getContext());
					}
				} else {
					// Shown when no mixer has been picked; nothing is added.
					AlertDialog.Builder builder = new AlertDialog.Builder(SelectMixerActivity.this);
					builder.setTitle(R.string.appetize_mixer_error_title);
					builder.setMessage(R.string.appetize_mixer_error_message);
					builder.setCancelable(true);
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}

			}
		});
		initializeTabs();
	}

	/**
	 * getDrinkLimit never returns a negative number, so the four branches cover every case. A
	 * limit of 0 adds the drink with no count check whether or not the per-event flag is on.
	 */
	private void checkBeforeAddToCart(Context context) {

		if(getDrinkLimit() == 0 && !isPerEventDrinkLimitEnabled()) {

			addToCart();

		} else if (getDrinkLimit() == 0 && isPerEventDrinkLimitEnabled()) {

			addToCart();

		} else if(getDrinkLimit() > 0 && !isPerEventDrinkLimitEnabled()) {

			// Only the alcoholic items already in this counter's cart are counted here, not
			// earlier orders.
			if(!isDrinkLimitReached()) {
				addToCart();
			} else {
				showDialogWithDrinkLimit(context);
			}

		} else if (getDrinkLimit() > 0 && isPerEventDrinkLimitEnabled()) {

			processPerEventAlcoholLimitation(context);

		}
	}

	/**
	 * Adds the alcohol quantity saved from earlier orders (0 if none is saved) to the alcoholic
	 * items in this counter's cart. With limit 4, saved 3 and cart 1, the sum is 4 >= 4, so the
	 * drink being added is refused.
	 */
	private boolean isPerEventDrinkLimitReached() {

		int saved_alcohol_quantity = SharedPreferencesUtil.getSharedPreferencesInt(mContext, "ordered_alcohol_quantity", 0);
		int alcohol_count = mDbHelper.getAlcoholicCount(mCounter.getId());
		return (saved_alcohol_quantity + alcohol_count >= getDrinkLimit());

	}

	private void processPerEventAlcoholLimitation(Context context) {

		// Null when no alcohol order time has been saved, or after the reset below clears it.
		String lastOrderedAlcoholTimeStamp = SharedPreferencesUtil.getSharedPreferencesString(mContext, "last_ordered_alcohol_timestamp", null);

		// Under the limit the drink is added at once, and the timestamp is not read.
		if(isPerEventDrinkLimitReached()) {
			if(lastOrderedAlcoholTimeStamp != null) {

				long milisLastOrdered = 0;
				long milisNow = new Date().getTime();

				try {
					// The timestamp is read as "yyyy-MM-dd HH:mm:ss" in the device's default time
					// zone. If parsing fails, milisLastOrdered stays 0, so the elapsed time is the
					// whole time since the epoch and the reset below runs unless the window is
					// longer than that.
					milisLastOrdered = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(lastOrderedAlcoholTimeStamp).getTime();
				} catch (ParseException e) {
					e.printStackTrace();
				}

				// Once more than the configured window has passed since the last alcohol order,
				// the saved quantity and timestamp are cleared, which starts a new count, and the
				// alcoholic items in the cart alone are checked against the limit again.
				if(milisNow - milisLastOrdered > Preferences.perEventAlcoholOrderTimeLimitationInMilis) {
					SharedPreferencesUtil.putSharedPreferencesInt(mContext, "ordered_alcohol_quantity", 0);
					SharedPreferencesUtil.putSharedPreferencesString(mContext, "last_ordered_alcohol_timestamp", null);
					if(!isPerEventDrinkLimitReached()) {
						addToCart();
					} else {
						showDialogWithDrinkLimit(context);
					}
				} else {
					showDialogWithDrinkLimit(context);
				}
			} else {
				// Limit reached with no saved time: there is nothing to measure the window from,
				// so the drink is refused.
				showDialogWithDrinkLimit(context);
			}
		} else {
			addToCart();
		}
	}

	/**
	 * Title and message are chosen by the same per-event flag that isPerEventDrinkLimitEnabled
	 * reads, and the limit fills the message's placeholder as text.
	 */
	private void showDialogWithDrinkLimit(Context context) {

		String drink_limit = String.valueOf(getDrinkLimit());
		CharSequence title = null;
		if(mStadium.getIs_drink_limit_per_event() == 1) {
			title = context.getText(R.string.appetize_alcohol_per_event_limit_reached_dialog_title);
		} else {
			title = context.getText(R.string.appetize_alcohol_limit_reached_dialog_title);
		}
		String msg = null;
		if(mStadium.getIs_drink_limit_per_event() == 1) {
			msg = String.format(context.getResources().getString(R.string.appetize_alcohol_per_event_limit_reached_dialog_text), drink_limit);
		} else {
			msg = String.format(context.getResources().getString(R.string.appetize_alcohol_limit_reached_dialog_text), drink_limit);
		}

		ErrorDialog.showOkDialog(context, title, msg, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}

	private boolean isPerEventDrinkLimitEnabled() {
		return (mStadium.getIs_drink_limit_per_event() == 1);
	}

	/**
	 * Both helpers below use the same rule, so the per-event flag changes how the limit is checked
	 * but not its value.
	 */
	private int getDrinkLimit() {

		if(isPerEventDrinkLimitEnabled()) {
			return getPerEventDrinkLimit();
		} else {
			return getNormalDrinkLimit();
		}
	}

	/**
	 * Takes the counter's limit when it is 0 or more, otherwise the stadium's when it is 0 or
	 * more, otherwise 0. For example, counter "-1" and stadium "3" give 3, and both "-1" give 0. A
	 * limit string that is not an integer throws NumberFormatException.
	 */
	private int getPerEventDrinkLimit() {
		int drink_limit = 0;
		if (Integer.parseInt(mCounter.getDrinkLimit()) >=0) {
			drink_limit = Integer.valueOf(mCounter.getDrinkLimit());
		} else if (Integer.valueOf(mStadium.getDrinkLimit()) >=0) {
			drink_limit = Integer.valueOf(mStadium.getDrinkLimit());
		}
		return drink_limit;
	}

	private int getNormalDrinkLimit() {
		int drink_limit = 0;
		if (Integer.parseInt(mCounter.getDrinkLimit()) >=0) {
			drink_limit = Integer.valueOf(mCounter.getDrinkLimit());
		} else if (Integer.valueOf(mStadium.getDrinkLimit()) >=0) {
			drink_limit = Integer.valueOf(mStadium.getDrinkLimit());
		}
		return drink_limit;
	}

	/**
	 * Called only after the mixer, age and limit checks have passed. It writes two cart rows and
	 * closes the screen.
	 */
	private void addToCart() {
		// Alcohol and mixer get the same group id, from 0 to Integer.MAX_VALUE - 1, so the cart can
		// tie them together as one drink, apart from its other drinks. mMixerItem is never null
		// here because the add-order button requires mMixerSelected.
		Random randomGenerator = new Random();
		int randomInt = randomGenerator.nextInt(Integer.MAX_VALUE);
		mMixerItem.setGroupId(randomInt);
		mAlcoholItem.setGroupId(randomInt);
		// The alcohol is stored with only the garnishes the user picked. The single-item addToCart
		// also skips any garnish not marked selected.
		mAlcoholItem.setAdditionalItems(mSelectedGarnishes);
		addToCart(mAlcoholItem);
		addToCart(mMixerItem);
		Toast.makeText(SelectMixerActivity.this, R.string.appetize_added_to_cart, Toast.LENGTH_SHORT).show();
		finish();
	}

	/**
	 * OK runs the limit checks only when AppUtil.saveConsent returns true; Cancel closes the
	 * dialog and adds nothing.
	 */
	private void showConsentDialog(final Context context) {
		String msg = 
				String.format(getResources().getString(R.string.appetize_alcohol_restrictions_dialog_text), getDrinkLimit());
		new AlertDialog.Builder(this)
		.setTitle(R.string.appetize_alcohol_restrictions_dialog_title)
		.setMessage(msg)
		.setPositiveButton(R.string.appetize_okay, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				if(AppUtil.saveConsent()) {
					checkBeforeAddToCart(context);
				}
			}
		})
		.setNegativeButton(R.string.appetize_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		}).show();
	}

	/**
	 * Shows the bottom button bar and hands its setup to the base class.
	 */
	private void initializeTabs() {
		findViewById(R.id.btn_layout).setVisibility(View.VISIBLE);
		setupBottomBarButton();

	}

	/**
	 * Inserts the item into the "items" table, then links each selected additional item to the new
	 * row's key and inserts it into "additems". Garnish rows are written only when the item has a
	 * list and the key is 0 or more. The change listener is told about the item in every case.
	 */
	private void addToCart(Item drinkItem) {
		long fnd_id_key = mDbHelper.create("items", drinkItem.getValues(drinkItem.getId()));

		if (drinkItem.getAdditionalItems() != null && drinkItem.getAdditionalItems().size() >= 0 && fnd_id_key >= 0) {

			ArrayList<AdditionalItem> mix_items = drinkItem.getAdditionalItems();

			if (mix_items != null) {

				for (int i = 0; i < mix_items.size(); i++) {

					AdditionalItem item = mix_items.get(i);

					if (item.isSelected()) {

						item.setFnd_key_id(fnd_id_key);

						mDbHelper.create("additems", item.getValues());

					}
				}
			}
		}
		mOnChangeListener.onChange(true, drinkItem);
	}

	/**
	 * Used only when the limit is above 0. With limit 2 and two alcoholic items already in the
	 * cart, 2 >= 2 is true and the drink is refused.
	 */
	private boolean isDrinkLimitReached() {

		int drink_limit = getDrinkLimit();

		int alcohol_count =  mDbHelper.getAlcoholicCount(mCounter.getId());


		return (alcohol_count>= drink_limit);

	}


	private void showGarnishDialog() {


		final Dialog dialog = new Dialog(SelectMixerActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.appetize_dialog_mixer_list);
		ListView lv = (ListView) dialog.findViewById(R.id.lv);
		// Built from mUnselectedGarnishes, so garnishes already picked are not offered again. A
		// new adapter is made on each opening, so the list is current.
		GarnishAdapter adapter = new GarnishAdapter(SelectMixerActivity.this, R.id.text, mUnselectedGarnishes,dialog);
		lv.setAdapter(adapter);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		// Clearing this flag keeps the screen behind the dialog from being dimmed.
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(wlp);
		dialog.show();

	}

	private void showMixerDialog() {
		final Dialog dialog = new Dialog(SelectMixerActivity.this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.appetize_dialog_mixer_list);
		ListView lv = (ListView) dialog.findViewById(R.id.lv);
		// The same list layout as the garnish dialog, filled with the mixers from the intent.
		// Picking again simply replaces the earlier mixer.
		MixerAdapter adapter = new MixerAdapter(SelectMixerActivity.this, R.id.text, mMixerItems,dialog);

		lv.setAdapter(adapter);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		window.setAttributes(wlp);
		dialog.show();

	}

	/**
	 * Builds one row per mixer. A click on a row makes that mixer the drink's mixer, closes the
	 * dialog and refreshes the mixer area and the total.
	 */
	public class MixerAdapter extends ArrayAdapter<Item> {
		private LayoutInflater mInflater;

		private int mSelected = -1;
		private Dialog mDialog;

		public MixerAdapter(Context context, int textViewResourceId, ArrayList<Item> objects, Dialog mDialog) {
			super(context, textViewResourceId, objects);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			this.mDialog = mDialog;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View row = convertView;


			// Rows are reused when the ListView passes one in; the image, texts and click listener
			// are set again below, so a reused row shows its new position's mixer.
			if (row == null) {
				row = mInflater.inflate(R.layout.appetize_dialog_mixer_item, null);
			}

			WidgetUtils.displayImageWithRoundedCorners(SelectMixerActivity.this.getApplicationContext(), getItem(position).getImageUrl(), ((ImageView)row.findViewById(R.id.mixer_image)), 5);
			((TextView)row.findViewById(R.id.mixer_name)).setText(getItem(position).getName());
			BigDecimal costDecimal = new BigDecimal(getItem(position).getCost());
			((TextView)row.findViewById(R.id.mixer_cost)).setText(Money.FORMAT_PRICE.format(costDecimal));

			// Copied into finals so the click handler uses this position's mixer, not whatever the
			// row shows later.
			final String name = getItem(position).getName();
			final String cost = getItem(position).getCost();
			final String url = getItem(position).getImageUrl();
			final Item mixerItem = getItem(position);
			row.setOnClickListener(new View.OnClickListener() {


				@Override
				public void onClick(View v) {

					// The mixer must be set before calculateCost runs, so the new label includes
					// its cost.
					mDialog.dismiss();
					mMixerSelected = true;
					mMixerItem = mixerItem;
					String addOrderText = String.format(getResources().getString(R.string.appetize_add_order), "(" + Money.FORMAT_PRICE.format(calculateCost()) + ")");
					((Button) findViewById(R.id.btn_add_order)).setText(addOrderText);
					ImageView mixerImage = (ImageView)findViewById(R.id.mixer_icon_image);
					mixerImage.setVisibility(View.VISIBLE);
					// The add icon gives way to the chosen mixer's image.
					findViewById(R.id.btn_add).setVisibility(View.GONE);
					WidgetUtils.InitializedImageLoader(SelectMixerActivity.this.getApplicationContext()).displayImage(url,mixerImage , WidgetUtils.imageDownloaderAppetizeOptions(SelectMixerActivity.this.getApplicationContext(), 5));
					((TextView)findViewById(R.id.label_add_mixer)).setText(name);
					findViewById(R.id.label_mixer_cost).setVisibility(View.VISIBLE);
					BigDecimal costDecimal = new BigDecimal(cost);
					((TextView)findViewById(R.id.label_mixer_cost)).setText(Money.FORMAT_PRICE.format(costDecimal));

				}
			});

			return row;
		}
		public void setSelected(int position) {  
			mSelected = position;
		}

		public int getSelected() {
			return mSelected;
		}


	}

	/**
	 * Floating actionbar callback
	 */
	public void onActionBtnClick(View v) {
		// The navigation button opens the menu, or closes whatever is open. The cart button and
		// the cart layout open the cart the same way. Any other view id is ignored.
		if (v.getId() == R.id.action_navigation_btn) {
			if (mSlider.isOpen()) {
				mSlider.closeMenuOrCart();
			} else {
				mSlider.openMenu();
			}
		} else if (v.getId() == R.id.action_cart_btn || v.getId() == R.id.cart_layout) {
			if (mSlider.isOpen()) {
				mSlider.closeMenuOrCart();
			} else {
				mSlider.openCart();
			}
		}
	}

	/**
	 * Builds one row per unpicked garnish. A click moves that garnish into the picked list and
	 * adds a row with a delete button to the garnish area.
	 */
	public class GarnishAdapter extends ArrayAdapter<AdditionalItem> {
		private LayoutInflater mInflater;

		private int mSelected = -1;
		/**
		 * The context passed to the constructor, used for garnish icons. It hides the activity's
		 * mContext inside this adapter.
		 */
		private Context mContext;
		private Dialog mDialog;

		public GarnishAdapter(Context context, int textViewResourceId, ArrayList<AdditionalItem> objects, Dialog mDialog) {
			super(context, textViewResourceId, objects);
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mContext = context;
			this.mDialog = mDialog;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View row = convertView;


			if (row == null) {
				row = mInflater.inflate(R.layout.appetize_dialog_garnish_item, null);
			}

			// The cost is turned into a BigDecimal through a double, so a cost such as 0.1 keeps
			// binary digits (0.1000000000000000055…) until the price format rounds it.
			BigDecimal costDecimal = new BigDecimal(getItem(position).getCost().doubleValue());
			final String cost = Money.FORMAT_PRICE.format(costDecimal);
			final String name = getItem(position).getName();
			final String image = getItem(position).getImage();
			final String imageUrl  = getItem(position).getImageUrl();
			// Without an image URL, the icon is looked up from the garnish's image name by
			// AppUtil.getIcon.
			if(imageUrl != null && imageUrl.length()>0){
				WidgetUtils.displayImageWithRoundedCorners(SelectMixerActivity.this.getApplicationContext(), imageUrl, ((ImageView)row.findViewById(R.id.garnish_image)),5);
			}else{
				((ImageView)row.findViewById(R.id.garnish_image)).setImageDrawable(AppUtil.getIcon(image,mContext));
			}
			((TextView)row.findViewById(R.id.garnish_name)).setText(name);
			((TextView)row.findViewById(R.id.garnish_cost)).setText(cost);
			row.setOnClickListener(new View.OnClickListener() {


				@Override
				public void onClick(View v) {
					final AdditionalItem add_item = getItem(position);
					mDialog.dismiss();
					// Marking the garnish selected is what lets the single-item addToCart store it
					// later.
					add_item.setSelected(true);

					mSelectedGarnishes.add(add_item);
					mUnselectedGarnishes.remove(add_item);
					String addOrderText = String.format(getResources().getString(R.string.appetize_add_order), "(" + Money.FORMAT_PRICE.format(calculateCost()) + ")");
					((Button) findViewById(R.id.btn_add_order)).setText(addOrderText);

					final LinearLayout layout = (LinearLayout)findViewById(R.id.new_garnish_layout);
					LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					final View addGarnishView = inflater.inflate(R.layout.appetize_add_garnish_layout, null);
					((ImageView)addGarnishView.findViewById(R.id.new_garnish_image)).setImageDrawable(AppUtil.getIcon(image,mContext));
					((TextView)addGarnishView.findViewById(R.id.label_new_garnish)).setText(name);
					((TextView)addGarnishView.findViewById(R.id.label_new_garnish_cost)).setText(cost);
					// This label shows only the most recently picked garnish's cost, replacing any
					// earlier value.
					findViewById(R.id.label_garnish_cost).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.label_garnish_cost)).setText(cost);
					addGarnishView.findViewById(R.id.btn_delete_garnish).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Deleting any garnish hides the cost label, even when other garnishes
							// are still picked.
							findViewById(R.id.label_garnish_cost).setVisibility(View.GONE);

							add_item.setSelected(false);

							// The returned garnish goes to the end of the unpicked list, so it is
							// listed last the next time the dialog opens.
							mUnselectedGarnishes.add(add_item);
							mSelectedGarnishes.remove(add_item);
							String cost = String.format(getResources().getString(R.string.appetize_add_order), "(" + Money.FORMAT_PRICE.format(calculateCost()) + ")");
							((Button) findViewById(R.id.btn_add_order)).setText(cost);
							layout.removeView(addGarnishView);
							updateView();
						}
					});
					// Set again on each pick; it reopens the dialog with the garnishes not yet
					// picked.
					findViewById(R.id.add_more_garnish_layout).setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showGarnishDialog();
						}
					});
					layout.addView(addGarnishView);
					updateView();

				}

			});

			return row;
		}
		/**
		 * "Add more" is shown only when some garnishes are picked and some remain. For example,
		 * with 3 garnishes, picking 1 shows it and picking all 3 hides it. The plain add row and
		 * the list of picked garnishes swap places once anything is picked.
		 */
		protected void updateView() {
			if (mUnselectedGarnishes.size() == 0) {
				findViewById(R.id.add_more_garnish_layout).setVisibility(View.GONE);
			} else if(mSelectedGarnishes.size() == 0){
				findViewById(R.id.add_more_garnish_layout).setVisibility(View.GONE);
			}
			else{
				findViewById(R.id.add_more_garnish_layout).setVisibility(View.VISIBLE);
			} 
			if(mSelectedGarnishes.size() == 0){
				findViewById(R.id.add_garnish_layout).setVisibility(View.VISIBLE);
				findViewById(R.id.new_garnish_layout).setVisibility(View.GONE);
			}else{
				findViewById(R.id.add_garnish_layout).setVisibility(View.GONE);
				findViewById(R.id.new_garnish_layout).setVisibility(View.VISIBLE);
			}
		}


		public void setSelected(int position) {  
			mSelected = position;
		}

		public int getSelected() {
			return mSelected;
		}

	}

	/**
	 * Sums the alcohol, the mixer when one is chosen, and every picked garnish. For example,
	 * alcohol 8.00 with mixer 2.50 and one garnish at 0.50 gives 11.00.
	 */
	public BigDecimal calculateCost() {
		BigDecimal cost = new BigDecimal(this.mAlcoholItem.getCost());
		if (this.mMixerItem != null) {
			BigDecimal alcoholCost = new BigDecimal(this.mAlcoholItem.getCost());
			BigDecimal mixerCost = new BigDecimal(this.mMixerItem.getCost());

			cost = alcoholCost.add(mixerCost);

		}

		if (this.mSelectedGarnishes != null) {
			for (int i = 0; i < this.mSelectedGarnishes.size(); i++) {
				BigDecimal garnishCost = new BigDecimal(this.mSelectedGarnishes.get(i).getCost().doubleValue());
				cost = cost.add(garnishCost);
			}
		}

		return cost;
	}
}
