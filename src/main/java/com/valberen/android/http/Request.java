/*
 * Collects the string constants used to build server requests: URL path templates, request-type
 * names, form parameter names and a few fixed values. Static helpers start a parameter Bundle with
 * the API key and fill the counter path templates from stadium, level, section and row objects.
 * The helpers keep no state, and each call builds a fresh Bundle or String from its arguments and
 * the static Preferences.API_KEY. Templates with %d slots are filled by String.format with
 * integral ids in slot order.
 */
package com.valberen.android.http;

import android.os.Bundle;

import com.valberen.android.Preferences;
import com.valberen.android.data.Level;
import com.valberen.android.data.RowNew;
import com.valberen.android.data.SectionNew;
import com.valberen.android.data.Stadium;

/**
 * This class holds the constant details like Request Method, Request Type, and Method Params.
 */

public class Request {

    /**
     * Fixed paths begin with a slash and carry no host or query, so a host must be put in front of
     * them to form a full URL.
     */
    public static final String PATH_SERVICES = "/services.php";
    public static final String PATH_GUEST_PAYMENT = "/guest_user_payment_new.php";
    public static final String PATH_EDIT_PAYMENT = "/edit_payment_info.php";
    public static final String PATH_USER = "/user";
    public static final String PATH_EDIT_USER = "/user/edit";
    public static final String PATH_LOGOUT_USER = "/user/logout";
    public static final String PATH_CHECKOUT = "/user/checkout";
    public static final String PATH_PAYMENT = "/user/payment";
    public static final String PATH_STADIUMS = "/stadiums";
    public static final String PATH_STADIUMS_V3 = "/venues";

    /**
     * Each %d slot takes one integral id, filled left to right by String.format. Passing fewer
     * arguments throws MissingFormatArgumentException, and a non-integer argument throws
     * IllegalFormatConversionException. For example, String.format(PATH_LEVELS, 7) gives
     * "/stadiums/7/levels".
     */
    public static final String PATH_LEVELS = "/stadiums/%d/levels";
    public static final String PATH_LEVELS_V3 = "/venues/%d/levels";
    public static final String PATH_SECTIONS = "/stadiums/%d/levels/%d/sections";
    public static final String PATH_ROWS = "/stadiums/%d/levels/%d/sections/%d/rows";
    public static final String PATH_SEATS = "/stadiums/%d/levels/%d/sections/%d/rows/%d/seats";
    public static final String PATH_COUNTERS = "/stadiums/%d/levels/%d/sections/%d/counters";
    public static final String PATH_COUNTERS_NO_SEAT = "/stadiums/%d/counters";
    public static final String PATH_COUNTERS_NO_SEAT_V3 = "/venues/%d/vendors";
    public static final String PATH_COUNTER_NO_SEAT_V3 = "/venues/%d/vendors/%d";
    public static final String PATH_VENDOR_LEVELS = "/venues/%d/vendors/%d/seats";


    /**
     * Foods and drinks take four ids in stadium, level, section, counter order. The
     * additional-items paths take a fifth, which fills the slot after foods or drinks.
     */
    public static final String PATH_FOODS = "/stadiums/%d/levels/%d/sections/%d/counters/%d/foods";
    public static final String PATH_DRINKS = "/stadiums/%d/levels/%d/sections/%d/counters/%d/drinks";
    public static final String PATH_ADDITIONAL_FOOD_ITEMS = "/stadiums/%d/levels/%d/sections/%d/counters/%d/foods/%d/additional_items";
    public static final String PATH_ADDITIONAL_DRINK_ITEMS = "/stadiums/%d/levels/%d/sections/%d/counters/%d/drinks/%d/additional_items";

