/*
 * Exercises FoodActivity, a vendor's food menu: its tabs, the quick add and remove buttons,
 * alcohol limits, the meal-deal card check, the revolving featured items, the bottom bar to the
 * merch and drink screens, and closed or unserved vendors. Each test builds the screen from
 * MenuTestCase's vendor intent and waits for the menu with list. It then acts on rows through row
 * and click and checks the outcome in the SQLite items table via query, or in the cart badge,
 * toasts, dialogs or the next started intent. settle and waitFor let posted work and background
 * replies finish before each check; without them the assertions would race the loading.
 */
package com.valberen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.valberen.android.data.Item;
import com.valberen.android.data.RowNew;
import com.valberen.android.data.SectionNew;
import com.valberen.android.revolving.OvalTimeIndicator;
import com.valberen.android.revolving.RevolvingImageView;
import com.valberen.android.widget.ItemListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;

public class FoodActivityTest extends MenuTestCase {

	@Test
	public void tabsListTheMenuAndRowsAddAndRemove() throws Exception {
		FoodActivity food = Robolectric.buildActivity(FoodActivity.class, vendor(FoodActivity.class, 1, 11)).setup().get();
		ListView list = list(food, R.id.list);
		// The adapter is a HeaderViewListAdapter with one extra view ahead of the items, so 4
		// positions mean 3 menu items, and position 1 is the first item.
		assertEquals(3, list.getAdapter().getCount() - 1);
		// Cheeseburger's row offers no quick add button, while rows such as Hot Dog do.
		assertEquals(View.GONE, row(list, "Cheeseburger").findViewById(R.id.list_btn_add).getVisibility());

		click(row(list, "Hot Dog"), R.id.list_btn_add);
		click(row(list, "Hot Dog"), R.id.list_btn_add);
		// Each tap stores a separate row in items: two taps give "x 2" and a badge of 2, and one
		// remove leaves the single row 1102|11, the Hot Dog at counter 11.
		assertEquals("x 2", text(row(list, "Hot Dog"), R.id.list_total));
		assertEquals("2", badge(food));
		click(row(list, "Hot Dog"), R.id.list_btn_remove);
		assertEquals(Arrays.asList("1102|11"), query("SELECT id, counter_id FROM items"));
		assertEquals("1", badge(food));

		// Nachos is sold out, so the tap only raises a toast and the table keeps its one row.
		click(row(list, "Nachos"), R.id.list_btn_add);
		assertEquals("This item is sold out.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, query("SELECT id FROM items").size());

		food.findViewById(R.id.drinks_btn).performClick();
		settle();
		// The drinks tab filters the list down to drinks, hiding Hot Dog.
		assertTrue(row(list, "Soda") != null && row(list, "Water") != null && row(list, "Hot Dog") == null);
		// an empty filter shows the whole menu again
		ItemListAdapter menu = (ItemListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Filtering runs asynchronously. The listener writes the result count into this
		// one-element array, which the lambda may change, and -1 means the listener has not run
		// yet.
		int[] shown = { -1 };
		menu.getFilter().filter("", count -> shown[0] = count);
		waitFor(() -> shown[0] >= 0);
		// settle lets the list redraw with the filtered results before rows are looked up.
		settle();
		assertTrue(row(list, "Soda") != null && row(list, "Hot Dog") != null);
		// The meals tab swaps containers instead of filtering the list: meals_list shows and
		// list_container is gone.
		food.findViewById(R.id.meals_btn).performClick();
		settle();
		assertEquals(View.VISIBLE, food.findViewById(R.id.meals_list).getVisibility());
		assertEquals(View.GONE, food.findViewById(R.id.list_container).getVisibility());

		food.findViewById(R.id.food_btn).performClick();
		// The refreshed list holds new Item objects, so a changed reference at position 1 shows
		// that the pull-to-refresh reload finished; the first item is still Cheeseburger.
		Object before = list.getAdapter().getItem(1);
		pull(food.findViewById(R.id.list));
		waitFor(() -> list.getAdapter().getItem(1) != before);
		assertEquals("Cheeseburger", ((Item) list.getAdapter().getItem(1)).getName());
	}

	@Test
	public void alcoholAsksAgeOnceThenKeepsThePerEventLimitForFourHours() throws Exception {
		// One drink already ordered at this event counts toward the vendor's limit.
		SharedPreferencesUtil.putSharedPreferencesInt(app(), Preferences.PER_EVENT_ORDERED_ALCOHOL_QUANTITY_KEY, 1);
		FoodActivity food = Robolectric.buildActivity(FoodActivity.class, vendor(FoodActivity.class, 4, 41)).setup().get();
		ListView list = list(food, R.id.list);
		food.findViewById(R.id.alcohol_btn).performClick();
		settle();

		// The first alcoholic add raises the age consent dialog; confirming it marks the user
		// adult and stores the row with is_alcohol = 1.
		click(row(list, "Cider"), R.id.list_btn_add);
		DialogInterface consent = dialog();
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppUtil.isAdult(app()));
		assertEquals(1, query("SELECT id FROM items WHERE is_alcohol = 1").size());

		// 1 ordered earlier + 1 in the cart reaches the limit of 2; no order time stored yet
		click(row(list, "Cider"), R.id.list_btn_add);
		// A different dialog, not the consent one, shows now, so consent is asked only once.
		assertNotSame(consent, dialog());
		assertEquals("Event drink limit reached", shadowOf(dialog()).getTitle().toString());
		// The stored order time uses this pattern. 3 hours ago is inside the four-hour window, so
		// the add is still refused and the table keeps one row.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SharedPreferencesUtil.putSharedPreferencesString(app(), Preferences.PER_EVENT_ORDERED_ALCOHOL_TIMESTAMP_KEY,
				format.format(new Date(System.currentTimeMillis() - 3 * 3600000L)));
		click(row(list, "Cider"), R.id.list_btn_add);
		assertEquals(1, query("SELECT id FROM items").size());

		// 5 hours ago is past the window. The add succeeds, giving 2 rows, the stored quantity
		// drops to 0, and the timestamp is removed, so the null default comes back.
		SharedPreferencesUtil.putSharedPreferencesString(app(), Preferences.PER_EVENT_ORDERED_ALCOHOL_TIMESTAMP_KEY,
				format.format(new Date(System.currentTimeMillis() - 5 * 3600000L)));
		click(row(list, "Cider"), R.id.list_btn_add);
		assertEquals(2, query("SELECT id FROM items").size());
		assertEquals(0, SharedPreferencesUtil.getSharedPreferencesInt(app(), Preferences.PER_EVENT_ORDERED_ALCOHOL_QUANTITY_KEY, -1));
		assertNull(SharedPreferencesUtil.getSharedPreferencesString(app(), Preferences.PER_EVENT_ORDERED_ALCOHOL_TIMESTAMP_KEY, null));

		// the window passes again while the cart already holds the limit of 2
		SharedPreferencesUtil.putSharedPreferencesString(app(), Preferences.PER_EVENT_ORDERED_ALCOHOL_TIMESTAMP_KEY,
				format.format(new Date(System.currentTimeMillis() - 5 * 3600000L)));
		// The 2 cart rows alone now reach the limit, so the add is refused even though the window
		// has passed.
		click(row(list, "Cider"), R.id.list_btn_add);
		assertEquals(2, query("SELECT id FROM items").size());
	}

