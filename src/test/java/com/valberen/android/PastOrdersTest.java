package com.valberen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;

import com.valberen.android.data.CartInfo;
import com.valberen.android.data.Counter;
import com.valberen.android.data.DbAdapter;
import com.valberen.android.data.Stadium;
import com.valberen.android.data.User;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A successful checkout is kept in the orders table; OrdersActivity lists it and reopens it. */
public class PastOrdersTest extends HostTestCase {

	@Test
	public void aCheckoutIsListedAndOpensItsConfirmationAgain() throws Exception {
		User user = signUp("orders@example.com", "secret1");
		Intent venue = venueIntent(OrdersActivity.class);
		DbAdapter db = db();
		ContentValues burger = new ContentValues();
		burger.put("id", 1101);
		burger.put("counter_id", 11);
		burger.put("add_item_id", 1101);
		burger.put("name", "Cheeseburger");
		burger.put("cost", "9.50");
		burger.put("type", "FOOD");
		burger.put("is_alcohol", 0);
		burger.put("group_id", -1);
		db.create("items", burger);
		CartInfo cart = CartInfo.initializeCartInfoInstance(db, user, (Stadium) venue.getParcelableExtra("stadium"),
				(Counter) venue.getParcelableExtra("counter"));

		assertEquals("Please enter a valid card number", placeOrder(app(), cart, "123", "12/39"));
		Cursor none = db.getAll("orders");
		assertEquals(0, none.getCount());
		none.close();
		assertEquals("ok", placeOrder(app(), cart, "4111111111111111", "12/39"));

		OrdersActivity orders = Robolectric.buildActivity(OrdersActivity.class, venue).setup().get();
		ListView list = (ListView) orders.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Valberen Stadium", text(row, R.id.stadium));
		list.performItemClick(row, 0, list.getAdapter().getItemId(0));

		Intent opened = shadowOf(orders).getNextStartedActivity();
		assertEquals(ConfirmationActivity.class.getName(), opened.getComponent().getClassName());
		cart.clearCart();
		ConfirmationActivity confirmation = Robolectric.buildActivity(ConfirmationActivity.class, opened).setup().get();
		assertEquals(lastOrder().get("confirmation_code").getAsString(), text(confirmation, R.id.orderId));
		assertEquals(1, ((ListView) confirmation.findViewById(R.id.list)).getAdapter().getCount());
		assertTrue(text(confirmation, R.id.deliveryTime).contains("15 min"));
		assertEquals(text(row, R.id.total), text(confirmation, R.id.grand_total));

		// the bare counter CountersActivity opens when no counter of a venue is active keeps its order too
		Counter bare = new Counter();
		bare.setId(11);
		CartInfo.clearCartInfoInstance();
		CartInfo again = CartInfo.initializeCartInfoInstance(db, user, (Stadium) venue.getParcelableExtra("stadium"), bare);
		assertEquals("ok", placeOrder(app(), again, "4111111111111111", "12/39"));
		Cursor kept = db.getAll("orders");
		assertEquals(2, kept.getCount());
		kept.close();
	}
}
