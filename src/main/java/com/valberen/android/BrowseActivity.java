/*
 * Shows one vendor's merchandise as a list, with an optional strip of category tabs, and lets the
 * shopper add or remove units from the cart. onResume calls getItems, which builds a venue URL and
 * sends the request through WebClient; ParseItems decodes the JSON off the main thread, refills
 * mAllItems in place and calls fillMerchGrid. fillMerchGrid copies every MERCH item into
 * mShowItems, the list the adapter reads, and in categorized mode builds the tabs and narrows
 * mShowItems through filterMerchByCategory. Cart quantities are stored as rows in a local table:
 * each bind re-counts them, and the add and remove buttons insert or delete rows. An empty result,
 * or cancelling the error dialog, ends the activity.
 */
package com.valberen.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.valberen.android.data.Item;
import com.valberen.android.data.Level;
import com.valberen.android.data.MyInteger;
import com.valberen.android.http.WebClient;
import com.valberen.android.util.BarUtils;
import com.valberen.android.util.Money;
import com.valberen.android.util.WidgetUtils;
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
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.lucasr.twowayview.TwoWayView;

/**
 * Fields such as mCounter, mStadium, mSection, mRow, mAllItems, mDbHelper, mSlider, mNavList,
 * mCartSlider and mOnChangeListener are not declared here, so they are inherited from
 * MenuCartBaseActivity; this class fills mAllItems and only reads or calls the rest.
 */
@SuppressLint("NewApi")
public class BrowseActivity extends MenuCartBaseActivity {

    private static final String TAG = "MerchandiseActivity";
    /**
     * Smallest tab width before conversion by AppUtil.getPxValue; when the tabs cannot all fit at
     * this width they stop sharing the screen width and the strip scrolls instead.
     */
    private static final int MINIMUM_MERCH_CATEGORY_WIDTH_DP = 120;