	@Test
	public void mealDealAsksForTheSponsorCard() throws Exception {
		FoodActivity food = Robolectric.buildActivity(FoodActivity.class, vendor(FoodActivity.class, 1, 11)).setup().get();
		// Called only to wait for the menu to load before the tab switch.
		list(food, R.id.list);
		food.findViewById(R.id.meals_btn).performClick();
		ListView meals = list(food, R.id.meals_list);

		// Tapping a meal deal opens a dialog that asks for the sponsor card.
		meals.performItemClick(meals.getChildAt(1), 1, 1);
		((EditText) dialog().findViewById(R.id.chase_credit_card)).setText("4111111111111111");
		press(DialogInterface.BUTTON_POSITIVE);
		// A rejected card gives this toast and starts no activity; the card below, beginning
		// 401135, passes and opens the meal's details.
		assertEquals("Typed card is not valid Chase Card", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(food).getNextStartedActivity());

		meals.performItemClick(meals.getChildAt(1), 1, 1);
		((EditText) dialog().findViewById(R.id.chase_credit_card)).setText("4011350000000000");
		press(DialogInterface.BUTTON_POSITIVE);
		Intent details = shadowOf(food).getNextStartedActivity();
		assertEquals("Burger Meal", ((Item) details.getParcelableExtra("item")).getName());
	}

