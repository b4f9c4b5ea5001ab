/*
 * Exercises DbAdapter's "items" and "additems" tables and the cart total from
 * CursorBasedCalculations. setUp empties both tables, so counts start at zero. The helpers insert
 * rows whose returned row ids serve as the fnd_key_id that links an add-on to its item.
 */
package com.valberen.android.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import com.valberen.android.util.CursorBasedCalculations;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbAdapterTest {

	private DbAdapter db;

	@Before
	public void setUp() {
		db = new DbAdapter(RuntimeEnvironment.getApplication());
		db.deleteAll("items");
		db.deleteAll("additems");
	}

	/**
	 * Every row goes to counter 7, and add_item_id copies the item id. The return value is the new
	 * row id.
	 */
	private long item(long id, String type, String cost, int groupId, int alcohol) {
		ContentValues v = new ContentValues();
		v.put("id", id);
		v.put("counter_id", 7);
		v.put("add_item_id", id);
		v.put("type", type);
		v.put("cost", cost);
		v.put("group_id", groupId);
		v.put("is_alcohol", alcohol);
		return db.create("items", v);
	}

	private void addOn(long fndKeyId, String cost) {
		ContentValues v = new ContentValues();
		v.put("fnd_key_id", fndKeyId);
		v.put("cost", cost);
		db.create("additems", v);
	}

	@Test
	public void cartRowsCountGroupsOnceAndDeleteTogether() {
		item(1, "FOOD", "4.00", -1, 0);
		item(1, "FOOD", "4.00", -1, 0);
		long vodka = item(2, "ALCOHOL", "8.00", 5, 1);
		item(3, "MIXER", "1.00", 5, 0);

		// Four rows count as 3: the two burgers count once each, and group 5 (vodka and mixer)
		// counts once.
		assertEquals(3, db.getTotalCount(7));
		assertEquals(1, db.getAlcoholicCount(7));
		Cursor cart = db.getCartGroupBy(7);
		assertEquals(2, cart.getCount()); // one row for the two burgers, one for the drink group
		cart.close();

		// Deleting by the vodka's row id removes the mixer too, which leaves the two burgers.
		assertTrue(db.delete("items", vodka)); // the whole group goes
		assertEquals(2, db.getTotalCount(7));
		// deleteItem by item id 1 removes one of the two burger rows. An id with no rows gives
		// false.
		assertTrue(db.deleteItem("items", 1));
		assertEquals(1, db.getTotalCount(7));
		assertFalse(db.deleteItem("items", 99));
	}

	@Test
	public void addOnsPriceFoodOnTopAndDrinksInstead() {
		long burger = item(1, "FOOD", "3.00", -1, 0);
		long soda = item(2, "DRINK", "3.00", -1, 0);
		addOn(burger, "1.50");
		addOn(soda, "1.50");
		addOn(soda, "0.50");

		Cursor all = db.getAll("items");
		// Add-ons add to food and replace the price of a drink: burger 3.00 + 1.50 = 4.50, soda
		// 1.50 + 0.50 = 2.00 instead of 3.00, total 6.50. setScale(2) with no rounding mode throws
		// if more decimals would be needed.
		assertEquals("6.50", CursorBasedCalculations.itemsCostWithAdditionalItems(all, db).setScale(2).toPlainString());
		all.close();
	}

	@Test
	public void savedRowsReadBackAsStoredAndAnAddOnGoesByItsItem() throws Exception {
		// a cart row read back and saved again stays with its counter
		item(1, "FOOD", "4.00", -1, 0);
		Cursor c = db.getAll("items");
		c.moveToFirst();
		Item burger = new Item(c);
		c.close();
		// getValues(1) builds the row that is saved again, and get reads it back by its new row
		// id.
		c = db.get("items", db.create("items", burger.getValues(1)));
		c.moveToFirst();
		assertEquals(7, new Item(c).getCounterId());
		c.close();

		AdditionalItem bacon = new AdditionalItem(11012, 1101, "Bacon", null, false, 1.5, 1, "ACTIVE", null);
		bacon.setFnd_key_id(2);
		db.create("additems", bacon.getValues());
		c = db.getAll("additems");
		c.moveToFirst();
		// The add-on must come back equal after a round trip through the table.
		assertEquals(bacon, new AdditionalItem(c));
		c.close();
		// This delete matches by the value 1101 given in the constructor, and the table is then
		// empty.
		assertTrue(db.deleteItem("additems", 1101));
		c = db.getAll("additems");
		assertEquals(0, c.getCount());
		c.close();
	}
}