    public static final String PATH_GUEST_AUTHENTICATION_TOKEN = "/authentication/new_guest_token";
    public static final String PATH_USER_LOGIN = "/user/login";
    public static final String PATH_CART = "/user/cart";
    public static final String PATH_COMBINE_AUTH_STADIUM = "/welcome";
    public static final String PATH_COMBINE_SEATS = "/stadiums/%d/levels/%d/seats";
    /**
     * Slot counts differ between these forms: the stadium seat form takes four ids, the row-based
     * venues form five, and the two no-seat forms two each.
     */
    public static final String PATH_ALL_ITEMS = "/stadiums/%d/levels/%d/sections/%d/counters/%d/all_items";
    public static final String PATH_ALL_ITEMS_V3 = "/venues/%d/levels/%d/sections/%d/vendors/%d/all_items";
    public static final String PATH_ALL_ITEMS_ROW_BASED_V3 = "/venues/%d/levels/%d/sections/%d/rows/%d/vendors/%d/all_items";
    public static final String PATH_ALL_ITEMS_NO_SEAT = "/stadiums/%d/counters/%d/all_items";
    public static final String PATH_ALL_ITEMS_NO_SEAT_V3 = "/venues/%d/vendors/%d/all_items";

    /**
     * The single slot sits after /user, so 42 gives "/user/42/payment".
     */
    public static final String PATH_GET_PAYMENT = "/user/%d/payment";

    public static final String PATH_VENUE_DETAILS = "/venues/%d";

    /**
     * Unlike the other templates this one ends with a slash, so any text appended after it starts
     * a new path segment.
     */
    public static final String PATH_COUNTERS_ROW_BASED_V3 = "/venues/%d/levels/%d/sections/%d/rows/%d/vendors/";

    /**
     * These values are lowercase words, unlike the uppercase GET and POST that the HTTP client
     * passes to the connection.
     */
    public static final String METHOD = "method";
    public static final String METHOD_GET = "get";
    public static final String METHOD_POST = "post";
    public static final String METHOD_PUT = "put";

    /*request_type*/
    public static final String TYPE = "requestType";
    /**
     * TYPE is "requestType", but paramsBundleWithApiKey(String) stores its request type under
     * PARAM_TYPE, "type". A value from this list passed through that helper therefore ends up
     * under "type".
     */
    public static final String TYPE_GUEST_AUTHENTICATION_TOKEN = "guest_auth_token";
    public static final String TYPE_WELCOME = "app_welcome";
    public static final String TYPE_ABOUT = "app_about";
    public static final String TYPE_SIGNUP = "signup";
    public static final String TYPE_GUEST_SIGNUP = "guest_signup";
    public static final String TYPE_LOGIN = "login";
    public static final String TYPE_CHANGE_PASSWORD = "change_password";
    public static final String TYPE_EDIT_PROFILE = "edit_profile";
    public static final String TYPE_VIEW_PROFILE = "view_profile";
    public static final String TYPE_GET_USER_FAVS = "get_user_favorites";
    public static final String TYPE_DELETE_FAV = "delete_from_favorite";
    public static final String TYPE_ADD_FAV = "add_to_favorite";
    public static final String TYPE_REMOVE_FAV = "remove_from_favorite";
    public static final String TYPE_FAV_ORDERS = "get_favorite_orders";
    public static final String TYPE_CHECKOUT = "checkout";
    public static final String TYPE_EDIT_PAYMENT = "edit_payment";
    public static final String TYPE_CART = "cart";
    public static final String TYPE_PAYMENT = "get_payment";
    public static final String TYPE_ALL_STADIUMS = "get_all_stadiums";
    public static final String TYPE_STADIUM_LEVELS = "get_stadium_levels";
    public static final String TYPE_EDIT_SEAT = "edit_seat";
    public static final String TYPE_STADIUM_COUNTERS = "get_stadium_counters";
    public static final String TYPE_SECTION_COUNTERS = "get_section_counters";
    public static final String TYPE_COUNTER_FOODS = "get_counter_foods";
    public static final String TYPE_COUNTER_DRINKS = "get_counter_drinks";
    public static final String TYPE_ADDITIONAL_ITEMS = "get_additional_items";
    public static final String TYPE_CART_DETAILS = "get_cart_details";
    public static final String TYPE_BROWSE = "browse";
    public static final String TYPE_BROWSE_FOODS = "browse_foods";
    public static final String TYPE_FOOD_INFO = "food_info";
    public static final String TYPE_BROWSE_DRINKS = "browse_drinks";
    public static final String TYPE_MULTI_IMGS = "get_fnd_multi_images";
    public static final String TYPE_COMBINE_AUTH_STADIUM = "combine_auth_stadium";
    public static final String TYPE_COMBINE_SEATS = "combine_seats";
    public static final String TYPE_ALL_ITEMS = "get_all_items";