	@Test
	public void featuredItemsRevolveAndATapOpensTheOneShown() throws Exception {
		// Threads alive before the screen starts, so the check at the end looks only at timer
		// threads that this screen created.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		ActivityController<FoodActivity> controller = Robolectric.buildActivity(FoodActivity.class, vendor(FoodActivity.class, 1, 11)).setup();
		FoodActivity food = controller.get();
		list(food, R.id.list);
		RevolvingImageView featured = (RevolvingImageView) food.findViewById(R.id.revolving_imageview);
		assertEquals(View.VISIBLE, featured.getVisibility());
		// The second child sits OvalTimeIndicator.offset from the left edge.
		assertEquals(OvalTimeIndicator.offset, featured.getChildAt(1).getLeft());
		assertEquals("Cheeseburger", featured.getCurrentItem().getName());

		// the display draws the ring frame by frame; a full ring moves on to the next featured item
		Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
		// Drawing to an off-screen 200 by 200 bitmap advances the ring without a real display;
		// after 300 draws, Draft Beer is the item showing.
		for (int i = 0; i < 300; i++) {
			featured.draw(canvas);
		}
		assertEquals("Draft Beer", featured.getCurrentItem().getName());
		// A tap opens the details of whichever item is showing now, not the first featured one.
		featured.performClick();
		assertEquals("Draft Beer", ((Item) shadowOf(food).getNextStartedActivity().getParcelableExtra("item")).getName());

		// an empty list keeps the item shown through the whole ring
		featured.updateWithItems(new ArrayList<Item>());
		for (int i = 0; i < 300; i++) {
			featured.draw(canvas);
		}
		assertEquals("Draft Beer", featured.getCurrentItem().getName());

		// the ring's timer thread ends with the screen
		controller.pause().stop().destroy();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && t.getName().startsWith("Timer-")) {
				t.join(2000);
				assertFalse(t.isAlive());
			}
		}
	}

	@Test
	public void bottomBarMovesBetweenMenuMerchAndDrinks() throws Exception {
		// Vendor 14 shows the bottom bar with menu, merch and drink buttons.
		FoodActivity food = Robolectric.buildActivity(FoodActivity.class, vendor(FoodActivity.class, 1, 14)).setup().get();
		list(food, R.id.list);
		assertEquals(View.VISIBLE, food.findViewById(R.id.btn_layout).getVisibility());

		// Going to merch finishes the food screen and starts BrowseActivity, which is built here
		// from that intent.
		food.findViewById(R.id.btn_merch).performClick();
		assertTrue(food.isFinishing());
		BrowseActivity merch = Robolectric.buildActivity(BrowseActivity.class, shadowOf(food).getNextStartedActivity()).setup().get();
		ListView rows = list(merch, R.id.listView);
		// Team Poster is marked sold out and refuses the add with a toast; Foam Finger is added
		// and is the one cart row that the badge counts on the next two screens.
		assertEquals(View.VISIBLE, row(rows, "Team Poster").findViewById(R.id.soldout).getVisibility());
		click(row(rows, "Team Poster"), R.id.btn_add);
		assertEquals("This item is sold out.", ShadowToast.getTextOfLatestToast());
		click(row(rows, "Foam Finger"), R.id.btn_add);

		merch.findViewById(R.id.btn_build_drink).performClick();
		BuildDrinkActivityNew drinks = Robolectric.buildActivity(BuildDrinkActivityNew.class, shadowOf(merch).getNextStartedActivity()).setup().get();
		assertEquals("Lager", text(drinks, R.id.alcohol_name));
		// The badge stays 1 across the drink builder and the menu because the cart is read from
		// the shared database, not held by one screen.
		assertEquals("1", badge(drinks));

		drinks.findViewById(R.id.btn_menu).performClick();
		FoodActivity back = Robolectric.buildActivity(FoodActivity.class, shadowOf(drinks).getNextStartedActivity()).setup().get();
		settle();
		assertTrue(row(list(back, R.id.list), "Pretzel") != null);
		assertEquals("1", badge(back));
	}

	@Test
	public void closedOrUnservedVendorLeavesTheMenu() throws Exception {
		FoodActivity closed = Robolectric.buildActivity(FoodActivity.class, vendor(FoodActivity.class, 4, 42)).setup().get();
		// Vendor 42 is closed: the screen finishes itself with a toast, so the test waits for the
		// finish.
		waitFor(closed::isFinishing);
		assertEquals("This vendor is closed now.", ShadowToast.getTextOfLatestToast());

		// the Fan Corner serves no row of section 102
		Intent unserved = vendor(FoodActivity.class, 1, 14);
		db().deleteAll("section");
		db().deleteAll("row");
		db().create("section", new SectionNew(12, "102").getValues());
		db().create("row", new RowNew(121, "A").getValues());
		FoodActivity food = Robolectric.buildActivity(FoodActivity.class, unserved).setup().get();
		// The dialog appears only after loading, so the wait checks both that one exists and that
		// it is showing; its negative button leaves the menu.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && dialog().isShowing());
		assertEquals("Fan Corner does not serve this place", dialogMessage());
		press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(food.isFinishing());
	}
}
