/*
 * Collects a guest's email, card number and expiry, signs the guest up, then either checks out the
 * cart with that card or posts the card to the payment endpoint. Every edit to the three fields
 * runs one text watcher, which enables submit only for valid input, inserts spaces into the card
 * number and shows the matching card-brand image. The submit path runs from guest signup to
 * createPaymentProfile, then either to the payment post or to doCheckoutWithCreditCardInfo,
 * doCheckout and ConfirmationActivity. Server replies arrive as local broadcasts, are routed by
 * action name in mReceiver, and are only received between onResume and onPause.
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
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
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
import com.valberen.android.util.ErrorDialog;
import com.valberen.android.util.Money;
import com.valberen.android.util.WidgetUtils;
import com.valberen.android.widget.ProgressDialog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class GuestEditPaymentProfileActivity extends MenuBaseActivity {
    private static final String TAG = "EditPaymentProfile";
    private Button mSubmitBtn;
    private Context mContext;
    private Stadium mStadium;
    private LocalBroadcastManager mBroadcastManager;
    private Counter mCounter;
    private DbAdapter mDbHelper;
    /**
     * Taken from the "checkout" extra; it decides whether createPaymentProfile checks out directly
     * and whether a successful edit_payment reply continues to checkout.
     */
    private boolean mCheckout = false;
    /**
     * The single progress dialog; each path that starts work replaces it, and dismissLoadingView
     * closes it.
     */
    private Dialog mPg;
    private CartInfo mCartInfo;
    private EditText mEmailTextView;
    private EditText mCardNumberTextView;
    private EditText mCardExpirationTextView;
    private BannerManager mBannerManager;
    /**
     * Card-number length captured before every edit to any of the three fields;
     * separateCreditCardNumber compares against it to tell typing from deleting.
     */
    private int mPreviousCCLength = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getApplicationContext();
        mUser = new User(mContext);
        // A host may start this screen before any cart screen made the cart; the counter
        // and stadium extras then set it up, as in MenuCartBaseActivity.
        mCartInfo = CartInfo.initializeCartInfoInstance(new DbAdapter(mContext), mUser, getIntent().getParcelableExtra("stadium"), getIntent().getParcelableExtra("counter"));
        // initViews must run before onResume, because setupViews attaches listeners to the
        // EditTexts it finds.
        initViews();
        initActionBarProxy();

        mContext = getApplicationContext();
        mBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        // The counter later decides whether the Chase banner is visible.
        mCounter = getIntent().getParcelableExtra("counter");
        mCheckout = getIntent().getBooleanExtra("checkout", false);
        // The stadium is read only in checkout mode; otherwise mStadium stays null.
        if (mCheckout) {
            mStadium = getIntent().getParcelableExtra("stadium");
        }
        mDbHelper = new DbAdapter(mContext);
        mBannerManager = BannerManager.getBannerManager();
    }

    @Override
    protected void onResume() {
        // Listeners are attached on each resume, and the receiver is registered before the total
        // is drawn.
        setupViews();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("edit_payment");
        intentFilter.addAction("checkout");
        intentFilter.addAction("cart");
        intentFilter.addAction("get_payment");
        mBroadcastManager.registerReceiver(mReceiver, intentFilter);
        setupTotalFields();
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so replies that arrive while paused are not
        // received.
        mBroadcastManager.unregisterReceiver(mReceiver);
    }

    private void initViews() {
        setContentView(R.layout.appetize_edit_payment_profile);
        // The badge shows only when Preferences.showPoweredByAppetizeBadge is set.
        findViewById(R.id.powered_by_appetize_badge).setVisibility(Preferences.showPoweredByAppetizeBadge ? View.VISIBLE : View.GONE);
        TextView titleBar = (TextView) findViewById(R.id.appetize_actionbar_title);
        if (titleBar != null) {
            ((TextView) findViewById(R.id.appetize_actionbar_title)).setText(getTitle());
        }
        mSubmitBtn = (Button) findViewById(R.id.btn_submit);
        // The cart button and cart total in the bar are hidden on this screen.
        findViewById(R.id.action_cart_btn).setVisibility(View.INVISIBLE);
        findViewById(R.id.cart_total).setVisibility(View.INVISIBLE);
        BarUtils.setupBarDrawable(GuestEditPaymentProfileActivity.this, R.drawable.appetize_card_details_title);
        mEmailTextView = (EditText) findViewById(R.id.guest_email);
        mEmailTextView.setVisibility(View.VISIBLE);
        findViewById(R.id.guest_email_separator).setVisibility(View.VISIBLE);
        mCardNumberTextView = (EditText) findViewById(R.id.edit_credit_card_no);
        mCardExpirationTextView = (EditText) findViewById(R.id.edit_expiry_date);
    }

    private void getCardDetails() {
        mPg = ProgressDialog.show(this, getResources().getString(R.string.appetize_please_wait));
        Intent intent = new Intent(this, WebService.class);
        final String path = String.format("/user/%s/payment", mUser.getId());
        intent.setAction(path);
        intent.putExtra("requestType", "get_payment");
        intent.putExtra("method", "get");
        intent.putExtra("api_key", Preferences.API_KEY);
        startService(intent);
    }

    public void onActionBtnClick(View view) {
        mSlider.openMenu();
    }

    private boolean isChaseCardUsed() {
        String cc = mCardNumberTextView.getText().toString();
        return CardNumberParser.cardNamePrediction(cc).equalsIgnoreCase("CHASE");
    }

    private void setupViews() {
        mCardNumberTextView.addTextChangedListener(inputChangeListener);
        mCardExpirationTextView.addTextChangedListener(inputChangeListener);
        mEmailTextView.addTextChangedListener(inputChangeListener);
        // The expiry filter runs first, then LengthFilter(5) caps the field at five characters,
        // the MM/YY shape.
        mCardExpirationTextView.setFilters(new InputFilter[]{expiryDateFilter, new InputFilter.LengthFilter(5)});

        mSubmitBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The dialog opens before the email check, so the empty-email branch must close it
                // again.
                mPg = ProgressDialog.show(GuestEditPaymentProfileActivity.this, GuestEditPaymentProfileActivity.this.getResources().getString(R.string.appetize_please_wait));
                String email = mEmailTextView.getText().toString();
                if (email != null && email.length() > 0) {
                    // A non-empty email starts guest signup with the fixed guest password string;
                    // an empty one shows an alert instead.
                    User.guestSignupWithParameters(email, mContext.getResources().getString(R.string.appetize_guest_password), mContext, new User.UserLoginResponseHandler() {
                        @Override
                        public void onSuccess(User user) {
                            // Both the activity and the cart take the new guest user, so
                            // createPaymentProfile and checkout act for that account.
                            GuestEditPaymentProfileActivity.this.setUser(user);
                            mCartInfo.setUser(user);
                            createPaymentProfile();
                        }

                        @Override
                        public void onFailure(Throwable throwable, String serverResponse) {
                            mSubmitBtn.setEnabled(true);
                            dismissLoadingView();
                            // The server response is placed into the localized failure message;
                            // pressing OK still calls createPaymentProfile with the current user.
                            String msg = String.format(mContext.getResources().getString(R.string.appetize_quest_login_failed_at_checkout_message_format), serverResponse);
                            ErrorDialog.showErrorDialog(GuestEditPaymentProfileActivity.this, msg, new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int which) {
                                    createPaymentProfile();
                                }

                            }, null);
                        }
                    });
                } else {
                    ErrorDialog.showOkDialog(GuestEditPaymentProfileActivity.this, "Alert", "Email field cannot be empty.", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    dismissLoadingView();
                }
            }
        });

        ImageView chaseBanner = (ImageView) findViewById(R.id.chaseBanner);
        // In clickable mode the banner opens ChaseTermsOfServiceActivity, and passes the banner's
        // HTML page only when it is non-empty.
        if (Preferences.isChaseBannerClickable) {
            final Banner banner = mBannerManager.getNextBanner();
            if (banner != null) {
                chaseBanner.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View arg0) {
                        Intent intent = new Intent(GuestEditPaymentProfileActivity.this, ChaseTermsOfServiceActivity.class);
                        if (banner != null && banner.getHtmlPage() != null && banner.getHtmlPage().length() > 0) {
                            intent.putExtra("html_page", banner.getHtmlPage());
                        }
                        startActivity(intent);
                    }
                });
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
        // Visibility is decided per counter, apart from whether the banner is clickable.
        if (Preferences.shouldShowChaseBannersForCounter(mCounter)) {
            chaseBanner.setVisibility(View.VISIBLE);
        } else {
            chaseBanner.setVisibility(View.GONE);
        }
    }

    private void setupTotalFields() {
        TextView totalTextView = (TextView) findViewById(R.id.appetize_credit_card_total_value_text_view);
        totalTextView.setText(Money.FORMAT_PRICE.format(mCartInfo.getTotal()));
        totalTextView.setPaintFlags(totalTextView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
    }

    private void setupCardsViews() {
        // Each known prediction hides all five logos and shows one; an unrecognised number shows
        // the four non-Chase logos.
        View[] allCardViews = new View[]{findViewById(R.id.appetize_visa_img), findViewById(R.id.appetize_mastercard_img),
                findViewById(R.id.appetize_discover_img), findViewById(R.id.appetize_amex_img), findViewById(R.id.appetize_chase_img)};
        String ccNumber = mCardNumberTextView.getText().toString();
        if (CardNumberParser.cardNamePrediction(ccNumber).equalsIgnoreCase("CHASE")) {
            WidgetUtils.hideViews(allCardViews);
            findViewById(R.id.appetize_chase_img).setVisibility(View.VISIBLE);
        } else if (CardNumberParser.cardNamePrediction(ccNumber).equalsIgnoreCase("VISA")) {
            WidgetUtils.hideViews(allCardViews);
            findViewById(R.id.appetize_visa_img).setVisibility(View.VISIBLE);
        } else if (CardNumberParser.cardNamePrediction(ccNumber).equalsIgnoreCase("MC")) {
            WidgetUtils.hideViews(allCardViews);
            findViewById(R.id.appetize_mastercard_img).setVisibility(View.VISIBLE);
        } else if (CardNumberParser.cardNamePrediction(ccNumber).equalsIgnoreCase("AMEX")) {
            WidgetUtils.hideViews(allCardViews);
            findViewById(R.id.appetize_amex_img).setVisibility(View.VISIBLE);
        } else if (CardNumberParser.cardNamePrediction(ccNumber).equalsIgnoreCase("DISC")) {
            WidgetUtils.hideViews(allCardViews);
            findViewById(R.id.appetize_discover_img).setVisibility(View.VISIBLE);
        } else {
            WidgetUtils.showViews(allCardViews);
            findViewById(R.id.appetize_chase_img).setVisibility(View.GONE);
        }
    }

    /**
     * One watcher serves all three fields, and beforeTextChanged always records the card field's
     * length, even when the email or expiry changes.
     */
    private TextWatcher inputChangeListener = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            mPreviousCCLength = mCardNumberTextView.getText().toString().length();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            refreshUiAfterTextChange();
        }
    };

    public void refreshUiAfterTextChange() {
        // Validity is computed before separateCreditCardNumber may append a space; that append
        // fires the watcher again and re-runs this method.
        mSubmitBtn.setEnabled(inputIsValid());
        setupTotalFields();
        separateCreditCardNumber();
        setupCardsViews();
    }

    // Inserts a space after each group of four digits while the user is typing forward
    private void separateCreditCardNumber() {
        // Example: typing a fourth digit takes the length from 3 to 4, so a space is appended;
        // that append re-enters with previous length 4 and new length 5, which matches no
        // boundary. Lengths 9 and 14 are the ends of later groups, spaces included, as in "1234
        // 5678". Deleting gives a negative difference, so no space is added back.
        if (mCardNumberTextView.getText().length() - mPreviousCCLength > 0) {
            final String creditCard = mCardNumberTextView.getText().toString();
            if (creditCard.length() == 4 || creditCard.length() == 9 || creditCard.length() == 14) {
                mCardNumberTextView.append(" ");
            }
        }
    }

    // Appends '/' after the first character typed into the expiry field
    private InputFilter expiryDateFilter = new InputFilter() {

        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // A SpannableStringBuilder source is extended in place; any other source is copied
            // from index 0 to end into a new string.
            if (source instanceof SpannableStringBuilder) {
                SpannableStringBuilder sourceAsSpannableBuilder = (SpannableStringBuilder) source;
                // One character already in the field plus a non-empty insertion adds the slash, so
                // typing "1" then "2" gives "12/". Deletions have end equal to start and add
                // nothing.
                if (dest.length() == 1 && end > start) {
                    sourceAsSpannableBuilder.append('/');
                }
                return source;
            } else {
                StringBuilder filteredStringBuilder = new StringBuilder();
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
        final String ccNumber = mCardNumberTextView.getText().toString();
        final String expDate = mCardExpirationTextView.getText().toString();
        final String email = mEmailTextView.getText().toString();

        // Spaces are stripped before counting, so "1234 5678 9012 3456", which is 19 characters,
        // counts as 16 digits. The expiry must be exactly five characters.
        boolean areCreditCardFieldsValid = !TextUtils.isEmpty(ccNumber) && ccNumber.replaceAll(" ", "").length() == 16
                && !TextUtils.isEmpty(expDate) && expDate.length() == 5;
        // The email must also be non-empty and pass AppUtil.isValidEmail.
        areCreditCardFieldsValid = areCreditCardFieldsValid && !TextUtils.isEmpty(email) && AppUtil.isValidEmail(email);
        return areCreditCardFieldsValid;
    }

    private void createPaymentProfile() {
        final String ccNumber = mCardNumberTextView.getText().toString();
        final String expDate = mCardExpirationTextView.getText().toString();
        // In checkout mode the card text goes straight to checkout without inputIsValid; otherwise
        // it is validated and posted.
        if (mCheckout) {
            doCheckoutWithCreditCardInfo(ccNumber, expDate);
        } else {
            if (!inputIsValid()) {
                dismissLoadingView();
                Toast.makeText(this, getString(R.string.appetize_all_compulsory), Toast.LENGTH_SHORT).show();
            } else {
                if (Preferences.isAppetizeLogEnabled) {
                    Log.i("APPETIZE_SDK", "Updating Credit Card: " + "Email: " + mUser.getEmail() + " Credit Card: XXXX" + " Expiration Date: "
                            + expDate);
                }
                Intent intent = new Intent(this, WebService.class);
                // The number is sent as typed, grouping spaces included. The reply comes back as
                // an "edit_payment" broadcast.
                intent.setAction("/user/payment");
                intent.putExtra("requestType", "edit_payment");
                intent.putExtra("method", "post");
                intent.putExtra("user_id", mUser.getId());
                intent.putExtra("card_number", ccNumber);
                if (!expDate.equals("XXXX")) {
                    intent.putExtra("expiration_date", expDate);
                } else {
                    intent.putExtra("expiration_date", "XXXX");
                }
                intent.putExtra("api_key", Preferences.API_KEY);
                startService(intent);
            }
        }
    }

    /**
     * Only a dialog that exists and is showing is dismissed, so every path may call this.
     */
    private void dismissLoadingView() {
        if (mPg != null && mPg.isShowing()) {
            mPg.dismiss();
        }
    }

    @Override
    protected void updateScreen() {

    }

    @Override
    protected void toggleSpinner(int visibility) {

    }

    @Override
    protected void enableDisableMainView(boolean bool) {

    }

    /**
     * A bundle with an "error" key takes priority over any response. Bundles with empty extras are
     * ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final Bundle bundle = intent.getExtras();
            if (!bundle.isEmpty()) {
                String response = bundle.getString("response");
                final String request = intent.getAction();

                if (bundle.containsKey("error")) {
                    String msg = bundle.getString("error");
                    mSubmitBtn.setEnabled(true);
                    dismissLoadingView();
                    showErrorDialog(msg);

                } else if (bundle.containsKey("response")) {
                    if ("edit_payment".equals(request)) {
                        Gson gson = new Gson();
                        try {
                            // The reply is parsed as Success, and any exception while handling it
                            // closes the spinner and shows its message.
                            Success success = gson.fromJson(response, Success.class);
                            if (success.isSuccess()) {
                                // The card is saved locally first; in checkout mode the cart
                                // checkout then runs with null card strings.
                                saveCreditCardDetails();
                                if (mCheckout) {
                                    doCheckoutWithCreditCardInfo(null, null);
                                } else {
                                    mSubmitBtn.setEnabled(true);
                                    dismissLoadingView();
                                    Toast.makeText(mContext, R.string.appetize_credit_card_saved, Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // A false success re-enables submit, and showErrorDialog closes
                                // the spinner.
                                mSubmitBtn.setEnabled(true);
                                showErrorDialog(mContext.getString(R.string.appetize_error_payment));
                            }
                        } catch (Exception je) {
                            dismissLoadingView();
                            showErrorDialog(je.getLocalizedMessage());
                        }
                    } else if ("get_payment".equals(request)) {
                        if (Preferences.isAppetizeLogEnabled) {
                            Log.i("APPETIZE_SDK", "Card Details Response: " + response);
                        }
                        mSubmitBtn.setEnabled(true);
                        dismissLoadingView();
                        parseCardDetails(response);
                    }
                }
            }
        }
    };

    private void doCheckoutWithCreditCardInfo(final String cardNumberString, final String cardExpDateString) {
        // The phone prompt appears only when the cart wants a number and has not asked yet. The
        // spinner is closed during the prompt and reopened after it.
        if (mCartInfo != null && mCartInfo.shouldAskForPhoneNumber() && !mCartInfo.hasAskedAboutCustomersPhone()) {
            dismissLoadingView();
            mCartInfo.showPhoneNumberStoringDialog(this, new CartInfo.CustomerPhoneNumberDialogHandler() {
                @Override
                public void onDialogClosed(final String phoneNumber) {
                    mCartInfo.setCustomersPhoneNumber(phoneNumber);
                    mPg = ProgressDialog.show(GuestEditPaymentProfileActivity.this, GuestEditPaymentProfileActivity.this.getResources().getString(R.string.appetize_please_wait));
                    doCheckout(cardNumberString, cardExpDateString);
                }
            });
        } else {
            doCheckout(cardNumberString, cardExpDateString);
        }
    }

    private void doCheckout(final String cardNumberString, final String cardExpDateString) {
        // On success the card is saved, then clearDb runs, which for a user type 1 also clears the
        // stored user. This intent's extras are forwarded to ConfirmationActivity, and finish
        // removes this screen.
        mCartInfo.checkout(mContext, cardNumberString, cardExpDateString, new CartInfo.CartResponseHandler() {

            @Override
            public void onSuccess() {
                mSubmitBtn.setEnabled(true);
                dismissLoadingView();
                saveCreditCardDetails();
                clearDb();
                final Intent i = new Intent(mContext, ConfirmationActivity.class);
                i.putExtras(getIntent().getExtras());
                startActivity(i);
                GuestEditPaymentProfileActivity.this.finish();
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // On failure submit is re-enabled and the server content is shown as the error.
                mSubmitBtn.setEnabled(true);
                dismissLoadingView();
                showErrorDialog(content);
            }
        });
    }

    private void saveCreditCardDetails() {
        String expString = mCardExpirationTextView.getText().toString();
        String ccString = mCardNumberTextView.getText().toString();
        String prediction = CardNumberParser.cardNamePrediction(ccString);
        // The Chase issuer is set only for a "CHASE" prediction, and other brands leave it
        // untouched.
        final boolean isChase = prediction.equals("CHASE");

        // mUser is replaced by a new User built from this activity before the card fields are
        // applied and saved.
        mUser = new User(this);
        if (isChase) {
            mUser.setCardIssuer("CHASE");
        }
        // Stores only the last four characters behind "XXXX", so "1234 5678 9012 3456" becomes
        // "XXXX3456". Text of four or fewer characters leaves the stored card unchanged.
        if (ccString.length() > 4) {
            mUser.setCreditCard("XXXX" + ccString.substring(ccString.length() - 4));
        }
        // For user type 1, the raw number and expiry are kept on the cart's guest fields.
        if (mUser.getUserType() == 1) {
            mCartInfo.guestCreditCardExpDateString = expString;
            mCartInfo.guestCreditCardNumberString = ccString;
        }
        mUser.save(mContext);
    }

    private void parseCardDetails(String jsonResponse) {
        Gson gson = new Gson();
        try {
            // Setting the text fires the watcher, which refreshes validity, spacing and the brand
            // image. Only JSON syntax errors are caught; they are printed and the fields stay as
            // they were.
            final CreditCardDetail creditCardDetail = gson.fromJson(jsonResponse, CreditCardDetail.class);
            mCardNumberTextView.setText(creditCardDetail.getCardNumber());
            mCardExpirationTextView.setText(creditCardDetail.getExpirationDate());
        } catch (JsonSyntaxException e) {
            System.out.println(e);
        }
    }

    private void clearDb() {
        // Empties the "items" and "additems" tables and swallows any exception, so the
        // confirmation still opens.
        try {
            mDbHelper.deleteAll("items");
            mDbHelper.deleteAll("additems");
            if (mUser.getUserType() == 1) {
                mUser.clear(mContext);
            }
        } catch (Exception e) {
        }
    }

    private void showErrorDialog(String msg) {
        // The spinner is closed first, so each error path ends with only the alert on screen.
        dismissLoadingView();
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.appetize_error);
        alert.setIcon(android.R.drawable.ic_dialog_alert);
        alert.setMessage(msg);
        alert.setNeutralButton(R.string.appetize_okay, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.show();
    }
}
