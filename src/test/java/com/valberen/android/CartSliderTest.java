package com.valberen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.valberen.android.data.CartInfo;
import com.valberen.android.data.DbAdapter;
import com.valberen.android.data.Item;
import com.valberen.android.widget.CartListAdapter;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The cart panel of the cart screens: rows, tips, promo codes and totals. */
public class CartSliderTest extends CartTestCase {

	/**
	 * Renders the row fresh from the adapter and joins the title, the add-ons in brackets, the
	 * price and the count, adding the add-ons and count only when visible; for example, one
	 * cheeseburger with bacon gives "Cheeseburger (Bacon) $11.00".
	 */
	private static String row(FoodActivity a, int position) {
		ListView list = (ListView) a.findViewById(android.R.id.list);
		View row = list.getAdapter().getView(position, null, list);
		View additional = row.findViewById(R.id.list_additional);
		return text(row, R.id.list_title) + (additional.getVisibility() == View.VISIBLE ? " (" + text(row, R.id.list_additional) + ")" : "")
				+ " " + text(row, R.id.list_price) + (row.findViewById(R.id.list_count).getVisibility() == View.VISIBLE ? " " + text(row, R.id.list_count) : "");
	}

	@Test
	public void cartRowsTotalsTipsAndEditing() throws Exception {
		load(1, 11);
		FoodActivity a = openCart(() -> {
			// The cart holds a cheeseburger with add-on 11012 and two separate hot dog rows.
			addRow(1101, 11012);
			addRow(1102);
			addRow(1102);
		}).get();
		a.findViewById(R.id.action_cart_btn).performClick();
		assertTrue(a.mSlider.isOpen());
		// 9.50 + 1.50 bacon + 2 x 6.00 = 23.00; default tip 15 % 3.45, tax 8.5 % 1.96, flat fee 1.00
		assertEquals("Hot Dog $12.00 x 2", row(a, 0));
		assertEquals("Cheeseburger (Bacon) $11.00", row(a, 1));
		assertEquals("$29.41", text(a, R.id.total));
		assertEquals("(Delivery fee)", text(a, R.id.convenience));
		assertEquals("Delivering to: Section 101, Row B, Seat 1", text(a, R.id.label_seat) + " " + text(a, R.id.seat));
		// no cart has been sent for checkout yet
		assertNull(CartInfo.getInstance().getCartItemsString());

		// A 20 % tip on 23.00 is 4.60, so 23.00 + 4.60 + 1.96 + 1.00 = 30.56.
		a.findViewById(R.id.btn_tip_20).performClick();
		assertEquals("$30.56", text(a, R.id.total));
		// Tapping the same tip again drops it to zero: 23.00 + 1.96 + 1.00 = 25.96.
		a.findViewById(R.id.btn_tip_20).performClick();
		assertEquals("$25.96", text(a, R.id.total));

		// one more hot dog from the menu, as its + button does
		Item hotDog = addRow(1102);
		// onChange with the new item refreshes the panel as the menu's + button does.
		a.mOnChangeListener.onChange(true, hotDog);
		assertEquals("Hot Dog $18.00 x 3", row(a, 0));
		// 18.00 + 11.00 = 29.00, plus tax 2.46 and fee 1.00 with the tip still zero, gives 32.46;
		// the count reads 4 units.
		assertEquals("$32.46", text(a, R.id.total));
		assertEquals("4", text(a, R.id.cart_total));

		a.findViewById(R.id.edit).performClick();
		ListView list = (ListView) a.findViewById(android.R.id.list);
		// Row 1, the cheeseburger, is removed whole: 18.00 + tax 1.53 + fee 1.00 = 20.53.
		list.getAdapter().getView(1, null, list).findViewById(R.id.list_btn_remove).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("$20.53", text(a, R.id.total));
		// Each remove on the hot dog row takes one unit, so three removes empty the cart, showing
		// the empty view and hiding the buttons.
		list.getAdapter().getView(0, null, list).findViewById(R.id.list_btn_remove).performClick();
		list.getAdapter().getView(0, null, list).findViewById(R.id.list_btn_remove).performClick();
		list.getAdapter().getView(0, null, list).findViewById(R.id.list_btn_remove).performClick();
		assertTrue(shown(a, R.id.empty));
		assertFalse(shown(a, R.id.layout_buttons));
	}

