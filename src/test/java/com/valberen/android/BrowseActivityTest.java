/*
 * Drives the merch list of the browse screen for vendor 12 of venue 1 under Robolectric. It covers
 * the add and remove buttons, the cart badge, opening a row's details, pull to refresh keeping
 * counts, and the cart button. With the categorized presentation set, it also covers the category
 * strip that filters rows. storeWithPennant and chooseAndRefresh build a screen from a passed-in
 * item list with an extra category, pick a category and refresh, so the last test can check that
 * the choice survives the reload.
 */
package com.valberen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.valberen.android.data.Item;

import com.google.gson.reflect.TypeToken;

import org.junit.Test;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

public class BrowseActivityTest extends MenuTestCase {

	@Test
	public void merchRowsCountOpenDetailsAndTheCart() throws Exception {
		// setup() takes the activity through create, start and resume, so the rows are bound
		// before anything is asserted.
		BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, vendor(BrowseActivity.class, 1, 12)).setup().get();
		ListView list = list(browse, R.id.listView);
		// Home Jersey's add button is hidden, so that row can only be opened by a tap, as done
		// further down.
		assertEquals(View.GONE, row(list, "Home Jersey").findViewById(R.id.btn_add).getVisibility());

		click(row(list, "Team Cap"), R.id.btn_add);
		click(row(list, "Team Cap"), R.id.btn_add);
		click(row(list, "Scarf"), R.id.btn_add);
		// Two adds on one item show as one row with count "x 2", while the badge counts all three
		// units.
		assertEquals("x 2", text(row(list, "Team Cap"), R.id.count));
		assertEquals("3", badge(browse));
		click(row(list, "Team Cap"), R.id.btn_remove);
		// Once the remove is done, the table holds one row for each of the two items, both under
		// vendor 12, and the badge drops from 3 to 2.
		assertEquals(Arrays.asList("1203|12", "1204|12"), query("SELECT id, counter_id FROM items ORDER BY id"));
		assertEquals("2", badge(browse));

		tap(list, "Home Jersey");
		// The tap starts the details screen rather than adding, and the Item travels as the "item"
		// parcelable extra.
		Intent details = shadowOf(browse).getNextStartedActivity();
		assertEquals(MerchItemDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("Home Jersey", ((Item) details.getParcelableExtra("item")).getName());

		// Position 1 is sampled by identity; once the refresh parses a new list, the adapter
		// returns a different object there, which the wait detects even when the content is equal.
		Object before = list.getAdapter().getItem(1);
		pull(browse.findViewById(R.id.listView));
		waitFor(() -> list.getAdapter().getItem(1) != before);
		// settle lets the rebinding finish before the count is read; "x 1" shows that the cart
		// count survives the refresh.
		settle();
		assertEquals("x 1", text(row(list, "Team Cap"), R.id.count));

		browse.findViewById(R.id.action_cart_btn).performClick();
		// The cart button opens the slider on the cart side with the menu closed, and the list is
		// then disabled.
		assertTrue(browse.mSlider.isOpen() && !browse.mSlider.isMenuOpen());
		waitFor(() -> !browse.findViewById(R.id.listView).isEnabled());
	}

	@Test
	public void categoriesStripFiltersTheMerch() throws Exception {
		// The static preference is set before the activity is built, so the screen starts in
		// categorized mode.
		Preferences.merchListPresentation = Preferences.MerchListPresentation.MerchListPresentationCategorized;
		BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class, vendor(BrowseActivity.class, 1, 12)).setup().get();
		ListView list = list(browse, R.id.listView);
		TwoWayView strip = (TwoWayView) browse.findViewById(R.id.merch_categories);
		assertEquals(View.VISIBLE, strip.getVisibility());
		assertEquals(Arrays.asList("Apparel", "Headwear", "Accessories", "Other"),
				Arrays.asList(strip.getAdapter().getItem(0), strip.getAdapter().getItem(1), strip.getAdapter().getItem(2), strip.getAdapter().getItem(3)));
		// The adapter's count less one is taken as the number of merch rows; the first category
		// starts chosen with its two items.
		assertEquals(2, list.getAdapter().getCount() - 1);
		assertTrue(row(list, "Home Jersey") != null && row(list, "Team T-Shirt") != null);

		// Position 2 is Accessories, leaving only Scarf; the next click passes a null view, so the
		// strip is driven by position alone.
		strip.performItemClick(strip.getChildAt(2), 2, 2);
		settle();
		assertEquals(1, list.getAdapter().getCount() - 1);
		assertTrue(row(list, "Scarf") != null);
		strip.performItemClick(null, 3, 3);
		settle();
		assertTrue(row(list, "Mug") != null);
		assertNull(row(list, "Scarf"));
	}

	/** The Team Store with its merch passed in, newest first, and a pennant of a category the server no longer has. */
	private static BrowseActivity storeWithPennant() throws Exception {
		Intent intent = vendor(BrowseActivity.class, 1, 12);
		// The items are parsed into a list and reversed, so the screen gets the merch newest first
		// through the "item" extra.
		ArrayList<Item> items = GSON.fromJson(get("/venues/1/vendors/12/all_items"), new TypeToken<ArrayList<Item>>() {}.getType());
		Collections.reverse(items);
		// Parsing the JSON again gives a distinct Item, so renaming the fourth one to a Retro
		// pennant leaves the list's own entry untouched.
		Item pennant = GSON.fromJson(get("/venues/1/vendors/12/all_items"), Item[].class)[3];
		pennant.setId(1299);
		pennant.setName("Pennant");
		pennant.setCategoryName("Retro");
		items.add(0, pennant);
		intent.putExtra("item", items);
		return Robolectric.buildActivity(BrowseActivity.class, intent).setup().get();
	}

	/** The Team Store with a pennant, its category at the position chosen, then a pull to refresh: the list once refreshed. */
	private static ListView chooseAndRefresh(String category, int position) throws Exception {
		BrowseActivity browse = storeWithPennant();
		ListView list = list(browse, R.id.listView);
		TwoWayView strip = (TwoWayView) browse.findViewById(R.id.merch_categories);
		// The asserted label guards the position, so a shift in the strip's order fails here
		// rather than filtering the wrong category.
		assertEquals(category, strip.getAdapter().getItem(position));
		strip.performItemClick(null, position, position);
		settle();
		Object before = list.getAdapter().getItem(1);
		pull(browse.findViewById(R.id.listView));
		waitFor(() -> list.getAdapter().getItem(1) != before);
		settle();
		return list;
	}

	@Test
	public void chosenCategoryStaysChosenAfterARefresh() throws Exception {
		Preferences.merchListPresentation = Preferences.MerchListPresentation.MerchListPresentationCategorized;
		// the server lists Apparel, Headwear, Accessories and Other
		ListView headwear = chooseAndRefresh("Headwear", 3);
		// After the refresh only Team Cap is listed, so the Headwear choice was kept rather than
		// reset.
		assertEquals(1, headwear.getAdapter().getCount() - 1);
		assertTrue(row(headwear, "Team Cap") != null);

		ListView apparel = chooseAndRefresh("Apparel", 4);
		assertEquals(2, apparel.getAdapter().getCount() - 1);
		assertTrue(row(apparel, "Home Jersey") != null && row(apparel, "Team T-Shirt") != null);
	}
}
