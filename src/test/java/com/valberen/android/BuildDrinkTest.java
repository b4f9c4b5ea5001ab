/*
 * Exercises building alcoholic drinks at the vendors of venue 1. It covers the newer builder
 * reached from a food menu that hands over to it, with its mixer screen and pre-built tab, and the
 * older builder started directly. Each test checks the rows written to the items and additems
 * tables, the cart badge, and the limits on alcoholic drinks per order and per event. skyBar and
 * olderBuilder set up the two builders; the tests then press dialogs, pick from lists and query
 * the database.
 */
package com.valberen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.valberen.android.data.Counter;
import com.valberen.android.data.Item;
import com.valberen.android.data.Stadium;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

public class BuildDrinkTest extends MenuTestCase {

	/** The Sky Bar has no food, so its menu hands over to the drink builder. */
	private static ActivityController<BuildDrinkActivityNew> skyBar() throws Exception {
		// The menu of vendor 13 finishes itself and starts the builder, and the wait lets that
		// happen before the started intent is read.
		FoodActivity menu = Robolectric.buildActivity(FoodActivity.class, vendor(FoodActivity.class, 1, 13)).setup().get();
		waitFor(menu::isFinishing);
		ActivityController<BuildDrinkActivityNew> bar = Robolectric.buildActivity(BuildDrinkActivityNew.class, shadowOf(menu).getNextStartedActivity()).setup();
		settle();
		return bar;
	}

	@Test
	public void alcoholAndMixerGoToTheCartAsOneDrink() throws Exception {
		ActivityController<BuildDrinkActivityNew> bar = skyBar();
		Gallery gallery = (Gallery) bar.get().findViewById(R.id.gallery);
		// Gallery index 1 is rum, as the name field confirms before going on.
		gallery.setSelection(1);
		assertEquals("Rum", text(bar.get(), R.id.alcohol_name));
		bar.get().findViewById(R.id.btn_next_step).performClick();
		Intent next = shadowOf(bar.get()).getNextStartedActivity();
		SelectMixerActivity mixer = Robolectric.buildActivity(SelectMixerActivity.class, next).setup().get();

		// Adding before a mixer is picked raises a "No mixer" dialog instead of writing rows.
		mixer.findViewById(R.id.btn_add_order).performClick();
		assertEquals("No mixer", shadowOf(dialog()).getTitle().toString());
		mixer.findViewById(R.id.add_mixer_layout).performClick();
		// The second mixer and then the first garnish are picked, and the button label reflects
		// the resulting $9.00 drink.
		pickFromDialog(1);
		mixer.findViewById(R.id.add_garnish_layout).performClick();
		pickFromDialog(0);
		assertEquals("Add to order ($9.00)", text(mixer, R.id.btn_add_order));
		mixer.findViewById(R.id.btn_add_order).performClick();
		// The positive button of the dialog raised on adding lets the drink through, and the mixer
		// screen finishes.
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(mixer.isFinishing());

		// Ordered by _id, alcohol 1302 is written before mixer 1304, flagged 1 and 0 in
		// is_alcohol.
		assertEquals(Arrays.asList("1302|1", "1304|0"), query("SELECT id, is_alcohol FROM items ORDER BY _id"));
		// Both rows share one group id other than -1, which ties them together as one built drink.
		assertEquals(1, query("SELECT DISTINCT group_id FROM items WHERE group_id != -1").size());
		// The garnish is stored in additems, keyed by the alcohol row's _id rather than the
		// mixer's.
		assertEquals(Arrays.asList("1302|13021"), query("SELECT i.id, a.id FROM items i JOIN additems a ON a.fnd_key_id = i._id"));
		// Pausing and resuming refreshes the badge, which counts the pair as one drink.
		bar.pause().resume();
		assertEquals("1", badge(bar.get()));

		// the Sky Bar serves two alcoholic drinks an order
		for (int drink = 2; drink <= 3; drink++) {
			// Each attempt rebuilds the mixer screen from the same intent with no dialog pressed:
			// drink 2 is added and drink 3 is refused.
			mixer = Robolectric.buildActivity(SelectMixerActivity.class, next).setup().get();
			mixer.findViewById(R.id.add_mixer_layout).performClick();
			pickFromDialog(0);
			mixer.findViewById(R.id.btn_add_order).performClick();
		}
		assertEquals("Drink limit reached", shadowOf(dialog()).getTitle().toString());
		// Only drinks 1 and 2 reached the table as alcohol.
		assertEquals(2, query("SELECT id FROM items WHERE is_alcohol = 1").size());
	}