	@Test
	public void cartClosedWhileItOpensStaysClosed() throws Exception {
		load(1, 11);
		FoodActivity a = openCart(() -> addRow(1102)).get();
		// The panel is closed right after opening; the real sleep and the idled main looper let
		// the slide run out, and it must end closed with the content's left edge at 0.
		a.mSlider.openCart();
		a.mSlider.closeMenuOrCart();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(a.mSlider.isOpen());
		assertEquals(0, a.mSlider.getChildAt(1).getLeft());
	}

	@Test
	public void promoCodeRefusedThenAppliedAndClearedByCartChange() throws Exception {
		load(1, 11);
		FoodActivity a = openCart(() -> {
			addRow(1101, 11012);
			addRow(1102);
		}).get();
		// 17.00 + tip 2.55 + tax 1.44 + fee 1.00 = 21.99.
		assertEquals("$21.99", text(a, R.id.total));

		type(a, R.id.promo_edit_text, "FIVEOFF");
		a.findViewById(R.id.apply_promo_btn).performClick();
		// The refusal arrives from the server as a dialog, so the test waits for its message; the
		// discount stays hidden and the total unchanged.
		waitFor(() -> dialogMessage().contains("FIVEOFF"));
		assertEquals("The promo code FIVEOFF needs a subtotal of at least 25.00", dialogMessage());
		assertFalse(shown(a, R.id.layout_discount));
		assertEquals("$21.99", text(a, R.id.total));

		// replaceText swaps out the refused code still in the field.
		replaceText(a, R.id.promo_edit_text, "SAVE10");
		a.findViewById(R.id.apply_promo_btn).performClick();
		waitFor(() -> shown(a, R.id.layout_discount));
		// 17.00 less 10 % is 15.30; tip 2.30 and tax 1.30 on it, fee 1.00
		assertEquals("-$1.70", text(a, R.id.label_discount_price));
		assertEquals("$19.90", text(a, R.id.total));
		// Once applied, the button turns into Clear and the field is locked.
		assertEquals("Clear", text(a, R.id.apply_promo_btn));
		assertFalse(a.findViewById(R.id.promo_edit_text).isEnabled());

		// Adding Water changes the cart, which drops the promo: 20.00 + tip 3.00 + tax 1.70 + fee
		// 1.00 = 25.70.
		a.mOnChangeListener.onChange(true, addRow(1105));
		assertFalse(shown(a, R.id.layout_discount));
		assertEquals("Apply", text(a, R.id.apply_promo_btn));
		assertEquals("$25.70", text(a, R.id.total));
	}

	@Test
	public void pickupVendorTakesItsFeeInPercentAndShowsBuiltDrinksAsOneRow() throws Exception {
		load(1, 13);
		FoodActivity a = openCart(() -> addDrink(7, 1302, 1304)).get();
		// Alcohol and mixer under group 7 show as one row joined with "+".
		assertEquals("Rum + Cola $8.50", row(a, 0));
		// binding the row closes the cursor of the drink's alcohol
		List<Cursor> alcohol = new ArrayList<Cursor>();
		// The subclass keeps every cursor it returns, so the test can check it after the row is
		// bound.
		DbAdapter db = new DbAdapter(a) {
			@Override
			public Cursor getAlcoholItemFromGroupedDrink(long group_id) {
				alcohol.add(super.getAlcoholItemFromGroupedDrink(group_id));
				return alcohol.get(alcohol.size() - 1);
			}
		};
		// A fresh adapter over the grouped cart binds row 0 with no parent view.
		new CartListAdapter(a, db, db.getCartGroupBy(counter.getId()), null).getView(0, null, null);
		assertTrue(alcohol.get(0).isClosed());
		// 8.50 + tip 15 % 1.28 + tax 8.5 % 0.72 + fee 5 % 0.42
		assertEquals("$10.92", text(a, R.id.total));
		// At this pickup vendor the seat label is empty, the seat field shows the vendor's
		// location, and promo entry is hidden.
		assertEquals("", text(a, R.id.label_seat));
		assertEquals("Sky Bar, Level 2", text(a, R.id.seat));
		assertFalse(shown(a, R.id.promo_layout));
	}
}