    /*parameters*/
    public static final String PARAM_ID = "id";
    /**
     * This is the key that both paramsBundleWithApiKey helpers fill from Preferences.API_KEY.
     */
    public static final String PARAM_API_KEY = "api_key";
    public static final String PARAM_EXPIRY = "expiry";
    public static final String PARAM_IS_GUEST_TOKEN = "is_guest_token";
    public static final String PARAM_LONGITUDE = "longitude";
    public static final String PARAM_LATITUDE = "latitude";
    public static final String PARAM_NAME = "name";
    public static final String PARAM_EMAIL = "email";
    public static final String PARAM_PASSWORD = "password";
    public static final String PARAM_ZIP = "zip_code";
    public static final String PARAM_STATE = "state";
    public static final String PARAM_ADDRESS = "address";
    public static final String PARAM_USER_ID = "user_id";
    public static final String PARAM_INSTRUCTIONS = "instructions";
    public static final String PARAM_PROFILE_ID = "customerProfileId";
    public static final String PARAM_CREDIT_CARD = "creditCard";
    public static final String PARAM_USER_SEAT_ID = "user_seat_id";
    public static final String PARAM_USER_PHONE_NUMBER = "mobile";
    public static final String PARAM_STADIUM_ID = "stadium_id";
    public static final String PARAM_VENUE_ID = "venue_id";
    public static final String PARAM_VENDOR_ID = "vendor_id";
    public static final String PARAM_LEVEL_ID = "level_id";
    public static final String PARAM_SECTION_ID = "section_id";
    public static final String PARAM_ROW_ID = "row_id";
    public static final String PARAM_SEAT_ID = "seat_id";
    public static final String PARAM_COUNTER_ID = "counter_id";
    public static final String PARAM_TYPE = "type";
    public static final String PARAM_FOOD_DRINK_ID = "fnd_id";
    public static final String PARAM_FAV_ID = "favorite_id";
    public static final String PARAM_CART = "cart";
    public static final String PARAM_LIMIT = "limit";
    public static final String PARAM_ORDER_ID = "order_id";
    public static final String PARAM_OLD_PASSWORD = "old_password";
    public static final String PARAM_NEW_PASSWORD = "new_password";
    public static final String PARAM_TOTAL = "total";
    public static final String PARAM_TIP = "tip";
    public static final String PARAM_FEE = "fee";
    public static final String PARAM_TAX = "tax";
    public static final String PARAM_SHOW_IN_BROWSE = "show_in_browse";
    public static final String PARAM_ORDER_MODE = "order_mode";
    public static final String PARAM_ORDER_SOURCE = "order_source";
    /**
     * Several names here share one string. PARAM_CHECKOUT_CARD_NUMBER and PARAM_CARD_NUMBER are
     * both "card_number", PARAM_CHECKOUT_EXPIRATION_DATE and PARAM_EXP_DATE are both "exp_date",
     * and PARAM_ZIP and PARAM_ZIP_CODE are both "zip_code". In one Bundle, a later put under
     * either name replaces the earlier one.
     */
    public static final String PARAM_CHECKOUT_CARD_NUMBER = "card_number";
    public static final String PARAM_CHECKOUT_EXPIRATION_DATE = "exp_date";
    public static final String PARAM_CHECKOUT_SAVE_PAYMENT_INFO = "save_payment_info";
    public static final String PARAM_CARD_NUMBER ="card_number";
    public static final String PARAM_EXPIRATION_DATE ="expiration_date";
    public static final String PARAM_EXP_DATE ="exp_date";
    public static final String PARAM_ZIP_CODE ="zip_code";
    public static final String PARAM_APP_CODE ="app_code";
    public static final String PARAM_PROMO_CODE ="promo_code";


    /**
     * These are values, not key names, and case matters: the order modes are uppercase and the
     * others lowercase.
     */
    public static final String ITEM_TYPE_NON_ALCOHOL = "non-alcohol";
    public static final String ITEM_TYPE_ALCOHOL = "alcohol";