    private PullToRefreshListView mListView;
    private String mResponse;
    private TwoWayView mMerchCategoriesListView;
    private ProgressBar mSpinner;
    private ArrayAdapter<Item> mAdapter;
    /**
     * The list that mAdapter was built over. fillMerchGrid and filterMerchByCategory clear and
     * refill it in place so the adapter sees each change; assigning a new list here would leave
     * the adapter showing the old one.
     */
    private ArrayList<Item> mShowItems;
    /**
     * Distinct category names in first-seen order, with blank names folded into one "Other" entry;
     * mMerchCategoryAdapter holds this same list object.
     */
    private ArrayList<String> mMerchCategories;
    private MerchCategoryAdapter mMerchCategoryAdapter;
    private Context mContext;
    /**
     * Index into mMerchCategories of the highlighted tab; the tab adapter compares each position
     * against it while binding.
     */
    private int mSelectedMerchCategoryPosition = 0;
    /**
     * Name of the chosen category, kept by name so it can be found again after a refresh rebuilds
     * mMerchCategories; null means the list is not filtered by category.
     */
    private String mSelectedMerchCategory;
    private BannerManager mBannerManager;
    private ArrayList<Button> mMerchCategoriesButtons;
    private boolean mScaleCategories;
    private float mCategoriesRatio;
    /**
     * Kept as fields rather than locals, so when the intent has no level or mSection is null, the
     * ids from an earlier request are reused in the seat-based URL.
     */
    private long mLevelId, mSectionId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.appetize_browse);

        // Application context, used by the tab adapter and rows, toasts, image loading and the
        // detail intents.
        mContext = getApplicationContext();

        mBannerManager = BannerManager.getBannerManager();

        if (mCounter.getPickupLocation() != null) {
        }
        initViews();
        initActionBarProxy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop, so each period in which the activity is visible
        // counts as one analytics session.
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY_PLACEHOLDER");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fetch runs only when no adapter exists yet or it has no rows. Otherwise the list is
        // just redrawn, and because each bind re-reads its cart count from the database,
        // quantities changed on another screen appear on return.
        if (mAdapter != null) {
            if (!mAdapter.isEmpty()) {
                mAdapter.notifyDataSetChanged();
            } else {
                getItems(true);
            }
        } else {
            getItems(true);
        }

        // Runs on every resume and re-reads the showBottomBarMenu extra, which is false when
        // absent.
        initializeTabs();

    }

    private void initializeTabs() {
        boolean showBottomBarMenu = getIntent().getBooleanExtra("showBottomBarMenu", false);

        // Show the bottom menu bar only when requested
        if (showBottomBarMenu) {
            findViewById(R.id.btn_layout).setVisibility(View.VISIBLE);

            setupBottomBarButton();
        } else {
            findViewById(R.id.btn_layout).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    private void initViews() {
        mSpinner = (ProgressBar) findViewById(R.id.spinner);
        mListView = (PullToRefreshListView) findViewById(R.id.listView);
        // Items the caller passed under the "item" extra are shown at once, before any fetch;
        // ParseItems later clears and refills this same list object.
        mAllItems = getIntent().getParcelableArrayListExtra("item");

        setupNonRemainingBottomBarButtonsCallbacks(this, R.id.btn_merch);
        setSelectedStateForBottomBarButton(R.id.btn_merch);

        if (mAllItems == null) {
            mAllItems = new ArrayList<Item>();
        }

        mMerchCategories = new ArrayList<>();
        // The adapter keeps a reference to mMerchCategories itself, so rebuilding that list in
        // setupMerchCategories changes the tabs once the adapter is notified.
        mMerchCategoryAdapter = new MerchCategoryAdapter(mContext, 0, mMerchCategories);
        mMerchCategoriesListView = (TwoWayView) findViewById(R.id.merch_categories);
        mMerchCategoriesListView.setAdapter(mMerchCategoryAdapter);
        mMerchCategoriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The position is stored before the strip redraws so the new tab is highlighted;
                // the filter then rebuilds mShowItems and the list is redrawn.
                mSelectedMerchCategoryPosition = position;

                mMerchCategoryAdapter.notifyDataSetChanged();

                filterMerchByCategory(mMerchCategories.get(position));

                mAdapter.notifyDataSetChanged();
            }
        });

        // Needs mAllItems, mListView and mMerchCategoryAdapter set above. When no items were
        // passed in it does nothing, and the list has no adapter until the first fetch completes.
        fillMerchGrid();

        findViewById(R.id.action_cart_btn).setVisibility(View.VISIBLE);
        BarUtils.setupBarDrawable(this, R.drawable.appetize_shop_bar_title);

        ImageView chaseBanner = (ImageView) findViewById(R.id.chaseBanner);
        // The banner is shown only when Preferences allows it for this counter, and it reacts to
        // taps only when isChaseBannerClickable is set and a banner is available.
        if (Preferences.shouldShowChaseBannersForCounter(mCounter)) {
            chaseBanner.setVisibility(View.VISIBLE);

            if (Preferences.isChaseBannerClickable) {
                // getNextBanner is asked once per initViews call, so the tap target stays the same
                // for this activity instance.
                final Banner banner = mBannerManager.getNextBanner();
                if (banner != null) {
                    chaseBanner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(BrowseActivity.this, ChaseTermsOfServiceActivity.class);
                            // The html_page extra is added only for a non-empty page, so the terms
                            // screen receives either real content or no extra at all.
                            if (banner != null && banner.getHtmlPage() != null && banner.getHtmlPage().length() > 0) {
                                intent.putExtra("html_page", banner.getHtmlPage());
                            }
                            startActivity(intent);
                        }
                    });

                    banner.initChaseBanner(this);
                } else {
                    // With no banner available the image stays visible but does nothing when
                    // tapped.
                    chaseBanner.setOnClickListener(null);
                    if (Preferences.isAppetizeLogEnabled) {
                        Log.e("APPETIZE_SDK", "Banners are enabled and clickable, but no banners was defined");
                    }
                }
            } else {
                chaseBanner.setOnClickListener(null);
            }
        } else {
            chaseBanner.setVisibility(View.GONE);
        }
    }

    // Set up list of possible merch categories
    private void setupMerchCategories() {
        // Built from mShowItems, which fillMerchGrid has just reset to every MERCH item, so the
        // tabs cover all merch and not the previous filter's subset. Example: categories "Hats",
        // "", "Shirts", "Hats", null give ["Hats", "Other", "Shirts"].
        mMerchCategories.clear();
        for (Item item : mShowItems) {
            if (!mMerchCategories.contains(item.getCategoryName())) {
                if (item.getCategoryName() != null && item.getCategoryName().length() != 0) {
                    mMerchCategories.add(item.getCategoryName());
                } else {
                    if (!mMerchCategories.contains("Other")) {
                        mMerchCategories.add("Other");
                    } else {
                        continue;
                    }
                }
            }
        }

        // A single category would be a strip with one tab, so at least two are needed before the
        // strip is shown and a filter is applied.
        if (mMerchCategories.size() > 1) {
            findViewById(R.id.merch_categories).setVisibility(View.VISIBLE);
            // The selection survives refreshes by name: its position is looked up in the rebuilt
            // list, and a name no longer there selects the first category. With one category or
            // none the strip is hidden, the selection is dropped and mShowItems stays unfiltered.
            mSelectedMerchCategoryPosition = Math.max(0, mMerchCategories.indexOf(mSelectedMerchCategory));
            filterMerchByCategory(mMerchCategories.get(mSelectedMerchCategoryPosition));
            // Redraws the strip so the highlight moves to the position looked up above.
            mMerchCategoryAdapter.notifyDataSetChanged();
        } else {
            findViewById(R.id.merch_categories).setVisibility(View.GONE);
            mSelectedMerchCategory = null;
        }
    }

    private void countCategoriesWidth() {
        int width_sum = 0;

        for (String category_name : mMerchCategories) {
            TextView textView = new TextView(mContext);
            textView.setText(category_name);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, AppUtil.getPxValue(40, mContext)));
            textView.setPadding(AppUtil.getPxValue(10, mContext), 0, AppUtil.getPxValue(10, mContext), 0);
            width_sum += textView.getWidth();
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int window_width = size.x;

        if (width_sum < window_width) {
            mScaleCategories = true;
            mCategoriesRatio = (float) window_width / (float) width_sum;
        } else {
            mScaleCategories = false;
        }
    }

    /**
     * Supplies one tab view per category for the horizontal TwoWayView and sizes each tab from the
     * current category count and window width.
     */
    private class MerchCategoryAdapter extends BaseAdapter {

        private Context mContext;
        private ArrayList<String> mCategories;

        public MerchCategoryAdapter(Context context, int resource, List<String> objects) {
            mContext = context;
            // The cast keeps the caller's list object, so this adapter reads the live
            // mMerchCategories and needs an ArrayList to be passed.
            mCategories = (ArrayList<String>) objects;
        }

        @Override
        public int getCount() {
            return mCategories.size();
        }

        @Override
        public Object getItem(int position) {
            return mCategories.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            TextView category_name = null;

            // New row. Example: with a 1080 px window and getPxValue(120) = 360, four tabs need
            // 1440 px and exceed 1080, so each tab is 360 px wide and the strip scrolls; two tabs
            // need 720 px, so each tab gets 1080 / 2 = 540 px.
            if (row == null) {
                int window_width = AppUtil.getWindowWidthPx(BrowseActivity.this);

                if (mMerchCategories.size() * AppUtil.getPxValue(MINIMUM_MERCH_CATEGORY_WIDTH_DP, mContext) > window_width) {
                    row = new CustomMerchCategoryRow(mContext, AppUtil.getPxValue(MINIMUM_MERCH_CATEGORY_WIDTH_DP, mContext));
                } else {
                    row = new CustomMerchCategoryRow(mContext, (window_width / mMerchCategories.size()));
                }

                category_name = (TextView) row.findViewById(R.id.merch_category_name);

                row.setTag(category_name);
            } else {
                // A recycled row is re-sized with the same rule, because the category count may
                // have changed since the row was created.
                int window_width = AppUtil.getWindowWidthPx(BrowseActivity.this);
                category_name = (TextView) row.getTag();
                TwoWayView.LayoutParams layoutParams = (TwoWayView.LayoutParams) row.getLayoutParams();
                android.widget.LinearLayout.LayoutParams linearlayoutParams = (android.widget.LinearLayout.LayoutParams) category_name.getLayoutParams();

                if (mMerchCategories.size() * AppUtil.getPxValue(MINIMUM_MERCH_CATEGORY_WIDTH_DP, mContext) > window_width) {
                    layoutParams.width = AppUtil.getPxValue(MINIMUM_MERCH_CATEGORY_WIDTH_DP, mContext);
                } else {
                    layoutParams.width = (window_width / mMerchCategories.size());
                }
                row.setLayoutParams(layoutParams);
                // The text is one unit narrower than the row, which leaves room for the separator
                // view that CustomMerchCategoryRow places after it.
                linearlayoutParams.width = layoutParams.width - AppUtil.getPxValue(1, mContext);
                category_name.setLayoutParams(linearlayoutParams);
            }

            // Colours must be set in both branches, because a recycled row may still carry the
            // highlight from its previous position.
            if (position == mSelectedMerchCategoryPosition) {
                category_name.setBackgroundColor(
                        getResources().getColor(R.color.merch_category_selected_color_appetizelibrary));
                category_name.setTextColor(
                        getResources().getColor(R.color.merch_category_selected_text_color_appetizelibrary));
            } else {
                category_name.setBackgroundColor(
                        getResources().getColor(R.color.merch_category_normal_color_appetizelibrary));
                category_name.setTextColor(
                        getResources().getColor(R.color.merch_category_normal_text_color_appetizelibrary));
            }

            // Upper-casing affects only the display; filtering compares the original names stored
            // in mMerchCategories.
            category_name.setText(((String) getItem(position)).toUpperCase());

            return row;
        }


    }

    /**
     * Builds a tab in code: a horizontal row holding a centred bold text view, given the id
     * merch_category_name so getView can find it, followed by a one-unit divider in the background
     * colour.
     */
    private class CustomMerchCategoryRow extends LinearLayout {

        public CustomMerchCategoryRow(Context context, int row_width) {
            super(context);

            TwoWayView.LayoutParams twoway_layoutParams = new TwoWayView.LayoutParams(row_width, LayoutParams.MATCH_PARENT);
            this.setLayoutParams(twoway_layoutParams);
            this.setOrientation(HORIZONTAL);

            TextView textView = new TextView(context);
            textView.setId(R.id.merch_category_name);

            // Text width plus the one-unit divider added below equals row_width, so the row is
            // filled exactly.
            LayoutParams textview_params = new LayoutParams(row_width - AppUtil.getPxValue(1, mContext), LayoutParams.MATCH_PARENT);

            textView.setLayoutParams(textview_params);
            textView.setBackgroundColor(
                    context.getResources().getColor(R.color.merch_category_normal_color_appetizelibrary));
            textView.setGravity(Gravity.CENTER);

            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);

            textView.setPadding(AppUtil.getPxValue(10, context), 0, AppUtil.getPxValue(10, context), 0);

            // The children are not focusable, so a tap reaches the TwoWayView's item click
            // listener instead of being taken by a child view.
            textView.setFocusable(false);
            textView.setFocusableInTouchMode(false);
            textView.setTypeface(Typeface.DEFAULT_BOLD);

            View view = new View(context);
            LayoutParams viewParams = new LayoutParams(AppUtil.getPxValue(1, mContext), LayoutParams.MATCH_PARENT);
            view.setLayoutParams(viewParams);
            view.setBackgroundColor(context.getResources().getColor(R.color.background_color_appetizelibrary));
            view.setFocusable(false);
            view.setFocusableInTouchMode(false);

            this.addView(textView);
            this.addView(view);

        }

    }

    // For categorized merch
    private void setMerchCategorySelected(String category) {
        mSelectedMerchCategory = category;
        for (Button btn : mMerchCategoriesButtons) {
            if (btn.getText().toString().equals(mSelectedMerchCategory)) {
                btn.setBackgroundColor(getResources().getColor(R.color.merch_category_selected_color_appetizelibrary));
                btn.setTextColor(getResources().getColor(R.color.merch_category_selected_text_color_appetizelibrary));
            } else {
                btn.setBackgroundColor(getResources().getColor(R.color.merch_category_normal_color_appetizelibrary));
                btn.setTextColor(getResources().getColor(R.color.merch_category_normal_text_color_appetizelibrary));
            }
        }
    }

    /**
     * Sets the chosen category and refills mShowItems with the MERCH items in that category, then
     * redraws the list. The category must not be null, and mAdapter must already exist; every
     * caller runs after fillMerchGrid has created it.
     */
    private void filterMerchByCategory(String category) {

        mSelectedMerchCategory = category;
        // Each call starts again from mAllItems, not mShowItems, so switching tabs never narrows a
        // list that was already filtered.
        ArrayList<Item> tMerchItems = new ArrayList<Item>();
        for (int i = 0; i < mAllItems.size(); i++) {
            if ("MERCH".equals(mAllItems.get(i).getType())) {
                tMerchItems.add(mAllItems.get(i));
            }
        }
        mShowItems.clear();
        for (Item item : tMerchItems) {
            // Items with no category are shown only under "Other", and only when "Other" is one of
            // the current tabs.
            if (item.getCategoryName() == null || item.getCategoryName().length() == 0) {
                if (mMerchCategories.contains("Other")) {
                    if (mSelectedMerchCategory.equals("Other")) {
                        mShowItems.add(item);
                    }
                }
            } else {
                if (item.getCategoryName().equals(mSelectedMerchCategory)) {
                    mShowItems.add(item);
                } else {
                    continue;
                }
            }
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Compact list adapter: each row shows image, name, price, a sold-out label, a details
     * indicator, a quantity and add and remove buttons that change the stored cart.
     */
    public class MerchItemAdapter extends ArrayAdapter<Item> {

        public MerchItemAdapter(Context context, int textViewResourceId, List<Item> objects) {
            super(context, textViewResourceId, objects);
        }

        class ViewHolder {
            ImageView image;
            ProgressBar spinner;
            TextView title;
            TextView price;
            TextView total;
            TextView soldout;
            Button add;
            Button remove;
            ImageView img_details_indicator;
            /**
             * URL of the image that last finished loading into this row; cleared when a load
             * starts, so a load that is interrupted leaves it empty and a later bind tries again.
             */
            String loadedImageUrl = "";
            View browseItemSeparator;

            public ViewHolder(View row, String image_url) {
                this.image = (ImageView) row.findViewById(R.id.img_merch);
                this.title = (TextView) row.findViewById(R.id.label_merch);
                this.price = (TextView) row.findViewById(R.id.price_merch);
                this.total = (TextView) row.findViewById(R.id.count);
                this.soldout = (TextView) row.findViewById(R.id.soldout);
                this.add = (Button) row.findViewById(R.id.btn_add);
                this.remove = (Button) row.findViewById(R.id.btn_remove);
                this.img_details_indicator = (ImageView) row.findViewById(R.id.img_details_indicator);
                this.spinner = (ProgressBar) row.findViewById(R.id.appetize_merch_image_spinner);
                this.browseItemSeparator = row.findViewById(R.id.browse_item_separator);
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View row = convertView;
            ViewHolder holder = null;

            String imageUrl = getItem(position).getImageUrl();

            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
                row = inflater.inflate(R.layout.appetize_browse_item, null);

                holder = new ViewHolder(row, imageUrl);

                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            // The cart count is re-read from the database on every bind, so the table, not the
            // cached field, decides the quantity shown.
            getItem(position).inCart = getCount(getItem(position));
            final ProgressBar spinner = holder.spinner;

            Item item = getItem(position);
            ViewHolder finalHolder = holder;
            String imageUriStringToDisplay = item.anyItemsImageURL();

            // Only reload the image when the row shows a different one
            if (finalHolder.loadedImageUrl == null ||
                    !finalHolder.loadedImageUrl.equalsIgnoreCase(imageUriStringToDisplay)) {

                WidgetUtils.InitializedImageLoader(mContext).
                        displayImage(item.anyItemsImageURL(), holder.image,
                                WidgetUtils.imageDownloaderAppetizeOptions(mContext, 5),
                                new SimpleImageLoadingListener() {

                                    public void onLoadingStarted(String imageUri, View view) {
                                        finalHolder.loadedImageUrl = "";
                                        spinner.setVisibility(View.VISIBLE);
                                    }

                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                        spinner.setVisibility(View.GONE);
                                    }

                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        spinner.setVisibility(View.GONE);
                                        finalHolder.loadedImageUrl = imageUri;
                                    }
                                });
            }
            // The cost is wrapped in a BigDecimal and formatted with Money.FORMAT_PRICE.
            BigDecimal costDecimal = new BigDecimal(getItem(position).getCost());
            holder.price.setText(Money.FORMAT_PRICE.format(costDecimal));
            holder.title.setText(getItem(position).getName());
            if (getItem(position).soldOut()) {
                holder.soldout.setVisibility(View.VISIBLE);
            } else {
                holder.soldout.setVisibility(View.INVISIBLE);
            }


            boolean hasAddItems = getItem(position).hasAddItems();
            boolean isClickable = getItem(position).isClickable();

            // Non-clickable items show no price and, through the rule below, no add or remove
            // buttons.
            if (!isClickable) {
                holder.price.setVisibility(View.GONE);
            } else {
                holder.price.setVisibility(View.VISIBLE);
            }

            if (!getItem(position).canShowDetails()) {
                holder.img_details_indicator.setVisibility(View.INVISIBLE);
            } else {
                holder.img_details_indicator.setVisibility(View.VISIBLE);
            }

            // Add shows only for clickable items without add-items; remove also needs at least one
            // unit in the cart, for example inCart 2 shows both buttons and inCart 0 shows only
            // add.
            holder.add.setVisibility((!hasAddItems && isClickable) ? View.VISIBLE : View.GONE);
            holder.add.setFocusable(false);
            holder.add.setFocusableInTouchMode(false);
            holder.add.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Listeners are replaced on every bind, so a recycled row acts on the position
                    // it currently shows.
                    changeTotal(true, position);
                }
            });

            holder.remove.setVisibility(((item.inCart > 0) && !hasAddItems && isClickable) ? View.VISIBLE : View.GONE);
            holder.remove.setFocusable(false);
            holder.remove.setFocusableInTouchMode(false);
            holder.remove.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    changeTotal(false, position);
                }
            });

            // Example: three units give the text "x 3"; with zero units the count is hidden but
            // still takes up its space.
            holder.total.setVisibility((getItem(position).inCart > 0) ? View.VISIBLE : View.INVISIBLE);
            holder.total.setFocusable(false);
            holder.total.setFocusableInTouchMode(false);
            holder.total.setText(String.valueOf("x " + getItem(position).inCart));

            // The divider is hidden under the last row only; the size comes from mShowItems, the
            // list this adapter reads.
            holder.browseItemSeparator.setVisibility(( position == mShowItems.size() - 1 ) ? View.GONE : View.VISIBLE);

            return row;
        }

        /**
         * Changes the cart by one unit of the item at position. Sold-out items only show a toast.
         * Adding needs status 1 and inserts one row for the item id; removing deletes through
         * deleteItem and is reachable only when the remove button is shown, that is when inCart is
         * above 0.
         */
        private void changeTotal(boolean add, int position) {

            Item item = getItem(position);

            if (item.soldOut()) {
                Toast.makeText(mContext, R.string.appetize_item_soldout, Toast.LENGTH_SHORT).show();
            } else {
                int inCart = item.inCart;
                if (add) {
                    if (item.getStatus() == 1) {
                        inCart++;
                        item.inCart = inCart;
                        mDbHelper.create("items", item.getValues(item.getId()));
                    } else {
                        Toast.makeText(mContext, R.string.appetize_item_unavailable, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    inCart--;
                    item.inCart = inCart;
                    mDbHelper.deleteItem("items", item.getId());
                }
                // The listener is told of the change, then the list is redrawn, and each row
                // re-counts its units from the table.
                mOnChangeListener.onChange(add, item);
                notifyDataSetChanged();
            }
        }

        /**
         * Counts the rows in the "items" table for the item's id; because each add inserts one
         * row, the count is the quantity in the cart. A null cursor counts as 0, and the cursor is
         * closed after reading.
         */
        private int getCount(Item item) {

            Cursor items = mDbHelper.get("items", item.getId(), new String[]{"_id"}, "id");
            int count = 0;

            if (items != null) {
                count += items.getCount();
                items.close();
            }
            return count;
        }
    }

    /**
     * Adapter for the categorized layout: rows show only an image and a name, in an optional
     * custom font, with no cart buttons.
     */
    private class MerchItemCategoryAdapter extends ArrayAdapter<Item> {

        private ArrayList<Item> mMerchItems;
        private Context mContext;
        private Typeface mCategorizedMerchItemTitleFont;

        public MerchItemCategoryAdapter(Context context, int resource, List<Item> objects) {
            super(context, resource, objects);
            mContext = context;

            // The font is loaded from assets/fonts once per adapter, and only when AppUtil reports
            // it available; otherwise rows keep the layout's font.
            if (AppUtil.isFontAvailable(mContext, Preferences.categorizedMerchItemTitleFont)) {
                mCategorizedMerchItemTitleFont = Typeface.createFromAsset(mContext.getAssets(), "fonts/" + Preferences.categorizedMerchItemTitleFont);
            }
        }

        class CategorizedViewHolder {
            ImageView image;
            ProgressBar spinner;
            TextView description;
            View separator;

            public CategorizedViewHolder(View row) {
                this.image = (ImageView) row.findViewById(R.id.merch_image);
                this.spinner = (ProgressBar) row.findViewById(R.id.image_merch_progress);
                this.description = (TextView) row.findViewById(R.id.merch_name);
                this.separator = row.findViewById(R.id.categorized_merch_item_separator);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = convertView;
            CategorizedViewHolder holder = null;

            if (row == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
                row = inflater.inflate(R.layout.appetize_categorized_merch_row, null);

                holder = new CategorizedViewHolder(row);

                row.setTag(holder);

                // The font is applied only when a row is inflated; recycled rows already carry it.
                if (mCategorizedMerchItemTitleFont != null) {
                    TextView title_textview = (TextView) row.findViewById(R.id.merch_name);
                    title_textview.setTypeface(mCategorizedMerchItemTitleFont);
                }
            } else {
                holder = (CategorizedViewHolder) row.getTag();
            }

            getItem(position).inCart = getCount(getItem(position));
            final ProgressBar spinner = holder.spinner;

            Item item = getItem(position);
            // Without an image URL the row shows plain white. There is no loaded-URL check here,
            // so the image is requested again on every bind.
            if (item.anyItemsImageURL() != null) {

                WidgetUtils.InitializedImageLoader(mContext).
                        displayImage(item.anyItemsImageURL(), holder.image, WidgetUtils.defaultDisplayImageOptions(),
                                new SimpleImageLoadingListener() {

                                    public void onLoadingStarted(String imageUri, View view) {
                                        spinner.setVisibility(View.VISIBLE);
                                    }

                                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                        spinner.setVisibility(View.GONE);
                                    }

                                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                        spinner.setVisibility(View.GONE);
                                    }
                                });
            } else {
                holder.image.setImageDrawable(getResources().getDrawable(R.color.appetize_white));
            }

            holder.description.setText(item.getName());
            holder.description.setFocusable(false);
            holder.description.setFocusableInTouchMode(false);

            holder.image.setFocusable(false);
            holder.image.setFocusableInTouchMode(false);

            holder.spinner.setFocusable(false);
            holder.spinner.setFocusableInTouchMode(false);

            // As in the compact adapter, only the last row hides its divider.
            if ( position == mShowItems.size() - 1 ) {
                holder.separator.setVisibility(View.GONE);
            } else {
                holder.separator.setVisibility(View.VISIBLE);
            }

            return row;
        }

        /**
         * Same count as in MerchItemAdapter: one table row per unit, 0 for a null cursor, and the
         * cursor is closed after reading.
         */
        private int getCount(Item item) {

            Cursor items = mDbHelper.get("items", item.getId(), new String[]{"_id"}, "id");
            int count = 0;

            if (items != null) {
                count += items.getCount();
                items.close();
            }
            return count;
        }
    }

    /**
     * The navigation button opens the menu and the cart button or cart layout opens the cart; when
     * either panel is already open, any of them closes it.
     */
    public void onActionBtnClick(View v) {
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
     * Resets mShowItems to every MERCH item in mAllItems and binds the list. With a null or empty
     * mAllItems nothing happens, and mShowItems may stay null.
     */
    private void fillMerchGrid() {
        if (mAllItems != null && mAllItems.size() > 0) {
            if (mShowItems == null) {
                mShowItems = new ArrayList<Item>();
            } else {
                mShowItems.clear();
            }
            for (int i = 0; i < mAllItems.size(); i++) {
                if ("MERCH".equals(mAllItems.get(i).getType())) {
                    mShowItems.add(mAllItems.get(i));
                }
            }

            // The adapter is created once and keeps mShowItems for the activity's life. Compact
            // presentation gets MerchItemAdapter and any other value gets
            // MerchItemCategoryAdapter, while the category strip is shown only for the Categorized
            // value.
            if (mAdapter == null) {
                if (Preferences.merchListPresentation == Preferences.MerchListPresentation.MerchListPresentationCompact) {
                    mAdapter = new MerchItemAdapter(this, R.id.merch_name, mShowItems);
                } else {
                    mAdapter = new MerchItemCategoryAdapter(this, R.id.price_merch, mShowItems);
                }
                mListView.setAdapter(mAdapter);
            }

            if (Preferences.merchListPresentation == Preferences.MerchListPresentation.MerchListPresentationCategorized) {
                findViewById(R.id.merch_categories).setVisibility(View.VISIBLE);
                setupMerchCategories();
            } else {
                findViewById(R.id.merch_categories).setVisibility(View.GONE);
            }

            // Both listeners are set again on every call, each replacing the previous one.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // Taps are ignored while the menu or cart panel is open.
                    if (!mSlider.isOpen()) {
                        // Positions are shifted by one for the pull-to-refresh header
                        Item item = mShowItems.get(position - 1);
                        // Only clickable items with details open a screen; merch items open
                        // MerchItemDetailsActivity and others open ItemDetailsActivity.
                        if (item.isClickable() && item.canShowDetails()) {
                            Intent i = new Intent(mContext, item.isMerch() ? MerchItemDetailsActivity.class
                                    : ItemDetailsActivity.class);
                            // All of this activity's extras are copied first, so the entries put
                            // afterwards replace any with the same key.
                            i.putExtras(getIntent().getExtras());
                            i.putExtra("requestType", "get_counter_foods");
                            i.putExtra("counter", mCounter);
                            i.putExtra("item", item);
                            i.putExtra("MERCH", true);
                            startActivity(i);
                        }
                    }
                }
            });

            // A pull-to-refresh fetch runs without the full-screen spinner; the header is cleared
            // in onPostExecute.
            mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
                @Override
                public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                    getItems(true);
                }
            });
        }
    }

    /**
     * Builds the items URL for the current venue and vendor and sends it; success goes to
     * ParseItems and failure to the error dialog. isRefresh false shows the full-screen spinner,
     * as the dialog's retry does, while resume and pull-to-refresh pass true.
     */
    private void getItems(boolean isRefresh) {

        String action = null;

        if (!isRefresh) {
            toggleSpinner(View.VISIBLE);
        }

        // Stays 0 when the intent carries no extras.
        long stadiumId = 0;
        Bundle extras = getIntent().getExtras();
        if (!extras.isEmpty()) {
            stadiumId = mStadium.getId();

            if (extras.containsKey("level")) {
                mLevelId = ((Level) extras.getParcelable("level")).getId();
            }

            if (mSection != null) {
                mSectionId = mSection.getSectionId();
            }
        }

        // Seat-required values 0 and 2 use the vendor path, for example venue 7 and counter 12
        // give "/venues/7/vendors/12/all_items"; the vendor is the counter if set, else the
        // venue's default vendor. Every other value uses the level, section, row and counter ids.
        if (mStadium.getSeatRequired() == 0 ||
                mStadium.getSeatRequired() == 2) {
            action = String.format("/venues/%d/vendors/%d/all_items",
                    stadiumId,
                    (mCounter != null) ? mCounter.getId() : mStadium.getDefaultVendorId());
        } else {
            action = String.format("/venues/%d/levels/%d/sections/%d/rows/%d/vendors/%d/all_items",
                    stadiumId,
                    mLevelId,
                    mSectionId,
                    mRow.getRowId(),
                    mCounter.getId());
        }

        Bundle paramsBundle = new Bundle();
        paramsBundle.putString("requestType", "get_all_items");
        paramsBundle.putString("api_key", Preferences.API_KEY);

        WebClient.sendRequestV3(this, "get", action, paramsBundle, new WebClient.ResponseHandler() {

            @Override
            public void onSuccess(String response) {
                // Parsing runs on a background thread; the list is updated in onPostExecute on the
                // main thread.
                new ParseItems().execute(response);
            }

            @Override
            public void onFailure(Throwable e, String content) {
                // The failure content becomes the dialog message.
                showErrorDialog(content);
            }
        });
    }

    /**
     * Decodes the response into a list of Item and hands it to the main thread. Any
     * JsonSyntaxException, or a null result, yields an empty list, which makes
     * checkIfVendorHasItems close the screen.
     */
    private class ParseItems extends AsyncTask<String, Integer, List<Item>> {

        @Override
        protected List<Item> doInBackground(String... response) {
            mResponse = response[0];
            List<Item> items = new ArrayList<Item>();

            try {
                GsonBuilder builder = new GsonBuilder();
                builder.registerTypeAdapter(Date.class, new JsonDeserializer<Date>() {

                    @Override
                    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                        // A new formatter on each call means no instance is shared across threads,
                        // since SimpleDateFormat is not thread-safe; a date that fails to parse
                        // becomes null.
                        SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        try {
                            return FORMATTER.parse(json.getAsString());
                        } catch (ParseException e) {
                        }
                        return null;
                    }
                });
                builder.registerTypeAdapter(MyInteger.class, new JsonDeserializer<MyInteger>() {

                    @Override
                    public MyInteger deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                        // Turns text into MyInteger with 0 as the fallback: "12" gives 12, while
                        // an empty string or "x" gives 0.
                        try {
                            String val = json.getAsString();
                            if (val.length() > 0) {
                                return new MyInteger(Integer.parseInt(val));
                            }

                            return new MyInteger(0);
                        } catch (NumberFormatException e) {
                            return new MyInteger(0);
                        }
                    }
                });

                Gson g = builder.create();
                Type type = new TypeToken<ArrayList<Item>>() {
                }.getType();
                items = g.fromJson(mResponse, type);
            } catch (JsonSyntaxException e) {

            }

            // Gson yields null for an empty response
            if (items == null) {
                items = new ArrayList<Item>();
            }

            if (Preferences.isAppetizeLogEnabled) {
                Log.d("APPETIZE_SDK", "Parsed Items:\n " + items.toString());
            }

            return items;
        }

        @Override
        protected void onPostExecute(List<Item> items) {
            // Order matters: the spinners stop, mAllItems is replaced in place, fillMerchGrid
            // rebuilds the list and tabs, the stored category is applied again, and only then is
            // the result checked for being empty.
            toggleSpinner(View.GONE);
            mListView.onRefreshComplete();
            mAllItems.clear();
            mAllItems.addAll(items);
            fillMerchGrid();

            // Applies the category chosen before the refresh to the newly rebuilt list.
            if (mSelectedMerchCategory != null) {
                filterMerchByCategory(mSelectedMerchCategory);
            }

            checkIfVendorHasItems();
        }
    }

    /**
     * Shows the vendor-closed toast and ends the activity when the fetched list is empty; a null
     * list does nothing.
     */
    public void checkIfVendorHasItems(){
        if (mAllItems != null && mAllItems.size() == 0) {
            Toast.makeText(this, getString(R.string.appetize_vendor_closed), Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void updateScreen() {
        // Called through the base activity's updateScreen hook; a redraw is enough because rows
        // re-read cart counts while binding.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected void toggleSpinner(int visibility) {
        // The spinner and the navigation and cart panels are shown alternately, so the panels
        // cannot be used while the full-screen spinner runs.
        if (visibility == View.VISIBLE) {
            mSpinner.setVisibility(View.VISIBLE);
            mNavList.setVisibility(View.GONE);
            mCartSlider.getView().setVisibility(View.GONE);
        } else {
            mSpinner.setVisibility(View.GONE);
            mNavList.setVisibility(View.VISIBLE);
            mCartSlider.getView().setVisibility(View.VISIBLE);
        }
    }

    /**
     * Retry fetches again with the full-screen spinner. Cancel, or dismissing the dialog with
     * back, fires the cancel listener, which ends the activity; the retry button does not.
     */
    private void showErrorDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.appetize_error);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.appetize_retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                getItems(false);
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

    @Override
    protected void enableDisableMainView(boolean enabled){
        // All four flags change together, so the list ignores taps, focus and scrolling input
        // while it is disabled.
        mListView.setClickable(enabled);
        mListView.setFocusable(enabled);
        mListView.setFocusableInTouchMode(enabled);
        mListView.setEnabled(enabled);
    }

}
