package com.valberen.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.valberen.android.data.CartInfo;
import com.valberen.android.data.Counter;
import com.valberen.android.data.DatabaseHelper;
import com.valberen.android.data.DbAdapter;
import com.valberen.android.data.Level;
import com.valberen.android.data.RowNew;
import com.valberen.android.data.SectionNew;
import com.valberen.android.data.Stadium;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Menu, details and drink screens opened as the vendor chooser opens them, on a screen tall enough
 * to lay out every row of a menu.
 */
@Config(qualifiers = "h1500dp")
public abstract class MenuTestCase extends AppTestCase {

	/** A touch screen: lists keep no selection. */
	@Before
	public void touchMode() {
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
	}

	/** An earlier order of one alcoholic item, five hours ago: past the four-hour per-event window. */
	protected static void orderedAlcoholPastTheWindow() {
		SharedPreferencesUtil.putSharedPreferencesInt(app(), Preferences.PER_EVENT_ORDERED_ALCOHOL_QUANTITY_KEY, 1);
		SharedPreferencesUtil.putSharedPreferencesString(app(), Preferences.PER_EVENT_ORDERED_ALCOHOL_TIMESTAMP_KEY,
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() - 5 * 3600000L)));
	}

	/**
	 * The intent of VendorTypeChooser for a chosen vendor: the venue and, for seat mode 1, the level
	 * with section 101 row B saved as SectionSeatRowActivity saves them, then the counter. Choosing
	 * a vendor starts a new cart (VendorTypeChooser.clearItemsInDatabase).
	 */
	protected static Intent vendor(Class<?> screen, int venueId, int vendorId) throws Exception {
		DbAdapter db = db();
		db.deleteAll("items");
		db.deleteAll("additems");
		CartInfo.clearCartInfoInstance();
		Intent i = new Intent(app(), screen);
		Stadium venue = fetch("/venues/" + venueId, Stadium.class);
		i.putExtra("stadium", venue);
		if (venue.getSeatRequired() == 1) {
			List<Level> levels = GSON.fromJson(get("/venues/" + venueId + "/levels"), new TypeToken<List<Level>>() {}.getType());
			i.putExtra("level", levels.get(0));
			db.deleteAll("section");
			db.deleteAll("row");
			db.create("section", new SectionNew(11, "101").getValues());
			db.create("row", new RowNew(112, "B").getValues());
		}
		i.putExtra("counter", fetch("/venues/" + venueId + "/vendors/" + vendorId, Counter.class));
		return i;
	}

	protected static void settle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** The list inside a pull-to-refresh list, once the server's items are shown. */
	protected static ListView list(Activity a, int id) throws Exception {
		ListView list = (ListView) ((ViewGroup) a.findViewById(id)).getChildAt(0);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		settle();
		return list;
	}

	/** The shown row with that title. */
	protected static View row(ListView list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			for (int id : new int[] {R.id.list_title, R.id.label_merch, R.id.merch_name, R.id.name}) {
				TextView t = (TextView) row.findViewById(id);
				if (t != null && t.getText().toString().equals(title)) {
					return row;
				}
			}
		}
		return null;
	}

	/** Taps the row with that title. */
	protected static void tap(ListView list, String title) {
		View row = row(list, title);
		list.performItemClick(row, list.getPositionForView(row), 0);
	}

	protected static void click(View row, int id) {
		row.findViewById(id).performClick();
		settle();
	}

	/** Drags the list down from its top and lets go. */
	protected static void pull(View pullToRefresh) {
		long t = SystemClock.uptimeMillis();
		int[][] moves = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 100}, {MotionEvent.ACTION_MOVE, 500}, {MotionEvent.ACTION_UP, 500}};
		for (int[] e : moves) {
			pullToRefresh.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 50, e[1], 0));
		}
	}

	/** Taps the option at that position of the options dialog (sizes, mixers, garnishes). */
	protected static void pickFromDialog(int position) {
		ListView options = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lv);
		settle();
		options.getChildAt(position).performClick();
	}

	protected static void press(int button) {
		dialog().getButton(button).performClick();
		settle();
	}

	protected static String badge(Activity a) {
		TextView badge = (TextView) a.findViewById(R.id.cart_total);
		return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
	}

	/** The rows of a query, each as its columns joined with "|". */
	protected static List<String> query(String sql) {
		List<String> rows = new ArrayList<String>();
		Cursor c = DatabaseHelper.getInstance(app()).getMyWritableDatabase().rawQuery(sql, null);
		while (c.moveToNext()) {
			StringBuilder row = new StringBuilder(c.getString(0));
			for (int i = 1; i < c.getColumnCount(); i++) {
				row.append('|').append(c.getString(i));
			}
			rows.add(row.toString());
		}
		c.close();
		return rows;
	}
}
