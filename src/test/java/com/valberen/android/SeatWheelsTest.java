/*
 * Drives the level screen and the section-seat-row screen through their wheels, checks the error
 * dialogs for null or empty replies and for a closed venue, and reads back what Continue stores in
 * the database. Most tests start from VenueActivity and move on with next and until, so the
 * services each screen starts are run before any check. saved() condenses the four seat tables and
 * the saved seat chain into one string for comparison. The last test sorts names through the wheel
 * adapters directly, with no screen.
 */
package com.valberen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;

import com.valberen.android.data.DbAdapter;
import com.valberen.android.data.Level;
import com.valberen.android.data.RowNew;
import com.valberen.android.data.SeatNew;
import com.valberen.android.data.SectionNew;
import com.valberen.android.data.Stadium;
import com.valberen.android.widget.RowWheelAdapter;
import com.valberen.android.widget.SeatWheelAdapter;
import com.valberen.android.widget.SectionWheelAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

/** The level, section, row and seat wheels, and the seat that Continue keeps in SQLite. */
public class SeatWheelsTest extends ScreenTestCase {

	/**
	 * Builds the row count of each table in this order, then the stadium/level/section/row/seat
	 * ids read through AppUtil; "1 1 1 1 1/2/22/222/2223" means one row per table, stadium 1,
	 * level 2, section 22, row 222 and seat 2223.
	 */
	private static String saved(DbAdapter db) {
		String[] tables = { "level", "section", "row", "seat" };
		String s = "";
		for (String t : tables) {
			Cursor c = db.getAll(t);
			s += c.getCount() + " ";
			c.close();
		}
		return s + AppUtil.getLevel(db).getStadiumId() + "/" + AppUtil.getLevel(db).getId() + "/" + AppUtil.getSection(db).getSectionId()
				+ "/" + AppUtil.getRow(db).getRowId() + "/" + AppUtil.getSeat(db).getSeatId();
	}

