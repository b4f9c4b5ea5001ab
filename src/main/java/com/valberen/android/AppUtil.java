package com.valberen.android;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.Patterns;
import android.util.TypedValue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.valberen.android.data.Counter;
import com.valberen.android.data.DbAdapter;
import com.valberen.android.data.Level;
import com.valberen.android.data.RowNew;
import com.valberen.android.data.SeatNew;
import com.valberen.android.data.SectionNew;
import com.valberen.android.http.Request;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Helpers shared by the screens: server error text, the stored seat, the cart sent to the server,
 * age consent, fonts, icons, colour filters and sizes.
 */
public class AppUtil {

	/**
	 * The "error" text of a server error body such as {"error": "Wrong email or password"}, or the
	 * fallback when the body is null, not JSON or has no such text.
	 */
	public static String parseErrorResponse(String content, String fallback) {
		if (content == null) {
			return fallback;
		}
		try {
			String error = new JSONObject(content).optString("error");
			if (error.length() > 0) {
				return error;
			}
		} catch (Exception e) {
		}
		return fallback;
	}

	/**
	 * The seat tables hold at most one row each (SectionSeatRowActivity clears them before saving),
	 * so these return that row, or null when none is stored.
	 */
	public static SectionNew getSection(DbAdapter db) {
		Cursor c = db.getAll("section");
		SectionNew section = c.moveToFirst() ? new SectionNew(c) : null;
		c.close();
		return section;
	}

	public static RowNew getRow(DbAdapter db) {
		Cursor c = db.getAll("row");
		RowNew row = c.moveToFirst() ? new RowNew(c) : null;
		c.close();
		return row;
	}

	public static SeatNew getSeat(DbAdapter db) {
		Cursor c = db.getAll("seat");
		SeatNew seat = c.moveToFirst() ? new SeatNew(c) : null;
		c.close();
		return seat;
	}

	public static Level getLevel(DbAdapter db) {
		Cursor c = db.getAll("level");
		Level level = c.moveToFirst() ? new Level(c) : null;
		c.close();
		return level;
	}

	/**
	 * The stored seat as "section, row, seat" text (the confirmation format), or null when section,
	 * row or seat is missing.
	 */
	public static String getSeatString(Context context, DbAdapter db) {
		SectionNew section = getSection(db);
		RowNew row = getRow(db);
		SeatNew seat = getSeat(db);
		if (section == null || row == null || seat == null) {
			return null;
		}
		return String.format(context.getResources().getString(R.string.appetize_confirmation_seat_info),
				section.getSectionName(), row.getRowName(), seat.getSeatName());
	}

	/**
	 * The local cart of the counter as the JSON text posted as "cart":
	 * {"venue_id": "1", "vendor_id": 3, "order_mode": "DELIVERY", "items": [{"id": 7,
	 * "group_id": -1, "quantity": 1, "additional_items": [2, 5]}, ...]}, one entry per row of
	 * items, with the ids of the additems rows that belong to it. A quantity of 0 is sent as 1.
	 */
	public static String buildCart(DbAdapter db, boolean isDelivery, Counter counter, String stadiumId) {
		JsonObject cart = new JsonObject();
		cart.addProperty("venue_id", stadiumId);
		cart.addProperty("vendor_id", counter.getId());
		cart.addProperty("order_mode", isDelivery ? Request.ORDER_DELIVERY : Request.ORDER_PICKUP);

		JsonArray items = new JsonArray();
		Cursor c = db.getAll("items", new String[] {"_id", "id", "group_id", "quantity"}, "counter_id=?",
				new String[] {String.valueOf(counter.getId())}, "_id");
		while (c.moveToNext()) {
			JsonObject item = new JsonObject();
			item.addProperty("id", c.getLong(1));
			item.addProperty("group_id", c.isNull(2) ? -1 : c.getInt(2));
			item.addProperty("quantity", c.getInt(3) == 0 ? 1 : c.getInt(3));
			JsonArray additionalItems = new JsonArray();
			Cursor a = db.get("additems", c.getLong(0), new String[] {"id"}, "fnd_key_id");
			while (a.moveToNext()) {
				additionalItems.add(a.getLong(0));
			}
			a.close();
			item.add("additional_items", additionalItems);
			items.add(item);
		}
		c.close();
		cart.add("items", items);
		return cart.toString();
	}

	/**
	 * True when assets/fonts/<fontName> exists; false for a null name.
	 */
	public static boolean isFontAvailable(Context context, String fontName) {
		if (fontName == null) {
			return false;
		}
		try {
			context.getAssets().open("fonts/" + fontName).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Records the user's age consent for this run; returns true once it is recorded.
	 */
	public static boolean saveConsent() {
		Preferences.AGE_RESTRICTIONS_VERIFIED = true;
		return true;
	}

	public static boolean isAdult(Context context) {
		return Preferences.AGE_RESTRICTIONS_VERIFIED;
	}

	/**
	 * The drawable resource named imageName, or null when there is none.
	 */
	public static Drawable getIcon(String imageName, Context context) {
		if (imageName == null) {
			return null;
		}
		int id = context.getResources().getIdentifier(imageName, "drawable", context.getPackageName());
		return (id == 0) ? null : context.getResources().getDrawable(id);
	}

	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}

	/**
	 * A tint filter with the colour resource of that name in packageName, or null when there is no
	 * such colour.
	 */
	public static ColorFilter getResourceColorFilterIfExists(Context context, String packageName, String colorResName) {
		int id = context.getResources().getIdentifier(colorResName, "color", packageName);
		if (id == 0) {
			return null;
		}
		return getColorFilterWithColor(context.getResources().getColor(id));
	}

	public static ColorFilter getColorFilterWithColor(int color) {
		return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
	}

	/**
	 * dp to whole pixels for the screen's density.
	 */
	public static int getPxValue(int dp, Context context) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics()));
	}

	public static int getDipValue(int dp, Context context) {
		return getPxValue(dp, context);
	}

	public static int getWindowWidthPx(Activity activity) {
		return activity.getResources().getDisplayMetrics().widthPixels;
	}
}
