package com.valberen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.valberen.android.data.Counter;
import com.valberen.android.data.Level;
import com.valberen.android.data.RowNew;
import com.valberen.android.data.SectionNew;
import com.valberen.android.data.Stadium;
import com.valberen.android.wheel.WheelView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** CountersActivity as a host starts it with a venue. */
public class CountersActivityTest extends ScreenTestCase {

	private static ActivityController<CountersActivity> start(int venueId) throws Exception {
		Intent host = new Intent(app(), CountersActivity.class).putExtra("stadium", fetch("/venues/" + venueId, Stadium.class));
		return Robolectric.buildActivity(CountersActivity.class, host).setup();
	}

	@Test
	public void listsTheActiveCountersAndOpensTheChosenOne() throws Exception {
		// Fan Fest Plaza: Plaza Shop and Plaza Grill are active, the Plaza Bar is not.
		ActivityController<CountersActivity> plaza = start(3);
		Activity counters = plaza.get();
		until(counters, () -> counters.findViewById(R.id.continueBtn).isEnabled());
		scrollWheel(counters, R.id.wheel, 2);
		counters.findViewById(R.id.continueBtn).performClick();
		Intent grill = shadowOf(counters).getNextStartedActivity();
		assertEquals(FoodActivity.class.getName(), grill.getComponent().getClassName());
		assertEquals(32, ((Counter) grill.getParcelableExtra("counter")).getId());
		assertEquals(3, ((Stadium) grill.getParcelableExtra("stadium")).getId());

		// A venue with one active counter opens it at once; the grill's screen has covered the first list.
		plaza.pause();
		Activity single = start(4).get();
		Activity kiosk = next(single);
		assertTrue(single.isFinishing());
		assertEquals(41, ((Counter) kiosk.getIntent().getParcelableExtra("counter")).getId());
		// Its menu is loaded here, so that no reply of this test reaches the next one's database.
		until(kiosk, () -> shows(kiosk, "Pizza Slice"));
	}

	@Test
	public void aCounterOfTheSectionsListOpensItsMenuForTheSavedSeat() throws Exception {
		// Section 101, row A: the section's list holds the Team Store, which serves its row B.
		db().create("section", new SectionNew(11, "101").getValues());
		db().create("row", new RowNew(111, "A").getValues());
		Intent host = new Intent(app(), CountersActivity.class).putExtra("stadium", fetch("/venues/1", Stadium.class))
				.putExtra("level", new Level(1, 1, "Lower Level", 1, 2, 1, "ACTIVE", ""));
		Activity counters = Robolectric.buildActivity(CountersActivity.class, host).setup().get();
		until(counters, () -> counters.findViewById(R.id.continueBtn).isEnabled());
		((WheelView) counters.findViewById(R.id.wheel)).setCurrentItem(1);
		counters.findViewById(R.id.continueBtn).performClick();
		BrowseActivity store = next(counters);
		Counter teamStore = store.getIntent().getParcelableExtra("counter");
		assertEquals(12, teamStore.getId());
		// a merch vendor's first screen is the merch screen, as its own first_screen says
		assertEquals(teamStore.getFirstScreen(), teamStore.getFirstScreenBasedOnVendorType());
		until(store, () -> shows(store, "Home Jersey"));
	}
}