	/** Hands the screen a reply as WebService does, and waits for the error dialog it then shows; the dialog is closed. */
	private static void replyShowsError(Activity a, String request, String reply) throws Exception {
		// The dialog shown before the broadcast is kept so the wait below ends only on a new
		// dialog, not on one left from an earlier call.
		Dialog before = ShadowDialog.getLatestDialog();
		// The broadcast action is the request name, and the reply text travels in the "response"
		// extra.
		LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent(request).putExtra("response", reply));
		waitFor(() -> ShadowDialog.getLatestDialog() != before);
		assertEquals(a.getString(R.string.appetize_error_uncaught), dialogMessage());
		// Continue stays disabled while the screen has no data.
		assertFalse(a.findViewById(R.id.continueBtn).isEnabled());
		dialog().dismiss();
	}

	@Test
	public void aNullReplyOrNoLevelsOfferARetry() throws Exception {
		LevelActivity levels = next(Robolectric.buildActivity(VenueActivity.class).setup().get());
		replyShowsError(levels, "get_stadium_levels", "null\n");
		// An empty list fails the same way as a null reply.
		replyShowsError(levels, "get_stadium_levels", "[]");
		// The positive button retries, and until runs the service that retry starts, so the levels
		// load and Continue turns on.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		until(levels, () -> levels.findViewById(R.id.continueBtn).isEnabled());
		levels.findViewById(R.id.continueBtn).performClick();
		SectionSeatRowActivity seats = next(levels);
		replyShowsError(seats, "combine_seats", "null\n");
		until(seats, () -> seats.findViewById(R.id.continueBtn).isEnabled());
	}

	@Test
	public void aClosedVenuesSeatScreenSaysSo() throws Exception {
		// The seat screen is built directly for venue 2 with a level, skipping the earlier
		// screens.
		Intent host = new Intent(app(), SectionSeatRowActivity.class).putExtra("stadium", fetch("/venues/2", Stadium.class))
				.putExtra("level", new Level(1, 2, "Lower Level", 1, 2, 1, "ACTIVE", ""));
		SectionSeatRowActivity seats = Robolectric.buildActivity(SectionSeatRowActivity.class, host).setup().get();
		assertEquals(seats.getString(R.string.appetize_vendor_type_server_no_vendors_error_text), dialogMessage());
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the no-vendors dialog finishes the screen.
		waitFor(() -> seats.isFinishing());
	}

	@Test
	public void wheelsAreLinkedAndContinueKeepsOneSeat() throws Exception {
		LevelActivity levels = next(Robolectric.buildActivity(VenueActivity.class).setup().get());
		until(levels, () -> levels.findViewById(R.id.continueBtn).isEnabled());
		// One item up on the level wheel selects the second level, id 2.
		scrollWheel(levels, R.id.wheel, 1);
		levels.findViewById(R.id.continueBtn).performClick();
		SectionSeatRowActivity seats = next(levels);
		until(seats, () -> seats.findViewById(R.id.continueBtn).isEnabled());

		// Upper Level: section 202, its row B, seat 3.
		scrollWheel(seats, R.id.sections, 1);
		scrollWheel(seats, R.id.rows, 1);
		// Two items past the first seat selects the third seat, id 2223.
		scrollWheel(seats, R.id.seats, 2);
		seats.findViewById(R.id.continueBtn).performClick();
		DbAdapter db = new DbAdapter(seats);
		// Each table holds exactly one row, so only the chosen seat chain is stored.
		assertEquals("1 1 1 1 1/2/22/222/2223", saved(db));
		// Continue also starts the next screen with the seat as an extra.
		Intent chooser = shadowOf(seats).getNextStartedActivity();
		assertEquals(2223, ((SeatNew) chooser.getParcelableExtra("seat")).getSeatId());

		// Another section starts again from its first row and seat; the new seat replaces the old.
		scrollWheel(seats, R.id.sections, -1);
		seats.findViewById(R.id.continueBtn).performClick();
		// The counts stay at 1 because the new level, section, row and seat replace the old rows
		// rather than adding to them.
		assertEquals("1 1 1 1 1/2/21/211/2111", saved(db));
	}

	@Test
	public void numberedNamesComeInOrderAndLetteredOnesAfterThem() {
		RowWheelAdapter rows = new RowWheelAdapter(app());
		// The names go in as 3, A, 1.
		rows.setList(new ArrayList<RowNew>(Arrays.asList(new RowNew(1, "3"), new RowNew(2, "A"), new RowNew(3, "1"))));
		String names = "";
		for (RowNew r : rows.getList()) {
			names += r.getRowName() + " ";
		}
		assertEquals("1 3 A ", names);

		// 32 seats listed from the back, with a lettered one among them
		ArrayList<SeatNew> seats = new ArrayList<SeatNew>();
		String expected = "";
		for (int i = 32; i >= 1; i--) {
			seats.add(new SeatNew(i, String.valueOf(i)));
			// Seats are added from 32 down to 1, so the expected order is built as 33 - i: i = 32
			// gives 1 and i = 1 gives 32.
			expected += (33 - i) + " ";
		}
		// The lettered seat is placed second in the input, yet it must come out last.
		seats.add(1, new SeatNew(33, "A"));
		SeatWheelAdapter seatWheel = new SeatWheelAdapter(app());
		seatWheel.setList(seats);
		names = "";
		for (SeatNew seat : seatWheel.getList()) {
			names += seat.getSeatName() + " ";
		}
		assertEquals(expected + "A ", names);

		SectionWheelAdapter sections = new SectionWheelAdapter(app());
		// "Hall A" has letters, so it sorts after 101 and 202.
		sections.setList(new ArrayList<SectionNew>(Arrays.asList(new SectionNew(1, "202"), new SectionNew(2, "Hall A"), new SectionNew(3, "101"))));
		names = "";
		for (SectionNew section : sections.getList()) {
			names += section.getSectionName() + " ";
		}
		assertEquals("101 202 Hall A ", names);
	}
}
