/*
 * Starts the app at VenueActivity and follows each way out: through the level and seat wheels,
 * through a seat saved in the database, straight to a venue's default vendor, or to a closed-venue
 * dialog. Each test picks the venue by setting Preferences.venueId before the screen is built.
 * Replies come from the server at Preferences.serverAddress; one test swaps in its own HTTPS
 * server and restores the address. saveSeat writes the four seat tables so that VenueActivity can
 * offer that seat. Results passed between screens are handed back by hand with receiveResult.
 */
package com.valberen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.sun.net.httpserver.HttpsServer;
import com.valberen.android.data.Counter;
import com.valberen.android.data.DbAdapter;
import com.valberen.android.data.Level;
import com.valberen.android.data.RowNew;
import com.valberen.android.data.SeatNew;
import com.valberen.android.data.SectionNew;
import com.valberen.android.data.Stadium;
import com.valberen.android.widget.StadiumListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

/** The start from the venue: the launcher path, the saved seat, closed venues and seat modes 0 and 2. */
public class VenueActivityTest extends ScreenTestCase {

	/**
	 * Returns the "counter" extra of the screen's starting intent, or null if the intent has none.
	 */
	private static Counter counter(Activity a) {
		return a.getIntent().getParcelableExtra("counter");
	}

	/** Saves a seat the way SectionSeatRowActivity does. */
	private static void saveSeat(long stadiumId) {
		DbAdapter db = db();
		// All four tables are emptied first, so only the seat written below is found.
		for (String table : new String[] { "section", "row", "seat", "level" }) {
			db.deleteAll(table);
		}
		// The stadium id is the only variable part: the tests save it with 3 to get a seat from
		// another venue and with 1 to get a seat the venue offers.
		db.create("level", new Level(2, stadiumId, "Upper Level", 2, 3, 1, "ACTIVE", "").getValues());
		db.create("section", new SectionNew(22, "202").getValues());
		db.create("row", new RowNew(221, "A").getValues());
		// This section, row and seat chain (202/A/3, seat id 2213) is what the saved-seat button
		// and the chooser extras are checked against.
		db.create("seat", new SeatNew(2213, "3").getValues());
	}

	@Test
	public void launcherPathReachesTheVendorsMenu() throws Exception {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.valberen.android");
		// Looks up the manifest's MAIN/LAUNCHER activity through the package manager, then builds
		// the same intent a launcher sends.
		ActivityInfo info = app().getPackageManager().queryIntentActivities(launcher, 0).get(0).activityInfo;
		Intent start = Intent.makeMainActivity(new ComponentName(info.packageName, info.name));
		Activity venue = Robolectric.buildActivity(VenueActivity.class, start).setup().get();

		LevelActivity levels = next(venue);
		// The venue screen finishes once it has started the level screen.
		assertTrue(venue.isFinishing());
		until(levels, () -> levels.findViewById(R.id.continueBtn).isEnabled());
		levels.findViewById(R.id.continueBtn).performClick();
		SectionSeatRowActivity seats = next(levels);
		until(seats, () -> seats.findViewById(R.id.continueBtn).isEnabled());
		// Continue is pressed with every wheel left at its first item.
		seats.findViewById(R.id.continueBtn).performClick();
		// Row 101/A is served by the Grill House alone, which the chooser opens directly.
		VendorTypeChooser chooser = next(seats);
		FoodActivity menu = next(chooser);
		assertEquals(11, counter(menu).getId());
		until(menu, () -> shows(menu, "Cheeseburger") && shows(menu, "$9.50"));
	}

