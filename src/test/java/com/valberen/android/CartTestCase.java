package com.valberen.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.reflect.TypeToken;
import com.valberen.android.data.AdditionalItem;
import com.valberen.android.data.Counter;
import com.valberen.android.data.DbAdapter;
import com.valberen.android.data.Item;
import com.valberen.android.data.Level;
import com.valberen.android.data.SectionNew;
import com.valberen.android.data.Stadium;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The cart and checkout tests: a venue's data fetched from the stub server and parsed as the app
 * parses it, cart rows written the way the item screens write them, and the cart screen opened as
 * the vendor chooser opens it.
 */
public abstract class CartTestCase extends AppTestCase {

	protected Stadium stadium;
	protected Counter counter;
	private Level level;
	private List<Item> items;

	/** The venue and vendor, and that vendor's items; with the venue's first level and a seat in it chosen. */
	protected void load(int venue, int vendor) throws Exception {
		stadium = fetch("/venues/" + venue, Stadium.class);
		counter = fetch("/venues/" + venue + "/vendors/" + vendor, Counter.class);
		items = GSON.fromJson(get("/venues/" + venue + "/vendors/" + vendor + "/all_items"), new TypeToken<List<Item>>() {}.getType());
		List<Level> levels = GSON.fromJson(get("/venues/" + venue + "/levels"), new TypeToken<List<Level>>() {}.getType());
		level = levels.get(0);
		List<SectionNew> sections = GSON.fromJson(get("/venues/" + venue + "/levels/" + level.getId() + "/seats"), new TypeToken<List<SectionNew>>() {}.getType());
		DbAdapter db = db();
		db.create("section", sections.get(0).getValues());
		// row B of section 101, which every vendor of venue 1 serves
		db.create("row", sections.get(0).getRows().get(1).getValues());
		db.create("seat", sections.get(0).getRows().get(1).getSeats().get(0).getValues());
	}

	protected Item item(long id) {
		for (Item i : items) {
			if (i.getId() == id) return i;
		}
		throw new AssertionError("no item " + id);
	}

	/** A cart row as ItemDetailsActivity writes it: add_item_id is the item id, with add-ons followed by a digest of their ids. */
	protected Item addRow(long itemId, long... addOnIds) {
		Item item = item(itemId);
		long key = addOnIds.length == 0 ? item.getId() : ItemDetailsActivityTest.key(itemId, addOnIds);
		long row = db().create("items", item.getValues(key));
		for (AdditionalItem a : item.getAdditionalItems()) {
			for (long id : addOnIds) {
				if (a.getId() == id) {
					a.setFnd_key_id(row);
					db().create("additems", a.getValues());
				}
			}
		}
		return item;
	}

	/** A built drink as SelectMixerActivity writes it: alcohol and mixer under one group id. */
	protected void addDrink(int group, long alcohol, long mixer) {
		for (long id : new long[] {alcohol, mixer}) {
			item(id).setGroupId(group);
			db().create("items", item(id).getValues(id));
			item(id).setGroupId(-1);
		}
	}

	protected Intent cartIntent() {
		Intent i = new Intent(app(), FoodActivity.class);
		i.putExtra("stadium", stadium);
		i.putExtra("counter", counter);
		i.putExtra("level", level);
		return i;
	}

	/** The food screen with its cart panel; the rows are written between its creation and its first resume. */
	protected ActivityController<FoodActivity> openCart(Runnable rows) {
		ActivityController<FoodActivity> c = Robolectric.buildActivity(FoodActivity.class, cartIntent()).create();
		rows.run();
		return c.start().postCreate(null).resume().visible();
	}

	/** Answers the phone question of the checkout. */
	protected static void answerPhone(String phone) {
		AlertDialog d = dialog();
		((EditText) shadowOf(d).getView()).setText(phone);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
