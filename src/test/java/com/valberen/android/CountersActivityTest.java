package com.valberen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.valberen.android.data.Counter;
import com.valberen.android.data.Stadium;

import org.junit.Test;
import org.robolectric.Robolectric;

/** CountersActivity as a host starts it with a venue. */
public class CountersActivityTest extends ScreenTestCase {

	private static Activity start(int venueId) throws Exception {
		Intent host = new Intent(app(), CountersActivity.class).putExtra("stadium", fetch("/venues/" + venueId, Stadium.class));
		return Robolectric.buildActivity(CountersActivity.class, host).setup().get();
	}

	@Test
	public void listsTheActiveCountersAndOpensTheChosenOne() throws Exception {
		// Fan Fest Plaza: Plaza Shop and Plaza Grill are active, the Plaza Bar is not.
		Activity counters = start(3);
		until(counters, () -> counters.findViewById(R.id.continueBtn).isEnabled());
		scrollWheel(counters, R.id.wheel, 2);
		counters.findViewById(R.id.continueBtn).performClick();
		Intent grill = shadowOf(counters).getNextStartedActivity();
		assertEquals(FoodActivity.class.getName(), grill.getComponent().getClassName());
		assertEquals(32, ((Counter) grill.getParcelableExtra("counter")).getId());
		assertEquals(3, ((Stadium) grill.getParcelableExtra("stadium")).getId());

		// A venue with one active counter opens it at once.
		Activity single = start(4);
		Activity kiosk = next(single);
		assertTrue(single.isFinishing());
		assertEquals(41, ((Counter) kiosk.getIntent().getParcelableExtra("counter")).getId());
	}
}
