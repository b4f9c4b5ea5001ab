/*
 * Shows one menu item passed in the launching intent and adds it, with any chosen add items, to
 * the cart database. onCreate reads the stadium and counter and builds the layout and image pager,
 * and each onResume re-reads the item and refills name, price, description and add-item controls.
 * Those controls are inline rows for most items and a size dialog for merchandise. Selections live
 * on the item's AdditionalItem objects, and each change redraws the add button's total. The bottom
 * button runs sold-out, selection, age-consent, bundle and drink-limit checks before
 * finalAddItemToCart writes the rows, notifies the listener and closes the screen.
 */
package com.valberen.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valberen.android.data.AdditionalItem;
import com.valberen.android.data.Counter;
import com.valberen.android.data.DbAdapter;
import com.valberen.android.data.Item;
import com.valberen.android.data.Stadium;
import com.valberen.android.util.ErrorDialog;
import com.valberen.android.util.Money;
import com.valberen.android.util.WidgetUtils;
import com.flurry.android.FlurryAgent;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * Also serves as the touch listener for the back button, giving it press feedback through onTouch.
 */
public class ItemDetailsActivity extends MenuCartBaseActivity implements View.OnTouchListener {

	private static final String TAG = "ItemDetailsActivity";
	private Context mContext;
	private LinearLayout mList;
    /**
     * Reassigned by getItem; fillViews, both adapters and the cart methods all read this field.
     */
    protected Item mItem;
    private TextView mDescView;
    private DbAdapter mDbHelper;
    /**
     * Supplies the stadium's per-event flag and its fallback drink limit.
     */
    private Stadium mStadium;
    /**
     * Supplies the counter's own drink limit and the id used to count alcoholic rows already in
     * the cart.
     */
    private Counter mCounter;
    private boolean mMerchandise;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application context is kept for inflating, resources and database access, while
		// dialogs are built with the activity itself.
		mContext = getApplicationContext();
		mDbHelper = new DbAdapter(mContext);
		mStadium = getIntent().getParcelableExtra("stadium");
		mCounter = getIntent().getParcelableExtra("counter");
		mMerchandise = getIntent().getBooleanExtra("MERCH", false);
		// initViews also builds the image pager, which calls getItem itself because onResume has
		// not run yet.
		initViews();
		initActionBarProxy();
	}
	
	@Override
	protected void onResume() {
        // The item is re-read and the views refilled on every resume, before the superclass resume
        // runs.
        getItem();
        fillViews();
		super.onResume();
	}

    protected void getItem() {
        // Starts from an empty Item so a missing "item" extra still leaves mItem non-null; an
        // extra that holds null leaves mItem null, and fillViews then finishes the activity.
        mItem = new Item();
        Bundle extras = getIntent().getExtras();
        if (!extras.isEmpty() && extras.containsKey("item")) {
            mItem = extras.getParcelable("item");
        }
    }


	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	  protected void onStart() {
	    super.onStart();
	    // The session opened here is closed in onStop, so the two calls stay paired across
	    // restarts.
	    FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	  }

	  @Override
	  protected void onStop() {
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	  }
	  
      protected int layoutId() {
    	  // Compact presentation uses the older layout, and every other presentation uses the
    	  // newer one.
    	  if(Preferences.merchListPresentation == Preferences.MerchListPresentation.MerchListPresentationCompact)
    		  return R.layout.appetize_item_details;
    	  else
    		  return R.layout.appetize_item_details_new;
      }
	  
      protected void initViews() {
        setContentView(layoutId());
        
        // The badge is shown only when the preference flag is set; otherwise it takes no space.
        findViewById(R.id.powered_by_appetize_badge).setVisibility(Preferences.showPoweredByAppetizeBadge ? View.VISIBLE : View.GONE);

        mList = ((LinearLayout) findViewById(R.id.list));
        mDescView = ((TextView) findViewById(R.id.description));

        ((ImageButton) findViewById(R.id.action_navigation_btn)).setImageResource(R.drawable.appetize_back);
        // The back button gets the press tint from onTouch, and its click is routed by
        // onActionBtnClick.
        findViewById(R.id.action_navigation_btn).setOnTouchListener(this);
        findViewById(R.id.action_cart_btn).setVisibility(View.VISIBLE);
        
        if(Preferences.merchListPresentation == Preferences.MerchListPresentation.MerchListPresentationCategorized) {        	        	
        	Typeface categorizedMerchItemDetailsTitleFont = null;		
        	Typeface categorizedMerchItemDetailsDescFont = null;		
    		
        	// Each font is loaded from assets/fonts only when AppUtil reports it available;
        	// otherwise its variable stays null and the layout's own typeface remains.
        	if (AppUtil.isFontAvailable(mContext, Preferences.categorizedItemDetailsTitleFont)) 		
        		categorizedMerchItemDetailsTitleFont = Typeface.createFromAsset(this.getAssets(), "fonts/" + Preferences.categorizedItemDetailsTitleFont); 		
        	if(AppUtil.isFontAvailable(mContext, Preferences.categorizedItemDetailsDescriptionFont)) 		
        		categorizedMerchItemDetailsDescFont = Typeface.createFromAsset(this.getAssets(), "fonts/" + Preferences.categorizedItemDetailsDescriptionFont);    			
        	
        	TextView price = (TextView) findViewById(R.id.price);
        	TextView name = (TextView) findViewById(R.id.name);
        	
        	// The sizes are in scaled pixels, the unit that setTextSize(float) uses.
        	price.setTextSize(20);
        	name.setTextSize(20);
        	mDescView.setTextSize(15);

        	
        	price.setTextColor(getResources().getColor(R.color.merch_category_item_details_price_text_color_appetizelibrary));
        	name.setTextColor(getResources().getColor(R.color.merch_category_item_details_name_text_color_appetizelibrary));
        	mDescView.setTextColor(getResources().getColor(R.color.merch_category_item_details_description_text_color_appetizelibrary));

        	if (categorizedMerchItemDetailsTitleFont != null) {		
        		price.setTypeface(categorizedMerchItemDetailsTitleFont);		
        		name.setTypeface(categorizedMerchItemDetailsTitleFont);		
        	}	
        	
        	if (categorizedMerchItemDetailsDescFont != null) {		
        		mDescView.setTypeface(categorizedMerchItemDetailsDescFont);			
        	}
        }
        
        setupViewPager();
    }

    private void setupViewPager() {
    	final ViewPager pager = (ViewPager) findViewById(R.id.itemDetailsImagePager);
    	// Keeps up to 30 pages on each side of the current one attached, so swiping back does not
    	// rebuild pages and reload their images.
    	pager.setOffscreenPageLimit(30);
    	// Needed here because onCreate runs before onResume fills mItem; the adapter keeps the
    	// Item reference it receives now.
    	getItem();
    	final ItemDetailsImagePageAdapter adapter = new ItemDetailsImagePageAdapter(mItem);
		pager.setAdapter(adapter);

    }
    
    /**
     * Pages are the item's images: one inflated view per entry of getImages(), each loaded lazily
     * into its ImageView.
     */
    private class ItemDetailsImagePageAdapter extends PagerAdapter {

        public Item theItem;
        private LayoutInflater inflater;

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            View imageLayout = inflater.inflate(R.layout.appetize_item_details_image_fragment, container, false);
            final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.item_details_image);

            // The full-screen viewer is enabled only when the item has a non-empty main image URL,
            // yet it opens the image at this page's position.
            if (theItem.getImageUrl() != null && theItem.getImageUrl().length() > 0) {
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        showImageDialog(theItem.getImages().get(position).getImage());
                    }
                });
            }

            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.appetize_item_details_spinner);
            final ImageLoader imageLoader = WidgetUtils.InitializedImageLoader(mContext);

            // delay lazy loading
            Handler handler = new Handler();
            // The load starts 100 ms after the page is built, posted to a handler on the main
            // thread; the spinner shows while loading and hides on success or failure.
            handler.postDelayed(new Runnable() {
                @Override public void run() {
                    imageLoader.displayImage(theItem.getImages().get(position).getImage(),
                            imageView,
                            WidgetUtils.defaultDisplayImageOptions(),
                            new SimpleImageLoadingListener() {
                                @Override
                                public void onLoadingStarted(String imageUri, View view) {

                                    spinner.setVisibility(View.VISIBLE);
                                }

                                @Override
                                public void onLoadingFailed(String imageUri, View view,
                                        FailReason failReason) {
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
                                    }

                                    // The spinner is hidden whatever the failure type.
                                    spinner.setVisibility(View.GONE);
                                }

                                @Override
                                public void onLoadingComplete(String imageUri, View view,
                                        Bitmap loadedImage) {

                                    spinner.setVisibility(View.GONE);
                                }
                            });
                }
            }, 100);

            // The page view doubles as the page key, which isViewFromObject matches by equals.
            container.addView(imageLayout, 0);
            return imageLayout;
        }
        
        ItemDetailsImagePageAdapter(Item item){
            theItem = item;
            inflater = getLayoutInflater();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
        
        @Override
        public void finishUpdate(View container) {}

        @Override
        public int getCount() {
            // The page count follows the image list, so an item with no images gives an empty
            // pager.
            return theItem.getImages().size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {}

        @Override
        public Parcelable saveState() {
            // No state is saved, so pages are rebuilt from theItem after recreation.
            return null;
        }

        @Override
        public void startUpdate(View container) {}
    }

    private void fillViews() {
        // A null item ends the activity instead of showing an empty screen.
        if (mItem != null) {
            final String desc = mItem.getDescription();

            // The description shows only when the item allows it and the text is non-empty.
            if (mItem.showDesc() && !TextUtils.isEmpty(desc)) {
                mDescView.setVisibility(View.VISIBLE);
                mDescView.setText(desc);
            } else mDescView.setVisibility(View.GONE);

            // Non-merchandise items list their add items as inline rows; merchandise hides that
            // list and offers them through the more-options dialog.
            if (!mItem.isMerch()) {
                mList.setVisibility(View.VISIBLE);
                findViewById(R.id.more_options).setVisibility(View.GONE);
                if (mItem.hasAddItems()) {

                    // Rows are cleared first because fillViews runs on every resume; without this,
                    // each resume would append another copy of every row.
                    mList.removeAllViews();
                    LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                    for (int i = 0; i < mItem.getAdditionalItems().size(); i++) {
                        // Each row is inflated without a parent, and addAddItemView attaches it to
                        // mList.
                        View v = inflater.inflate(R.layout.appetize_row_add_item, null);
                        addAddItemView(mItem.getAdditionalItems().get(i), v);
                    }
                    mList.setVisibility(View.VISIBLE);
                }
                else {
                    // With no add items, both the list and its separator are hidden.
                    mList.setVisibility(View.GONE);
                    findViewById(R.id.separator3).setVisibility(View.GONE);
                }
            }
            else {
            	mList.setVisibility(View.GONE);
            	if(mItem.hasAddItems()) {
                    findViewById(R.id.more_options).setVisibility(View.VISIBLE);

                    findViewById(R.id.more_options).setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            showMoreOptions();
                        }
                    });
            	}
            	else {
                    findViewById(R.id.more_options).setVisibility(View.GONE);
            	}
            }
            
            // The button starts with the base cost parsed as a double, and changeBtnCost later
            // replaces it with the total that includes selected add items; a cost string that does
            // not parse throws NumberFormatException.
            String add = String.format(getString(R.string.appetize_btn_add_dollar),Double.parseDouble(mItem.getCost()));
            ((Button) findViewById(R.id.btn_add)).setText(add);
            
            TextView name = ((TextView) findViewById(R.id.name));
            TextView price = ((TextView) findViewById(R.id.price));
            // The price label is formatted from a BigDecimal built from the same string, so the
            // displayed price does not pass through double.
            BigDecimal cost = new BigDecimal(mItem.getCost());
            
            if (Preferences.shouldUppercaseItemNameOnDetailsScreen) {
            	name.setText(mItem.getName().toUpperCase());
            	price.setText(Money.FORMAT_PRICE.format(cost).toUpperCase());
            } else {
            	name.setText(mItem.getName());
            	price.setText(Money.FORMAT_PRICE.format(cost));
            }

            // The label may be missing from the layout, hence the null check; it shows only for
            // alcohol or food items that have add items.
            TextView ingredientsLabel = (TextView) findViewById(R.id.own_ingredients);
            if (ingredientsLabel != null) {
	            if (mItem.hasAddItems() && (mItem.isAlcohol() || mItem.isFood())) {
	                ingredientsLabel.setVisibility(View.VISIBLE);
	            }
	            else ingredientsLabel.setVisibility(View.GONE);
            }
        }
        else{
        	finish();
        }
    }

    private void showMoreOptions() {
        // Opens an untitled dialog listing the item's add items as sizes; picking one closes it
        // through MoreOptionsAdapter.
        final Dialog dialog = new Dialog(ItemDetailsActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.appetize_dialog_mixer_list);
        ListView lv = (ListView)dialog.findViewById(R.id.lv);
        MoreOptionsAdapter adapter = new MoreOptionsAdapter(this, R.id.text, mItem.getAdditionalItems(), dialog);
        lv.setAdapter(adapter);
        dialog.show();
    }

    /**
     * Rows take names from the list given, but selection is written to mItem's add items at the
     * same position, so the list passed in must be mItem.getAdditionalItems(), as showMoreOptions
     * does.
     */
    public class MoreOptionsAdapter extends ArrayAdapter<AdditionalItem> {
        private LayoutInflater mInflater = null;
        private int mSelected = -1;
        private Dialog mDialog;

        public MoreOptionsAdapter(Context context, int text, ArrayList<AdditionalItem> arrayList, Dialog dialog) {
            super(context, text, arrayList);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mDialog = dialog;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Recycled rows are reused; only the text, click handler and separator are rebound.
            if (row == null) {
                row = mInflater.inflate(R.layout.appetize_dialog_more_options_item, null);
            }
            final String sizeFormat = "Size: %s";
            ((TextView)row.findViewById(R.id.option_name)).setText(String.format(sizeFormat, getItem(position).getName()));

            final String selected_option = getItem(position).getName();
            // Binding a row clears the selected flag of the add item at that position, so
            // reopening the dialog drops earlier choices for every row it shows before a new one
            // is set.
            mItem.getAdditionalItems().get(position).setSelected(false);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click closes the dialog, writes the choice into the activity's
                    // select-option label, marks that add item selected and refreshes the button
                    // total.
                    mDialog.dismiss();
                    ((TextView)findViewById(R.id.label_select_option)).setText(String.format(sizeFormat, selected_option));
                    mItem.getAdditionalItems().get(position).setSelected(true);
                    changeBtnCost();
                }
            });

            // The separator is hidden after the last row only.
            if (mItem.getAdditionalItems().size() - 1 == position) row.findViewById(R.id.separator_more_options).setVisibility(View.GONE);
            else row.findViewById(R.id.separator_more_options).setVisibility(View.VISIBLE);

            return row;
        }

        public void setSelected(int selected) {
            this.mSelected = selected;
        }

        public int getSelected() {
            return mSelected;
        }
    }

    /**
     * Builds one inline row with icon, name, price and an add or remove button matching the item's
     * current selected state, then appends it to mList.
     */
    private void addAddItemView(final AdditionalItem item, final View row) {
        final String name = item.getName();
        final double cost = item.getCost();
        // The price text wraps the formatted cost in the list-cost string resource.
        String price = mContext.getString(R.string.appetize_list_cost, Money.FORMAT_PRICE.format(cost));
        final boolean selected = item.isSelected();

        // An icon that fails to load leaves the row's default image, and the exception is ignored.
        try {
            ((ImageView)row.findViewById(R.id.list_icon)).setImageDrawable(AppUtil.getIcon(item.getImage(), mContext));
        }
        catch (Exception e) {}

        ((TextView)row.findViewById(R.id.list_title)).setText(name);
        ((TextView)row.findViewById(R.id.list_price)).setText(price);


        ImageButton add = (ImageButton) row.findViewById(R.id.list_btn_add);
        add.setVisibility(selected ? View.GONE : View.VISIBLE);
        // The buttons never take focus, leaving focus handling to the row itself.
        add.setFocusable(false);
        add.setFocusableInTouchMode(false);
        add.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changeSelected(true, item, true, row);
            }
        });

        ImageButton remove = (ImageButton)row.findViewById(R.id.list_btn_remove);
        remove.setVisibility(selected ? View.VISIBLE : View.GONE);
        remove.setFocusable(false);
        remove.setFocusableInTouchMode(false);
        remove.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                changeSelected(false, item, false, row);
            }
        });

        // A row tap toggles the same way as the buttons; changeSelected reads the current state
        // itself, so the selected value captured at binding only picks which arguments are passed.
        row.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!selected) {
                    changeSelected(true, item, true, row);
                } else {
                    changeSelected(false, item, false, row);
                }
            }
        });

        mList.addView(row);
    }

    private void changeSelected(boolean isadd, AdditionalItem item, boolean selected, View row) {

        // The new state is the inverse of the item's current flag, so each call toggles; the total
        // is redrawn and the add and remove buttons are swapped to match.
        boolean shouldSelectAddItem = !item.isSelected();

        item.setSelected(shouldSelectAddItem);

        changeBtnCost();

        ImageButton add_view = (ImageButton) row.findViewById(R.id.list_btn_add);
        add_view.setVisibility(shouldSelectAddItem ? View.GONE : View.VISIBLE);

        ImageButton remove_view = (ImageButton)row.findViewById(R.id.list_btn_remove);
        remove_view.setVisibility(shouldSelectAddItem ? View.VISIBLE : View.GONE);
    }

    private void changeBtnCost() {
        // The total comes from the item, adding selected add items to the base cost, and uses the
        // same string resource as fillViews.
        double cost = mItem.getCostIncludingSelectedAdditionalItems().doubleValue();
        
        String add = String.format(getString(R.string.appetize_btn_add_dollar),cost);
        
        ((Button) findViewById(R.id.btn_add)).setText(add);
    }

    protected void showImageDialog(String imageUrl) {
        // Full-screen dialog; tapping the background or the close button cancels it.
        final Dialog dialog = new Dialog(ItemDetailsActivity.this, R.style.appetize_full_screen_dialog);
        dialog.setContentView(R.layout.appetize_dlg_full_img);
        dialog.findViewById(R.id.root).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dialog.cancel();
            }
        });
        ImageLoader imageLoader = WidgetUtils.InitializedImageLoader(mContext);
        imageLoader.displayImage(imageUrl, (ImageView) dialog.findViewById(R.id.image));
        dialog.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dialog.cancel();
            }
        });
        dialog.show();
    }

    private void addToCart(final Context context, final long add_item_id) {

        // Alcohol without verified age shows the consent dialog instead; accepting it continues at
        // processDrinkLimit.
        if (mItem.isAlcohol() && !isAdult()) {
            showDialog(context, 0, add_item_id);
        } else {
            // A BUNDLE needs exactly one selected add item; with zero, or with two or more, a
            // toast appears and nothing is added. Example: two drinks selected gives a count of 2
            // and the "only one" message.
            if (mItem.getType().equals("BUNDLE")) {
                final ArrayList<AdditionalItem> additionalItems = mItem.getAdditionalItems();
                int add_count = 0;
                for (AdditionalItem addItem : additionalItems) {
                    if (addItem.isSelected()) {
                        add_count++;
                    }
                }
                if (add_count == 0) {
                    Toast.makeText(this, "Please select your drink to continue.", Toast.LENGTH_LONG).show();
                } else if (add_count == 1) {
                    checkItemBeforeAddToCart(context, add_item_id);
                } else {
                    Toast.makeText(this, "You can select only one drink.", Toast.LENGTH_LONG).show();
                }
            } else {checkItemBeforeAddToCart(context, add_item_id);}
        }
    }

    private void checkItemBeforeAddToCart(final Context context, final long add_item_id) {
        // Only alcohol passes through the drink-limit checks; every other item is written
        // directly.
        if (mItem.isAlcohol()) { processDrinkLimit(context, add_item_id); }
        else { finalAddItemToCart(add_item_id);}
    }

    private void processDrinkLimit(final Context context, final long add_item_id) {
        // getDrinkLimit never returns a negative value, so these four branches cover every case. A
        // limit of 0 means no limit in either mode. A positive limit is checked against the cart
        // alone in normal mode, or against stored plus cart counts in per-event mode.
        if (getDrinkLimit() == 0 && !isPerEventDrinkLimitEnabled()) { finalAddItemToCart(add_item_id); }
        else if (getDrinkLimit() == 0 && isPerEventDrinkLimitEnabled()) { finalAddItemToCart(add_item_id); }
        else if (getDrinkLimit() > 0 && !isPerEventDrinkLimitEnabled()) {
            if (!isDrinkLimitReached()) { finalAddItemToCart(add_item_id); }
            else { showDialogWithDrinkLimit(context); }
        }
        else if (getDrinkLimit() > 0 && isPerEventDrinkLimitEnabled()) {
            processPerEventAlcoholLimitation(context, add_item_id);
        }
    }

    private boolean isPerEventDrinkLimitReached() {
        // Adds the quantity stored for earlier orders to the alcoholic rows now in the cart for
        // this counter. Example: stored 3, cart 1, limit 4 gives 4 ≥ 4, so the limit is reached.
        final int saved_alcohol_quantity = SharedPreferencesUtil.getSharedPreferencesInt(mContext, "ordered_alcohol_quantity", 0);
        final int alcohol_count = mDbHelper.getAlcoholicCount(mCounter.getId());

        return (saved_alcohol_quantity + alcohol_count) >= getDrinkLimit();
    }

    /**
     * Even when the limit is reached, ordering is allowed again once more than
     * perEventAlcoholOrderTimeLimitationInMilis has passed since the last alcohol order. Both
     * stored values are then reset, and the item is added if the alcoholic items in the cart
     * alone are below the limit. With no stored timestamp, the limit dialog is shown.
     */
    private void processPerEventAlcoholLimitation(Context context, long add_item_id) {
        final String lastOrderedAlcoholTimeStamp = SharedPreferencesUtil.getSharedPreferencesString(mContext, "last_ordered_alcohol_timestamp", null);

        if (isPerEventDrinkLimitReached()) {
            if (lastOrderedAlcoholTimeStamp != null) {
                long milisLastOrdered = 0;
                final long milisNow = new Date().getTime();

                // If parsing fails, milisLastOrdered stays 0, so the elapsed time below is
                // measured from the epoch.
                try { milisLastOrdered = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(lastOrderedAlcoholTimeStamp).getTime(); }
                catch (ParseException e) { e.printStackTrace(); }

                // Example: with a window of 3600000 ms and the last order two hours ago, 7200000 >
                // 3600000, so both stored values are reset.
                if ((milisNow - milisLastOrdered) > Preferences.perEventAlcoholOrderTimeLimitationInMilis) {
                    SharedPreferencesUtil.putSharedPreferencesInt(mContext, "ordered_alcohol_quantity", 0);
                    SharedPreferencesUtil.putSharedPreferencesString(mContext, "last_ordered_alcohol_timestamp", null);

                    // After the reset the stored quantity is 0, so this rechecks only the cart's
                    // alcoholic rows against the limit.
                    if (!isPerEventDrinkLimitReached()) { finalAddItemToCart(add_item_id); }
                    else { showDialogWithDrinkLimit(context); }
                }
                else { showDialogWithDrinkLimit(context); }
            }
            else { showDialogWithDrinkLimit(context); }
        } else { finalAddItemToCart(add_item_id); }
    }

    private int getDrinkLimit() {
        // A flag value of 1 selects per-event mode; any other value selects the normal limit.
        if (mStadium.getIs_drink_limit_per_event() == 1) { return getPerEventDrinkLimit(); }
        else { return getNormalDrinkLimit(); }
    }

    // how many drinks one customer can buy: counter limit first, then stadium limit
    private int getNormalDrinkLimit() {
        int drink_limit = 0;

        // Example: counter "-1" and stadium "6" give 6, and both negative give 0. A non-numeric
        // string throws NumberFormatException.
        if (Integer.parseInt(mCounter.getDrinkLimit()) >= 0) {
            drink_limit = Integer.valueOf(mCounter.getDrinkLimit());
        } else if (Integer.valueOf(mStadium.getDrinkLimit()) >= 0) {
            drink_limit = Integer.valueOf(mStadium.getDrinkLimit());
        }

        return drink_limit;
    }

    // drink limit used when the per-event limit is enabled
    private int getPerEventDrinkLimit() {
        int drink_limit = 0;
        // Uses the same counter-then-stadium rule, with the same fallback to 0, as
        // getNormalDrinkLimit.
        if (Integer.parseInt(mCounter.getDrinkLimit()) >= 0) {
            drink_limit = Integer.valueOf(mCounter.getDrinkLimit());
        } else if (Integer.valueOf(mStadium.getDrinkLimit()) >= 0) {
            drink_limit = Integer.valueOf(mStadium.getDrinkLimit());
        }

        return drink_limit;
    }

    private boolean isPerEventDrinkLimitEnabled() {
        return mStadium.getIs_drink_limit_per_event() == 1;
    }

    private void showDialogWithDrinkLimit(final Context context) {
        // Title and text depend on the per-event flag, and the limit is inserted into the message
        // as a string.
        final String drink_limit = String.valueOf(getDrinkLimit());
        CharSequence title = null;
        String msg = null;

        if (mStadium.getIs_drink_limit_per_event() == 1) {
            title = context.getText(R.string.appetize_alcohol_per_event_limit_reached_dialog_title);
        } else { title = context.getText(R.string.appetize_alcohol_limit_reached_dialog_title); }

        if (mStadium.getIs_drink_limit_per_event() == 1) {
            msg = String.format(context.getResources().getString(R.string.appetize_alcohol_per_event_limit_reached_dialog_text), drink_limit);
        } else {
            msg = String.format(context.getResources().getString(R.string.appetize_alcohol_limit_reached_dialog_text), drink_limit);
        }

        ErrorDialog.showOkDialog(context, title,msg,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Builds the row key for the cart "items" table, under which the cart counts equal rows as one
     * line. For DRINK or ALCOHOL items that have add items ("sizes"), the key is made of the item
     * id and the id of the selected add item that equals add_item_id. For any other item, it is
     * made of add_item_id and the ids of every selected add item. With no add item selected the
     * key is that id alone, as the menu lists store it. Otherwise that id fills the upper 32 bits
     * and a 32-bit digest of the selected ids (of ",3,5" for add items 3 and 5) the lower ones, so
     * the key differs from every item's own id and from the key of other contents, and the cart
     * still lists an item's rows after the items without add items. The button is disabled first
     * so a second tap cannot insert the row twice before finish().
     */
    private void finalAddItemToCart(final long add_item_id) {
        findViewById(R.id.btn_add).setEnabled(false);
        ArrayList<AdditionalItem> items = mItem.getAdditionalItems();

        // With sizes, at most one add item is stored with the row: the selected one whose id
        // equals add_item_id.
        boolean hasSizes = ("DRINK".equals(mItem.getType())||"ALCOHOL".equals(mItem.getType())) && mItem.hasAddItems();

        long dbItemId = 0;
        if (hasSizes) {
            dbItemId = mItem.getId();
        } else {
            dbItemId = add_item_id;
        }

        String addItemIds = "";
        // Ids are joined in list order, so the same selections always give the same string and the
        // same digest.
        for (AdditionalItem additionalItem : items) {
            if (!additionalItem.isSelected()) {
                continue;
            }
            if (!hasSizes) {
                addItemIds += "," + additionalItem.getId();
                continue;
            }
            if (additionalItem.getId() == add_item_id) {
                addItemIds += "," + additionalItem.getId();
                break;
            }
        }
        if (addItemIds.length() > 0) {
            // Example: dbItemId 7 with ids ",3,5" puts 7 in the upper 32 bits, OR'ed with the low
            // 32 bits of the name-based UUID of ",3,5". The mask keeps the UUID half's sign bits
            // out of the upper part.
            dbItemId = (dbItemId << 32) | (UUID.nameUUIDFromBytes(addItemIds.getBytes()).getLeastSignificantBits() & 0xFFFFFFFFL);
        }

        // The item row is inserted under that key, and the returned key links the add-item rows
        // written below.
        long fnd_id_key = mDbHelper.create("items", mItem.getValues(dbItemId));

        // Add-item rows are written only when the insert returned a non-negative key; each is tied
        // to the item row by setFnd_key_id, using the same hasSizes rule as the key.
        if (mItem.hasAddItems() && fnd_id_key >= 0 && mItem.getAdditionalItems().size() > 0) {
            for (AdditionalItem item : items) {
                if (item.isSelected())
                {
                    if(hasSizes) {
                        if(item.getId() == add_item_id) {
                            item.setFnd_key_id(fnd_id_key);
                            mDbHelper.create("additems", item.getValues());
                            break;
                        }
                    }
                    else {
                        item.setFnd_key_id(fnd_id_key);
                        mDbHelper.create("additems", item.getValues());
                    }
                }
            }
        }

        // The listener from the base class is told the cart changed, and then the screen closes.
        mOnChangeListener.onChange(true, mItem);
        finish();
    }

    private boolean isDrinkLimitReached() {
        // In normal mode, alcoholic rows in the cart for this counter are compared with the limit,
        // and reaching it exactly counts as reached. Example: limit 2 and count 2 give true.
        int drink_limit = getDrinkLimit();
        int alcohol_count = mDbHelper.getAlcoholicCount(mCounter.getId());
        return (alcohol_count >= drink_limit);
    }

	public void onBottomBtnClick(View target) {
		final Context context = target.getContext();
        // The button is disabled while the checks run and re-enabled at the end, whatever the
        // outcome.
        target.setEnabled(false);

		if (!mItem.soldOut())
		{
            boolean selected = false;

            AdditionalItem add_item = null;

            if (mItem.getAdditionalItems()!=null && mItem.getAdditionalItems().size()>0) {

                // Records whether any add item is selected; when several are, add_item ends as the
                // last one selected.
                for (AdditionalItem item : mItem.getAdditionalItems()) {
                    if (item.isSelected()) {
                        add_item = item;
                        selected = true;
                    }
                }

                // FOOD, MIXER_BUILT and alcohol items may be added with no selection; every other
                // type needs at least one selected add item.
                boolean add_cart = ("FOOD".equals(mItem.getType()) || "MIXER_BUILT".equals(mItem.getType()) || mItem.isAlcohol()) ? true : selected;

                if (add_cart) {
                    // A DRINK with selections calls addToCart once per selected add item, passing
                    // that add item's id; every other case passes the item's own id.
                    if (selected && mItem.hasAddItems() && "DRINK".equals(mItem.getType())) {
                        for (AdditionalItem item : mItem.getAdditionalItems()) {
                            if (item.isSelected()) {
                                addToCart(context, item.getId());
                            }
                        }
                    } else {
                        addToCart(context, mItem.getId());
                    }
                } else {
                    // The prompt differs for merchandise, which asks for a size.
                    if(mItem.isMerch()) Toast.makeText(mContext, "Please select item size first.", Toast.LENGTH_SHORT).show();
                    else Toast.makeText(mContext, "Please select Item.", Toast.LENGTH_SHORT).show();
                }
            } else {
                // Items without add items go straight to addToCart.
                addToCart(context, mItem.getId());
            }
		}
		else
		{
		    Toast.makeText(mContext, R.string.appetize_item_soldout, Toast.LENGTH_SHORT).show();
		}
        target.setEnabled(true);
	}

    public void onActionBtnClick(View v) {
        // Navigation closes the screen, and the cart button or cart area toggles the base class's
        // slider.
        if (v.getId() == R.id.action_navigation_btn) {
            this.finish();
        } else if (v.getId() == R.id.action_cart_btn || v.getId() == R.id.cart_layout) {
            if (mSlider.isOpen()) {
                mSlider.closeMenuOrCart();
            } else {
                mSlider.openCart();
            }
        }
    }

    private boolean isAdult() {
        // Age verification is read from a global preference flag, not stored per item.
        return Preferences.AGE_RESTRICTIONS_VERIFIED;
    }

    private void showDialog(final Context context, final int id, final long add_item_id) {
        // The message is filled with the current drink limit.
        String msg = String.format(getResources().getString(R.string.appetize_alcohol_restrictions_dialog_text), getDrinkLimit());

        // Only id 0, the alcohol consent dialog, is handled; any other id shows nothing.
        switch (id) {
            case 0:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.appetize_alcohol_restrictions_dialog_title)
                        .setMessage(msg)
                        .setPositiveButton(R.string.appetize_okay, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Consent continues with the drink-limit checks only when
                                // AppUtil.saveConsent() returns true; cancel just closes the
                                // dialog.
                                if (AppUtil.saveConsent()) {
                                    processDrinkLimit(context, add_item_id);
                                }
                            }
                        })
                        .setNegativeButton(R.string.appetize_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        })
                        .show();
                break;
        }
    }

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Press feedback: on down a semi-transparent black tint is drawn over the background, and
		// on up it is removed. Returning false lets the view's normal click handling continue.
		if(event.getAction() == MotionEvent.ACTION_DOWN)
		{
			Drawable background;
			background = v.getBackground();
			background.setColorFilter(0x50000000, PorterDuff.Mode.SRC_ATOP);
			v.setBackground(background);
		}
		else
		if(event.getAction() == MotionEvent.ACTION_UP)
		{
			Drawable background;
			background = v.getBackground();
			background.setColorFilter(null);
			v.setBackground(background);
		}
		return false;
	}

    /**
     * These empty overrides give this screen no navigation slider setup, screen refresh or spinner
     * of its own.
     */
    @Override
    protected void initNavSlider() {}

    @Override
    protected void updateScreen() {}

    @Override
    protected void toggleSpinner(int visibility) {}

    @Override
    protected void enableDisableMainView(boolean enable) {
        // img_merch may be missing from this layout, hence the null check.
        View view = findViewById(R.id.img_merch);
        if (view != null)
            view.setEnabled(enable);
    }

}
