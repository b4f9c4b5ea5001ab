/*
 * Drives a checkout through the cart screen and then checks what ConfirmationActivity shows for
 * it: the order code, delivery or pickup details, totals, the card's last digits, the ordered
 * rows, meal savings and a sponsor-card voucher. Each test fills the cart with the CartTestCase
 * helpers and calls checkout, which places the order and builds the confirmation from the cart's
 * own extras. It then reads the views through text, shown and rows. The first test also taps Share
 * and Done, and checks that Done empties the CartInfo singleton of the saved order and the applied
 * promo.
 */
package com.valberen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valberen.android.data.CartInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The confirmation screen after a checkout. */
public class ConfirmationTest extends CartTestCase {

	/** Checks the cart out with a typed card, as the payment screens do, and opens the confirmation. */
	private ConfirmationActivity checkout(FoodActivity cart, String card) throws Exception {
		// Fails the test at once if the order is refused, so the later assertions never run
		// against a confirmation without a placed order.
		assertEquals("ok", placeOrder(cart, CartInfo.getInstance(), card, "12/30"));
		// Copying the cart's extras hands the confirmation the same venue and vendor the cart was
		// opened with; setup runs create, start and resume.
		return Robolectric.buildActivity(ConfirmationActivity.class, new Intent(cart, ConfirmationActivity.class).putExtras(cart.getIntent())).setup().get();
	}

	/**
	 * Renders every adapter position with a null convertView, so each row is built fresh, and
	 * joins title, count and price with single spaces, e.g. "Hot Dog X1 $6.00".
	 */
	private static List<String> rows(ConfirmationActivity a) {
		ListView list = (ListView) a.findViewById(R.id.list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			rows.add(text(row, R.id.list_title) + " " + text(row, R.id.list_count) + " " + text(row, R.id.list_price));
		}
		return rows;
	}

	private static void tap(ConfirmationActivity a, String label) {
		ArrayList<View> found = new ArrayList<View>();
		// findViewsWithText matches any view whose text contains the label, ignoring case, and the
		// first match is clicked; no match makes get(0) throw and fails the test.
		a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	@Test
	public void confirmationShowsTheOrderSharesItAndDoneClearsTheCart() throws Exception {
		load(1, 11);
		FoodActivity cart = openCart(() -> {
			// The same item with the same add-on twice becomes one line, Cheeseburger X2 at
			// $22.00, in the rows checked below.
			addRow(1101, 11012);
			addRow(1101, 11012);
			addRow(1102);
		}).get();
		type(cart, R.id.promo_edit_text, "SAVE10");
		cart.findViewById(R.id.apply_promo_btn).performClick();
		// Waiting for the discount layout keeps checkout from starting before the promo reply has
		// been applied to the cart.
		waitFor(() -> shown(cart, R.id.layout_discount));
		ConfirmationActivity a = checkout(cart, "4111 1111 1111 1111");

		// The shown order id must equal the confirmation code returned for this order.
		assertEquals(lastOrder().get("confirmation_code").getAsString(), text(a, R.id.orderId));
		assertEquals("Estimated delivery in 15 min", text(a, R.id.deliveryTime));
		assertEquals("Section 101, Row B, Seat 1", text(a, R.id.seat));
		// Seat delivery hides the pickup text; the pickup test checks the reverse.
		assertFalse(shown(a, R.id.pickup_info));
		// 28.00 less 10 % is 25.20, with tip 3.78, tax 2.14 and fee 1.00; the original adds them to 28.00
		assertEquals("$32.12", text(a, R.id.grand_total));
		// Sums: 25.20 + 3.78 + 2.14 + 1.00 = 32.12, and 28.00 + 3.78 + 2.14 + 1.00 = 34.92, which
		// must be drawn struck through.
		TextView original = (TextView) a.findViewById(R.id.appetize_original_total);
		assertEquals("$34.92", original.getText().toString());
		assertTrue((original.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
		// Only the last four digits of the typed card, 1111, appear.
		assertEquals("Charged to card ending in 1111", text(a, R.id.appetize_confirmation_charged_to_text_view));
		assertEquals("[Cheeseburger X2 $22.00, Hot Dog X1 $6.00]", rows(a).toString());

		tap(a, "Share");
		// The share intent arrives wrapped in a chooser, so its text is read from the chooser's
		// EXTRA_INTENT.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("I just ordered food to my seat at Valberen Stadium!", share.getStringExtra(Intent.EXTRA_TEXT));

		tap(a, "Done");
		assertTrue(a.isFinishing());
		// Both checks read the CartInfo singleton, which outlives the activity, so Done is what
		// resets the saved order and the applied promo.
		assertNull(CartInfo.getInstance().getSavedOrderId());
		assertFalse(CartInfo.getInstance().hasAppliedPromoCode());
	}

	@Test
	public void mealSavingsShowAsAnAmountOfMoney() throws Exception {
		load(1, 11);
		FoodActivity cart = openCart(() -> addRow(1107)).get();
		ConfirmationActivity a = checkout(cart, "4111 1111 1111 1111");
		// the Burger Meal's 13.50 less its 12.00
		assertEquals("You saved $1.50 on meals.", text(a, R.id.meal_saved_amount));
	}

	@Test
	public void pickupOrderGroupsBuiltDrinksAndIdenticalItems() throws Exception {
		load(1, 13);
		FoodActivity cart = openCart(() -> {
			addDrink(7, 1302, 1304);
			addDrink(8, 1301, 1303);
			addRow(1303);
			addRow(1303);
		}).get();
		ConfirmationActivity a = checkout(cart, "4111 1111 1111 1111");
		// Each built drink stays its own line, named by its parts joined with " + ", while the two
		// identical plain rows merge into Tonic X2 at $3.00.
		assertEquals("[Rum + Cola X1 $8.50, Vodka + Tonic X1 $8.50, Tonic X2 $3.00]", rows(a).toString());
		// A pickup order shows the counter's pickup text and hides the delivery time, the seat
		// and, with no promo applied, the struck-through original total.
		assertEquals("Sky Bar thanks you", text(a, R.id.pickup_info));
		assertFalse(shown(a, R.id.deliveryTime));
		assertFalse(shown(a, R.id.seat));
		assertFalse(shown(a, R.id.appetize_original_total));
	}

	@Test
	public void chaseCardEarnsTheMerchVendorsVoucherOnTheOrder() throws Exception {
		// Set before load so that every screen built afterwards reads it as on.
		Preferences.enableChaseBanners = true;
		load(1, 12);
		FoodActivity cart = openCart(() -> {
			addRow(1202);
			addRow(1201, 12013);
		}).get();
		// This card begins 4011 35, like the card the meal-deal check accepts; the voucher is 10 %
		// of 109.99 = 10.999, shown rounded to $11.00.
		ConfirmationActivity a = checkout(cart, "4011 3511 1111 1111");
		assertTrue(shown(a, R.id.chase_voucher_layout));
		// the Team Store's 10 % of 25.00 + 84.99
		assertEquals("$11.00", text(a, R.id.appetize_chase_voucher_amount));
	}
}
