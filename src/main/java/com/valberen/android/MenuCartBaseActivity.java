/*
 * Base screen for the vendor menus: it wraps each subclass layout in a sliding layout that holds a
 * navigation menu, the main content and a checkout cart, and routes menu taps and bottom-bar
 * buttons to other screens. The user, auth token and seat data are reloaded on every resume, and a
 * local broadcast receiver is registered there to handle login results and slider-close requests.
 * The counter and stadium come from intent extras, and the cart parts run only when the
 * "from_stadium" extra is false. Subclasses must call super.onCreate before setContentView,
 * because setContentView reads the from-stadium flag and mUser. setContentView must also run
 * before onResume, which uses the navigation list and cart slider it creates.
 */
package com.valberen.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.ColorFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valberen.android.data.AuthToken;
import com.valberen.android.data.CartInfo;
import com.valberen.android.data.Counter;
import com.valberen.android.data.DbAdapter;
import com.valberen.android.data.Item;
import com.valberen.android.data.RowNew;
import com.valberen.android.data.SeatNew;
import com.valberen.android.data.SectionNew;
import com.valberen.android.data.Stadium;
import com.valberen.android.data.User;
import com.valberen.android.http.Request;
import com.valberen.android.http.WebClient;
import com.valberen.android.widget.ItemListAdapter;
import com.valberen.android.widget.SlidingMenuCartLayout;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives onOpen/onClose from the sliding layout and turns them into enableDisableMainView calls,
 * so the main content is disabled while the menu or cart is showing.
 */
public abstract class MenuCartBaseActivity extends ActionBarActivity implements SlidingMenuCartLayout.SlidingListener, ActionBarSettings {

    private static final String TAG = "MenuCartBaseActivity";

    /**
     * Request codes for screens started for a result; onActivityResult passes any code on to the
     * cart slider without checking it.
     */
    public static final int REQUEST_CREATE = 0;
    public static final int REQUEST_EDIT = 1;
    public static final int REQUEST_GUEST = 2;
    public static final int REQUEST_LOGIN = 3;
    public static final int REQUEST_SEAT_CHECKOUT = 4;

    /**
     * Action the receiver is registered for in onResume; senders put the wanted action under
     * BROADCAST_ACTION_BUNDLE_KEY.
     */
    public static final String BROADCAST_FILTER = "APPETIZE_BROADCAST_FILTER";
    public static final String BROADCAST_ACTION_BUNDLE_KEY = "BROADCAST_ACTION_BUNDLE_KEY";
    /**
     * When this value is found under BROADCAST_ACTION_BUNDLE_KEY (case-insensitive), the receiver
     * only closes the slider and does nothing else with the extras.
     */
    public static final String BROADCAST_ACTION_HIDE_SLIDER = "BROADCAST_ACTION_HIDE_SLIDER";

    public String mAccessToken;
    public long mAccessExpire;

    protected AuthToken mAuthToken;
    protected User mUser;
    protected SlidingMenuCartLayout mSlider;
    /**
     * When true, no CartSlider is built and every mCartSlider call in this class is skipped, so
     * mCartSlider stays null.
     */
    private boolean mFromStadium;
    private LocalBroadcastManager mBroadcastManager;
    protected View mMainView;
    protected ListView mNavList;
    protected CartSlider mCartSlider;
    protected DbAdapter mDbHelper;
    /**
     * Never filled here; subclasses set it, and while it is null every category check returns
     * false and setupBottomBarButton hides the whole bar.
     */
    protected ArrayList<Item> mAllItems;
    private ColorFilter mBottomButtonSelectedCf;
    private ColorFilter mBottomButtonNormalCf;
    protected RowNew mRow;
    protected SeatNew mSeat;
    protected SectionNew mSection;

    /**
     * Static, so one proxy set here is used by every screen; initActionBarProxy hands the bar
     * setup to it when it is not null.
     */
    public static ActionBarProxy actionBarProxy;
    public static OnBackPressProxy onBackPressProxy;

    protected int mActionBarStatus = NO_PROXY; // none = 0x00 MenuProxy = 0x01
    // BackProxy = 0x02

    protected Stadium mStadium;
    protected Counter mCounter;

    /**
     * Only NO_PROXY is compared in this class: the title font and size setters touch the title
     * view only when mActionBarStatus equals it.
     */
    protected static final int NO_PROXY = 0x00;
    protected static final int MENU_PROXY = 0x01;
    protected static final int ON_BACK_PRESS_PROXY = 0x02;

    private Typeface mActionBarFont;
    /**
     * Recorded only when a size was applied to a title view, so it stays 0 until
     * setActionBarTitleFontSize succeeds.
     */
    private float mActionBarTitleTextSize;
    private boolean isProxySet = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAuthToken = new AuthToken(getApplicationContext());
        mDbHelper = new DbAdapter(this.getApplicationContext());

