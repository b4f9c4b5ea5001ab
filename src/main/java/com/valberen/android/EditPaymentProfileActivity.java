/*
 * Collects a card number and expiry date, either to save them as the user's payment profile or,
 * when the intent's "checkout" extra is true, to pay for the current cart. onCreate reads the
 * intent extras and builds the views. Outside checkout it also asks WebService for the stored
 * card. WebService replies arrive as local broadcasts on mReceiver, which is registered only
 * between onResume and onPause. A text watcher re-validates, formats and re-labels the inputs on
 * each edit, and the single mPg progress dialog is shown before each request and dismissed when
 * its reply or error arrives.
 */
package com.valberen.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.valberen.android.data.CartInfo;
import com.valberen.android.data.Counter;
import com.valberen.android.data.CreditCardDetail;
import com.valberen.android.data.DbAdapter;
import com.valberen.android.data.Stadium;
import com.valberen.android.data.Success;
import com.valberen.android.data.User;
import com.valberen.android.util.BarUtils;
import com.valberen.android.util.CardNumberParser;
import com.valberen.android.util.Money;
import com.valberen.android.util.WidgetUtils;
import com.valberen.android.widget.ProgressDialog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * Extends MenuBaseActivity, which supplies the action-bar status constants, onBackPressProxy and
 * mSlider used here, and requires the three empty overrides at the end.
 */
public class EditPaymentProfileActivity extends MenuBaseActivity {

    private static final String TAG = "EditPaymentProfile";

    /**
     * Application context, used for broadcasts, the database, toasts and CartInfo calls so they do
     * not hold a reference to this activity.
     */
    private Context mContext;

    private User mUser;
    /**
     * Static and set from outside, so one value is shared by every instance.
     */
    public static OnBackPressProxy onBackProxy;
    private Stadium mStadium;
    /**
     * Card-present counter from the intent; setupViews shows the card-offer banner only when it is
     * non-null and Preferences allows banners for it.
     */
    private Counter mCounter;

    private BannerManager mBannerManager;
    private DbAdapter mDbHelper;

    /**
     * Proxy to the MenuProxy for customization menu button behavior
     */
    public static MenuProxy menuProxy;

    /**
     * Boolean flag to handle checkout process
     */
    private boolean mCheckout = false;

    /**
     * The one progress dialog; each show overwrites the reference, and dismissLoadingView closes
     * whichever was shown last.
     */
    private Dialog mPg;

    /**
     * Process-wide CartInfo singleton, used here for the total, checkout and the guest card values
     * kept between screens.
     */
    private CartInfo mCartInfo;

    private LocalBroadcastManager mBroadcastManager;

    // region UIWidgets
    private Button mSubmitBtn;
    /**
     * Both fields are assigned in initViews, so the watcher, filters and validation must not run
     * before onCreate finishes.
     */
    private EditText mCardNumberTextView, mCardExpirationTextView;

    // endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: mCheckout must be read before initViews, because initViews and
        // initContentView branch on it.
        super.onCreate(savedInstanceState);

        mContext = getApplicationContext();

        mBroadcastManager = LocalBroadcastManager.getInstance(mContext);

        // Read before onResume, where setupViews uses it to decide whether the banner is visible.
        mCounter = getIntent().getParcelableExtra("counter");

        mCheckout = getIntent().getBooleanExtra("checkout", false);

        // The stadium extra is read only in checkout mode; otherwise mStadium stays null.
        if (mCheckout)
            mStadium = getIntent().getParcelableExtra("stadium");

        mDbHelper = new DbAdapter(mContext);

        mBannerManager = BannerManager.getBannerManager();

        // Builds the layout and looks up the widgets; initActionBarProxy follows because it needs
        // the content view to be in place.
        initViews();

