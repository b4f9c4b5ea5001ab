/*
 * Holds the single cart session for ordering from a counter: it computes subtotal, tip, tax, fees
 * and totals, applies promo codes, places orders through the web API and records each placed order
 * locally. The subtotal comes from the stored promo-applied cart reply when there is one, and
 * otherwise from the items table through the database adapter. Tip and tax are taken from that
 * subtotal, while percentage fees use the pre-discount subtotal. Checkout either reuses the stored
 * promo reply or first posts the cart to /user/cart, then posts to /user/checkout and parses
 * confirmation data from the answer. A phone number prompt keeps the entered number in shared
 * preferences for six hours, and Parcelable carries the amounts and reply strings but not the
 * user, stadium, counter or adapter.
 */
package com.valberen.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.valberen.android.AppUtil;
import com.valberen.android.Preferences;
import com.valberen.android.R;
import com.valberen.android.SharedPreferencesUtil;
import com.valberen.android.http.Request;
import com.valberen.android.http.WebClient;
import com.valberen.android.util.CursorBasedCalculations;
import com.valberen.android.util.Money;
import com.valberen.android.util.TextInputDialog;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * CartInfo.java
 * Singleton class that holds information about current cart session.
 * Cart session consts of process which starts with ordering items, finds subtotal and tip
 * and then checkout with some payment method.
 * When user orders from new counter CartInfo instance "updates" underlying data but doesn't
 * change CartInfo singleton instance. 
 * 
 * Checkout uses the cart response with applied promo code if there is one,
 * otherwise the cart is requested first and then checked out.
 */
public class CartInfo implements Parcelable {
	private final static String TAG = "CartInfo";

    /**
     * Callback for showPhoneNumberStoringDialog; it receives the text entered when the dialog's
     * button is clicked, or an empty string when the dialog is cancelled.
     */
    public interface CustomerPhoneNumberDialogHandler {
        public void onDialogClosed(String phoneNumber);
    }

	/*
	User is asked about his phone number after pressing Checkout button.
	The entered phone number is remembered for 6 hours.
	After this time, they will be prompted to put in their phone number again. */
	private final static String PREFS_NAME = "AppetizePrefs";
	/**
	 * Preference keys for the stored number and for the time in milliseconds it was entered, where
	 * -1 means no time is stored.
	 */
	private final static String CUSTOMER_PHONE_NUMBER_KEY = "CustomerPhoneNumber";
    private final static String CUSTOMER_PHONE_NUMBER_ENTER_DATE_KEY = "CustomerPhoneNumberEnterDate";