	@Test
	public void perOrderLimitStopsTheThirdDrink() throws Exception {
		BuildDrinkActivityNew bar = skyBar().get();
		// settle lets the pre-built list fill before its rows are looked up.
		bar.findViewById(R.id.tab_pre_built).performClick();
		settle();
		ListView prebuilt = (ListView) bar.findViewById(R.id.lv);
		click(row(prebuilt, "Vodka Tonic"), R.id.list_btn_add);
		// The first add raises a dialog, which is kept to show that the second add raises no new
		// one.
		AlertDialog consent = dialog();
		press(DialogInterface.BUTTON_POSITIVE);
		click(row(prebuilt, "Vodka Tonic"), R.id.list_btn_add);
		// The same dialog object is still the latest, so the second Vodka Tonic went in without
		// asking.
		assertTrue(consent == dialog());
		// Rum and Cola would be the third alcoholic drink, so it is refused at the limit of two.
		click(row(prebuilt, "Rum and Cola"), R.id.list_btn_add);
		assertEquals("Drink limit reached", shadowOf(dialog()).getTitle().toString());
		assertEquals("2", badge(bar));

		tap(prebuilt, "Rum and Cola");
		// The details screen started by the tap enforces the same limit from its own add button.
		ItemDetailsActivity details = Robolectric.buildActivity(ItemDetailsActivity.class, shadowOf(bar).getNextStartedActivity()).setup().get();
		details.findViewById(R.id.btn_add).performClick();
		assertEquals("Drink limit reached", shadowOf(dialog()).getTitle().toString());
		assertEquals(2, query("SELECT id FROM items WHERE is_alcohol = 1").size());
	}

	@Test
	public void olderBuilderStartedByAHostAddsMixerAndAlcohol() throws Exception {
		BuildDrinkActivity bar = Robolectric.buildActivity(BuildDrinkActivity.class, vendor(BuildDrinkActivity.class, 1, 13)).setup().get();
		serve(bar);
		ListView alcohol = (ListView) bar.findViewById(R.id.list_alcohol);
		ListView mixers = (ListView) bar.findViewById(R.id.list_mixer);
		// The alcohol list gets its adapter only once the items are in, so the test waits for it.
		waitFor(() -> alcohol.getAdapter() != null);
		settle();

		tap(alcohol, "Rum");
		tap(mixers, "Cola");
		// "Add to cart", the button below the two lists
		((ViewGroup) mixers.getParent().getParent().getParent()).getChildAt(2).performClick();
		ListView extras = dialog().getListView();
		// Picks the first extra and confirms; at that point only mixer 1304 is in the table.
		extras.performItemClick(extras.getChildAt(0), 0, 0);
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("1304"), query("SELECT id FROM items"));
		// The second positive press is the one that writes the alcohol row.
		press(DialogInterface.BUTTON_POSITIVE);

