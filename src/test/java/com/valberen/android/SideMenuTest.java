package com.valberen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.valberen.android.data.Counter;
import com.valberen.android.data.User;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The side menu of both kinds of screen: the menu button opens it, its rows open their screens. */
public class SideMenuTest extends ScreenTestCase {

	private static String rows(ListView list) {
		ListAdapter rows = list.getAdapter();
		String s = "";
		for (int i = 0; i < rows.getCount(); i++) {
			s += rows.getItem(i) + (i < rows.getCount() - 1 ? ", " : "");
		}
		return s;
	}

	/** Taps the first-screen row and returns the screen it starts; the menu's screen closes. */
	private static Intent firstScreenRow(Activity a) {
		shadowOf((ListView) a.findViewById(R.id.nav_list)).performItemClick(1);
		assertTrue(a.isFinishing());
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void menuOpensAndItsFirstScreenRowOpensTheVendorsMenu() throws Exception {
		Preferences.venueId = 4;
		FoodActivity food = next(Robolectric.buildActivity(VenueActivity.class).setup().get());
		food.findViewById(R.id.action_navigation_btn).performClick();
		assertTrue(food.mSlider.isMenuOpen());
		assertEquals("My seat, Menu, Support, Sign in, Sign up", rows((ListView) food.findViewById(R.id.nav_list)));
		Intent menu = firstScreenRow(food);
		assertEquals(FoodActivity.class.getName(), menu.getComponent().getClassName());
		assertEquals(41, ((Counter) menu.getParcelableExtra("counter")).getId());

		// A screen on MenuBaseActivity, with a signed-in user; a touch on the screen closes the menu.
		GSON.fromJson("{\"id\": \"12\", \"user_type\": 2}", User.class).save(app());
		AppetizeInfoActivity info = Robolectric.buildActivity(AppetizeInfoActivity.class, food.getIntent()).setup().get();
		info.findViewById(R.id.action_navigation_btn).performClick();
		assertTrue(info.mSlider.isOpen());
		assertEquals("My seat, Menu, Payment, Account, Support, Sign out", rows((ListView) info.findViewById(R.id.nav_list)));
		long t = SystemClock.uptimeMillis();
		info.mMainView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 300, 0));
		assertFalse(info.mSlider.isOpen());
		// Account and support open their screens with the venue and vendor, on both kinds of screen.
		ListView infoRows = (ListView) info.findViewById(R.id.nav_list);
		shadowOf(infoRows).performItemClick(3);
		Intent account = shadowOf(info).getNextStartedActivity();
		assertEquals(ChangePasswordActivity.class.getName(), account.getComponent().getClassName());
		assertEquals(41, ((Counter) account.getParcelableExtra("counter")).getId());
		shadowOf(infoRows).performItemClick(4);
		Intent support = shadowOf(info).getNextStartedActivity();
		assertEquals(ContactActivity.class.getName(), support.getComponent().getClassName());
		assertEquals(41, ((Counter) support.getParcelableExtra("counter")).getId());
		FoodActivity signedIn = Robolectric.buildActivity(FoodActivity.class, food.getIntent()).setup().get();
		shadowOf((ListView) signedIn.findViewById(R.id.nav_list)).performItemClick(3);
		assertEquals(ChangePasswordActivity.class.getName(), shadowOf(signedIn).getNextStartedActivity().getComponent().getClassName());
		until(signedIn, () -> shows(signedIn, "Pizza Slice"));
		info.findViewById(R.id.action_navigation_btn).performClick();
		assertEquals(41, ((Counter) firstScreenRow(info).getParcelableExtra("counter")).getId());
	}

	@Test
	public void guestRowsOpenSupportSignInAndSignUp() throws Exception {
		Preferences.venueId = 4;
		FoodActivity food = next(Robolectric.buildActivity(VenueActivity.class).setup().get());
		food.findViewById(R.id.action_navigation_btn).performClick();
		ListView rows = (ListView) food.findViewById(R.id.nav_list);
		shadowOf(rows).performItemClick(2);
		Intent support = shadowOf(food).getNextStartedActivity();
		assertEquals(ContactActivity.class.getName(), support.getComponent().getClassName());
		assertEquals(41, ((Counter) support.getParcelableExtra("counter")).getId());
		shadowOf(rows).performItemClick(3);
		assertEquals(SigninActivity.class.getName(), shadowOf(food).getNextStartedActivity().getComponent().getClassName());
		shadowOf(rows).performItemClick(4);
		assertEquals(SignupActivity.class.getName(), shadowOf(food).getNextStartedActivity().getComponent().getClassName());
		// The menu is loaded before the test ends, so its reply reaches no later test's database.
		until(food, () -> shows(food, "Pizza Slice"));
	}

	@Test
	public void supportAndAccountOnAScreenWithoutAVendorStartNoScreen() throws Exception {
		// A host's info screen with no extras and no cart: the contact and change-password
		// screens need the venue and vendor, so these rows start nothing.
		AppetizeInfoActivity guest = Robolectric.buildActivity(AppetizeInfoActivity.class).setup().get();
		shadowOf((ListView) guest.findViewById(R.id.nav_list)).performItemClick(1);
		assertNull(shadowOf(guest).getNextStartedActivity());
		GSON.fromJson("{\"id\": \"12\", \"user_type\": 2}", User.class).save(app());
		AppetizeInfoActivity info = Robolectric.buildActivity(AppetizeInfoActivity.class).setup().get();
		ListView rows = (ListView) info.findViewById(R.id.nav_list);
		assertEquals("My seat, Payment, Account, Support, Sign out", rows(rows));
		shadowOf(rows).performItemClick(2);
		shadowOf(rows).performItemClick(3);
		assertNull(shadowOf(info).getNextStartedActivity());
	}
}