    /**
     * Works out the number to prefill and shows a text input dialog; the caller learns the outcome
     * only through handler. A stored number older than six hours is dropped first, and with no
     * stored number the device's line number from TelephonyManager is offered instead. A missing
     * enter time is stamped with the current time, so the six hours count from the first prompt
     * even if no number is saved then.
     */
    public void showPhoneNumberStoringDialog(final Context context, final CustomerPhoneNumberDialogHandler handler) {
        final SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long phoneEnterDateInMilis = settings.getLong(CUSTOMER_PHONE_NUMBER_ENTER_DATE_KEY, -1);
        Date now = new Date(System.currentTimeMillis());
        // -1 is the default when the key is absent and also what savePhoneEnterDate(null) writes.
        if (phoneEnterDateInMilis == -1) {
            phoneEnterDateInMilis = now.getTime();
            savePhoneEnterDate(settings, now);
        }

        // 6 × 60 × 60 × 1000 = 21,600,000 ms; the test below is strictly greater, so a number
        // exactly six hours old is still kept.
        final long SIX_HOURS = 6 * 60 * 60 * 1000;
        long dateDiffInMilis = now.getTime() - phoneEnterDateInMilis;
        // Example: a number entered at 10:00 and prompted for at 16:01 gives 21,660,000 ms, above
        // the limit, so number and date are cleared and the read below gets the empty default.
        if (dateDiffInMilis > SIX_HOURS) {
            //if expired
            savePhoneNumber(settings, null);
            savePhoneEnterDate(settings, null);
        }

        // Both an empty default and null lead to the system lookup; whatever getLine1Number
        // returns is passed to the dialog as the prefill.
        String phoneString = settings.getString(CUSTOMER_PHONE_NUMBER_KEY, "");
        if (phoneString == null || phoneString.length() == 0) {
            //try to get phone number from system
            TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneString = tMgr.getLine1Number();
        }

        TextInputDialog.showDialog(context, context.getResources().getString(R.string.appetize_customer_phone_number_at_checkout_ask),
                new TextInputDialog.OnClickListenerWithStringValue() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which, String string) {
                        // The session field takes whatever was entered, even an empty string,
                        // which hasAskedAboutCustomersPhone then counts as already asked; only a
                        // non-empty entry is stored and restarts the six-hour window.
                        setCustomersPhoneNumber(string);
                        if (string != null && string.length() > 0) {
                            savePhoneNumber(settings, string);
                            savePhoneEnterDate(settings, new Date(System.currentTimeMillis()));
                        }
                        handler.onDialogClosed(string);
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel leaves mCustomersPhoneNumber as it was and reports an empty
                        // string.
                        handler.onDialogClosed("");
                    }
                }, phoneString);

    }

    /**
     * Uses commit so the value is written before returning; null stores -1, the "no date" marker
     * that showPhoneNumberStoringDialog checks for.
     */
    private void savePhoneEnterDate(SharedPreferences settings, Date date) {
        SharedPreferences.Editor editor = settings.edit();
        if (date != null) {
            editor.putLong(CUSTOMER_PHONE_NUMBER_ENTER_DATE_KEY, date.getTime());
        } else {
            editor.putLong(CUSTOMER_PHONE_NUMBER_ENTER_DATE_KEY, -1);
        }
        editor.commit();
    }

    /**
     * Passing null removes the key, as SharedPreferences.Editor treats a null string value.
     */
    private void savePhoneNumber(SharedPreferences settings, String number) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(CUSTOMER_PHONE_NUMBER_KEY, number);
        editor.commit();
    }

	/**
	 * Tip and tax are computed from this field, so getTotal(true) or calculateSubtotal must run
	 * before they reflect the current cart.
	 */
	private BigDecimal subTotal = new BigDecimal("0.00");
    private BigDecimal currentTipPercentage = new BigDecimal("0.00");
    /**
     * Raw /user/cart reply, stored only when the server reports promo_code_applied true; together
     * with a non-null promoCode it marks a promo as applied.
     */
    private String jsonResponseStringAfterApplyingPromoCode;
    private String promoCode;

    /**
     * Replaced by checkoutWithCart with the cart text it posts, which is either the promo reply or
     * a fresh /user/cart reply.
     */
    private String jsonCartString;	// Json representation of cart that user ordered.
    private User user;
    private Stadium stadium;
    private Counter counter;

    /**
     * Also read for section, row, seat and alcohol count, and written by saveOrder and
     * clearCartInDatabase.
     */
    private DbAdapter mDbHelper;	// Used for calculating subtotal.

	/**
	 * Confirmation code of the last successful checkout; non-null means isOrderSaved, and
	 * clearCart sets it back to null.
	 */
	private String savedOrderId;
	private String waitTime;
    /**
     * null means the customer hasn't been asked in this session; an empty string still counts as
     * asked but is not sent with checkout.
     */
    private String mCustomersPhoneNumber;

    /**
     * Data parsed from checkout response. As sent by api
     */
    private String checkoutResponseCardLastFour;
    private String checkoutResponseExternalPromoCode;
    private BigDecimal checkoutResponseOriginalSubtotal;
    private BigDecimal checkoutResponseSubtotal;
    private String checkoutResponseChaseVoucherAmountString;
    private String checkoutCardType;
    private String checkoutCardIssuer;

	/**
	 * Card details passed to checkout; kept until a checkout succeeds, then set to null.
	 */
	private String customCreditCardNumber;
    private String customCreditCardExpDate;

    /**
     * Written to and read from the parcel; nothing else in this class reads them.
     */
    public String guestCreditCardNumberString;
    public String guestCreditCardExpDateString;
    
    /*
     * Default tip used when the counter has tips enabled.
     */
	private final static String DEFAULT_TIP_PERCENTAGE = "15.00";

	/**
	 * Needs a non-null counter; a counter without tips leaves the percentage unchanged, which is
	 * 0.00 when called from the constructor or clearCart.
	 */
	private void setupDefaultTip() {
		if(counter.getIsTipEnabled()) {
			currentTipPercentage = new BigDecimal(DEFAULT_TIP_PERCENTAGE);
		}
        
    }

	/**
	 * Fails if c is null, since the default tip reads the counter.
	 */
	public CartInfo(DbAdapter adapter, User u, Stadium s, Counter c) {
		update(adapter, u, s, c);
		setupDefaultTip();
	}

	/**
	 * Swaps the references for a new counter without touching tip, subtotal, promo or order state;
	 * callers clear or recalculate those themselves.
	 */
	public void update(DbAdapter adapter, User u, Stadium s, Counter c) {
		this.mDbHelper = adapter;
		this.user = u;
		this.stadium = s;
		this.counter = c;
	}

	/**
	 * Process-wide session instance; null until initializeCartInfoInstance and after
	 * clearCartInfoInstance.
	 */
	private static CartInfo mCartInfoInstance;
	
	/**
	 * Arguments are used only when no instance exists; later calls return the existing one
	 * unchanged, so switching counters needs update.
	 */
	public static CartInfo initializeCartInfoInstance(DbAdapter adapter, User u, Stadium s, Counter c) {
		if (mCartInfoInstance == null) {
			mCartInfoInstance = new CartInfo(adapter, u, s, c);
		}
		return mCartInfoInstance;
	}
    public static void clearCartInfoInstance() { mCartInfoInstance = null; }
	/**
	 * Returns null before initialization or after clearCartInfoInstance.
	 */
	public static CartInfo getInstance() { return mCartInfoInstance; }	
	
    /**
     * getTip applies this percentage to subTotal when called; setting it recomputes nothing here.
     */
    public void setTipPercentage(BigDecimal tipPercentage) {
    	currentTipPercentage = tipPercentage;    
    }
    public BigDecimal getTipPercentage() {
    	return currentTipPercentage;
    }
    
    public BigDecimal getSubtotal() {
        return subTotal;
    }

    /*
     * Returns cart items in Json format.
     */
    public String getCartItemsString() {
    	// Prefers the promo reply, whose items reflect the discount; otherwise uses the stored
    	// cart text, taking its items field when it parses as an object that has one.
    	String itemsString = null;
    	
    	// We get cart from response after promo code was applied.
    	if(jsonResponseStringAfterApplyingPromoCode != null && jsonResponseStringAfterApplyingPromoCode.length() > 0) {
    		itemsString = getCartItemsJsonStringFromCartResponse(jsonResponseStringAfterApplyingPromoCode);
    	} else {
    		itemsString = getCartItemsJsonStringFromCartResponse(jsonCartString); 
    		if (itemsString == null) {
    			itemsString = jsonCartString;
    		}
    	}
    	
    	return itemsString;
    }
    
    /**
     * clearPromoCodeInfo sets promoCode to an empty string but the reply to null, so this turns
     * false after clearing.
     */
    public boolean hasAppliedPromoCode() {
    	if(jsonResponseStringAfterApplyingPromoCode != null && promoCode != null) {
    		return true;
    	} 

    	return false;
    }

    public boolean hasChaseVoucherInfo() {
        return checkoutResponseChaseVoucherAmountString != null
                && checkoutResponseChaseVoucherAmountString.length() > 0;
    }

    /**
     * @return string to show on ConfirmationScreen
     */
    public String chaseVoucherEarnedAmountText() {
        return checkoutResponseChaseVoucherAmountString;
    }

    /**
     * A voucher string that isn't a decimal number makes the BigDecimal constructor throw
     * NumberFormatException; an absent or empty string gives zero.
     */
    public BigDecimal chaseVoucherEarnedAmount() {
        if (checkoutResponseChaseVoucherAmountString != null &&
                checkoutResponseChaseVoucherAmountString.length() > 0) {
            return new BigDecimal(checkoutResponseChaseVoucherAmountString);
        } else {
            return new BigDecimal(0);
        }
    }

    public String getPromoCode() { return promoCode; }
    
    /**
     * Leaves promoCode as an empty string rather than null, so getCart still sends an empty
     * promo_code parameter.
     */
    public void clearPromoCodeInfo() {
    	promoCode = "";
    	jsonResponseStringAfterApplyingPromoCode = null;
    }

    public String getUserId() {
        if (user != null) {
            return user.getId();
        }
        return null;
    }
	
	public void setUser(User newUser) { user = newUser; }
	
	public String getSavedOrderId() {return savedOrderId; }
	public boolean isOrderSaved() { return savedOrderId != null; }
    public String waitTime() { return waitTime; }
    public boolean hasAskedAboutCustomersPhone() {
        if (mCustomersPhoneNumber != null) {
            return true;
        }
        return false;
    }
    public void setCustomersPhoneNumber(String phone) { mCustomersPhoneNumber = phone; }
    private void resetCustomersPhoneNumber() {
		mCustomersPhoneNumber = null;
    }

    /**
     * Parses the stored reply anew on every call; no reply, or a reply that isn't a JSON object,
     * gives null.
     */
    public JSONObject getCartResponseJSONAfterApplyingPromoCode() {
    	JSONObject json = null;
    	try {
    		if(jsonResponseStringAfterApplyingPromoCode != null)
    			json = new JSONObject(jsonResponseStringAfterApplyingPromoCode);
    	} catch (JSONException e) {}
    	return json;

    }

    public String getCheckoutCardType() { return checkoutCardType; }

    public String getResponseCardLastFour() { return checkoutResponseCardLastFour; }

    public String checkoutChaseVoucherAmountString() { return checkoutResponseChaseVoucherAmountString; }

    /**
     * Uses the reply's "subtotal", the amount after discount; null when no reply is stored or the
     * key is missing.
     */
    private BigDecimal getSubtotalOrNullAfterDiscount() {
    	BigDecimal subtotal = null;
    	JSONObject json = getCartResponseJSONAfterApplyingPromoCode();
        if(json != null) {
            try {
                subtotal = Money.asBigDecimal(json.getDouble("subtotal"));
            } catch (JSONException e) {}
        }
        
        return subtotal;
    }

    /*
     * Calculates subtotal cost of all items in our cart.
     */
    private void calculateSubtotal() {
    	// The promo reply wins, and the items table is only consulted when none is stored; without
    	// a reply and without an adapter subTotal is left null.
    	subTotal = getSubtotalOrNullAfterDiscount();        
    	if (subTotal == null && mDbHelper != null) {
    		// Set before the query so a failed calculation leaves 0.00; the early return in the
    		// catch keeps that value, and the finally still closes the cursor.
    		subTotal = new BigDecimal("0.00");
	        String[] fields = new String[]{"_id","cost", "type"};
	        // Only rows of the current counter are summed; the helper also adds add-on items
	        // through the adapter.
	        Cursor c1 = mDbHelper.getAll("items",fields,"counter_id=?", new String[]{String.valueOf(counter.getId())},null);
	        try{
	        	subTotal = CursorBasedCalculations.itemsCostWithAdditionalItems(c1, mDbHelper);
	        } catch (Exception e) {
	        	return;
	        } finally {
	        	if(c1 != null) c1.close();
	        }
    	}
    }

    /**
     * Tip and tax come from the subTotal field, not from number; only the base amount changes, so
     * getOriginalTotalAfterCheckout adds the original subtotal to tip and tax computed on the
     * discounted one.
     */
    private BigDecimal bigDecimalWithAppliedTipTaxAndFees(BigDecimal number) {
    	BigDecimal tip = getTip();
        BigDecimal tax = getTax();
        BigDecimal fees = getFees();
        return number.add(tip).add(tax).add(fees);
    }

    /*
     * @recalculateSubtotal - if true - then it recalculates subtotal before computing the total.
     */
    public BigDecimal getTotal(boolean recalculateSubtotal) {
		// With false, whatever subTotal last held is used, even if the items table has changed
		// since.
		if (recalculateSubtotal) {
			calculateSubtotal();
		}
		
    	return bigDecimalWithAppliedTipTaxAndFees(subTotal);
    }
    
    /**
     * Always recalculates, so each call may query the items table.
     */
    public BigDecimal getTotal() {
    	return getTotal(true);
    }

    public boolean isOriginalSubtotalDiffersFromSubtotalAfterCheckout() {
        return checkoutResponseOriginalSubtotal.compareTo(checkoutResponseSubtotal) != 0;
    }

    /**
     * Without checkout data this falls back to getTotal(), which recalculates the subtotal.
     */
    public BigDecimal getOriginalTotalAfterCheckout() {
        if (checkoutResponseOriginalSubtotal != null) {
            return bigDecimalWithAppliedTipTaxAndFees(checkoutResponseOriginalSubtotal);
        } else {
            return getTotal();
        }
    }

    /*
     * Returns true if the card used in checkout was issued by Chase.
     */
    public boolean didUseChaseCardInCheckout() {
        // Compared ignoring case, so "chase" or "Chase" also match; a missing issuer gives false.
        if (checkoutCardIssuer != null) {
            return checkoutCardIssuer.equalsIgnoreCase("CHASE");
        }
        return false;
    }

    public String getLastFourForCardUsedToCheckout() {
        return checkoutResponseCardLastFour;
    }

    /*
    * Get our tip based on tip percentage based on subtotal.
    */
    public BigDecimal getTip() {
    	// Uses subTotal as last computed; nothing is recalculated here.
    	return Money.getPercentage(subTotal, currentTipPercentage);
    }


    /*
     * Returns tax calculated from the stadium's tax percentage applied to subtotal.
     */
    public BigDecimal getTax() {
    	// Tax is taken from the discounted subTotal; without a stadium it is zero.
    	if (stadium != null) {
	    	double taxPercentage = stadium.getTaxPercentage();
	    	BigDecimal percentage = Money.asBigDecimal(taxPercentage);
	    	return  Money.getPercentage(subTotal, percentage);
    	}
    	return new BigDecimal("0.0");
    }
    
    public int getFeeInPercentStatus() {
    	if (stadium != null) {
			return stadium.getFeeInPercent();
    	}    	
		return 0;
    }
    
    
    public BigDecimal getFees() {
    	// Percentage fees are taken from the pre-discount subtotal, so a promo doesn't lower them;
    	// a flat fee is the counter's convenience fee amount itself.
    	if (counter != null && counter.isFeeEnabled()) {
    		if (counter.isFeeInPercent()) {
    			double conveniencePercentage = counter.getConvenienceFee();
				BigDecimal percentage = Money
						.asBigDecimal(conveniencePercentage);
				return Money.getPercentage(
						originalSubtotalOrSubtotalIfNoPromoApplied(),
						percentage);
    		} else {
    			return Money.asBigDecimal(counter.getConvenienceFee());
    		}
    	}
    	return new BigDecimal("0.0");
    }

    /**
     * Example: original_subtotal 25.00 and subtotal 20.00 give 5.00, with the subtraction done in
     * double before conversion; without a reply or either key the discount is zero.
     */
    public BigDecimal getDiscount() {
        BigDecimal discount = new BigDecimal(0);
        JSONObject json = getCartResponseJSONAfterApplyingPromoCode();
        if (json != null) {
            try {
                double subtotal = json.getDouble("subtotal");
                double originalSubtotal = json.getDouble("original_subtotal");
                discount = Money.asBigDecimal(originalSubtotal - subtotal);
            } catch (JSONException e) {
            }
        }

        return discount;
    }

    /**
     * A promo reply holding original_subtotal supplies the result; otherwise it is the current
     * subTotal field.
     */
    public BigDecimal originalSubtotalOrSubtotalIfNoPromoApplied() {
        BigDecimal result = subTotal;

        JSONObject json = getCartResponseJSONAfterApplyingPromoCode();
        if (json != null) {
            try {
                double originalSubtotal = json.getDouble("original_subtotal");
                result = Money.asBigDecimal(originalSubtotal);
            } catch (JSONException e) {
            }
        }

        return result;
    }

    /**
     * onFailure gets a null Throwable when the server answered but the result was refused; the
     * message then comes from the reply or a string resource.
     */
    public static interface CartResponseHandler {
        public void onSuccess();
        public void onFailure(Throwable e, String serverMessage);
    }
    
    /**
     * promoCode is set before the request, so it stays set even when the server refuses the code,
     * and getCart sends it again at checkout. Requires a non-null stadium for the cart build.
     */
    public void applyPromoCode(final Context context, String promoCodeString, final CartResponseHandler responseHandler) {
    	promoCode = promoCodeString;
    	String jsonCart = AppUtil.buildCart(mDbHelper, isDelivery(), counter, String.valueOf(stadium.getId()));
    	SeatNew seat = AppUtil.getSeat(mDbHelper);
    	String userId = getUserId();
    	Bundle bundle = Request.paramsBundleWithApiKey();
        if (userId != null)
            bundle.putString("user_id", userId);
        bundle.putString("cart", jsonCart);
        if(counter != null)
        	bundle.putString("vendor_id", Long.toString(counter.getId()));
        if (promoCodeString != null) {
        	bundle.putString("promo_code", promoCodeString);
        }
        if(seat != null) {
        	bundle.putString("user_seat_id", String.valueOf(seat.getSeatId()));
        }
        
		WebClient.sendRequestV3(context, "post", "/user/cart", bundle, new WebClient.ResponseHandler() {

			@Override
			public void onSuccess(String response) {
				JSONObject jsonObject;
				try {
					jsonObject = parseCartWithAppliedPromoJson(response);

					boolean success = jsonObject
							.getBoolean("promo_code_applied");
					// On refusal any earlier stored reply is kept; only a parse failure clears
					// promo state.
					if (success) {
						jsonResponseStringAfterApplyingPromoCode = response;
						responseHandler.onSuccess();
					} else {
						String promoErrorString = jsonObject
								.getString("promo_code_message");
						// getString throws when the key is missing, which lands in the catch; an
						// empty message falls back to the generic resource text.
						if (promoErrorString == null
								|| promoErrorString.length() == 0) {
							promoErrorString = context
									.getString(R.string.appetize_promo_code_applying_unknown_error);
						}
						responseHandler.onFailure(null, promoErrorString);
					}
				} catch (JSONException e) {
					// Covers a reply that doesn't parse and a missing promo_code_applied key;
					// promo state is cleared so checkout fetches a fresh cart.
					clearPromoCodeInfo();
					responseHandler.onFailure(null, e.getLocalizedMessage());
				}
			}

			@Override
			public void onFailure(Throwable e, String content) {
				// A transport failure leaves promoCode set and any earlier reply in place.
				responseHandler.onFailure(e, content);
			}
		});
	}  

	/**
	 * Checks out without explicit card details.
	 */
	public void checkout(Context context, CartResponseHandler responseHandler) {
		checkout(context, null, null, responseHandler);
	}

    public void checkout(final Context context, String creditCardNumber,
            String creditCardExpDate, CartResponseHandler responseHandler) {
		// Kept for checkoutWithCart, which may only run once getCart's request has returned.
		customCreditCardNumber = creditCardNumber;
        customCreditCardExpDate = creditCardExpDate;

        // Reads the user's email, so user must be non-null when logging is on.
        if (Preferences.isAppetizeLogEnabled) {
            Log.i("APPETIZE_SDK", "Checkout with email: "+user.getEmail());
        }
        
        JSONObject cartResponseJson = getCartResponseJSONAfterApplyingPromoCode();
        // With an applied promo the stored reply is checked out directly, skipping the extra
        // /user/cart request.
        if (hasAppliedPromoCode() && cartResponseJson != null) {
			checkoutWithCart(context, cartResponseJson.toString(), responseHandler);
    	} else {
    		getCart(context, responseHandler);
    	} 
    }
    
    /**
     * On any failure, such as invalid JSON or no items key, the input comes back unchanged;
     * getString gives the items value as text, so an array becomes its JSON text.
     */
    private String getCartItemsJsonStringFromCartResponse(String jsonString) {
    	String cartString = jsonString;
    	try {
	    	JSONObject json = new JSONObject(jsonString);
	    	String itemsString = json.getString("items");
	    	if(itemsString != null && itemsString.length() > 0)
	    		cartString = itemsString;
    	} catch (Exception e) {}
    	
    	return cartString;
    }
    
    /**
     * Builds the same request as applyPromoCode from the current items table and promoCode, then
     * hands the raw reply to checkoutWithCart.
     */
    private void getCart(final Context context, final CartResponseHandler responseHandler) {
    	String jsonCart = AppUtil.buildCart(mDbHelper, isDelivery(), counter, String.valueOf(stadium.getId()));
    	SeatNew seat = AppUtil.getSeat(mDbHelper);
    	String userId = getUserId();
    	Bundle bundle = Request.paramsBundleWithApiKey();
        if (userId != null)
            bundle.putString("user_id", userId);
        bundle.putString("cart", jsonCart);
        if(counter != null)
        	bundle.putString("vendor_id", Long.toString(counter.getId()));
        if (promoCode != null) {
        	bundle.putString("promo_code", promoCode);
        }
        if(seat != null) {
        	bundle.putString("user_seat_id", String.valueOf(seat.getSeatId()));
        }
        
        WebClient.sendRequestV3(context, "post", "/user/cart", bundle, new WebClient.ResponseHandler() {

			@Override
			public void onSuccess(String response) {
				checkoutWithCart(context, response, responseHandler);
			}

			@Override
			public void onFailure(Throwable e, String content) {
				// Clearing the number makes hasAskedAboutCustomersPhone false, so the next
				// checkout attempt can prompt again.
				resetCustomersPhoneNumber();
				responseHandler.onFailure(e, content);
			}
		});
    }
    
    /**
     * A null jsonCart fails at once with the payment error text and sends no request.
     */
    private void checkoutWithCart(final Context context, String jsonCart, final CartResponseHandler responseHandler) {
		if (jsonCart != null) {
			jsonCartString = jsonCart;
			String userId = getUserId();
			SeatNew seat = AppUtil.getSeat(mDbHelper);
	        Bundle bundle = Request.paramsBundleWithApiKey();
	        bundle.putString("api_key", Preferences.API_KEY);
	        bundle.putString("cart", jsonCartString);
	        if (userId != null)
	            bundle.putString("user_id", userId);
	        bundle.putString("venue_id", String.valueOf(stadium.getId()));
	        bundle.putString("vendor_id", String.valueOf(counter.getId()));
	        // "total" carries the subTotal field as last computed, not a sum with tip, tax and
	        // fees; those are sent as separate values.
	        bundle.putString("total", String.valueOf(subTotal));
	        bundle.putString("tip", String.valueOf(getTip()));
	        bundle.putString("fee", String.valueOf(getFees()));
	        bundle.putString("tax", String.valueOf(getTax()));
	        bundle.putString("order_mode", isDelivery() ? "DELIVERY" : "PICKUP");
	        bundle.putString("api_key", Preferences.API_KEY);
	        bundle.putString("order_source", "appetize_android");
	        // A supplied card number also asks the server to save the payment info.
	        if (customCreditCardNumber != null) {
                bundle.putString("card_number", customCreditCardNumber);
                bundle.putString("save_payment_info", "1");
            }
	        if (customCreditCardExpDate != null) {
                bundle.putString("exp_date", customCreditCardExpDate);
            }
	        if(seat != null) {
	        	bundle.putString("user_seat_id", String.valueOf(seat.getSeatId()));
	        }
            
	        // Only a non-empty number is sent; an empty entry counts as asked but isn't included.
	        if (mCustomersPhoneNumber != null && mCustomersPhoneNumber.length() > 0) {
	            bundle.putString("mobile", mCustomersPhoneNumber);
	        }

			if (Preferences.isAppetizeLogEnabled) {
                // Card number and expiration date are never written to the log.
                Log.i("APPETIZE_SDK",
                        "Checkout with credit card: " + "CC no. :"
                                + (customCreditCardNumber != null ? "****" : null) + " Expiration Date: "
                                + (customCreditCardExpDate != null ? "**/**" : null) + " Email: "
                                + user.getEmail());
            }
            
	        WebClient.sendRequestV3(context, "post", "/user/checkout", bundle, new WebClient.ResponseHandler() {

        		@Override
        		public void onSuccess(String response) {
                    // Card details are dropped only on success; after a failure they stay for a
                    // retry.
                    customCreditCardExpDate = null;
                    customCreditCardNumber = null;

			        // null when the reply lacks confirmation_code or success, or when success is
			        // false.
			        String orderId = parseOrderAndReturnOrderId(response);
			        waitTime = waitTimeForCartJSONString(response);
			        if (waitTime == null) {
                        //if no waiting time found in cart json string
                        waitTime = counter.getWaitTime(context);
                    }

                    // Parsed before saveOrder and the callback, so confirmation fields are ready
                    // for the listener.
                    parseDataNeededForConfirmation(response);

			        if (orderId != null) {
                        savedOrderId = orderId;
                        // savedOrderId is set first because saveOrder writes it into the row.
                        saveOrder(context);

			            /** Handling per event alcohol limit.
			             *
			             */
			            int alcoholCount = mDbHelper.getAlcoholicCount(counter.getId());
			            if (isPerEventAlcoholLimitEnabled() && alcoholCount > 0) {
			                int prevAlcoholOrderedQuantity = SharedPreferencesUtil.getSharedPreferencesInt(context, "ordered_alcohol_quantity", 0);

			                // The timestamp is written only when the stored count is zero, marking
			                // the start of the tracked run; the count then grows, e.g. 2 already
			                // stored and 3 alcoholic items in this cart store 5.
			                if (prevAlcoholOrderedQuantity == 0) {
			                    SharedPreferencesUtil.putSharedPreferencesString(context, "last_ordered_alcohol_timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
			                }

			                SharedPreferencesUtil.putSharedPreferencesInt(context, "ordered_alcohol_quantity", alcoholCount + prevAlcoholOrderedQuantity);
			            }

						responseHandler.onSuccess();
			        } else {
			        	// A reply without success gives the server's "error" text, or an empty
			        	// string.
			        	responseHandler.onFailure(null, getErrorMessage(response));
			        }
        		}

				@Override
				public void onFailure(Throwable e, String content) {
					responseHandler.onFailure(e, content);
				}
			});
		} else {
			responseHandler.onFailure(null, context.getString(R.string.appetize_error_payment));
		}
		// Runs once the checkout request has been handed to WebClient, with the number already in
		// the bundle; it also runs on the null-cart path.
		resetCustomersPhoneNumber();
    }

    /**
     * Keeps the placed order as a row of the orders table, which OrdersActivity lists and
     * ConfirmationActivity shows again by its _id. The cart rows are still in the database here.
     */
    private void saveOrder(Context context) {
        // total is recalculated through getTotal(), and cart comes from getCartItemsString, which
        // prefers the promo reply.
        ContentValues values = new ContentValues();
        values.put("order_id", savedOrderId);
        values.put("stadium", stadium.getName());
        values.put("date", System.currentTimeMillis());
        values.put("seat", getSeatString(context));
        values.put("fee", String.valueOf(getFees()));
        values.put("tip", String.valueOf(getTip()));
        values.put("total", String.valueOf(getTotal()));
        values.put("wait", waitTime);
        values.put("tip_percentage", String.valueOf(currentTipPercentage));
        values.put("convince_fee", String.valueOf(counter.getConvenienceFee()));
        values.put("fee_in_percent", counter.isFeeInPercent() ? 1 : 0);
        values.put("cart", getCartItemsString());
        mDbHelper.create("orders", values);
    }

    /**
     * Empty string when the reply isn't JSON or has no error key.
     */
    private String getErrorMessage(String response) {
        String error = "";
        try {
            JSONObject jsonObject = new JSONObject(response);
            error = jsonObject.getString("error");
        } catch (Exception e) {

        }

        return error;
    }

    /**
     * Only a value of exactly 1 turns the limit on; requires a non-null stadium.
     */
    private boolean isPerEventAlcoholLimitEnabled() {
        return stadium.getIs_drink_limit_per_event() == 1;
    }

    private void parseDataNeededForConfirmation(String json) {
        try {
            JSONObject jsonObj = new JSONObject(json);
            // Fields are assigned in order. A missing key stops parsing there, and later fields
            // keep values from an earlier checkout or stay null; a missing card issuer or voucher
            // amount is null.
            checkoutResponseOriginalSubtotal = new BigDecimal(jsonObj.getString("original_subtotal"));
            checkoutResponseSubtotal = new BigDecimal(jsonObj.getString("subtotal"));
            checkoutResponseCardLastFour = jsonObj.getString("card_number_last_four");
            checkoutCardType = jsonObj.getString("card_type");
            checkoutCardIssuer = jsonObj.optString("card_issuer", null);
            checkoutResponseChaseVoucherAmountString = jsonObj.optString("chase_merch_voucher_earned_amount", null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*
     * Returns order id, or null if the response can't be parsed.
     */
	private String parseOrderAndReturnOrderId(String response) {
		String orderId = null;
		try {
			orderId = parseOrderJson(response);
		} catch (Exception e) {
		}
		return orderId;
	}

    /**
     * Returns the confirmation code from the checkout json if it reports success, otherwise null.
     */
    private String parseOrderJson(String json) throws JSONException {
        JSONObject jsonObj = new JSONObject(json);
        // confirmation_code, success
        String order_id = jsonObj.getString("confirmation_code");
        boolean success = jsonObj.getBoolean("success");
        if (success) {
            return order_id;
        }
        return null;
    }
    
    /**
     * Throws JSONException for a reply that isn't a JSON object, which applyPromoCode catches.
     */
    private JSONObject parseCartWithAppliedPromoJson(String json) throws JSONException {
    	return new JSONObject(json);
    }
    
    /**
     * Only the first item's waittime is read; a missing items array, an empty array or no key is
     * logged and gives null, and checkout then uses the counter's wait time.
     */
    private String waitTimeForCartJSONString(String jsonString) {
    	String waittime = null;
    	try{
	    	JSONObject jsonObj = new JSONObject(jsonString);
	 
	        JSONArray itemsArray = jsonObj.getJSONArray("items");
	        JSONObject itemJson = itemsArray.getJSONObject(0);
	       
	        waittime = itemJson.getString("waittime");
    	} catch (Exception e) {Log.i("APPETIZE_SDK", "waitTimeForCartJSONString exception:"+e.getLocalizedMessage()); }

        return waittime;
    }

    /*
     * Returns current seat string to show on ConfirmationScreen.
     * 
     * If section, row or seat is missing, shows the "no seat specified" text.
     */
    public String getSeatString(Context context) {
    	// The seat text is built only when section, row and seat are all stored.
    	SectionNew section = AppUtil.getSection(mDbHelper);
    	RowNew row = AppUtil.getRow(mDbHelper);
    	SeatNew seat = AppUtil.getSeat(mDbHelper);    	
    	if(section == null || row == null || seat == null) {
    		return context.getResources().getString(R.string.appetize_no_seat_specified);    		
    	}
    	// The format string receives section, row and seat names in that order.
    	return String.format(
                context.getResources().getString(R.string.appetize_confirmation_seat_info),
                section.getSectionName(), row.getRowName(), seat.getSeatName());    	
    }

    /**
     * Clear cart data, promo code info and saved order, and restore the default tip.
     */
	public void clearCart() {
    	// Checkout response data and the customer phone number are left as they are; the tip goes
    	// to 0.00 and back to the default only if the counter has tips on.
    	clearPromoCodeInfo();
        jsonCartString = null;
        jsonResponseStringAfterApplyingPromoCode = null;
        subTotal = new BigDecimal("0.0");
        currentTipPercentage = new BigDecimal("0.00");
        waitTime = null;
        savedOrderId = null;

		setupDefaultTip();
    }

    /*
     * Deleting all data from database tables items and additems.
     */
	public void clearCartInDatabase(Context ctx) {
        // Any failure, including a null adapter or user, is only logged; tables deleted before the
        // failure stay deleted.
        try{
            mDbHelper.deleteAll("items");
            mDbHelper.deleteAll("additems");
            // A user of type 1 also has its stored data cleared.
            if (user.getUserType() == 1) {
                user.clear(ctx);
            }
        }   catch (Exception e) {
        	Log.e("APPETIZE_SDK", "CartInfo: Clearing cart items database:"+e.getLocalizedMessage());
        }
    }


    /**
     * 2 values: PICKUP and DELIVERY
     * Without a counter, PICKUP if the stadium doesn't require a seat, otherwise DELIVERY
     */
    public String deliveryType() {
        //if CartInfo.counter==nil - search seat_required in stadium
        if (counter != null) {
            return counter.deliveryType();
        } else if (stadium != null) {
            if (!stadium.isSeatRequired()) {
                return "PICKUP";
            }
            return "DELIVERY";
        }
        // With neither counter nor stadium the type is DELIVERY.
        return "DELIVERY";
    }

    public boolean isDelivery() {
        return deliveryType().equals("DELIVERY");
    }

    /**
     * Only pickup orders prompt for a phone number.
     */
    public boolean shouldAskForPhoneNumber() {
        return !isDelivery();
    }

    // Ask for phone number again after signout
    public void signout() {
        // Same effect as resetCustomersPhoneNumber.
        mCustomersPhoneNumber = null;
    }

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Field order here must match readFromParcel exactly, and subTotal must be non-null for
	 * toString. User, stadium, counter, adapter, card type, issuer and voucher amount are not
	 * written, so a restored instance has them null and needs update before code that reads the
	 * stadium or counter.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(subTotal.toString());
		parcel.writeString(currentTipPercentage.toString());
		// Null strings come back as null, so no promo or phone number is taken as set.
		parcel.writeString(jsonResponseStringAfterApplyingPromoCode);
		parcel.writeString(promoCode);
		parcel.writeString(jsonCartString);
		parcel.writeString(savedOrderId);
		parcel.writeString(waitTime);
	    parcel.writeString(mCustomersPhoneNumber);
		
		// writeValue tags each value with its type, so nulls survive, and the BigDecimals are
		// written as Serializable.
		parcel.writeValue(checkoutResponseCardLastFour);
		parcel.writeValue(checkoutResponseExternalPromoCode);
		parcel.writeValue(checkoutResponseOriginalSubtotal);
		parcel.writeValue(checkoutResponseSubtotal);
		
		parcel.writeString(guestCreditCardExpDateString);
		parcel.writeString(guestCreditCardNumberString);
		
	}
	
	/**
	 * The first two strings are always non-null, as they come from toString in writeToParcel,
	 * which the BigDecimal constructor needs.
	 */
	private void readFromParcel(Parcel in) {
		subTotal = new BigDecimal(in.readString());
		currentTipPercentage = new BigDecimal(in.readString());
		jsonResponseStringAfterApplyingPromoCode = in.readString();
		promoCode = in.readString();
		jsonCartString = in.readString();
		savedOrderId = in.readString();
		waitTime = in.readString();
        mCustomersPhoneNumber = in.readString();
		
		// readValue uses the stored type tags, restoring nulls and the serialized BigDecimals.
		checkoutResponseCardLastFour = (String)in.readValue(String.class.getClassLoader());
		checkoutResponseExternalPromoCode = (String)in.readValue(String.class.getClassLoader());
		checkoutResponseOriginalSubtotal = (BigDecimal)in.readValue(BigDecimal.class.getClassLoader());
		checkoutResponseSubtotal =(BigDecimal) in.readValue(BigDecimal.class.getClassLoader());
        guestCreditCardExpDateString = in.readString();
        guestCreditCardNumberString = in.readString();

	}

	/**
	 * Creates a separate instance; unparceling does not replace the singleton.
	 */
	public static final Parcelable.Creator<CartInfo> CREATOR = new Parcelable.Creator<CartInfo>() {
		public CartInfo createFromParcel(Parcel source) {
			return new CartInfo(source);
		}

		public CartInfo[] newArray(int size) {
			return new CartInfo[size];
		}
	};
	
	/**
	 * Skips setupDefaultTip because no counter is restored; the tip percentage comes from the
	 * parcel.
	 */
	public CartInfo(Parcel in) {
		readFromParcel(in);
	}
}
