/*
 * Tests the item details screens that put an item in the cart: add-ons for food, sizes and images
 * for merch, drink and meal choices, sold-out items, the per-event alcohol limit, and the add-on
 * list adapter. A test opens details either by tapping a menu row through details or by building
 * the screen straight from a vendor intent with an item extra. Results are read from SQLite. Each
 * added item is a row of items whose add_item_id is its cart key, and its add-ons are rows of
 * additems linked by fnd_key_id to items._id. key recomputes that cart key so the tests can
 * compare exact values.
 */
package com.valberen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.valberen.android.data.AdditionalItem;
import com.valberen.android.data.Item;
import com.valberen.android.widget.AddItemListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ItemDetailsActivityTest extends MenuTestCase {

	/** Taps the row on the menu and opens the details screen it starts. */
	private static <T extends Activity> T details(Class<T> screen, Activity menu, ListView list, String title) {
		// Taps the titled row, checks that the expected screen class was started, then builds that
		// screen and lets it settle before the caller acts.
		tap(list, title);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T details = Robolectric.buildActivity(screen, intent).setup().get();
		settle();
		return details;
	}

	/** The cart key of a row with add-ons, as ItemDetailsActivity makes it: the item id, then a digest of the add-on ids. */
	static long key(long itemId, long... addOnIds) {
		// The ids are joined as ",a,b", so key(1101, 11012) digests ",11012", and a different
		// order of ids gives a different key.
		String ids = "";
		for (long id : addOnIds) ids += "," + id;
		// The item id fills the upper 32 bits and the low 32 bits of the name-based UUID fill the
		// rest, so key(1101, …) lies from 1101 × 2^32 = 4728758992896 up to that plus 2^32 − 1.
		return (itemId << 32) | (UUID.nameUUIDFromBytes(ids.getBytes()).getLeastSignificantBits() & 0xFFFFFFFFL);
	}

	@Test
	public void addOnsLandInSQLiteWithTheirItem() throws Exception {
		ActivityController<FoodActivity> menu = Robolectric.buildActivity(FoodActivity.class, vendor(FoodActivity.class, 1, 11)).setup();
		ListView list = list(menu.get(), R.id.list);
		ItemDetailsActivity burger = details(ItemDetailsActivity.class, menu.get(), list, "Cheeseburger");
		assertEquals("CHEESEBURGER", text(burger, R.id.name));
		ViewGroup addOns = (ViewGroup) burger.findViewById(R.id.list);
		assertEquals(2, addOns.getChildCount());

		// Both add-ons are selected, then the first is removed, leaving only 11012; the button
		// shows $11.00 for the item with that add-on.
		addOns.getChildAt(0).performClick();
		addOns.getChildAt(1).performClick();
		addOns.getChildAt(0).findViewById(R.id.list_btn_remove).performClick();
		assertEquals("Add to cart $11.00", text(burger, R.id.btn_add));
		burger.findViewById(R.id.btn_add).performClick();
		// Adding closes the details screen.
		assertTrue(burger.isFinishing());

		// One item row joined to one add-on row: item 1101, its cart key, counter 11 and add-on
		// 11012.
		assertEquals(Arrays.asList("1101|" + key(1101, 11012) + "|11|11012"),
				query("SELECT i.id, i.add_item_id, i.counter_id, a.id FROM items i JOIN additems a ON a.fnd_key_id = i._id"));
		// Pausing and resuming the menu makes it reread the cart, so the badge shows the new row.
		menu.pause().resume();
		assertEquals("1", badge(menu.get()));
	}

	@Test
	public void merchSizeAndImages() throws Exception {
		BrowseActivity menu = Robolectric.buildActivity(BrowseActivity.class, vendor(BrowseActivity.class, 1, 12)).setup().get();
		MerchItemDetailsActivity jersey = details(MerchItemDetailsActivity.class, menu, list(menu, R.id.listView), "Home Jersey");
		ViewPager images = (ViewPager) jersey.findViewById(R.id.itemDetailsImagePager);
		assertEquals(2, images.getAdapter().getCount());
		// Tapping the first image opens a full-screen dialog, which is closed by its own button.
		images.getChildAt(0).findViewById(R.id.item_details_image).performClick();
		Dialog full = ShadowDialog.getLatestDialog();
		assertTrue(full.isShowing());
		full.findViewById(R.id.btn_close).performClick();

		jersey.findViewById(R.id.btn_add).performClick();
		// Adding without a size is refused with a toast and writes no row, as the final query
		// shows.
		assertEquals("Please select item size first.", ShadowToast.getTextOfLatestToast());
		jersey.findViewById(R.id.more_options).performClick();
		// Picks the third entry of the size dialog, XL, which sets the label and the price of
		// 84.99.
		pickFromDialog(2);
		assertEquals("Size: XL", text(jersey, R.id.label_select_option));
		assertEquals("Add to cart $84.99", text(jersey, R.id.btn_add));
		jersey.findViewById(R.id.btn_add).performClick();

		// The size is stored as an add-on row, 12013 named XL, and is part of the item's key.
		assertEquals(Arrays.asList("1201|" + key(1201, 12013)), query("SELECT id, add_item_id FROM items"));
		assertEquals(Arrays.asList("12013|XL"), query("SELECT id, name FROM additems"));
	}

	@Test
	public void sizesMealsAndSoldOutDecideWhatIsAdded() throws Exception {
		FoodActivity menu = Robolectric.buildActivity(FoodActivity.class, vendor(FoodActivity.class, 1, 11)).setup().get();
		ListView list = list(menu, R.id.list);

		ItemDetailsActivity nachos = details(ItemDetailsActivity.class, menu, list, "Nachos");
		// Sold-out items are refused on the details screen too, not only by the menu's quick add.
		nachos.findViewById(R.id.btn_add).performClick();
		assertEquals("This item is sold out.", ShadowToast.getTextOfLatestToast());

		menu.findViewById(R.id.drinks_btn).performClick();
		settle();
		ItemDetailsActivity soda = details(ItemDetailsActivity.class, menu, list, "Soda");
		soda.findViewById(R.id.btn_add).performClick();
		// A drink with choices cannot be added until one is picked; child 1 then gives the add-on
		// 11042.
		assertEquals("Please select Item.", ShadowToast.getTextOfLatestToast());
		((ViewGroup) soda.findViewById(R.id.list)).getChildAt(1).performClick();
		soda.findViewById(R.id.btn_add).performClick();

		// With meal purchases unrestricted, tapping a meal opens its details with no card dialog,
		// so the next started activity can be read at once.
		Preferences.shouldRestrictMealsPurchase = false;
		menu.findViewById(R.id.meals_btn).performClick();
		ListView meals = list(menu, R.id.meals_list);
		meals.performItemClick(meals.getChildAt(1), 1, 1);
		ItemDetailsActivity meal = Robolectric.buildActivity(ItemDetailsActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		ViewGroup drinks = (ViewGroup) meal.findViewById(R.id.list);
		drinks.getChildAt(0).performClick();
		drinks.getChildAt(1).performClick();
		// Two picked drinks are refused with a toast; unpicking child 0 leaves one, 11072, and the
		// add goes through.
		meal.findViewById(R.id.btn_add).performClick();
		assertEquals("You can select only one drink.", ShadowToast.getTextOfLatestToast());
		drinks.getChildAt(0).performClick();
		meal.findViewById(R.id.btn_add).performClick();

		// a size keys the row by the item and the size; other add-ons by the item id and theirs
		assertEquals(Arrays.asList("1104|" + key(1104, 11042), "1107|" + key(1107, 11072)), query("SELECT id, add_item_id FROM items ORDER BY _id"));
		// ORDER BY _id keeps insertion order: the drink's add-on first, then the meal's.
		assertEquals(Arrays.asList("11042", "11072"), query("SELECT id FROM additems ORDER BY _id"));
	}

	@Test
	public void addOnsWithTheSameIdSumAreTwoCartLines() throws Exception {
		Intent menu = vendor(ItemDetailsActivity.class, 1, 11);
		// cheese and bacon, then an add-on whose id is the sum of theirs
		for (int[] picks : new int[][] {{0, 1}, {2}}) {
			// A fresh copy of the intent and a freshly parsed burger on each pass, so the extra
			// add-on 22023 is added once, to that pass's item only.
			Intent intent = new Intent(menu);
			Item burger = GSON.<List<Item>>fromJson(get("/venues/1/vendors/11/all_items"), new TypeToken<List<Item>>() {}.getType()).get(0);
			burger.getAdditionalItems().add(GSON.fromJson("{\"id\": 22023, \"name\": \"Double patty\", \"cost\": 3.0, \"status\": 1, \"fnd_id\": 1101}", AdditionalItem.class));
			intent.putExtra("item", burger);
			ItemDetailsActivity details = Robolectric.buildActivity(ItemDetailsActivity.class, intent).setup().get();
			// Indexes 0 and 1 are the burger's own add-ons; 2 is the added one.
			for (int pick : picks) {
				((ViewGroup) details.findViewById(R.id.list)).getChildAt(pick).performClick();
			}
			details.findViewById(R.id.btn_add).performClick();
		}

		// Two distinct keys, and the cart grouped for counter 11 has two lines rather than one
		// merged line.
		assertEquals(2, query("SELECT DISTINCT add_item_id FROM items").size());
		Cursor cart = db().getCartGroupBy(11);
		assertEquals(2, cart.getCount());
		// The test owns this cursor, so it closes it here.
		cart.close();
	}

	@Test
	public void perEventWindowPassedStillCountsTheCart() throws Exception {
		// the Lakeside Kiosk serves 2 drinks an event
		Intent intent = vendor(ItemDetailsActivity.class, 4, 41);
		// The third item of vendor 41's list, added three times by fresh details screens built
		// from the same intent.
		intent.putExtra("item", GSON.<List<Item>>fromJson(get("/venues/4/vendors/41/all_items"), new TypeToken<List<Item>>() {}.getType()).get(2));
		for (int drink = 1; drink <= 3; drink++) {
			if (drink == 3) {
				// Before the third add, the stored order time is set past its window; the cart
				// already holds 2 drinks, so the limit dialog still appears and no third row is
				// written.
				orderedAlcoholPastTheWindow();
			}
			ItemDetailsActivity cider = Robolectric.buildActivity(ItemDetailsActivity.class, intent).setup().get();
			cider.findViewById(R.id.btn_add).performClick();
			if (drink == 1) {
				// Only the first add raises the age consent dialog.
				press(DialogInterface.BUTTON_POSITIVE);
			}
		}
		assertEquals("Event drink limit reached", shadowOf(dialog()).getTitle().toString());
		assertEquals(2, query("SELECT id FROM items WHERE is_alcohol = 1").size());
	}

	@Test
	public void addOnListGivenBackKeepsItsItems() {
		AddItemListAdapter addOns = new AddItemListAdapter(app(), "DRINK");
		// setItems given back the list from getItems still shows 2 items, and a later new list
		// leaves that earlier list untouched at size 2.
		addOns.setItems(new ArrayList<AdditionalItem>(Arrays.asList(new AdditionalItem(), new AdditionalItem())));
		ArrayList<AdditionalItem> shared = (ArrayList<AdditionalItem>) addOns.getItems();
		addOns.setItems(shared);
		assertEquals(2, addOns.getCount());
		addOns.setItems(new ArrayList<AdditionalItem>());
		assertEquals(2, shared.size());
	}
}
