package com.valberen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.valberen.android.data.CartInfo;
import com.valberen.android.data.Counter;
import com.valberen.android.data.DbAdapter;
import com.valberen.android.data.Stadium;
import com.valberen.android.data.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;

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

		ActivityController<OrdersActivity> screen = Robolectric.buildActivity(OrdersActivity.class, venue).setup();
		OrdersActivity orders = screen.get();
		ListView list = (ListView) orders.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		// each resume lists the orders anew, closing the cursor it replaces
		Cursor first = ((CursorAdapter) list.getAdapter()).getCursor();
		screen.pause().resume();
		assertTrue(first.isClosed());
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
		Cursor last = ((CursorAdapter) list.getAdapter()).getCursor();
		screen.pause().stop().destroy();
		assertTrue(last.isClosed());
	}

	/** The cart panel's receivers still registered with the app's local broadcast manager. */
	private static int cartPanelReceivers() throws Exception {
		Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
		receivers.setAccessible(true);
		int n = 0;
		for (Object r : ((Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(app()))).keySet()) {
			if (r.getClass().getName().startsWith(CartSlider.class.getName() + "$")) n++;
		}
		return n;
	}

	@Test
	public void ordersOpenedFromTheVenueOrWithoutOne() throws Exception {
		// opened from the venue, the screen has no cart panel, and takes results all the same
		ActivityController<OrdersActivity> fromVenue = Robolectric.buildActivity(OrdersActivity.class,
				venueIntent(OrdersActivity.class).putExtra("from_stadium", true)).setup();
		fromVenue.get().onActivityResult(3, Activity.RESULT_OK, null);
		fromVenue.pause().stop().destroy();

		// a host may start it without the venue and vendor: it pauses, resumes and goes back
		ActivityController<OrdersActivity> bare = Robolectric.buildActivity(OrdersActivity.class).setup();
		bare.pause().resume();
		bare.get().onBackPressed();
		assertTrue(bare.get().isFinishing());
		bare.pause().stop().destroy();
		// and its cart panel leaves no receiver behind
		assertEquals(0, cartPanelReceivers());
	}
}