		// Unlike the newer builder, the mixer row comes first by _id.
		assertEquals(Arrays.asList("1304|0", "1302|1"), query("SELECT id, is_alcohol FROM items ORDER BY _id"));
		// Without a WHERE clause, both rows still give a single distinct group_id.
		assertEquals(1, query("SELECT DISTINCT group_id FROM items").size());
		assertEquals(Arrays.asList("1302|13021"), query("SELECT i.id, a.id FROM items i JOIN additems a ON a.fnd_key_id = i._id"));
		assertEquals("1", badge(bar));
	}

	/** The older builder at a vendor of venue 1 (limit 4) with the vendor's own limit set to that value. */
	private static BuildDrinkActivity olderBuilder(int vendorId, String vendorLimit) throws Exception {
		Intent intent = vendor(BuildDrinkActivity.class, 1, vendorId);
		// The drink limit is changed on the vendor parcelable, which is put back so the intent
		// that builds the activity carries the new value.
		Counter counter = intent.getParcelableExtra("counter");
		counter.setDrinkLimit(vendorLimit);
		intent.putExtra("counter", counter);
		return Robolectric.buildActivity(BuildDrinkActivity.class, intent).setup().get();
	}

	@Test
	public void olderBuilderKeepsTheVenueLimitWhenTheVendorDefersToIt() throws Exception {
		// the Fan Corner's own limit is 0; a negative one defers to the venue as well
		for (String vendorLimit : new String[] {"0", "-1"}) {
			BuildDrinkActivity bar = olderBuilder(14, vendorLimit);
			serve(bar);
			ListView alcohol = (ListView) bar.findViewById(R.id.list_alcohol);
			ListView mixers = (ListView) bar.findViewById(R.id.list_mixer);
			waitFor(() -> alcohol.getAdapter() != null);
			settle();
			// Five lager-and-soda drinks are tried against the venue limit of 4, pressing the add
			// button through onBottomBtnClick(null).
			for (int drink = 1; drink <= 5; drink++) {
				tap(alcohol, "Lager");
				tap(mixers, "Lemon Soda");
				bar.onBottomBtnClick(null);
				// The age dialog is answered only while the app does not yet record the user as an
				// adult.
				if (!AppUtil.isAdult(app())) {
					press(DialogInterface.BUTTON_POSITIVE);
				}
			}
			// The limit string is the assertion message, naming which of "0" or "-1" failed; the
			// fifth drink gets the toast checked below.
			assertEquals(vendorLimit, 4, query("SELECT id FROM items WHERE is_alcohol = 1").size());
			assertEquals("You can order up to 4 alcoholic drinks.", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void olderBuilderAsksForAMixerBeforeItsItemsArrive() throws Exception {
		BuildDrinkActivity bar = Robolectric.buildActivity(BuildDrinkActivity.class, vendor(BuildDrinkActivity.class, 1, 13)).setup().get();
		// Before the items arrive nothing is selected, so the add asks for a mixer by toast.
		bar.onBottomBtnClick(null);
		assertEquals("Please select Mixer.", ShadowToast.getTextOfLatestToast());
		// a row removed from the cart panel meanwhile
		bar.mOnCartChangeListener.onRemove();
		assertEquals("", badge(bar));
	}

	@Test
	public void perEventWindowPassedStillCountsTheCart() throws Exception {
		// the Sky Bar (2 drinks) at a venue that counts drinks per event
		Intent intent = vendor(SelectMixerActivity.class, 1, 13);
		// The venue parcelable gets the per-event flag and is put back into the intent.
		Stadium venue = intent.getParcelableExtra("stadium");
		venue.setIs_drink_limit_per_event(1);
		intent.putExtra("stadium", venue);
		// The first server item is the selected alcohol, and subList(2, 4) passes items 2 and 3 as
		// mixers.
		ArrayList<Item> items = GSON.fromJson(get("/venues/1/vendors/13/all_items"), new TypeToken<ArrayList<Item>>() {}.getType());
		intent.putExtra("item", items);
		intent.putExtra("selected_item", items.get(0));
		intent.putExtra("mixer_item", new ArrayList<Item>(items.subList(2, 4)));

		// Only the first drink answers a dialog; the third is tried after
		// orderedAlcoholPastTheWindow.
		for (int drink = 1; drink <= 3; drink++) {
			if (drink == 3) {
				orderedAlcoholPastTheWindow();
			}
			SelectMixerActivity mixer = Robolectric.buildActivity(SelectMixerActivity.class, intent).setup().get();
			mixer.findViewById(R.id.add_mixer_layout).performClick();
			pickFromDialog(0);
			mixer.findViewById(R.id.btn_add_order).performClick();
			if (drink == 1) {
				press(DialogInterface.BUTTON_POSITIVE);
			}
		}
		// The third drink is refused with the event title, so the two drinks already in the cart
		// still count against the limit.
		assertEquals("Event drink limit reached", shadowOf(dialog()).getTitle().toString());
		assertEquals(2, query("SELECT id FROM items WHERE is_alcohol = 1").size());
	}
}