        initActionBarProxy();
    }

    @Override
    protected void onResume() {
        // Wires the input listeners, filters, submit button and banner on each resume, before the
        // receiver can deliver a reply that touches these views.
        setupViews();

        // region Registering broadcasts
        IntentFilter filter = new IntentFilter();
        // "checkout" and "cart" are registered too, but mReceiver only acts on them when the
        // bundle carries an "error" key; their plain responses are ignored.
        filter.addAction("edit_payment");
        filter.addAction("checkout");
        filter.addAction("cart");
        filter.addAction("get_payment");
        // Replies sent while the activity is paused are not delivered here, because the receiver
        // is unregistered in onPause.
        mBroadcastManager.registerReceiver(mReceiver, filter);
        // endregion

        // region Setting data as view
        setupTotalFields();
        // endregion

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        mBroadcastManager.unregisterReceiver(mReceiver);
    }

    /**
     * Chooses one of three layout setups: a navigation wrapper when menuProxy is set, a custom
     * close bar when onBackPressProxy is set, or the plain layout otherwise. Checkout mode always
     * takes the plain path.
     */
    public void initContentView(int id) {
        if (!mCheckout) {
            if (menuProxy != null) {
                // The proxy installs the layout inside its navigation container, so the support
                // action bar takes over and the in-layout R.id.actionbar is hidden below.
                menuProxy.setContentViewWithNavigation(this, id);
                ActionBar ab = getSupportActionBar();
                if (ab != null) {
                    mActionBarStatus = MENU_PROXY;
                    ab.show();
                    ab.setDisplayHomeAsUpEnabled(true);
                    ab.setDisplayShowHomeEnabled(true);
                    ab.setBackgroundDrawable(getResources().getDrawable(R.color.action_bar_color_appetizelibrary));

                    Spannable actionBarTitle = new SpannableString(getTitle());
                    // Colours the whole title by spanning from index 0 to its full length.
                    actionBarTitle.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.action_bar_text_color_appetizelibrary)), 0, actionBarTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    ab.setTitle(actionBarTitle);
                }
                findViewById(R.id.actionbar).setVisibility(View.GONE);

                // Return early so the plain setContentView below does not replace the proxy's
                // layout.
                return;
            }
            if (onBackPressProxy != null) {
                setContentView(id);
                ActionBar ab = getSupportActionBar();
                if (ab != null) {
                    mActionBarStatus = ON_BACK_PRESS_PROXY;
                    ab.show();
                    findViewById(R.id.actionbar).setVisibility(View.GONE);
                    ab.setDisplayShowCustomEnabled(true);
                    ab.setCustomView(R.layout.appetize_custom_action_bar);
                    ab.setDisplayShowHomeEnabled(false);
                    ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

                    // The close button is found in the custom action-bar view set just above, so
                    // this lookup must follow setCustomView.
                    findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The proxy is told first, then the activity finishes regardless of
                            // what the proxy does.
                            onBackPressProxy.OnBackPress(EditPaymentProfileActivity.this);
                            finish();
                        }
                    });
                }

                return;
            }
        }
        // Plain path, used in checkout mode or when neither proxy is set; the title goes into the
        // layout's own action-bar text view.
        super.setContentView(id);
        ((TextView) findViewById(R.id.appetize_actionbar_title)).setText(getTitle());
    }

    private void initViews() {
        // Builds a User from stored data so its type and id are known before the card fields are
        // filled.
        mUser = new User(mContext);

        mCartInfo = CartInfo.getInstance();

        // Must run before any findViewById below, since it installs the layout.
        initContentView(R.layout.appetize_edit_payment_profile);

        TextView actionBarTitleTextView = (TextView) findViewById(R.id.appetize_actionbar_title);
        // On the menu-proxy path the in-layout action bar is hidden, but the title view is still
        // set when it exists.
        if (actionBarTitleTextView != null) {
            ((TextView) findViewById(R.id.appetize_actionbar_title)).setText(getTitle());
        }

        findViewById(R.id.powered_by_appetize_badge).setVisibility(Preferences.showPoweredByAppetizeBadge ? View.VISIBLE : View.GONE);

        mSubmitBtn = (Button) findViewById(R.id.btn_submit);

        // Cart button and total label are made invisible rather than gone, so they keep their
        // place in the layout.
        findViewById(R.id.action_cart_btn).setVisibility(View.INVISIBLE);
        findViewById(R.id.cart_total).setVisibility(View.INVISIBLE);

        // Only a saved profile is prefilled from the server; in checkout the button keeps its
        // layout text instead of the save label.
        if (!mCheckout) {
            getCardDetails();
            mSubmitBtn.setText(R.string.appetize_btn_save);
        }

        BarUtils.setupBarDrawable(this, R.drawable.appetize_card_details_title);

        mCardNumberTextView = (EditText) findViewById(R.id.edit_credit_card_no);
        mCardExpirationTextView = (EditText) findViewById(R.id.edit_expiry_date);

        // Guest users get back the card details entered earlier in this session
        if (mUser.getUserType() == 1) {
            // Values come from the CartInfo singleton, written by saveCreditCardDetails after an
            // earlier save or checkout.
            if (mCardNumberTextView != null && mCartInfo.guestCreditCardNumberString != null)
                mCardNumberTextView.setText(mCartInfo.guestCreditCardNumberString);
            if (mCardExpirationTextView != null && mCartInfo.guestCreditCardExpDateString != null)
                mCardExpirationTextView.setText(mCartInfo.guestCreditCardExpDateString);
        }


    }

    // region Calling APIs
    /**
     * Gets logged in user payment details
     */
    private void getCardDetails() {
        // The dialog is dismissed in mReceiver when the "get_payment" reply or an error arrives.
        mPg = ProgressDialog.show(this, getResources().getString(R.string.appetize_please_wait));

        Intent intent = new Intent(this, WebService.class);

        // Builds a GET path with the user's id; WebService replies with the action taken from the
        // requestType extra, "get_payment".
        String path = String.format("/user/%s/payment", mUser.getId());

        intent.setAction(path);
        intent.putExtra("requestType", "get_payment");
        intent.putExtra("method", "get");
        intent.putExtra("api_key", Preferences.API_KEY);
        startService(intent);
    }
    // endregion

    public void onActionBtnClick(View v) {
        // Opens the slide-out menu held by the base class; intended as a click handler for the
        // layout's action button.
        mSlider.openMenu();
    }

    /**
     * Runs the same case-insensitive prediction check that setupCardsViews uses for the "CHASE"
     * label.
     */
    private boolean isChaseCardUsed() {
        String CCNumberInput = mCardNumberTextView.getText().toString();

        return CardNumberParser.cardNamePrediction(CCNumberInput).equalsIgnoreCase("CHASE");
    }

    private void setupViews() {
        mCardNumberTextView.addTextChangedListener(inputChangeListener);
        mCardExpirationTextView.addTextChangedListener(inputChangeListener);
        // Filters run in array order: expiryDateFilter inserts the slash first, then the length
        // filter caps the field at five characters, as in "12/34".
        mCardExpirationTextView.setFilters(new InputFilter[]{expiryDateFilter, new InputFilter.LengthFilter(5)});

        mSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createPaymentProfile();
            }
        });

        final ImageView chaseBanner = (ImageView) findViewById(R.id.chaseBanner);

        // A banner is attached only if banners are clickable and BannerManager has one to give;
        // otherwise any old click listener is cleared.
        if (Preferences.isChaseBannerClickable) {
            final Banner banner = mBannerManager.getNextBanner();
            if (banner != null) {
                chaseBanner.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(EditPaymentProfileActivity.this, ChaseTermsOfServiceActivity.class);
                        // The banner's HTML page is passed only when it is non-empty, so the terms
                        // screen receives no "html_page" extra otherwise.
                        if (banner != null && banner.getHtmlPage() != null && banner.getHtmlPage().length() > 0)
                            intent.putExtra("html_page", banner.getHtmlPage());
                        startActivity(intent);
                    }
                });

                // Lets the banner set itself up against this activity once its click handler is in
                // place.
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

        // Visibility is decided apart from clickability, so a banner can show without reacting to
        // taps.
        if (mCounter != null && Preferences.shouldShowChaseBannersForCounter(mCounter)) {
            chaseBanner.setVisibility(View.VISIBLE);
        } else {
            chaseBanner.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the order total if in checkout mode
     */
    private void setupTotalFields() {
        // Shows the cart total only in checkout; this method is also called after each edit, so
        // the total is refreshed then too.
        if (mCheckout) {
            findViewById(R.id.total_layout).setVisibility(View.VISIBLE);

            TextView totalTextView = (TextView) findViewById(R.id.appetize_credit_card_total_value_text_view);

            totalTextView.setVisibility(View.VISIBLE);

            // Formats the cart total with the shared price format.
            totalTextView.setText(Money.FORMAT_PRICE.format(mCartInfo.getTotal()));
            // Removing strike through effect from total text view.
            totalTextView.setPaintFlags(totalTextView.getPaintFlags() & ~(Paint.STRIKE_THRU_TEXT_FLAG));
        } else {
            findViewById(R.id.total_layout).setVisibility(View.GONE);
        }
    }

    /**
     * Narrows the row of network logos to the one matching the predicted card type; when no
     * prediction matches, every logo except the "CHASE" one is shown.
     */
    private void setupCardsViews() {
        // All five logos, so each branch can hide them together before showing one.
        final View[] allCardsHolders = new View[]{
                findViewById(R.id.appetize_visa_img),
                findViewById(R.id.appetize_mastercard_img),
                findViewById(R.id.appetize_discover_img),
                findViewById(R.id.appetize_amex_img),
                findViewById(R.id.appetize_chase_img),
        };

        String CCNumberInput = mCardNumberTextView.getText().toString();

        // The prediction is recomputed for each comparison; order is significant only if a number
        // could match more than one label, and the first match wins.
        if (CardNumberParser.cardNamePrediction(CCNumberInput).equalsIgnoreCase("CHASE")) {
            WidgetUtils.hideViews(allCardsHolders);
            findViewById(R.id.appetize_chase_img).setVisibility(View.VISIBLE);
        } else if (CardNumberParser.cardNamePrediction(CCNumberInput).equalsIgnoreCase("VISA")) {
            WidgetUtils.hideViews(allCardsHolders);
            findViewById(R.id.appetize_visa_img).setVisibility(View.VISIBLE);
        } else if (CardNumberParser.cardNamePrediction(CCNumberInput).equalsIgnoreCase("MC")) {
            WidgetUtils.hideViews(allCardsHolders);
            findViewById(R.id.appetize_mastercard_img).setVisibility(View.VISIBLE);
        } else if (CardNumberParser.cardNamePrediction(CCNumberInput).equalsIgnoreCase("AMEX")) {
            WidgetUtils.hideViews(allCardsHolders);
            findViewById(R.id.appetize_amex_img).setVisibility(View.VISIBLE);
        } else if (CardNumberParser.cardNamePrediction(CCNumberInput).equalsIgnoreCase("DISC")) {
            WidgetUtils.hideViews(allCardsHolders);
            findViewById(R.id.appetize_discover_img).setVisibility(View.VISIBLE);
        } else {
            WidgetUtils.showViews(allCardsHolders);
            findViewById(R.id.appetize_chase_img).setVisibility(View.GONE);
        }
    }

    /**
     * Length of the card-number text just before the latest edit, used to tell typing from
     * deleting.
     */
    private int mPreviousCCLength = 0;

    /**
     * Shared by both input fields, so each edit in either field re-runs validation and refreshes
     * the screen.
     */
    private TextWatcher inputChangeListener = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
            // Always reads the card field, even for expiry edits; the card length then does not
            // change, so separateCreditCardNumber adds no space.
            mPreviousCCLength = mCardNumberTextView.getText().toString().length();
        }


        @Override
        public void afterTextChanged(final Editable editable) {
            refreshUiAfterTextChange();
        }
    };

    /**
     * Order: the submit state is set before the space is inserted, and the inserted space triggers
     * this method again, so the final state still reflects the spaced text.
     */
    public void refreshUiAfterTextChange() {
        // Submit stays disabled until both fields pass inputIsValid, so the non-checkout check in
        // createPaymentProfile mostly guards against direct calls.
        mSubmitBtn.setEnabled(inputIsValid());

        separateCreditCardNumber();

        setupTotalFields();

        setupCardsViews();
    }

    /**
     * Inserts a space after each group of four digits while the user is typing
     */
    private void separateCreditCardNumber() {

        // Spaces are added only when the text grew, so deleting back over a space does not put it
        // back.
        if (mCardNumberTextView.getText().length() - mPreviousCCLength > 0) {
            String creditCard = mCardNumberTextView.getText().toString();

            // Lengths 4, 9 and 14 give "1234 5678 9012 3456". Trace: typing the fourth digit gives
            // length 4 and appends a space; that append fires the watcher again with the previous
            // length 4 and the new length 5, which is not on the list, so it stops.
            if (creditCard.length() == 4 || creditCard.length() == 9 || creditCard.length() == 14)
                mCardNumberTextView.append(" ");

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The proxy gets the item first, and a true result consumes it before the base class sees
        // it.
        if (menuProxy != null) {
            if (menuProxy.handleOptionsItemSelected(this, item)) {
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Appends a '/' after the month part of the expiry date
     */
    private InputFilter expiryDateFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                                   int dend) {

            // Keyboard input usually arrives as a SpannableStringBuilder, which is changed in
            // place so its spans are kept.
            if (source instanceof SpannableStringBuilder) {

                SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) source;

                // A slash is added only when the field already holds one character and text is
                // being inserted. Example: dest "1", typing "2" gives "12/"; deleting has end
                // equal to start, so no slash is added.
                if (dest.length() == 1 && end > start) {
                    sourceAsSpannableBuilder.append('/');
                }
                return source;

            } else {

                StringBuilder filteredStringBuilder = new StringBuilder();
                // Copies source from index 0 up to end; the result replaces the whole inserted
                // range.
                for (int i = 0; i < end; i++) {
                    char currentChar = source.charAt(i);
                    filteredStringBuilder.append(currentChar);
                }

                if (dest.length() == 1 && end > start) {
                    filteredStringBuilder.append('/');
                }

                return filteredStringBuilder.toString();
            }
        }
    };

    private boolean inputIsValid() {
        String cardNumber = mCardNumberTextView.getText().toString();

        String cardExpiry = mCardExpirationTextView.getText().toString();


        // Spaces are removed before counting, so "1234 5678 9012 3456" counts as 16 digits; a
        // number of any other length fails.
        boolean cardLengthIsValid = (!TextUtils.isEmpty(cardNumber) && cardNumber.replaceAll(" ", "").length() == 16);

        // Checks only the length, five characters such as "12/34", not whether month or year are
        // in range.
        boolean isExpiryDateValid = (!TextUtils.isEmpty(cardExpiry) && cardExpiry.length() == 5);

        // Both fields must be complete to enable submit.
        return cardLengthIsValid && isExpiryDateValid;
    }

    /**
     * In checkout the raw field text goes straight to the cart checkout; otherwise the card is
     * posted to the user's profile as an "edit_payment" request.
     */
    private void createPaymentProfile() {
        // Shown before validation, so the failure branch below must dismiss it before returning.
        mPg = ProgressDialog.show(this, getResources().getString(R.string.appetize_please_wait));

        String cardNumber = mCardNumberTextView.getText().toString();

        String expiryDate = mCardExpirationTextView.getText().toString();

        if (mCheckout) {
            doCheckoutWithCreditCardInfo(cardNumber, expiryDate);
        } else {
            if (!inputIsValid()) {
                dismissLoadingView();
                Toast.makeText(this, getString(R.string.appetize_all_compulsory), Toast.LENGTH_SHORT).show();
                return;
            }

            if (Preferences.isAppetizeLogEnabled) {
                // The card number is replaced by "XXXX" in this log line.
                Log.i("APPETIZE_SDK", "Updating Credit Card: Email: " + mUser.getEmail() + " Credit Card: XXXX Expiration Date: " + expiryDate);

            }

            Intent intent = new Intent(this, WebService.class);
            // The reply comes back as an "edit_payment" broadcast, handled in mReceiver.
            intent.setAction("/user/payment");
            intent.putExtra("requestType", "edit_payment");
            intent.putExtra("method", "post");
            intent.putExtra("user_id", mUser.getId());
            intent.putExtra("card_number", cardNumber);

            if (!expiryDate.equals("XXXX")) {
                intent.putExtra("expiration_date", expiryDate);
            } else {
                intent.putExtra("expiration_date", "XXXX");
            }
            intent.putExtra("api_key", Preferences.API_KEY);
            startService(intent);

        }
    }

    private void dismissLoadingView() {
        if (mPg != null && mPg.isShowing())
            mPg.dismiss();
    }

    /**
     * Handles WebService replies. An "error" extra takes precedence over any response; otherwise
     * the action picks the handler.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            // An empty bundle is ignored, leaving any progress dialog open.
            if (!bundle.isEmpty()) {
                String response = bundle.getString("response");
                String request = intent.getAction();
                if (bundle.containsKey("error")) {
                    String error = bundle.getString("error");
                    dismissLoadingView();
                    showErrorDialog(error);
                } else if (bundle.containsKey("response")) {
                    if ("edit_payment".equals(request)) {
                        Gson gson = new Gson();
                        try {
                            Success success = gson.fromJson(response, Success.class);
                            // On success the card is saved locally first; in checkout the payment
                            // then goes ahead with null card arguments, otherwise a toast confirms
                            // the save.
                            if (success.isSuccess()) {
                                saveCreditCardDetails();

                                if (mCheckout) {
                                    doCheckoutWithCreditCardInfo(null, null);
                                } else {
                                    dismissLoadingView();

                                    Toast.makeText(mContext, R.string.appetize_credit_card_saved, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // showErrorDialog dismisses the progress dialog itself.
                                showErrorDialog(mContext.getString(R.string.appetize_error_payment));
                            }
                        } catch (Exception e) {
                            dismissLoadingView();

                            showErrorDialog(e.getLocalizedMessage());
                        }
                    } else if ("get_payment".equals(request)) {
                        if (Preferences.isAppetizeLogEnabled) {
                            Log.i("APPETIZE_SDK", "Card Details Response: " + response);
                        }
                        dismissLoadingView();

                        // The dialog is already dismissed, so a parse failure leaves the fields as
                        // they were with nothing showing.
                        parseCardDetails(response);
                    }
                }
            }
        }
    };

    private void doCheckoutWithCreditCardInfo(final String cardNumber, final String cardExp) {
        // The phone prompt appears only if the cart asks for it and has not asked yet; otherwise
        // checkout starts at once.
        if (mCartInfo != null && mCartInfo.shouldAskForPhoneNumber() && !mCartInfo.hasAskedAboutCustomersPhone()) {
            // The progress dialog is hidden so the phone dialog can be seen, then shown again once
            // it closes.
            dismissLoadingView();

            mCartInfo.showPhoneNumberStoringDialog(this, new CartInfo.CustomerPhoneNumberDialogHandler() {
                @Override
                public void onDialogClosed(String phoneNumber) {
                    mCartInfo.setCustomersPhoneNumber(phoneNumber);

                    mPg = ProgressDialog.show(EditPaymentProfileActivity.this, getResources().getString(R.string.appetize_please_wait));

                    doCheckout(cardNumber, cardExp);
                }
            });
        } else {
            doCheckout(cardNumber, cardExp);
        }
    }

    /**
     * On success the card is saved, order tables cleared and the confirmation screen opened; on
     * failure a dialog offers a retry with the same card values.
     */
    private void doCheckout(final String cardNumber, final String cardExp) {
        mCartInfo.checkout(mContext, cardNumber, cardExp, new CartInfo.CartResponseHandler() {
            @Override
            public void onSuccess() {
                dismissLoadingView();

                saveCreditCardDetails();
                //region Clear Db after checkout
                clearDb();
                // endregion
                Intent i = new Intent(mContext, ConfirmationActivity.class);
                // Passes this activity's own intent extras on, so the confirmation screen receives
                // the same counter, stadium and checkout flag.
                i.putExtras(getIntent().getExtras());
                startActivity(i);
                // Finishing removes this screen, so Back from the confirmation screen does not
                // return to the payment form.
                finish();
            }

            @Override
            public void onFailure(Throwable ex, String msg) {
                dismissLoadingView();

                showErrorDialog(cardNumber, cardExp, msg);
            }
        });
    }

    /**
     * Saves only a masked number on the User, but guest users also keep the full text in CartInfo
     * so initViews can refill the form.
     */
    private void saveCreditCardDetails() {

        String expiryDate = mCardExpirationTextView.getText().toString();

        String cardNumber = mCardNumberTextView.getText().toString();

        String prediction = CardNumberParser.cardNamePrediction(cardNumber);

        boolean isChaseCard = prediction.equals("CHASE");

        // Reloads the User so the save starts from stored values rather than the copy made in
        // initViews.
        mUser = new User(this);
        // Keeps only the last four characters. Example: "1234 5678 9012 3456" becomes "XXXX3456";
        // text of four or fewer characters sets no card.
        if (cardNumber.length() > 4)
            mUser.setCreditCard("XXXX" + cardNumber.substring(cardNumber.length() - 4));

        if (mUser.getUserType() == 1) {
            mCartInfo.guestCreditCardExpDateString = expiryDate;
            mCartInfo.guestCreditCardNumberString = cardNumber;
        }
        // The issuer is set only for a "CHASE" prediction; other predictions leave the stored
        // issuer unchanged.
        if (isChaseCard)
            mUser.setCardIssuer("CHASE");

        mUser.save(mContext);
    }

    /**
     * Parse card details from JSON response and populate UI
     *
     * @param cardDetails card details JSON response
     */
    private void parseCardDetails(String cardDetails) {
        Gson gson = new Gson();
        try {
            // Setting the text fires the text watcher, so validation, spacing and card logos
            // refresh for the loaded values.
            CreditCardDetail detail = gson.fromJson(cardDetails, CreditCardDetail.class);
            mCardNumberTextView.setText(detail.getCardNumber());
            mCardExpirationTextView.setText(detail.getExpirationDate());
        } catch (JsonSyntaxException e) {
            // A malformed reply is printed and the fields keep their current text.
            System.out.println(e);
        }
    }

    /**
     * Empties the "items" and "additems" tables after a paid order, and clears stored guest user
     * data.
     */
    private void clearDb() {
        try {
            mDbHelper.deleteAll("items");
            mDbHelper.deleteAll("additems");

            // Only guest user data is cleared; a logged-in user's stored data survives checkout.
            if (mUser.getUserType() == 1) {
                mUser.clear(mContext);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Information-only error dialog with just a cancel button, used for service errors and failed
     * saves.
     */
    private void showErrorDialog(String message) {
        dismissLoadingView();

        AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
        errorDialog.setTitle(R.string.appetize_error);
        errorDialog.setIcon(android.R.drawable.ic_dialog_alert);
        errorDialog.setMessage(message);
        errorDialog.setNeutralButton(R.string.appetize_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        errorDialog.show();
    }

    /**
     * Checkout error dialog: retry calls doCheckout directly with the same values, skipping the
     * phone prompt that has already been handled.
     */
    private void showErrorDialog(final String cardNumber, final String cardExp, String message) {
        dismissLoadingView();

        AlertDialog.Builder errorDialog = new AlertDialog.Builder(this);
        errorDialog.setTitle(R.string.appetize_error);
        errorDialog.setIcon(android.R.drawable.ic_dialog_alert);
        errorDialog.setMessage(message);
        errorDialog.setNeutralButton(R.string.appetize_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        errorDialog.setPositiveButton(R.string.appetize_retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                doCheckout(cardNumber, cardExp);
            }
        });
        errorDialog.show();
    }

    @Override
    protected void updateScreen() {

    }

    @Override
    protected void enableDisableMainView(boolean enable) {

    }

    @Override
    protected void toggleSpinner(int visibility) {

    }

}