    public static final String ORDER_DELIVERY = "DELIVERY";
    public static final String ORDER_PICKUP = "PICKUP";

    public static final String ORDER_SOURCE_ANDROID = "appetize_android";

    public static final String PARAM_CARD_ISSUER = "card_issuer";

    /**
     * Fills the one slot with the venue id, so 12 gives "/venues/12". A negative id is written
     * with its minus sign.
     */
    public static String pathForVenueDetails(int venueId) {
        return String.format(PATH_VENUE_DETAILS, venueId);
    }

    /**
     * Returns a new Bundle on each call, so the caller may add to it freely. When
     * Preferences.API_KEY is null, the key is left out rather than stored as null, and the Bundle
     * may come back empty.
     */
    public static Bundle paramsBundleWithApiKey() {
        Bundle bundle = new Bundle();
        if (Preferences.API_KEY != null) {
            bundle.putString(Request.PARAM_API_KEY, Preferences.API_KEY);
        }
        return bundle;
    }

    /**
     * Works like the no-argument form, then always adds the type under "type". A null argument is
     * stored as a null value under that key, so containsKey still reports it.
     */
    public static Bundle paramsBundleWithApiKey(String requestTypeParam) {
        Bundle bundle = new Bundle();
        if (Preferences.API_KEY != null) {
            bundle.putString(Request.PARAM_API_KEY, Preferences.API_KEY);
        }
        bundle.putString(Request.PARAM_TYPE, requestTypeParam);
        return bundle;
    }

    /**
     * No stadium, or a seat-required value of 0 or 2, uses the stadium-only path (with id 0 for no
     * stadium). Any other value uses the section path, with a missing level or section written as
     * 0. For example, stadium 5, level 2, section 9 gives "/stadiums/5/levels/2/sections/9/counters".
     */
    public static String pathForCounters(Stadium stadium, Level level, SectionNew section) {
        // A null stadium gives id 0, which reaches the path only in the stadium-only branch below.
        long stadiumID = stadium == null ? 0 : stadium.getId();
        String path = null;
        // stadium == null is tested first, so getSeatRequired is never called on null. In this
        // branch level and section are not read at all.
        if (stadium == null || stadium.getSeatRequired() == 0 || stadium.getSeatRequired() == 2) {
            path = String.format(PATH_COUNTERS_NO_SEAT, stadiumID);
        } else {
            // Level and section fall back to 0 independently. For example, stadium 5 with no level
            // and section 9 gives "/stadiums/5/levels/0/sections/9/counters".
            long sectionID = section == null ? 0 : section.getSectionId();
            long levelID = level == null ? 0 : level.getId();
            path = String.format(PATH_COUNTERS, stadiumID, levelID, sectionID);
        }

        return path;
    }

    /**
     * No stadium, or a seat-required value of 0 or 2, still uses the older stadium-only path (with
     * id 0 for no stadium). Otherwise the stadium id fills the venues slot. For example, 5, 2, 9 and row 3 give
     * "/venues/5/levels/2/sections/9/rows/3/vendors/".
     */
    public static String pathForCounters(Stadium stadium, Level level, SectionNew section, RowNew row) {
        // The no-seat test and id fallback match the three-argument overload, so both give the
        // same path for stadiums that need no seat. They differ only in the seat branch.
        long stadiumID = stadium == null ? 0 : stadium.getId();
        String path = null;
        if (stadium == null || stadium.getSeatRequired() == 0 || stadium.getSeatRequired() == 2) {
            path = String.format(PATH_COUNTERS_NO_SEAT, stadiumID);
        } else {
            long sectionID = section == null ? 0 : section.getSectionId();
            long levelID = level == null ? 0 : level.getId();
            // A null row becomes 0. For example, 5, 2 and 9 with no row give
            // "/venues/5/levels/2/sections/9/rows/0/vendors/", still ending in a slash.
            long rowID = row == null ? 0 : row.getRowId();
            path = String.format(PATH_COUNTERS_ROW_BASED_V3, stadiumID, levelID, sectionID,rowID);
        }

        return path;
    }
}
