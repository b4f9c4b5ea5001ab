/*
 * Runs the cart panel of a menu screen. It lists the cart rows for the counter named in the host
 * activity's intent, shows the total, convenience fee, pickup or delivery text, tip buttons and
 * promo code, and drives checkout. The host (a MenuCartBaseActivity) creates it with a root view
 * and forwards onResume, onPause, onDestroy and onActivityResult to it; onResume loads the cursor
 * and CartInfo through fillList and refreshes the views, and onPause closes the cursor. Tip,
 * promo, discount and total live in the CartInfo instance: each UI action writes to it and then
 * re-reads it through updateTotal and updatePromos. Checkout runs from onCheckoutAction through a
 * seat check, a phone prompt and a user-type switch to sign-in or card confirmation and finally
 * CartInfo.checkout, with the seat and login screens returning through onActivityResult.
 */
package com.valberen.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.ColorFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valberen.android.data.CartInfo;
import com.valberen.android.data.Counter;
import com.valberen.android.data.DbAdapter;
import com.valberen.android.data.Stadium;
import com.valberen.android.data.User;
import com.valberen.android.util.CustomTypefaceSpan;
import com.valberen.android.util.ErrorDialog;
import com.valberen.android.util.Money;
import com.valberen.android.widget.CartListAdapter;
import com.valberen.android.widget.ProgressDialog;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * Holds no cart data of its own beyond the cursor; everything shown is read back from CartInfo and
 * the counter and stadium extras, so most refresh methods can be called again at any time once
 * fillList has run.
 */
public class CartSlider {
    private static final String TAG = "CheckoutActivity";

    /**
     * Other code sends this action to drop the applied promo code; the receiver registered in the
     * constructor clears the promo info and rebuilds the panel through updateCart.
     */
    public static final String CART_INFO_CLEAR_PROMO_BROADCAST_KEY = "CART_INFO_CLEAR_PROMO_BROADCAST_KEY";
    /**
     * Action that makes the panel repaint its tip buttons through updateViewAfterShown. Senders
     * must use this constant itself, because the IntentFilter matches the action string exactly.
     */
    public static final String CART_MENU_OPENED_BROADCAST_KEY = "CART_MENU_OPENED_BROADCAST_KEY ";

    /**
     * Static, so it is shared by every instance. When launchLoginActivity finds it set with a
     * non-null link class, that activity and the proxy's bundle replace SigninActivity as the
     * login screen.
     */
    public static LoginProxy loginProxy = null;

    /**
     * Formats a percentage convenience fee with at most one decimal and a literal percent sign, so
     * 2.5 becomes "2.5%" and 3.0 becomes "3%".
     */
    private static final DecimalFormat FORMAT_PERCENT = new DecimalFormat(
            "#.#'%'");

    /**
     * Tip buttons compare these with BigDecimal.equals, which also checks scale. CartInfo's tip
     * percentage must therefore come back at scale two for a button to light: 10.00 matches
     * TIP_TEN, but 10.0 or 10 does not.
     */
    private static final BigDecimal TIP_ZERO = new BigDecimal("0.00");
    private static final BigDecimal TIP_TEN = new BigDecimal("10.00");
    private static final BigDecimal TIP_FIFTEEN = new BigDecimal("15.00");
    private static final BigDecimal TIP_TWENTY = new BigDecimal("20.00");
    /**
     * Both this and localBroadcastManager come from LocalBroadcastManager.getInstance on the same
     * context, so registering on either reaches the same in-process bus.
     */
    private LocalBroadcastManager mBroadcastManager;

    private ListView mList;
    private CartListAdapter mAdapter;
    /**
     * Host callback, told about a removed row only after the panel has reloaded and redrawn
     * itself.
     */
    private OnCartChangeListener mRemoveListener;
    /**
     * Cart rows grouped for the current counter. It is replaced on row removal and in updateCart,
     * and closed in onPause.
     */
    private Cursor mCursor;
    /**
     * Checked when the seat screen returns; while true, a chosen seat does not lead on to
     * doCheckout.
     */
    private boolean mLoginClicked = false;
    private DbAdapter mDbHelper;
    private Stadium mStadium;
    private Counter mCounter;
    /**
     * Intent that launched the host. It supplies the stadium and counter extras, its extras are
     * copied into the payment, seat and confirmation intents, and the seat result writes a "seat"
     * extra back into it.
     */
    private Intent mDataIntent;
    /**
     * Same object as mContext. The cast makes construction fail with ClassCastException when the
     * context is not a MenuCartBaseActivity.
     */
    private MenuCartBaseActivity parent;
    /**
     * Stays null until fillList finds both the stadium and counter extras. Many methods use it
     * without a null check, so they must run after that.
     */
    private CartInfo mCartInfo;

    private Context mContext;
    /**
     * The progress dialog of the network step in flight; each step reassigns it and its callbacks
     * dismiss it.
     */
    private Dialog mPg;
    private TextView mTotalView;
    private TextView mConvenience;
    private TextView mSeat;
    private View mRoot;

    private Button mPromoApplyButton;
    private EditText mPromoCodeEditTextView;
    private LinearLayout promoLayout;

    private RelativeLayout mDiscountLayout;

    private TextView mDiscountPriceLabel;

    private LocalBroadcastManager localBroadcastManager;

    private BroadcastReceiver mClearPromoReceiver;
    private BroadcastReceiver mMenuOpenedReceiver;