	@Test
	public void savedSeatIsOfferedAndUsed() throws Exception {
		// A seat saved at another venue is not offered.
		saveSeat(3);
		VenueActivity venue = Robolectric.buildActivity(VenueActivity.class).setup().get();
		// A seat saved for stadium 3 is not offered, so the venue goes straight to the level
		// screen.
		assertTrue(next(venue) instanceof LevelActivity);

		saveSeat(1);
		VenueActivity again = Robolectric.buildActivity(VenueActivity.class).setup().get();
		Button use = (Button) again.findViewById(R.id.btn_use_saved_seat);
		// The saved-seat button appears only after the venue has loaded, so the test waits for it.
		until(again, () -> use.isShown());
		assertEquals("Use seat: Upper Level 202/A/3", use.getText().toString());

		use.performClick();
		Intent chooser = shadowOf(again).getNextStartedActivity();
		assertEquals(VendorTypeChooser.class.getName(), chooser.getComponent().getClassName());
		assertEquals(2213, ((SeatNew) chooser.getParcelableExtra("seat")).getSeatId());
		assertEquals(1, ((Stadium) chooser.getParcelableExtra("stadium")).getId());
		// Using the saved seat leaves the venue screen open.
		assertFalse(again.isFinishing());
		again.findViewById(R.id.btn_change_seat).performClick();
		// Change seat starts the level screen for a result.
		assertEquals(LevelActivity.class.getName(), shadowOf(again).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void vendorListOpensTheChosenVendor() throws Exception {
		saveSeat(1);
		VenueActivity venue = Robolectric.buildActivity(VenueActivity.class).setup().get();
		until(venue, () -> venue.findViewById(R.id.btn_use_saved_seat).isShown());
		venue.findViewById(R.id.btn_use_saved_seat).performClick();
		VendorTypeChooser chooser = next(venue);
		ListView list = (ListView) chooser.findViewById(R.id.vendor_list);
		// Row 202/A is served by the Team Store, the Sky Bar (pickup) and the Fan Corner.
		until(chooser, () -> list.getAdapter().getCount() == 3);
		assertEquals("Sky Bar", ((Counter) list.getAdapter().getItem(1)).getName());
		// populateItems makes the list create its row views, so shows can find their texts.
		shadowOf(list).populateItems();
		assertTrue(shows(list, "Team Store") && shows(list, "Pick up at the counter") && shows(list, "Fan Corner"));

		// Row 0 is the Team Store, vendor 12, which opens the browse screen with the saved seat.
		shadowOf(list).performItemClick(0);
		Intent store = shadowOf(chooser).getNextStartedActivity();
		assertEquals(BrowseActivity.class.getName(), store.getComponent().getClassName());
		assertEquals(12, ((Counter) store.getParcelableExtra("counter")).getId());
		assertEquals(2213, ((SeatNew) store.getParcelableExtra("seat")).getSeatId());
	}

	@Test
	public void closedVenueSaysSoAndCloses() throws Exception {
		Preferences.venueId = 2;
		VenueActivity venue = Robolectric.buildActivity(VenueActivity.class).setup().get();
		until(venue, () -> ShadowDialog.getLatestDialog() != null);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(venue.getString(R.string.appetize_vendor_type_server_no_vendors_error_text),
				shadowOf(dialog).getMessage().toString());
		// The screen stays open until the dialog is confirmed.
		assertFalse(venue.isFinishing());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> venue.isFinishing());
		// Confirming starts no other screen.
		assertNull(shadowOf(venue).getNextStartedActivity());
	}

	@Test
	public void venueWithoutSeatsOpensItsDefaultVendor() throws Exception {
		Preferences.venueId = 3;
		// Venue 3 has no seats, so its default vendor 31 opens at once in the browse screen.
		Activity merch = next(Robolectric.buildActivity(VenueActivity.class).setup().get());
		assertTrue(merch instanceof BrowseActivity);
		assertEquals(31, counter(merch).getId());

		Preferences.venueId = 4;
		Activity food = next(Robolectric.buildActivity(VenueActivity.class).setup().get());
		assertTrue(food instanceof FoodActivity);
		assertEquals(41, counter(food).getId());
		until(food, () -> shows(food, "Pizza Slice"));
	}

	@Test
	public void aMalformedDefaultVendorOffersARetry() throws Exception {
		// A server on the stub's key answers venue 4 as the stub does, and its default vendor with malformed JSON.
		String stub = Preferences.serverAddress, venue = get("/venues/4");
		HttpsServer front = httpsServer(exchange -> {
			// Every path except /v3/venues/4 gets "{", which cannot be parsed as JSON.
			byte[] body = (exchange.getRequestURI().getPath().equals("/v3/venues/4") ? venue : "{").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		try {
			Preferences.venueId = 4;
			Preferences.isAppetizeLogEnabled = true;
			// The app is pointed at this server; the address saved in stub is restored before the
			// retry.
			Preferences.serverAddress = "https://localhost:" + front.getAddress().getPort();
			VenueActivity activity = Robolectric.buildActivity(VenueActivity.class).setup().get();
			until(activity, () -> ShadowDialog.getLatestDialog() != null);
			assertEquals(activity.getString(R.string.appetize_error_uncaught), dialogMessage());
			assertNull(shadowOf(activity).getNextStartedActivity());
			// Retry loads the venue again, here from the stub, and opens its default vendor.
			Preferences.serverAddress = stub;
			dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Activity food = next(activity);
			assertEquals(41, counter(food).getId());
			until(food, () -> shows(food, "Pizza Slice"));
		} finally {
			// The server is stopped in finally, so its port is released even when an assertion
			// fails.
			front.stop(0);
		}
	}

	@Test
	public void vendorChooserWithoutExtrasSaysNoVendorIsOpen() throws Exception {
		// The chooser gets no extras at all.
		VendorTypeChooser chooser = Robolectric.buildActivity(VendorTypeChooser.class).setup().get();
		assertEquals(chooser.getString(R.string.appetize_vendor_type_server_no_vendors_error_text), dialogMessage());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> chooser.isFinishing());
	}

	@Test
	public void seatModeTwoPicksTheSeatFromTheVendorsSeats() throws Exception {
		Preferences.venueId = 5;
		Activity menu = next(Robolectric.buildActivity(VenueActivity.class).setup().get());
		assertEquals(51, counter(menu).getId());

		// At checkout the cart starts the venue screen for the seat (CartSlider.checkSeatBeforeCheckout).
		Intent pick = new Intent(menu, VenueActivity.class).putExtras(menu.getIntent()).putExtra("checkout", true);
		// The "checkout" extra sends the venue screen into seat picking instead of its usual
		// start.
		VenueActivity venue = Robolectric.buildActivity(VenueActivity.class, pick).setup().get();
		LevelActivity levels = next(venue);
		until(levels, () -> levels.findViewById(R.id.continueBtn).isEnabled());
		levels.findViewById(R.id.continueBtn).performClick();
		SectionSeatRowActivity seats = next(levels);
		until(seats, () -> seats.findViewById(R.id.continueBtn).isEnabled());
		// One item up on the row wheel selects the row of seat 5121.
		scrollWheel(seats, R.id.rows, 1);
		seats.findViewById(R.id.continueBtn).performClick();
		// At checkout the seat screen finishes with the seat as its result and does not start the
		// chooser.
		assertTrue(seats.isFinishing());
		assertEquals(5121, ((SeatNew) shadowOf(seats).getResultIntent().getParcelableExtra("seat")).getSeatId());

		Intent ssr = shadowOf(levels).getNextStartedActivityForResult().intent;
		// Results are not delivered automatically, so the seat screen's result is handed to the
		// level screen, which then returns level 5.
		shadowOf(levels).receiveResult(ssr, Activity.RESULT_OK, shadowOf(seats).getResultIntent());
		assertEquals(5, ((Level) shadowOf(levels).getResultIntent().getParcelableExtra("level")).getId());
		Intent level = shadowOf(venue).getNextStartedActivityForResult().intent;
		// The level screen's result is passed on in turn; the venue screen finishes with RESULT_OK
		// and the seat ends up in the database.
		shadowOf(venue).receiveResult(level, Activity.RESULT_OK, shadowOf(levels).getResultIntent());
		assertEquals(Activity.RESULT_OK, shadowOf(venue).getResultCode());
		assertTrue(venue.isFinishing());
		assertEquals(5121, AppUtil.getSeat(new DbAdapter(venue)).getSeatId());
	}

	@Test
	public void venueListRowsShowDateEventAndClosedBadge() throws Exception {
		Stadium open = fetch("/venues/1", Stadium.class);
		Stadium closed = fetch("/venues/2", Stadium.class);
		// The closed venue gets an event so the row shows it in place of a date.
		closed.setEvent("Season opener");
		StadiumListAdapter venues = new StadiumListAdapter(app());
		venues.setItems(new ArrayList<Stadium>(Arrays.asList(open, closed)));
		ListView parent = new ListView(app());

		View first = venues.getView(0, null, parent);
		assertEquals("Sat 7pm, Valberen Stadium", text(first, R.id.date));
		assertEquals("Valberen vs. Northport", text(first, R.id.event));
		// For the open venue the closed badge keeps its space but is not visible.
		assertEquals(View.INVISIBLE, first.findViewById(R.id.closed).getVisibility());
		View second = venues.getView(1, null, parent);
		assertEquals("", text(second, R.id.date));
		assertEquals("Season opener", text(second, R.id.event));
		assertEquals(View.VISIBLE, second.findViewById(R.id.closed).getVisibility());
	}
}