        // Read once here and never re-read, so a screen keeps its cart or no-cart mode for its
        // whole life.
        mFromStadium = getIntent().getBooleanExtra("from_stadium", false);

        mBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
        mUser = new User(getApplicationContext());

        // Both stay null when the extra is absent; mStadium is read again from the extras each
        // time initNavSlider runs.
        mCounter = getIntent().getParcelableExtra("counter");
        mStadium = getIntent().getParcelableExtra("stadium");

        // Must come after the fields above are loaded, since it receives the database, user,
        // stadium and counter as they stand at this point, nulls included.
        CartInfo.initializeCartInfoInstance(mDbHelper, mUser, mStadium, mCounter);

        // The support action bar is hidden; the title shown is the appetize_actionbar_title view
        // that setupBarBackButton fills.
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.hide();
        }

        setupBottomButtonFilters();

    }

    /**
     * Turns the two bottom-button colors from resources into color filters once, so that
     * highlighting a tab only swaps filters.
     */
    private void setupBottomButtonFilters() {
        int bottom_button_normal_color = this.getApplicationContext().getResources()
                .getColor(R.color.bottom_button_color_normal_appetizelibrary);
        int bottom_button_selected_color = this.getApplicationContext().getResources()
                .getColor(R.color.bottom_button_color_selected_appetizelibrary);

        mBottomButtonNormalCf = AppUtil.getColorFilterWithColor(bottom_button_normal_color);
        mBottomButtonSelectedCf = AppUtil.getColorFilterWithColor(bottom_button_selected_color);
    }

    /**
     * Reads the counter from the extras and opens the screen its first-screen value names, matched
     * case-insensitively: null, FOOD, DRINK or ALCOHOL open FoodActivity, MERCH and featured open
     * BrowseActivity (only MERCH sets the MERCH flag), and MIXER or MIXER_BUILT open
     * BuildDrinkActivityNew. Any other value, or no counter, does nothing.
     */
    private void selectFirstScreen() {
        Counter counter = getIntent().getParcelableExtra("counter");

        if (counter != null) {

            if (counter.getFirstScreen() == null || ("FOOD").equalsIgnoreCase(counter.getFirstScreen())) {

                Intent i = new Intent(this, FoodActivity.class);
                // The extras cannot be null here, because the counter was just read from them.
                i.putExtras(getIntent().getExtras());
                i.putExtra("counter", counter);
                startActivity(i);
                overridePendingTransition(R.anim.appetize_slide_right_in, R.anim.appetize_slide_left_out);
                finish();
            } else if (("DRINK").equalsIgnoreCase(counter.getFirstScreen())) {
                Intent i = new Intent(this, FoodActivity.class);
                i.putExtras(getIntent().getExtras());
                i.putExtra("counter", counter);
                startActivity(i);
                overridePendingTransition(R.anim.appetize_slide_right_in, R.anim.appetize_slide_left_out);
                finish();
            } else if (("ALCOHOL").equalsIgnoreCase(counter.getFirstScreen())) {
                Intent i = new Intent(this, FoodActivity.class);
                i.putExtras(getIntent().getExtras());
                i.putExtra("counter", counter);
                startActivity(i);
                overridePendingTransition(R.anim.appetize_slide_right_in, R.anim.appetize_slide_left_out);
                finish();
            } else if (("MERCH").equalsIgnoreCase(counter.getFirstScreen())) {
                Intent intent = new Intent(this, BrowseActivity.class);
                intent.putExtras(getIntent().getExtras());
                intent.putExtra("counter", counter);
                intent.putExtra("MERCH", true);
                startActivity(intent);
                overridePendingTransition(R.anim.appetize_slide_right_in, R.anim.appetize_slide_left_out);
                finish();
            } else if (("MIXER").equalsIgnoreCase(counter.getFirstScreen())) {
                // This branch starts BuildDrinkActivityNew with the default transition and leaves
                // this screen open behind it.
                Intent intent = new Intent(this, BuildDrinkActivityNew.class);
                intent.putExtras(getIntent().getExtras());
                intent.putExtra("counter", counter);
                startActivity(intent);
            } else if (("featured").equalsIgnoreCase(counter.getFirstScreen())) {
                Intent intent = new Intent(this, BrowseActivity.class);
                intent.putExtras(getIntent().getExtras());
                intent.putExtra("counter", counter);
                startActivity(intent);
                overridePendingTransition(R.anim.appetize_slide_right_in, R.anim.appetize_slide_left_out);
                finish();
            } else if (("MIXER_BUILT").equalsIgnoreCase(counter.getFirstScreen())) {
                Intent intent = new Intent(this, BuildDrinkActivityNew.class);
                intent.putExtras(getIntent().getExtras());
                intent.putExtra("counter", counter);
                startActivity(intent);
                overridePendingTransition(R.anim.appetize_slide_right_in, R.anim.appetize_slide_left_out);
                finish();
            }
        }

    }

    /**
     * The token and user are rebuilt from storage on every resume, so a login or logout saved by
     * another screen is seen here. The navigation menu is then rebuilt for that user.
     */
    @Override
    protected void onResume() {
        mAuthToken = new AuthToken(getApplicationContext());
        mUser = new User(getApplicationContext());
        setUser(mUser);
        mSection = AppUtil.getSection(mDbHelper);
        mRow = AppUtil.getRow(mDbHelper);
        mSeat = AppUtil.getSeat(mDbHelper);

        initNavSlider();

        IntentFilter filter = new IntentFilter();
        filter.addAction("login");
        filter.addAction(BROADCAST_FILTER);
        // Paired with the unregister in onPause, so the receiver is only live while this screen is
        // in the foreground.
        mBroadcastManager.registerReceiver(mReceiver, filter);

        super.onResume();

        setupBarBackButton();

        // Skipped when there is no cart slider; otherwise it resumes the cart and refreshes the
        // item-count badge.
        if (!mFromStadium) {
            mCartSlider.onResume();
            updateCartTotal();
        }
    }

    /**
     * Not called in this class; subclasses use it to let the static proxy build the bar, or else
     * copy the activity title into the custom title view when that view exists.
     */
    protected void initActionBarProxy() {
        if (actionBarProxy != null) {
            actionBarProxy.setupActionBar(this);
        } else {
            TextView textViewAbTitle = (TextView) this.findViewById(
                    R.id.appetize_actionbar_title);
            if (textViewAbTitle != null) {
                textViewAbTitle.setText(this.getTitle());
            }
        }
        isProxySet = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!mFromStadium) {
            mCartSlider.onPause();
        }
        mBroadcastManager.unregisterReceiver(mReceiver);
    }

    /**
     * First resets all three bottom buttons to the normal filter, then highlights the one with id
     * res, so at most one button stays highlighted. All three buttons and res must exist in the
     * layout.
     */
    protected void setSelectedStateForBottomBarButton(int res) {

        ImageView menuBtnImg = (ImageView) findViewById(R.id.btn_menu);
        ImageView buildDrinkBtnImg = (ImageView) findViewById(R.id.btn_build_drink);
        ImageView merchBtnImg = (ImageView) findViewById(R.id.btn_merch);

        menuBtnImg.getDrawable().setColorFilter(mBottomButtonNormalCf);
        buildDrinkBtnImg.getDrawable().setColorFilter(mBottomButtonNormalCf);
        merchBtnImg.getDrawable().setColorFilter(mBottomButtonNormalCf);

        ImageView tabBarImgButton = (ImageView) findViewById(res);

        tabBarImgButton.getDrawable().setColorFilter(mBottomButtonSelectedCf);
    }

    /**
     * Instead of setting the subclass layout directly, this inflates it and adds the navigation
     * menu, that layout and the checkout view to a SlidingMenuCartLayout in that order. The
     * sliding layout then becomes the real content view.
     */
    @Override
    public void setContentView(int layoutResID) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMainView = inflater.inflate(layoutResID, null);
        // Lets a tap on the main content close an open menu or cart (see mOnTouchListener).
        mMainView.setOnTouchListener(mOnTouchListener);

        mSlider = new SlidingMenuCartLayout(this, this);
        mSlider.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 0));

        View menu = inflater.inflate(R.layout.appetize_navigation_list, null);
        mNavList = (ListView) menu.findViewById(R.id.nav_list);
        mNavList.setOnItemClickListener(mNaviListListener);
        menu.findViewById(R.id.appetize_info).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                    }
                });

        // Needs mNavList from just above and mUser from onCreate, which is why this follows the
        // list lookup.
        initNavSlider();

        mSlider.addView(menu);
        mSlider.addView(mMainView);

        View v = inflater.inflate(R.layout.appetize_checkout, null);

        // The checkout view is added even when no CartSlider is made for it.
        if (!mFromStadium) {
            mCartSlider = new CartSlider(this, v, mOnCartChangeListener);
        }

        mSlider.addView(v);
        super.setContentView(mSlider);

    }

    /**
     * Re-reads the stadium from the extras on each call, replacing whatever was in mStadium, and
     * fills the menu with the rows for it and the user.
     */
    protected void initNavSlider() {
        mStadium = getIntent().getParcelableExtra("stadium");
        // The second argument is true when a stadium extra is present, and that shifts the menu
        // rows by one, which mNaviListListener relies on.
        mNavList.setAdapter(MenuBaseActivity.navAdapter(this, mStadium != null, mUser, mDbHelper));
    }

    /**
     * Given to item list adapters. Every count change, whether adding or removing, sends the
     * promo-clear broadcast, then refreshes the cart panel and the badge.
     */
    protected ItemListAdapter.OnCountChanged mOnChangeListener = new ItemListAdapter.OnCountChanged() {
        @Override
        public void onChange(boolean add, Item item) {
            sendBroadcastToClearPromos();
            if (!mFromStadium) {
                mCartSlider.updateCart();
            }
            updateCartTotal();
        }
    };

    /**
     * Called by the cart slider when a line is removed. Promos are cleared, the subclass redraws
     * through updateScreen, and the badge is recounted.
     */
    protected CartSlider.OnCartChangeListener mOnCartChangeListener = new CartSlider.OnCartChangeListener() {
        @Override
        public void onRemove() {
            sendBroadcastToClearPromos();
            updateScreen();
            updateCartTotal();
        }
    };

    /**
     * Sends a local broadcast with the promo-clear action to any receivers registered elsewhere;
     * no extras are attached.
     */
    private void sendBroadcastToClearPromos() {

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getApplicationContext());
        lbm.sendBroadcast(new Intent("CART_INFO_CLEAR_PROMO_BROADCAST_KEY"));

    }

    /**
     * While the slider is closed, touches pass through unchanged. While it is open, any touch
     * first hides the promo keypad. With the menu open, a touch at or right of the slider offset
     * closes it and is consumed. With the cart open, only touches within the leftmost tenth of the
     * offset close it. For example, with an offset of 600 px, the menu closes at x ≥ 600 and the
     * cart closes at x ≤ 60. Other touches go on to the views.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (mSlider.isOpen() == false) {

            return super.dispatchTouchEvent(ev);
        } else {

            //when slider is open we need to hide the promo keypad if it's open
            if (mCartSlider != null) {

                InputMethodManager imm =
                        (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mCartSlider.hidePromoKeypad(imm);
            }

            if (mSlider.isMenuOpen() && ev.getX() >= mSlider.getOffset()) {
                mSlider.closeMenuOrCart();
                return true;
            } else if (mSlider.isMenuOpen() == false &&
                    ev.getX() <= mSlider.getOffset() / 10) {
                mSlider.closeMenuOrCart();

                return true;
            } else {
                return super.dispatchTouchEvent(ev);
            }
        }

    }

    /**
     * Only ACTION_DOWN is handled: it closes an open panel and refreshes the cart view. Returning
     * false lets the touched view still handle the event.
     */
    protected View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (mSlider.isOpen()) {
                    mSlider.closeMenuOrCart();
                    if (!mFromStadium) {
                        mCartSlider.updateViewAfterShown();
                    }
                }
            }
            return false;
        }
    };

    /**
     * Counts the cart for the counter in the extras and shows that number on the badge when it is
     * above zero. Otherwise the badge is made INVISIBLE, which keeps its layout space. Without a
     * counter extra the badge is left as it is. The layout must contain cart_total.
     */
    private void updateCartTotal() {
        Counter counter = this.getIntent().getParcelableExtra("counter");
        if (counter != null) {

            int count = mDbHelper.getTotalCount(counter.getId());
            if (count > 0) {
                findViewById(R.id.cart_total).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.cart_total)).setText(String.valueOf(count));
            } else {
                findViewById(R.id.cart_total).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Called after the cart slider reports a removed line, so the subclass can redraw its item
     * counts.
     */
    protected abstract void updateScreen();

    /**
     * Called with View.GONE each time a non-slider broadcast arrives, before its error or response
     * is handled.
     */
    protected abstract void toggleSpinner(int stateVisibility);

    /**
     * Row positions are hard-coded and have to be kept in step with the rows
     * MenuBaseActivity.navAdapter builds. Position 0 does nothing. A stadium extra adds a
     * first-screen row at position 1 and pushes the others down by one. For users whose type is
     * not 2, it is support, login, signup, or with a stadium, first screen, support, login,
     * signup. For type 2 users it is payment, account, support, logout, again shifted by one when
     * a stadium is set.
     */
    protected AdapterView.OnItemClickListener mNaviListListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if (mUser.getUserType() != 2) {
                if (position == 0) {
                } else if (position == 1) {
                    if (mStadium != null) {
                        selectFirstScreen();
                    } else {
                        showSupportInfo();
                    }
                } else if (position == 2) {
                    if (mStadium != null) {
                        showSupportInfo();
                    } else {
                        showLogin();
                    }
                } else if (position == 3) {
                    if (mStadium != null) {
                        showLogin();
                    } else {
                        showSignup();
                    }
                } else if (position == 4) {
                    if (mStadium != null) {
                        showSignup();
                    }
                }
            } else {
                if (position == 0) {
                } else if (position == 1) {
                    if (mStadium != null) {
                        selectFirstScreen();
                    } else {
                        showEditPaymentInfo();
                    }
                } else if (position == 2) {
                    if (mStadium != null) {
                        showEditPaymentInfo();
                    } else {
                        showEditAccountInfo();
                    }
                } else if (position == 3) {
                    if (mStadium != null) {
                        showEditAccountInfo();
                    } else {
                        showSupportInfo();
                    }
                } else if (position == 4) {
                    if (mStadium != null) {
                        showSupportInfo();
                    } else {
                        logout();
                    }
                } else if (position == 5) {
                    if (mStadium != null) {
                        logout();
                    }
                }
            }

        }

    };

    /**
     * Users whose type is not 2 are sent to login instead. Otherwise it opens payment editing with
     * any extras copied, then finishes this screen.
     */
    private void showEditPaymentInfo() {
        if (mUser.getUserType() != 2) {
            showLogin();
        } else {
            Intent intent = new Intent(this, EditPaymentProfileActivity.class);
            if (this.getIntent().getExtras() != null) {
                intent.putExtras(this.getIntent().getExtras());
            }
            startActivity(intent);
            overridePendingTransition(R.anim.appetize_slide_right_in,
                    R.anim.appetize_slide_left_out);
            finish();
        }
    }

    /**
     * Opens signup with no extras and keeps this screen.
     */
    private void showSignup() {
        startActivity(new Intent(this, SignupActivity.class));
    }

    protected void showHome() {
    }

    /** The venue's contact screen, with this screen's venue and vendor. */
    private void showSupportInfo() {
        startActivity(new Intent(this, ContactActivity.class).putExtras(getIntent()));
    }

    /**
     * Same type check as payment editing, but this screen stays open and all current extras are
     * forwarded.
     */
    private void showEditAccountInfo() {
        if (mUser.getUserType() != 2) {
            showLogin();
        } else {
            startActivity(new Intent(this, ChangePasswordActivity.class).putExtras(getIntent()));
        }
    }

    protected void showLogin() {
        startActivity(new Intent(this, SigninActivity.class));
    }

    /**
     * Overwrites the title view with a fixed string on each resume. The back button and the title
     * share one listener, which hides the promo keypad, runs the clearBeforeBackPressed hook, then
     * goes through onBackPressed, so the leave dialog can still appear.
     */
    public void setupBarBackButton() {
        Button back = (Button) findViewById(R.id.barBackButton);
        TextView barTitleView = (TextView) findViewById(R.id.appetize_actionbar_title);
        barTitleView.setText(getResources().getString(R.string.appetize_eat_shop_activity_title));
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //we need to hide the promo keypad if it's open
                if (mCartSlider != null) {

                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mCartSlider.hidePromoKeypad(imm);
                }
                clearBeforeBackPressed();
                MenuCartBaseActivity.this.onBackPressed();
            }
        };
        if (back != null) {
            back.setOnClickListener(listener);
        }
        if (barTitleView != null) {
            barTitleView.setOnClickListener(listener);
        }
    }

    /**
     * Runs only for the on-screen back button and title, not for the hardware back key.
     */
    protected void clearBeforeBackPressed() {
        // nothing to do by default; subclasses may override
    }

    @Override
    public void onBackPressed() {
        // The leave dialog needs three things: the preference flag, at least one grouped cart row
        // for this counter, and this being one of the three menu screens. Otherwise back behaves
        // normally, as it does without a "counter" extra.
        int itemsNumber = 0;
        if (mCounter != null) {
            // The cursor is only needed for its row count, so it is closed at once.
            Cursor cursor = mDbHelper.getCartGroupBy(mCounter.getId());
            itemsNumber = cursor.getCount();
            cursor.close();
        }
        if (Preferences.shouldShowLeaveVendorDialog && itemsNumber > 0
                && (this instanceof FoodActivity || this instanceof BrowseActivity
                || this instanceof BuildDrinkActivityNew)) {
            showLeaveVendorDialog();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Yes finishes through the superclass finish(), which skips any finish override in this class
     * or its subclasses. No only dismisses the dialog, leaving the screen open.
     */
    protected void showLeaveVendorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.appetize_alert_title);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(getResources().getString(R.string.appetize_leave_vendor));
        builder.setPositiveButton(R.string.appetize_yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                MenuCartBaseActivity.super.finish();
            }
        });

        builder.setNegativeButton(R.string.appetize_no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Shows the dialog without the preference, cart-row and screen-type checks that onBackPressed
     * makes.
     */
    protected void finishWithLeaveDialog() {
        showLeaveVendorDialog();
    }

    /**
     * Highlights the menu tab, starts FoodActivity with the current extras and the loaded item
     * list under "item", then finishes. The zero transition makes the tab switch without
     * animation, and finishing keeps a single tab screen on the stack.
     */
    protected void onMenuClick() {
        setSelectedStateForBottomBarButton(R.id.btn_menu);
        Intent i = new Intent(this, FoodActivity.class);
        i.putExtras(getIntent().getExtras());
        i.putParcelableArrayListExtra("item", mAllItems);
        i.putExtra("isLaunchedFromBottomBar", true);
        startActivity(i);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Same pattern as onMenuClick, for the drink builder, with no extra flag.
     */
    protected void onBuildDrinkClick() {
        setSelectedStateForBottomBarButton(R.id.btn_build_drink);
        Intent intent = new Intent(this, BuildDrinkActivityNew.class);
        intent.putExtras(getIntent().getExtras());
        intent.putParcelableArrayListExtra("item", mAllItems);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Same pattern as onMenuClick, for BrowseActivity, adding the showBottomBarMenu flag.
     */
    protected void onMerchClick() {
        setSelectedStateForBottomBarButton(R.id.btn_merch);
        Intent intent = new Intent(this, BrowseActivity.class);
        intent.putExtras(getIntent().getExtras());
        intent.putParcelableArrayListExtra("item", mAllItems);
        intent.putExtra("showBottomBarMenu", true);
        startActivity(intent);
        overridePendingTransition(0, 0);
        finish();
    }

    /**
     * Wires the bottom buttons other than buttonIdToOmit, so the current screen's tab gets no
     * listener from here. The context argument is not used.
     */
    protected void setupNonRemainingBottomBarButtonsCallbacks(Context context, int buttonIdToOmit) {
        if (buttonIdToOmit != R.id.btn_menu) {
            findViewById(R.id.btn_menu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMenuClick();
                }
            });
        }
        if (buttonIdToOmit != R.id.btn_build_drink) {
            findViewById(R.id.btn_build_drink).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBuildDrinkClick();
                }
            });
        }
        if (buttonIdToOmit != R.id.btn_merch) {
            findViewById(R.id.btn_merch).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMerchClick();
                }
            });
        }
    }

    /**
     * Registered for "login" and BROADCAST_FILTER. A hide-slider action only closes the panel. Any
     * other broadcast hides the spinner, and an "error" extra then takes precedence over
     * "response". Broadcasts with empty extras are ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle data = intent.getExtras();
            if (!data.isEmpty()) {

                String broadcastAction = data.getString(BROADCAST_ACTION_BUNDLE_KEY);
                if (broadcastAction != null && broadcastAction.equalsIgnoreCase(BROADCAST_ACTION_HIDE_SLIDER)) {
                    mSlider.closeMenuOrCart();

                } else {
                    toggleSpinner(View.GONE);
                    if (data.containsKey("error")) {
                        String msg = data.getString("error");
                        showErrorDialog(msg);

                    } else if (data.containsKey("response")) {
                        String response = data.getString("response");
                        onLoginResponse(response);
                    }

                }
            }
        }
    };

    /**
     * Parses the response into a new User and treats the save result as success. Malformed JSON
     * leaves the old mUser in place and counts as failure. When the screen was opened with the
     * "checkout" extra, success sets RESULT_OK but does not finish the screen.
     */
    private void onLoginResponse(String response) {
        boolean success = false;
        Gson gson = new Gson();
        try {
            mUser = gson.fromJson(response, User.class);
            if (mUser != null) {
                success = mUser.save(getApplicationContext());

            }
        } catch (JsonSyntaxException e) {
            success = false;
        }

        if (!success) {
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.appetize_error_login),
                    Toast.LENGTH_SHORT).show();
        } else {
            boolean isCheckout = getIntent().getBooleanExtra("checkout", false);
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.appetize_logged_in),
                    Toast.LENGTH_SHORT).show();
            if (isCheckout) {
                setResult(RESULT_OK);
            }
        }
    }

    /**
     * Shows the message exactly as received in the broadcast, with a single button that cancels
     * the dialog.
     */
    private void showErrorDialog(String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.appetize_error);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(msg);
        builder.setNegativeButton(R.string.appetize_okay,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * The user is reloaded first, so a login saved by the returning screen is seen. Then every
     * result is passed to the cart slider before the superclass handles it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mUser = new User(getApplicationContext());
        if (!mFromStadium) {
            mCartSlider.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!mFromStadium) {
            mCartSlider.onDestroy();
        }
    }

    /**
     * Logging out asks the server for a new guest token with a GET carrying the API key. On
     * success it closes the progress dialog, saves the guest token, clears the stored user, and
     * then refreshes the cart login button and the navigation menu for the cleared user. On
     * failure the user is kept and only the dialog is dismissed.
     */
    private void logout() {
        final ProgressDialog pg = ProgressDialog.show(this, null,
                getResources().getString(R.string.appetize_user_logging_off_dialog_text));

        WebClient.sendRequestV3(this, "get", "/authentication/new_guest_token",
                Request.paramsBundleWithApiKey(),
                new WebClient.ResponseHandler() {

                    @Override
                    public void onSuccess(String response) {
                        if (null != pg && pg.isShowing()) {
                            pg.cancel();
                        }
                        Toast.makeText(getApplicationContext(),
                                R.string.appetize_user_logged_out_successfully, Toast.LENGTH_SHORT)
                                .show();
                        saveGuestAuthToken(response);
                        mUser.clear(getApplicationContext());
                        if (!mFromStadium) {
                            mCartSlider.updateLoginButton();
                        }

                        initNavSlider();
                    }

                    @Override
                    public void onFailure(Throwable e, String content) {
                        Toast.makeText(getApplicationContext(),
                                R.string.appetize_user_logging_out_failed, Toast.LENGTH_SHORT)
                                .show();
                        pg.dismiss();
                    }
                });
    }

    /**
     * Reads auth_token and expiration_date from the response. A missing key or bad JSON throws
     * JSONException, which is caught, so nothing is saved and mAuthToken is left as it was. Logout
     * still clears the user in that case.
     */
    private void saveGuestAuthToken(String response) {
        try {
            JSONObject json = new JSONObject(response);
            String auth_token = json.getString("auth_token");
            String expiry = json.getString("expiration_date");
            mAuthToken = new AuthToken(auth_token, expiry, true);
            mAuthToken.saveAuthToken(this);
        } catch (JSONException e) {
        }
    }

    public User getCurrentUser() {
        return mUser;
    }

    public void setUser(User user) {
        this.mUser = user;
    }

    /**
     * Called with false when a panel opens and true when it closes, always through runOnUiThread.
     */
    protected abstract void enableDisableMainView(boolean enabled);

    @Override
    public void onClose() {
        // runOnUiThread runs at once on the UI thread or posts otherwise, so the subclass always
        // changes views on the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                enableDisableMainView(true);
            }
        });
    }

    @Override
    public void onOpen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                enableDisableMainView(false);
            }
        });
    }

    /**
     * Loads assets/fonts/<fontName> only when AppUtil reports the font as available. The font is
     * cached for getActionBarFont even when a proxy is active, but the title text and typeface are
     * set only while mActionBarStatus is NO_PROXY. Missing fonts are only logged, and only when
     * the Preferences log flag is on.
     */
    @Override
    public void setActionBarTitleFontFromAssets(String fontName) {
        Typeface selectedFont = null;
        if (AppUtil.isFontAvailable(this, fontName)) {
            selectedFont = Typeface.createFromAsset(this.getAssets(), "fonts/" + fontName);
            mActionBarFont = selectedFont;
            if (mActionBarStatus == NO_PROXY) {
                TextView titleView = (TextView) this.findViewById(R.id.appetize_actionbar_title);
                if (titleView != null) {
                    titleView.setText(this.getTitle());
                }
                if (selectedFont != null) {
                    titleView.setTypeface(selectedFont);
                } else {
                    if (Preferences.isAppetizeLogEnabled) {
                        Log.d("APPETIZE_SDK", "Cannot found font with given name in assets/fonts directory");
                    }
                }
            }
        } else {
            if (Preferences.isAppetizeLogEnabled) {
                Log.d("APPETIZE_SDK", "Specified font is not available in assets/fonts directory");
            }
        }
    }

    /**
     * The size is in scaled pixels, so 18 gives 18sp and follows the user's font-size setting. It
     * applies only without a proxy and when the title view exists.
     */
    @Override
    public void setActionBarTitleFontSize(float size) {
        if (mActionBarStatus == NO_PROXY) {
            TextView titleView = (TextView) this.findViewById(R.id.appetize_actionbar_title);
            if (titleView != null) {
                titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
                mActionBarTitleTextSize = size;
            }
        }
    }

    public Typeface getActionBarFont() {
        return mActionBarFont;
    }

    public float getActionBarTitleTextSize() {
        return mActionBarTitleTextSize;
    }


    /**
     * Stops at the first item typed MERCH. The match here is case-sensitive, unlike the
     * case-insensitive first-screen check. A null list gives false.
     */
    protected boolean isMerchOnTheList() {

        boolean isMerch = false;

        if (mAllItems != null) {

            for (Item item : mAllItems) {

                if (item.getType().equals("MERCH")) {
                    isMerch = true;
                    break;
                }
            }

        }

        return isMerch;

    }

    protected boolean isMixerOrMixerBuiltOnTheList() {

        boolean isMixerOrMixerBuilt = false;

        if (mAllItems != null) {

            for (Item item : mAllItems) {

                // Since && binds tighter than ||, this reads (MIXER and alcohol) or MIXER_BUILT. A
                // non-alcohol MIXER item gives false, while any MIXER_BUILT item gives true.
                if (item.getType().equals("MIXER") && item.isAlcohol() || item.getType().equals("MIXER_BUILT")) {

                    isMixerOrMixerBuilt = true;
                    break;

                }

            }

        }

        return isMixerOrMixerBuilt;

    }

    protected boolean isFoodOrDrinkOrAlcoholOrMealsOnTheList() {

        boolean isFoodOrDrinkOrMeal = false;

        if (mAllItems != null) {

            for (Item item : mAllItems) {

                // Alcohol items are typed DRINK, so they also make the menu tab count as present.
                if (item.getType().equals("FOOD") || item.getType().equals("DRINK") || item.getType().equals("BUNDLE")) {

                    isFoodOrDrinkOrMeal = true;
                    break;

                }

            }

        }

        return isFoodOrDrinkOrMeal;

    }

    /**
     * Counts by the item's isMixer flag rather than its type string, and checks the whole list
     * without stopping early.
     */
    protected int countMixerItems() {

        int numberMixerItems = 0;

        if (mAllItems != null) {

            for (Item item : mAllItems) {

                if (item.isMixer()) {
                    numberMixerItems++;
                }
            }

        }

        return numberMixerItems;

    }

    protected boolean isDrinkOnItemList() {

        boolean isDrink = false;

        if (mAllItems != null) {

            for (Item item : mAllItems) {

                // alcohol items are of type "drink",
                // so it needs to check the item is not alcohol
                if (item.getType().equals("DRINK") && !item.isAlcohol()) {
                    // Found one plain drink; the rest of the list need not be checked.
                    isDrink = true;

                    break;

                }
            }

        }

        return isDrink;

    }

    protected boolean isAlcoholOnItemList() {

        boolean isAlcohol = false;

        if (mAllItems != null) {

            for (Item item : mAllItems) {

                // alcohol items are of type "drink",
                // so it needs to check the item is alcohol
                if (item.getType().equals("DRINK") && item.isAlcohol()) {

                    isAlcohol = true;

                    break;

                }
            }

        }

        return isAlcohol;

    }

    protected boolean isFoodOnItemList() {

        boolean isFood = false;

        if (mAllItems != null) {

            for (Item item : mAllItems) {

                // Exact, case-sensitive match on FOOD.
                if (item.getType().equals("FOOD")) {

                    isFood = true;

                    break;

                }
            }

        }

        return isFood;

    }

    protected boolean isMealOnItemList() {

        boolean isMeal = false;

        if (mAllItems != null) {

            for (Item item : mAllItems) {

                // Meals are items typed BUNDLE.
                if (item.getType().equals("BUNDLE")) {

                    isMeal = true;

                    break;

                }
            }

        }

        return isMeal;

    }

    /**
     * Returns isAlcoholOnItemList() whether or not mStadium is set.
     */
    protected boolean isVendorAlcoholEnabled() {

        if (mStadium != null) {

            return isAlcoholOnItemList();

        } else {
            return isAlcoholOnItemList();
        }
    }

    /**
     * Each bottom button is shown only when its category is on the list, and the rule01 and rule02
     * dividers follow the drink-builder and merch buttons. The whole bar is hidden when fewer than
     * two buttons would show. For example, FOOD and MERCH items give a count of 2 and a visible
     * bar, while FOOD alone gives 1 and hides it. It must run after mAllItems is set, since a null
     * list hides the bar.
     */
    protected void setupBottomBarButton() {

        if (mAllItems != null) {
            int bottomTypeCount = 0;

            boolean isMenuBtnVisible = isFoodOrDrinkOrAlcoholOrMealsOnTheList();
            boolean isMerchBtnVisible = isMerchOnTheList();
            boolean isBuildDrinkBtnVisible = isMixerOrMixerBuiltOnTheList();

            boolean shouldEnableMixer = ((mStadium != null) && (countMixerItems() > 0)
                    && mStadium.isAlcoholEnabled() && (isVendorAlcoholEnabled()));

            if (isMenuBtnVisible) {
                findViewById(R.id.btn_menu).setVisibility(View.VISIBLE);
                bottomTypeCount++;
            } else {
                findViewById(R.id.btn_menu).setVisibility(View.GONE);
            }

            if (isBuildDrinkBtnVisible) {
                findViewById(R.id.btn_build_drink).setVisibility(View.VISIBLE);
                findViewById(R.id.rule01).setVisibility(View.VISIBLE);
                bottomTypeCount++;
            } else {
                findViewById(R.id.btn_build_drink).setVisibility(View.GONE);
                findViewById(R.id.rule01).setVisibility(View.GONE);
            }

            if (isMerchBtnVisible) {
                findViewById(R.id.btn_merch).setVisibility(View.VISIBLE);
                findViewById(R.id.rule02).setVisibility(View.VISIBLE);
                bottomTypeCount++;
            } else {
                findViewById(R.id.btn_merch).setVisibility(View.GONE);
                findViewById(R.id.rule02).setVisibility(View.GONE);
            }

            if (bottomTypeCount <= 1) {
                findViewById(R.id.btn_layout).setVisibility(View.GONE);
            } else {
                findViewById(R.id.btn_layout).setVisibility(View.VISIBLE);
            }

        } else {
            findViewById(R.id.btn_layout).setVisibility(View.GONE);
        }

    }

}
