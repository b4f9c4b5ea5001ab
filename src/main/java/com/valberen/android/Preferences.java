/*
 * Holds app-wide settings as static fields that other classes read and, where they are not final,
 * change at run time. Final flags and strings are fixed when compiled. The one method combines a
 * counter's vendor type with the banner flag.
 */
package com.valberen.android;

import com.valberen.android.data.Counter;

public class Preferences {
    
    /**
     * Ways to lay out the merch list; Compact is the starting value of merchListPresentation
     * below.
     */
    public enum MerchListPresentation {
        MerchListPresentationCompact(0),
        MerchListPresentationCategorized(1);
                
        private int mType;
        MerchListPresentation(int type) {
            this.mType = type;
        }
    };
    
    public static final boolean DEBUG_INTERNAL = false;
    
    public static final boolean DEBUG_SHOULD_USE_FIRST_COUNTER_AS_FOOD = false;

    /**
     * Not final, so it starts false on each process start and other code can set it at run time.
     */
    public static boolean AGE_RESTRICTIONS_VERIFIED = false;
    
    public static final boolean USES_ROW_BASED_VENDOR_ITEMS_DOWNLOAD = true;
    
    public static final boolean USES_ONLY_GUEST_CHECKOUTS = false;
    
    // 6 hours in milliseconds
    public static final long PHONE_NUMBER_EXPIRATION_TIME_FOR_CHECKOUT = 21600 * 1000;

    public static boolean enableChaseBanners = false;

    public static boolean isChaseBannerClickable = true;

    public static String chaseBannerDefaultDisclosureText;

    // Save Seat
    public static boolean isSaveSeatEnabled = false;

    // default value: true
    public static boolean shouldUseAppetizeLoginOnCheckout = true;

    // default value: true
    public static boolean showPoweredByAppetizeBadge = true;

    // default value: true
    public static boolean shouldRestrictMealsPurchase = true;

    /**
     * Stays 0 until other code sets it.
     */
    public static int venueId = 0;
    
    public static boolean isAppetizeLogEnabled = true;

    public static MerchListPresentation merchListPresentation = MerchListPresentation.MerchListPresentationCompact;

    public static String sponsorTermsOfServiceTextForBundlesOffer;

    /**
     * Fixed fallback text kept beside sponsorTermsOfServiceTextForBundlesOffer, which is settable
     * and starts null.
     */
    public static final String defaultSponsorTermsOfServiceTextForBundlesOffer =
            "Offer only redeemable by customers of Example Arena during their " +
            "ticketed date and time. Offer cannot be combined with any other offer. " +
            "Offer is subject to availability and may be discontinued at any time. " +
            "Other restrictions may apply. \n" +
            "\n" +
            "Debit cards are provided by Sample Lender. Member FDIC " +
            "Credit card are issued by Sample Lender. \u00A9 2014 Sample Lender.";

    /**
     * Starts null like the other unset strings here and keeps that value until assigned.
     */
    public static  String defaultSponsorTermsOfServiceUrlStringForBundlesOffer;

    public static String sponsorTermsOfServiceUrlStringForBundlesOffer;

    public static String categorizedItemDetailsTitleFont;

    public static String categorizedItemDetailsDescriptionFont;

    public static String categorizedMerchItemTitleFont;

    public static String merchCategoryNameFont;

    public static String sourceServerParam = null;

    /**
     * Null until set; SectionSeatRowActivity sends whatever it holds as the "api_key" extra of
     * each seat request.
     */
    public static String API_KEY = null;

    // Base of every server URL (HttpUtils). Points at the stub server on this machine; tests and
    // the start set it to the port they use.
    public static String serverAddress = "https://localhost:8443";

    public static boolean isUsingStageAPI = true;

    /**
     * Key names under which each event's ordered alcohol quantity and last order time are stored.
     */
    public static final String PER_EVENT_ORDERED_ALCOHOL_QUANTITY_KEY = "ordered_alcohol_quantity";
    public static final String PER_EVENT_ORDERED_ALCOHOL_TIMESTAMP_KEY = "last_ordered_alcohol_timestamp";

    // 4 hours in milliseconds
    public static long perEventAlcoholOrderTimeLimitationInMilis = 4 * 60 * 60 * 1000L;

    public static boolean shouldShowBundlesFoodType = true;

    public static boolean shouldUppercaseItemNameOnDetailsScreen = true;

    public static boolean shouldShowLeaveVendorDialog = true;

    public static String vendorChooserCustomFontLight;

    public static String vendorChooserCustomFontBold;

    /**
     * True only when the counter's vendor type is VendorTypeMerch and enableChaseBanners is on.
     * The counter is read first, so a null counter throws even while banners are off.
     */
    public static boolean shouldShowChaseBannersForCounter(Counter counter) {
        return counter.getVendorType() == Counter.VendorTypeMerch && Preferences.enableChaseBanners;
    }
}