    /**
     * Registers the two long-lived receivers and wires the views. The cart data itself is not
     * loaded until the host calls onResume, which runs fillList.
     */
    public CartSlider(Context context, View root, OnCartChangeListener listener) {
        parent = (MenuCartBaseActivity) context;
        mContext = context;
        mRoot = root;
        mDataIntent = ((Activity) mContext).getIntent();
        mRemoveListener = listener;
        mBroadcastManager = LocalBroadcastManager.getInstance(mContext);
        mDbHelper = new DbAdapter(mContext);

        localBroadcastManager = LocalBroadcastManager.getInstance(mContext);

        // Ignored until fillList has set mCartInfo, so a clear-promo broadcast that arrives
        // earlier is dropped. Both receivers stay registered until onDestroy.
        localBroadcastManager.registerReceiver(mClearPromoReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (mCartInfo != null) {
                    mCartInfo.clearPromoCodeInfo();
                    updateCart();
                }
            }
        }, new IntentFilter(CART_INFO_CLEAR_PROMO_BROADCAST_KEY));

        mBroadcastManager.registerReceiver(mMenuOpenedReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateViewAfterShown();
            }
        }, new IntentFilter(CART_MENU_OPENED_BROADCAST_KEY));

        // mCounter is still null here, so initViews hides the promo area and decides tip
        // visibility from the stadium alone. fillList later checks the promo area again with the
        // counter.
        initViews();
    }

    public View getView() {
        return mRoot;
    }

    /**
     * Registers mReceiver for the "checkout" and "cart" actions until onPause, pushes a fresh User
     * to the host and CartInfo, then reloads and redraws the panel.
     */
    protected void onResume() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("checkout");
        filter.addAction("cart");
        mBroadcastManager.registerReceiver(mReceiver, filter);
        User user = new User(mContext);
        // On the first resume mCartInfo is still null, so the user is not pushed here; later
        // resumes refresh it.
        if (user != null && mCartInfo != null && parent != null) {
            parent.setUser(user);
            mCartInfo.setUser(user);
        }
        // Order matters: fillList creates mAdapter and mCartInfo, which updateTipLayout and
        // updateCartListState read.
        fillList();
        initActionBarWithProxy();
        updateTipLayout();
        updateCartListState();
    }

    /**
     * Brings the newly built adapter back into the edit mode the buttons show: a visible Done
     * button means rows are being edited.
     */
    private void updateCartListState() {
        if (mAdapter != null) {
            if (mRoot.findViewById(R.id.done).getVisibility() == View.VISIBLE) {
                mAdapter.setEditable(true);
                mAdapter.notifyDataSetChanged();
            } else {
                mAdapter.setEditable(false);
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reads stadium and counter from the launching intent. If either is missing, it returns before
     * touching CartInfo or any view, leaving the panel as initViews set it. Otherwise it queries
     * the rows, binds a new adapter, takes the CartInfo instance and refreshes every section.
     */
    private void fillList() {
        mStadium = mDataIntent.getParcelableExtra("stadium");
        mCounter = mDataIntent.getParcelableExtra("counter");

        if (mStadium != null && mCounter != null) {
            try {
                mCursor = mDbHelper.getCartGroupBy(mCounter.getId());
                mAdapter = new CartListAdapter(mContext, mDbHelper, mCursor,
                        mOnRemoveListener);
                mList.setAdapter(mAdapter);
            } catch (Exception e) {
                Toast.makeText(mContext, R.string.appetize_cart_error,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            return;
        }
        // Taken once and kept across resumes, so tip and promo choices survive pause and resume.
        if (mCartInfo == null) {
            mCartInfo = CartInfo.getInstance();
        }

        updatePickup();

        // Empty state is set first; seat text, total, buttons and promo then redraw the visible
        // sections.
        checkEmpty();
        changeSeatText();
        updateTotal();
        updateLoginButton();
        updatePromoVisibility();
        updatePromos();
    }

    /**
     * Public because the menu-opened receiver calls it; it only repaints the tip buttons from
     * CartInfo.
     */
    public void updateViewAfterShown() {
        updateTipLayout();
    }

    /**
     * Closes the cursor but keeps the adapter. onResume then binds a fresh adapter over a new
     * cursor through fillList.
     */
    protected void onPause() {
        // No cursor was opened when the extras lack the stadium or counter, or the query failed.
        if (mCursor != null) {
            mCursor.close();
        }
        mBroadcastManager.unregisterReceiver(mReceiver);
    }

    /**
     * The constructor's receivers are released here rather than in onPause, so clear-promo and
     * menu-opened broadcasts are still handled while the host is paused.
     */
    protected void onDestroy() {
        localBroadcastManager.unregisterReceiver(mClearPromoReceiver);
        mBroadcastManager.unregisterReceiver(mMenuOpenedReceiver);
    }

    /**
     * Closes the soft keyboard opened for the promo field, using that field's window token.
     */
    public void hidePromoKeypad(InputMethodManager imm) {
        imm.hideSoftInputFromWindow(mPromoCodeEditTextView.getWindowToken(), 0);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };

    /**
     * A stored card counts as present when it is non-empty and not the string "false". Without one
     * the user goes to the payment editor; with one they are asked whether to reuse it. Both
     * branches first dismiss any pending progress dialog.
     */
    private void checkCreditCard() {
        if (TextUtils.isEmpty(parent.getCurrentUser().getCreditCard())
                || parent.getCurrentUser().getCreditCard().equals("false")) {
            if (mPg != null) {
                mPg.dismiss();
            }
            editPayment();
        } else {
            if (mPg != null) {
                mPg.dismiss();
            }
            showDialog(DIALOG_USE_SAVED);
        }
    }

    /**
     * Opens the payment editor with the launch extras plus checkout=true. It is started with
     * startActivity, so no result comes back to onActivityResult.
     */
    private void editPayment() {
        Intent i = new Intent(mContext, EditPaymentProfileActivity.class);
        i.putExtras(mDataIntent.getExtras());
        i.putExtra("checkout", true);
        mContext.startActivity(i);
    }

    /**
     * Ids accepted by showDialog.
     */
    private static final int DIALOG_USE_SAVED = 0;
    private static final int DIALOG_LOGIN_FIRST = 1;
    private static final int DIALOG_ZERO_TOTAL = 2;

    /**
     * Builds and shows the dialog at once; an id outside the three constants shows nothing. For
     * the saved-card dialog, Yes submits the order through checkoutCart and No opens the payment
     * editor.
     */
    protected void showDialog(int id) {
        switch (id) {
            case DIALOG_USE_SAVED:
                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.appetize_use_saved_title)
                        .setMessage(
                                mContext.getString(R.string.appetize_use_saved_card,
                                        parent.getCurrentUser().getCreditCard()))
                        .setPositiveButton(R.string.appetize_yes,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        checkoutCart();
                                    }
                                })
                        .setNegativeButton(R.string.appetize_no,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        editPayment();
                                    }
                                }).show();
                break;
            case DIALOG_LOGIN_FIRST:
                new AlertDialog.Builder(mContext)
                        .setTitle("No user is logged in")
                        .setMessage("Please, login first")
                        .setNeutralButton("OK",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                break;
            case DIALOG_ZERO_TOTAL:
                new AlertDialog.Builder(mContext)
                        .setTitle("Invalid total amount")
                        .setMessage("Total amount cannot be zero")
                        .setNeutralButton("OK",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                    }
                                }).show();
                break;
        }
    }

    /**
     * Treats a missing CartInfo as no promo applied, so it is safe to call before fillList.
     */
    private boolean hasAppliedPromoCode() {
        if (mCartInfo != null) {
            return mCartInfo.hasAppliedPromoCode();
        } else {
            return false;
        }
    }

    /**
     * Re-applies the host's action-bar font to the Edit and Done labels on each resume, by
     * wrapping each label in a span that covers its whole text.
     */
    private void initActionBarWithProxy() {
        Button edit = (Button) mRoot.findViewById(R.id.edit);
        Spannable spanEdit = new SpannableString(edit.getText());
        spanEdit.setSpan(new CustomTypefaceSpan(parent.getActionBarFont()), 0,
                edit.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        edit.setText(spanEdit);

        Button done = (Button) mRoot.findViewById(R.id.done);
        Spannable spanDone = new SpannableString(done.getText());
        spanDone.setSpan(new CustomTypefaceSpan(parent.getActionBarFont()), 0,
                done.getText().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        done.setText(spanDone);

    }

    /**
     * Looks up views once and attaches every listener; data-dependent content is filled in later
     * by fillList.
     */
    private void initViews() {
        mList = (ListView) mRoot.findViewById(android.R.id.list);

        // Shown or hidden by a static preference read each time the panel is constructed.
        mRoot.findViewById(R.id.powered_by_appetize_badge).setVisibility(Preferences.showPoweredByAppetizeBadge ? View.VISIBLE : View.GONE);

        // Optional theme color looked up by resource name in the host package. When it exists, it
        // tints both the Edit and Done backgrounds.
        ColorFilter colorFilter = AppUtil.getResourceColorFilterIfExists(mContext, mContext.getPackageName(), "edit_cart_color_appetizelibrary");
        if (colorFilter != null) {
            mRoot.findViewById(R.id.edit).getBackground().setColorFilter(colorFilter);
            mRoot.findViewById(R.id.done).getBackground().setColorFilter(colorFilter);
        }


        mTotalView = (TextView) mRoot.findViewById(R.id.total);
        mConvenience = (TextView) mRoot.findViewById(R.id.convenience);
        mSeat = (TextView) mRoot.findViewById(R.id.seat);

        // All three tip buttons share onRadioClick, which tells them apart by view id.
        Button tipTen = ((Button) mRoot.findViewById(R.id.btn_tip_10));
        tipTen.setOnClickListener(onRadioClick);
        Button tipFifteen = ((Button) mRoot.findViewById(R.id.btn_tip_15));
        tipFifteen.setOnClickListener(onRadioClick);
        Button tipTwenty = ((Button) mRoot.findViewById(R.id.btn_tip_20));
        tipTwenty.setOnClickListener(onRadioClick);

        Button btnCheckout = (Button) mRoot.findViewById(R.id.btn_checkout);
        btnCheckout.setOnClickListener(mCheckoutListener);

        Button btnLogin = (Button) mRoot.findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(mLoginListener);
        promoLayout = (LinearLayout) mRoot.findViewById(R.id.promo_layout);
        mPromoCodeEditTextView = (EditText) mRoot
                .findViewById(R.id.promo_edit_text);
        mPromoApplyButton = (Button) mRoot.findViewById(R.id.apply_promo_btn);
        mDiscountPriceLabel = (TextView) mRoot
                .findViewById(R.id.label_discount_price);
        mDiscountLayout = (RelativeLayout) mRoot
                .findViewById(R.id.layout_discount);
        // Hidden until updatePromos finds an applied promo code.
        mDiscountLayout.setVisibility(View.GONE);

        // Read early so updateTipAreaVisibility can use the stadium's tip status; fillList reads
        // it again.
        mStadium = mDataIntent.getParcelableExtra("stadium");

        TextView promoCodeExplanation = (TextView) mRoot
                .findViewById(R.id.promo_code_explanation);
        // The explanation row is shown only when the layout gives it text.
        String promoCodeExplanationStr = promoCodeExplanation.getText()
                .toString();
        if (promoCodeExplanationStr != null
                && promoCodeExplanationStr.length() > 0) {
            promoCodeExplanation.setVisibility(View.VISIBLE);
        } else {
            promoCodeExplanation.setVisibility(View.GONE);
        }

        updatePromoVisibility();
        updateTipAreaVisibility();

        // Edit and Done swap visibility. updateCartListState uses Done's visibility to restore
        // edit mode after a resume.
        mRoot.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mRoot.findViewById(R.id.done)
                        .setVisibility(View.VISIBLE);

                mRoot.findViewById(R.id.edit)
                        .setVisibility(View.GONE);

                mAdapter.setEditable(true);
                mAdapter.notifyDataSetChanged();

            }

        });

        // set done click listener
        mRoot.findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRoot.findViewById(R.id.done).setVisibility(View.GONE);

                mRoot.findViewById(R.id.edit).setVisibility(View.VISIBLE);

                mAdapter.setEditable(false);
                mAdapter.notifyDataSetChanged();
            }
        });

        // Enter on key-down applies the code and consumes the event; every other key returns false
        // so normal typing goes on.
        mPromoCodeEditTextView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    applyPromoCode();
                    return true;
                } else {
                    return false;
                }
            }
        });

        mPromoApplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                applyPromoCode();
            }
        });

        mRoot.findViewById(R.id.extended_btn_checkout).setOnClickListener(mCheckoutListener);
    }

    /**
     * The promo area appears only when a counter is known and it enables promos.
     */
    private void updatePromoVisibility() {
        if (mCounter != null && mCounter.isPromoEnabled()) {
            promoLayout.setVisibility(View.VISIBLE);
        } else {
            promoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The one button acts as Apply or Clear depending on hasAppliedPromoCode. Clearing is local
     * and needs no progress dialog. An empty field only shows a warning, and no request is sent.
     */
    private void applyPromoCode() {

        if (hasAppliedPromoCode()) {
            mCartInfo.clearPromoCodeInfo();
            updatePromos();
            updateTotal();
        } else {
            if (mPromoCodeEditTextView.getText().length() == 0) {
                Toast.makeText(mContext, R.string.appetize_promo_code_applying_empty_warning, Toast.LENGTH_LONG).show();
            } else {
                mPg = ProgressDialog
                        .show(parent,
                                parent.getResources()
                                        .getString(
                                                R.string.appetize_applying_promo_code));

                // The code sent is the field text at the moment of the call; the handler runs
                // later and redraws from CartInfo.
                mCartInfo.applyPromoCode(mContext, mPromoCodeEditTextView.getText().toString(), new CartInfo.CartResponseHandler() {
                    @Override
                    public void onSuccess() {
                        updatePromos();
                        updateTotal();
                        mPg.dismiss();
                    }

                    @Override
                    public void onFailure(Throwable e, String content) {
                        mPg.dismiss();

                        // Views are refreshed on failure too, so they show whatever promo state
                        // CartInfo holds after the request.
                        updatePromos();
                        updateTotal();

                        ErrorDialog.showErrorDialog(mContext, content, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The retry button clicks Apply again, which goes back through
                                // applyPromoCode with the current field text.
                                mPromoApplyButton.callOnClick();
                            }
                        }, null);
                    }
                });
            }
        }
    }

    /**
     * When a counter is known, its tip flag decides. Otherwise the row is hidden only when the
     * stadium's tip status is exactly "DISABLE", and with neither it stays visible.
     */
    private void updateTipAreaVisibility() {
        View tipView = mRoot.findViewById(R.id.tip_btn_layout);
        if (mCounter != null) {
            tipView.setVisibility((mCounter.getIsTipEnabled()) ? View.VISIBLE
                    : View.GONE);
        } else if (mStadium != null && mStadium.getTipStatus().equals("DISABLE")) {
            tipView.setVisibility(View.GONE);
        } else {
            tipView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePickup() {
    }

    /**
     * The fee label is redrawn before the total. setConvenience needs a non-null mCounter.
     */
    private void updateTotal() {
        setConvenience();
        mTotalView.setText(totalText());
    }

    private String totalText() {
        return Money.FORMAT_PRICE.format(mCartInfo.getTotal());
    }

    /**
     * The field shows CartInfo's code. With a code applied, the field is locked, the button turns
     * to Clear and the discount row appears; the discount amount is then redrawn.
     */
    private void updatePromos() {
        mPromoCodeEditTextView.setText(mCartInfo.getPromoCode());

        if (hasAppliedPromoCode()) {
            mPromoCodeEditTextView.setEnabled(false);
            mPromoApplyButton
                    .setText(R.string.appetize_promo_code_clear_button_text);
            mDiscountLayout.setVisibility(View.VISIBLE);

        } else {
            mPromoCodeEditTextView.setEnabled(true);
            mPromoApplyButton
                    .setText(R.string.appetize_promo_code_apply_button_text);
            mDiscountLayout.setVisibility(View.GONE);
        }

        updateDiscountPrice();
    }

    /**
     * The label is always a minus sign followed by the formatted discount; a null discount leaves
     * only "-".
     */
    private void updateDiscountPrice() {
        String discountPriceString = "";
        BigDecimal difference = mCartInfo.getDiscount();
        if (difference != null) {
            discountPriceString = Money.FORMAT_PRICE.format(difference);
        }
        mDiscountPriceLabel.setText("-" + discountPriceString);
    }

    /**
     * The label appears only when the counter enables fees. Custom fee text comes first, with the
     * counter's text ahead of the stadium's, and is wrapped in parentheses. Otherwise the label is
     * built from the fee value, as a percentage or as an amount.
     */
    private void setConvenience() {
        if (mCounter.isFeeEnabled()) {
            mConvenience.setVisibility(View.VISIBLE);

            boolean hasVenueFeeText;
            boolean hasVendorFeeText;

            hasVenueFeeText = mStadium != null
                    && mStadium.getFeeText() != null
                    && mStadium.getFeeText().length() > 0;

            hasVendorFeeText = mCounter != null
                    && mCounter.getFeeText() != null
                    && mCounter.getFeeText().length() > 0;

            if (hasVendorFeeText || hasVenueFeeText) {
                if (hasVendorFeeText) {
                    mConvenience.setText("(" + mCounter.getFeeText() + ")");
                } else {
                    mConvenience.setText("(" + mStadium.getFeeText() + ")");
                }
            } else {
                // A percent fee of 2.5 passes "2.5%" into the resource string. Otherwise
                // String.format gives two decimals, so 1.5 becomes "1.50" in an English locale.
                if (mCounter.isFeeInPercent()) {
                    String s = "("
                            + mContext.getString(R.string.appetize_convenience_percent,
                            FORMAT_PERCENT.format(mCounter
                                    .getConvenienceFee())) + ")";
                    mConvenience.setText(s);
                } else {

                    String s = "("
                            + mContext.getString(
                            R.string.appetize_convenience_dollar,
                            String.format("%.2f", mCounter.getConvenienceFee()))
                            + ")";
                    mConvenience.setText(s);
                }
            }
        } else {
            mConvenience.setVisibility(View.GONE);
        }
    }

    // Tapping the already selected tip button resets the tip to zero
    private View.OnClickListener onRadioClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each button sets its own percentage, or resets to TIP_ZERO when that percentage is
            // already chosen; an unknown id changes nothing but still redraws.
            int id = v.getId();
            BigDecimal currentTipPercentage = mCartInfo.getTipPercentage();
            if (id == R.id.btn_tip_10) {
                if (!currentTipPercentage.equals(TIP_TEN)) {
                    mCartInfo.setTipPercentage(TIP_TEN);
                } else {
                    mCartInfo.setTipPercentage(TIP_ZERO);
                }
            } else if (id == R.id.btn_tip_15) {
                if (!currentTipPercentage.equals(TIP_FIFTEEN)) {
                    mCartInfo.setTipPercentage(TIP_FIFTEEN);
                } else {
                    mCartInfo.setTipPercentage(TIP_ZERO);
                }
            } else if (id == R.id.btn_tip_20) {
                if (!currentTipPercentage.equals(TIP_TWENTY)) {
                    mCartInfo.setTipPercentage(TIP_TWENTY);
                } else {
                    mCartInfo.setTipPercentage(TIP_ZERO);
                }
            }
            // The buttons are repainted and the total is read from CartInfo again after the
            // change.
            updateTipLayout();
            updateTotal();
        }
    };


    /**
     * Highlights at most one button. A null CartInfo counts as zero, and a percentage equal to
     * none of the four constants leaves the button colors as they were.
     */
    private void updateTipLayout() {
        BigDecimal currentTipPercentage = mCartInfo == null ? TIP_ZERO : mCartInfo.getTipPercentage();
        if (currentTipPercentage.equals(TIP_ZERO)) {
            setupSelectedStateForTipButtonId(R.id.btn_tip_10, false);
            setupSelectedStateForTipButtonId(R.id.btn_tip_15, false);
            setupSelectedStateForTipButtonId(R.id.btn_tip_20, false);
        } else if (currentTipPercentage.equals(TIP_TEN)) {
            setupSelectedStateForTipButtonId(R.id.btn_tip_10, true);
            setupSelectedStateForTipButtonId(R.id.btn_tip_15, false);
            setupSelectedStateForTipButtonId(R.id.btn_tip_20, false);
        } else if (currentTipPercentage.equals(TIP_FIFTEEN)) {
            setupSelectedStateForTipButtonId(R.id.btn_tip_10, false);
            setupSelectedStateForTipButtonId(R.id.btn_tip_15, true);
            setupSelectedStateForTipButtonId(R.id.btn_tip_20, false);
        } else if (currentTipPercentage.equals(TIP_TWENTY)) {
            setupSelectedStateForTipButtonId(R.id.btn_tip_10, false);
            setupSelectedStateForTipButtonId(R.id.btn_tip_15, false);
            setupSelectedStateForTipButtonId(R.id.btn_tip_20, true);
        }
    }

    /**
     * Sets both the background color and the text color from resources, for the active or the
     * inactive look.
     */
    private void setupSelectedStateForTipButtonId(int buttonId, boolean selected) {
        if (selected) {
            ((Button) mRoot.findViewById(buttonId)).setBackgroundColor(mContext.getResources().getColor(R.color.tip_button_active_color_appetizelibrary));
            ((Button) mRoot.findViewById(buttonId)).setTextColor(mContext.getResources().getColor(R.color.tip_button_selected_text_color_appetizelibrary));
        } else {
            ((Button) mRoot.findViewById(buttonId)).setBackgroundColor(mContext.getResources().getColor(R.color.tip_button_inactive_color_appetizelibrary));
            ((Button) mRoot.findViewById(buttonId)).setTextColor(mContext.getResources().getColor(R.color.tip_button_normal_text_color_appetizelibrary));
        }
    }

    /**
     * Login-only layout: the login button takes layout weight 2 while checkout is gone with weight
     * 0, and the extended checkout is hidden.
     */
    private void showOnlyLoginButton() {
        Button btnLogin = (Button) mRoot.findViewById(R.id.btn_login);
        btnLogin.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnLogin.getLayoutParams();
        params.weight = 2;
        btnLogin.setLayoutParams(params);
        Button btnCheckout = (Button) mRoot.findViewById(R.id.btn_checkout);
        btnCheckout.setVisibility(View.GONE);
        params = (LinearLayout.LayoutParams) btnCheckout.getLayoutParams();
        params.weight = 0;
        btnCheckout.setLayoutParams(params);

        LinearLayout extendedBtnCheckout = (LinearLayout) mRoot.findViewById(R.id.extended_btn_checkout);
        extendedBtnCheckout.setVisibility(View.GONE);

        btnLogin.setText("Login");
    }

    /**
     * Mirror of the login-only layout: checkout takes weight 2 and login is gone.
     */
    private void showOnlyCheckoutButton() {
        Button btnLogin = (Button) mRoot.findViewById(R.id.btn_login);
        btnLogin.setVisibility(View.GONE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnLogin.getLayoutParams();
        params.weight = 0;
        btnLogin.setLayoutParams(params);
        Button btnCheckout = (Button) mRoot.findViewById(R.id.btn_checkout);
        btnCheckout.setVisibility(View.VISIBLE);
        params = (LinearLayout.LayoutParams) btnCheckout.getLayoutParams();
        params.weight = 2;
        btnCheckout.setLayoutParams(params);

        LinearLayout extendedBtnCheckout = (LinearLayout) mRoot.findViewById(R.id.extended_btn_checkout);
        extendedBtnCheckout.setVisibility(View.GONE);

        btnCheckout.setText("Checkout");
    }

    /**
     * Both buttons share the row at weight 1 each. With the login preference on and a user signed
     * in, login turns into Logout and the plain checkout gives way to the extended one, which
     * shows the user's email.
     */
    private void showLoginAndCheckoutButtons() {
        Button btnLogin = (Button) mRoot.findViewById(R.id.btn_login);
        btnLogin.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) btnLogin.getLayoutParams();
        params.weight = 1;
        btnLogin.setLayoutParams(params);
        Button btnCheckout = (Button) mRoot.findViewById(R.id.btn_checkout);
        btnCheckout.setVisibility(View.VISIBLE);
        params = (LinearLayout.LayoutParams) btnCheckout.getLayoutParams();
        params.weight = 1;
        btnCheckout.setLayoutParams(params);

        LinearLayout extendedBtnCheckout = (LinearLayout) mRoot.findViewById(R.id.extended_btn_checkout);
        extendedBtnCheckout.setVisibility(View.GONE);
        params = (LinearLayout.LayoutParams) btnCheckout.getLayoutParams();
        params.weight = 1;
        extendedBtnCheckout.setLayoutParams(params);

        if (Preferences.shouldUseAppetizeLoginOnCheckout) {
            if (User.isUserLogged(mContext)) {
                btnLogin.setText("Logout");

                User user = new User(mContext);

                btnCheckout.setVisibility(View.GONE);
                extendedBtnCheckout.setVisibility(View.VISIBLE);
                ((TextView) extendedBtnCheckout.findViewById(R.id.extended_checkout_user_email)).setText(user.getEmail());
            } else {
                btnCheckout.setVisibility(View.VISIBLE);
                extendedBtnCheckout.setVisibility(View.GONE);
                btnLogin.setText("Login");
                btnCheckout.setText("Checkout");
            }
        }
    }

    /**
     * Without Preferences.shouldUseAppetizeLoginOnCheckout every branch shows checkout only. With
     * it set, only a counter that requires login and a user type other than 2 gets the login-only
     * layout; every other case shows both buttons.
     */
    public void updateLoginButton() {
        if (parent.getCurrentUser().getUserType() == 2) {

            if (Preferences.shouldUseAppetizeLoginOnCheckout) {
                showLoginAndCheckoutButtons();
            } else {
                showOnlyCheckoutButton();
            }

        } else if (mCounter.isLoginRequired() && parent.getCurrentUser() != null
                && parent.getCurrentUser().getUserType() != 2) {

            if (Preferences.shouldUseAppetizeLoginOnCheckout) {
                showOnlyLoginButton();
            } else {
                showOnlyCheckoutButton();
            }
        } else {

            if (Preferences.shouldUseAppetizeLoginOnCheckout) {
                showLoginAndCheckoutButtons();
            } else {
                showOnlyCheckoutButton();
            }
        }
    }

    /**
     * Blocks checkout when the counter requires login and the user type is not 2. The total is
     * compared as a double, so a zero or negative total gets the zero-total dialog; any positive
     * total goes on to the seat check.
     */
    public void onCheckoutAction() {
        if (mCounter.isLoginRequired()
                && parent.getCurrentUser().getUserType() != 2) {
            showDialog(DIALOG_LOGIN_FIRST);
        } else if (mCartInfo.getTotal().doubleValue() > 0) {
            checkSeatBeforeCheckout();
        } else {
            showDialog(DIALOG_ZERO_TOTAL);
        }
    }

    /**
     * Shared by the plain and the extended checkout buttons.
     */
    private View.OnClickListener mCheckoutListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onCheckoutAction();
        }
    };

    /**
     * Seat-required value 2 stores the "seat_required" flag and opens VenueActivity for a seat;
     * its result returns under REQUEST_SEAT_CHECKOUT and continues in doCheckout. Every other
     * value checks out directly.
     */
    private void checkSeatBeforeCheckout() {
        if (mStadium.getSeatRequired() != 2) {
            doCheckout();
        } else {

            SharedPreferencesUtil.putSharedPreferencesBoolean(mContext,
                    "seat_required", true);
            Intent i = new Intent(mContext, VenueActivity.class);

            i.putExtras(mDataIntent.getExtras());
            i.putExtra("checkout", true);

            i.putExtra("stadium", mStadium);
            i.putExtra("counter", mCounter);

            parent.startActivityForResult(i, MenuCartBaseActivity.REQUEST_SEAT_CHECKOUT);
        }
    }

    /**
     * Asks for the customer's phone number first. The dialog callback stores the answer and
     * re-enters doCheckout, which gets past this gate only once CartInfo reports that the question
     * was asked.
     */
    private void doCheckout() {

        if (mCartInfo != null && !mCartInfo.hasAskedAboutCustomersPhone()) {
            mCartInfo.showPhoneNumberStoringDialog(mContext, new CartInfo.CustomerPhoneNumberDialogHandler() {
                @Override
                public void onDialogClosed(String phone) {
                    mCartInfo.setCustomersPhoneNumber(phone);
                    doCheckout();
                }
            });
            return;
        }

        // Types 0 and 1 try a sign-in with the stored credentials, type 2 goes straight to the
        // card check, and any other type does nothing.
        switch (parent.getCurrentUser().getUserType()) {
            case 0:
                tryToSignInAndCheckoutWithStoredEmailAndPassword();
                break;
            case 1:
                tryToSignInAndCheckoutWithStoredEmailAndPassword();
                break;
            case 2:
                checkCreditCard();
                break;
        }
    }

    /**
     * Signs in or registers with the stored signup credentials. Success records the user on the
     * host and in CartInfo, then checks the card. Failure with a stored email falls back to guest
     * signup; without one it shows an error if the counter requires login, else it opens the guest
     * payment screen.
     */
    private void tryToSignInAndCheckoutWithStoredEmailAndPassword() {
        mPg = ProgressDialog.show(parent, parent.getResources().getString(R.string.appetize_please_wait));

        String login = User.storedLoginForSignup(mContext);
        String password = User.storedPasswordForSignup(mContext);
        User.loginOrRegisterUserWithEmail(login, password, "name", "", mContext, new User.UserLoginResponseHandler() {
            @Override
            public void onSuccess(User user) {
                parent.setUser(user);
                mCartInfo.setUser(user);
                checkCreditCard();
            }

            @Override
            public void onFailure(Throwable e, String content) {
                String userEmail = User.storedLoginForSignup(mContext);
                boolean isStoredEmail = userEmail != null && userEmail.length() > 0;
                if (isStoredEmail) {
                    guestSignupAndCheckout();
                } else {
                    // isStoredEmail is false inside this branch, so only the counter's login
                    // requirement decides.
                    if (mCounter.isLoginRequired() || isStoredEmail) {
                        ErrorDialog.showErrorDialog(mContext, mContext.getResources().getString(R.string.appetize_errog_guest_signup), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                mPg.dismiss();
                            }
                        }, null);

                        mPg.dismiss();

                    } else {
                        guestEditPayment();
                    }
                }

            }
        });
    }

    /**
     * Dismisses the progress dialog before leaving, then opens the guest payment editor with the
     * launch extras and checkout=true.
     */
    private void guestEditPayment() {
        mPg.dismiss();
        Intent i = new Intent(mContext, GuestEditPaymentProfileActivity.class);
        i.putExtras(mDataIntent.getExtras());
        i.putExtra("checkout", true);
        mContext.startActivity(i);
    }

    /**
     * Signs up a guest with the stored email and the password from resources. On success the user
     * is recorded and the payment editor opens, not the card check. On failure an error is shown
     * whose button does nothing more.
     */
    private void guestSignupAndCheckout() {
        String userEmail = User.storedLoginForSignup(mContext);
        String userPassword = mContext.getResources().getString(R.string.appetize_guest_password);
        User.guestSignupWithParameters(userEmail, userPassword, mContext, new User.UserLoginResponseHandler() {
            @Override
            public void onSuccess(User user) {
                parent.setUser(user);
                mCartInfo.setUser(user);
                mPg.dismiss();
                editPayment();
            }

            @Override
            public void onFailure(Throwable e, String content) {
                mPg.dismiss();
                String msg = String.format(mContext.getResources().getString(R.string.appetize_quest_login_failed_at_checkout_message_format), content);
                ErrorDialog.showErrorDialog(mContext, msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        }, null);
            }
        });
    }

    /**
     * For delivery, the label reads delivering and the seat line shows CartInfo's seat string. For
     * anything else, the label is cleared and the line shows the counter's pickup location, or the
     * default pickup text when that is null or empty.
     */
    private void changeSeatText() {
        TextView labelSeat = (TextView) mRoot.findViewById(R.id.label_seat);

        if ("DELIVERY".equals(mCartInfo.deliveryType())) {
            labelSeat.setText(mContext.getResources().getString(R.string.appetize_delivering));
            mSeat.setText(mCartInfo.getSeatString(mContext));
        } else {
            String pickupText = mCounter.getPickupLocation();
            if (pickupText == null || pickupText.length() == 0) {
                pickupText = mContext.getResources().getString(R.string.appetize_label_pickup);
            }
            labelSeat.setText("");
            mSeat.setText(pickupText);
        }
    }

    /**
     * Toggles sign-in. When signed in, it signs out and pushes a fresh User from context to the
     * host and CartInfo. Otherwise it opens the login screen, whose result arrives through
     * onActivityResult under REQUEST_LOGIN.
     */
    private View.OnClickListener mLoginListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AppUtil.getSection(mDbHelper);
            AppUtil.getRow(mDbHelper);
            AppUtil.getSeat(mDbHelper);

            if (User.isUserLogged(mContext)) {
                User.signoutCurrentUser(mContext);

                User user = new User(mContext);

                parent.setUser(user);
                mCartInfo.setUser(user);


                updateLoginButton();

            } else {
                launchLoginActivity();
                // Runs before the login screen returns, so it still shows the state from before
                // login.
                updateLoginButton();
            }
        }

    };

    /**
     * After the adapter removes a row, it closes and replaces the cursor and clears the promo
     * code, since the cart changed. It then redraws and finally tells the host.
     */
    CartListAdapter.OnChangeListener mOnRemoveListener = new CartListAdapter.OnChangeListener() {

        @Override
        public void onRemove(View v) {
            mCursor.close();
            mCursor = mDbHelper.getCartGroupBy(mCounter.getId());
            mAdapter.changeCursor(mCursor);

            mCartInfo.clearPromoCodeInfo();
            updatePromos();

            checkEmpty();
            updateTotal();
            mRemoveListener.onRemove();

        }
    };

    /**
     * An empty adapter hides the buttons, totals, action bar and tip row with INVISIBLE, so they
     * keep their space, and shows the empty text. Otherwise it restores them and re-derives tip
     * visibility rather than forcing it on; a null adapter counts as not empty.
     */
    private void checkEmpty() {
        TextView empty = (TextView) mRoot.findViewById(R.id.empty);
        View button_layout = mRoot.findViewById(R.id.layout_buttons);
        View layout = mRoot.findViewById(R.id.total_layout);
        View actionbar = mRoot.findViewById(R.id.actionbar);
        View tiplayout = mRoot.findViewById(R.id.tip_btn_layout);
        if (mAdapter != null && mAdapter.isEmpty()) {
            button_layout.setVisibility(View.INVISIBLE);
            layout.setVisibility(View.INVISIBLE);
            actionbar.setVisibility(View.INVISIBLE);
            tiplayout.setVisibility(View.INVISIBLE);
            empty.setVisibility(View.VISIBLE);
        } else {
            button_layout.setVisibility(View.VISIBLE);
            layout.setVisibility(View.VISIBLE);
            actionbar.setVisibility(View.VISIBLE);
            empty.setVisibility(View.INVISIBLE);
            updateTipAreaVisibility();
        }
    }

    /**
     * Reloads the rows for the counter, drops the promo code and redraws. The clear-promo receiver
     * calls it, so it needs mCounter and mAdapter set by fillList.
     */
    public void updateCart() {
        mCursor = mDbHelper.getCartGroupBy(mCounter.getId());
        mAdapter.changeCursor(mCursor);
        mCartInfo.clearPromoCodeInfo();
        checkEmpty();
        changeSeatText();
        updateTotal();
        updatePromos();
    }

    /**
     * The host forwards its results here. Cancelled results for code 0 and for login pass
     * silently, but code 1 shows the card error on any result other than OK.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    // checkCreditCard runs before parent.setUser, so it reads whichever user the
                    // host held before this result.
                    User user = new User(mContext);
                    checkCreditCard();
                    parent.setUser(user);
                } else if (resultCode != Activity.RESULT_CANCELED) {
                    Toast.makeText(mContext, R.string.appetize_error_uncaught,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    checkoutCart();
                } else {
                    Toast.makeText(mContext, R.string.appetize_error_card,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case MenuCartBaseActivity.REQUEST_LOGIN:
                if (resultCode == Activity.RESULT_OK) {
                    // After a login, checkout resumes by itself only when the seat-required value
                    // is neither 0 nor 2.
                    if (mStadium.getSeatRequired() != 0
                            && mStadium.getSeatRequired() != 2) {
                        onCheckoutAction();
                    }
                } else if (resultCode != Activity.RESULT_CANCELED) {
                    Toast.makeText(mContext, R.string.appetize_error_login,
                            Toast.LENGTH_LONG).show();
                }
                break;

            case MenuCartBaseActivity.REQUEST_SEAT_CHECKOUT:
                if (resultCode == Activity.RESULT_OK) {
                    if (!mLoginClicked) {
                        // Storing the seat in the launch intent carries it into every later intent
                        // that copies these extras, including the confirmation screen.
                        mDataIntent.putExtra("seat", AppUtil.getSeat(mDbHelper));
                        doCheckout();
                    }
                } else {
                    Toast.makeText(mContext, R.string.appetize_no_seat_selected,
                            Toast.LENGTH_LONG).show();
                }

                break;
            default:
                break;

        }
    }

    /**
     * Submits the order. Success dismisses the progress dialog, clears the cart rows in the
     * database, asks the host to hide the slider and opens the confirmation with the launch
     * extras. Failure shows an error whose button restarts at doCheckout, so the phone gate and
     * the user-type switch run again.
     */
    private void checkoutCart() {
        mPg = ProgressDialog.show(parent, parent.getResources().getString(R.string.appetize_please_wait));

        mCartInfo.checkout(mContext, new CartInfo.CartResponseHandler() {
            @Override
            public void onSuccess() {
                mPg.dismiss();
                mCartInfo.clearCartInDatabase(mContext);
                sendBroadcastToCloseCartSlider();
                Intent i = new Intent(mContext, ConfirmationActivity.class);
                i.putExtras(mDataIntent.getExtras());
                parent.startActivity(i);
            }

            @Override
            public void onFailure(Throwable e, String content) {
                mPg.dismiss();
                ErrorDialog.showErrorDialog(mContext, content,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                doCheckout();
                            }
                        }, null);
            }
        });
    }

    /**
     * Receivers of this action read the bundle-key extra to learn which action is requested, here
     * hiding the slider.
     */
    protected void sendBroadcastToCloseCartSlider() {
        Intent intent = new Intent("APPETIZE_BROADCAST_FILTER");
        intent.putExtra("BROADCAST_ACTION_BUNDLE_KEY", "BROADCAST_ACTION_HIDE_SLIDER");
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }


    /**
     * Both paths start for REQUEST_LOGIN, so the result reaches onActivityResult. The proxy path
     * sends only the proxy's bundle, while the default path sends checkout=true to SigninActivity.
     */
    private void launchLoginActivity() {
        if (loginProxy != null && loginProxy.getLink() != null) {
            Intent intent = new Intent(parent, loginProxy.getLink());

            Bundle bundle = loginProxy.getBundle();

            intent.putExtras(bundle);

            parent.startActivityForResult(intent, MenuCartBaseActivity.REQUEST_LOGIN);
        } else {
            Bundle bundle = new Bundle();
            bundle.putBoolean("checkout", true);

            Intent intent = new Intent(parent, SigninActivity.class);

            intent.putExtras(bundle);

            parent.startActivityForResult(intent, MenuCartBaseActivity.REQUEST_LOGIN);
        }
    }

    /**
     * Implemented by the host and called from mOnRemoveListener once the panel has redrawn after a
     * removal.
     */
    public interface OnCartChangeListener {
        public void onRemove();
    }


}
