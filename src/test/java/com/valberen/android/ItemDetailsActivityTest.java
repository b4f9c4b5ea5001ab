package com.valberen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valberen.android.data.AdditionalItem;
import com.valberen.android.widget.AddItemListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

public class ItemDetailsActivityTest extends MenuTestCase {

	/** Taps the row on the menu and opens the details screen it starts. */
	private static <T extends Activity> T details(Class<T> screen, Activity menu, ListView list, String title) {
		tap(list, title);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T details = Robolectric.buildActivity(screen, intent).setup().get();
		settle();
		return details;
	}

	@Test
	public void addOnsLandInSQLiteWithTheirItem() throws Exception {
		ActivityController<FoodActivity> menu = Robolectric.buildActivity(FoodActivity.class, vendor(FoodActivity.class, 1, 11)).setup();
		ListView list = list(menu.get(), R.id.list);
		ItemDetailsActivity burger = details(ItemDetailsActivity.class, menu.get(), list, "Cheeseburger");
		assertEquals("CHEESEBURGER", text(burger, R.id.name));
		ViewGroup addOns = (ViewGroup) burger.findViewById(R.id.list);
		assertEquals(2, addOns.getChildCount());

		addOns.getChildAt(0).performClick();
		addOns.getChildAt(1).performClick();
		addOns.getChildAt(0).findViewById(R.id.list_btn_remove).performClick();
		assertEquals("Add to cart $11.00", text(burger, R.id.btn_add));
		burger.findViewById(R.id.btn_add).performClick();
		assertTrue(burger.isFinishing());

		assertEquals(Arrays.asList("1101|12113|11|11012"),
				query("SELECT i.id, i.add_item_id, i.counter_id, a.id FROM items i JOIN additems a ON a.fnd_key_id = i._id"));
		menu.pause().resume();
		assertEquals("1", badge(menu.get()));
	}

	@Test
	public void merchSizeAndImages() throws Exception {
		BrowseActivity menu = Robolectric.buildActivity(BrowseActivity.class, vendor(BrowseActivity.class, 1, 12)).setup().get();
		MerchItemDetailsActivity jersey = details(MerchItemDetailsActivity.class, menu, list(menu, R.id.listView), "Home Jersey");
		ViewPager images = (ViewPager) jersey.findViewById(R.id.itemDetailsImagePager);
		assertEquals(2, images.getAdapter().getCount());
		images.getChildAt(0).findViewById(R.id.item_details_image).performClick();
		Dialog full = ShadowDialog.getLatestDialog();
		assertTrue(full.isShowing());
		full.findViewById(R.id.btn_close).performClick();

		jersey.findViewById(R.id.btn_add).performClick();
		assertEquals("Please select item size first.", ShadowToast.getTextOfLatestToast());
		jersey.findViewById(R.id.more_options).performClick();
		pickFromDialog(2);
		assertEquals("Size: XL", text(jersey, R.id.label_select_option));
		assertEquals("Add to cart $84.99", text(jersey, R.id.btn_add));
		jersey.findViewById(R.id.btn_add).performClick();

		assertEquals(Arrays.asList("1201|13214"), query("SELECT id, add_item_id FROM items"));
		assertEquals(Arrays.asList("12013|XL"), query("SELECT id, name FROM additems"));
	}

	@Test
	public void sizesMealsAndSoldOutDecideWhatIsAdded() throws Exception {
		FoodActivity menu = Robolectric.buildActivity(FoodActivity.class, vendor(FoodActivity.class, 1, 11)).setup().get();
		ListView list = list(menu, R.id.list);

		ItemDetailsActivity nachos = details(ItemDetailsActivity.class, menu, list, "Nachos");
		nachos.findViewById(R.id.btn_add).performClick();
		assertEquals("This item is sold out.", ShadowToast.getTextOfLatestToast());

		menu.findViewById(R.id.drinks_btn).performClick();
		settle();
		ItemDetailsActivity soda = details(ItemDetailsActivity.class, menu, list, "Soda");
		soda.findViewById(R.id.btn_add).performClick();
		assertEquals("Please select Item.", ShadowToast.getTextOfLatestToast());
		((ViewGroup) soda.findViewById(R.id.list)).getChildAt(1).performClick();
		soda.findViewById(R.id.btn_add).performClick();

		Preferences.shouldRestrictMealsPurchase = false;
		menu.findViewById(R.id.meals_btn).performClick();
		ListView meals = list(menu, R.id.meals_list);
		meals.performItemClick(meals.getChildAt(1), 1, 1);
		ItemDetailsActivity meal = Robolectric.buildActivity(ItemDetailsActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		ViewGroup drinks = (ViewGroup) meal.findViewById(R.id.list);
		drinks.getChildAt(0).performClick();
		drinks.getChildAt(1).performClick();
		meal.findViewById(R.id.btn_add).performClick();
		assertEquals("You can select only one drink.", ShadowToast.getTextOfLatestToast());
		drinks.getChildAt(0).performClick();
		meal.findViewById(R.id.btn_add).performClick();

		// a size keys the row as item + size; other add-ons as the item id + theirs
		assertEquals(Arrays.asList("1104|12146", "1107|12179"), query("SELECT id, add_item_id FROM items ORDER BY _id"));
		assertEquals(Arrays.asList("11042", "11072"), query("SELECT id FROM additems ORDER BY _id"));
	}

	@Test
	public void addOnListGivenBackKeepsItsItems() {
		AddItemListAdapter addOns = new AddItemListAdapter(app(), "DRINK");
		addOns.setItems(new ArrayList<AdditionalItem>(Arrays.asList(new AdditionalItem(), new AdditionalItem())));
		addOns.setItems((ArrayList<AdditionalItem>) addOns.getItems());
		assertEquals(2, addOns.getCount());
	}
}
