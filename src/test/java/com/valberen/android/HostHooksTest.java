/*
 * Checks the static hooks that a hosting app sets on the library's screens.
 * VenueActivity.menuProxy handles layout and menu items, MenuBaseActivity.actionBarProxy sets the
 * title font and size, MenuBaseActivity.onBackPressProxy receives the close button, and
 * CartSlider.loginProxy replaces the sign-in screen. Each test installs hooks, drives screens as a
 * user would, and reads what the hooks recorded in the shared calls list or which intents the
 * screens started. The hooks are static, so noHooks clears calls and the first three hooks after
 * every test, to keep one test's host from reaching the next.
 */
package com.valberen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/** The hooks a hosting app sets, called as the screens call them. */
public class HostHooksTest extends HostTestCase {

	/**
	 * Static so that HostMenu, a static class, can write to it; entries keep call order, such as
	 * "layout <id>" followed by "item <id>".
	 */
	private static final List<String> calls = new ArrayList<String>();

	/** A host's navigation: it puts the screen's layout in place itself. */
	static class HostMenu implements MenuProxy {
		/**
		 * Records the call and then sets the layout itself, since with this hook installed the
		 * host puts the layout in place.
		 */
		public void setContentViewWithNavigation(ActionBarActivity activity, int layoutId) {
			calls.add("layout " + layoutId);
			activity.setContentView(layoutId);
		}

		public boolean handleOptionsItemSelected(ActionBarActivity activity, MenuItem item) {
			calls.add("item " + item.getItemId());
			// Returning true reports the item as handled, and onOptionsItemSelected passes that
			// result back.
			return true;
		}
	}

	/** A host's own sign-in screen. */
	public static class HostLoginActivity extends Activity {
	}

	@After
	public void noHooks() {
		calls.clear();
		VenueActivity.menuProxy = null;
		MenuBaseActivity.actionBarProxy = null;
		MenuBaseActivity.onBackPressProxy = null;
	}

	private static float sp(Activity a, float size) {
		// Converts sp to pixels with the screen's metrics, the unit that getTextSize reports, so
		// 24 here matches setActionBarTitleFontSize(24).
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, a.getResources().getDisplayMetrics());
	}

	@Test
	public void menuProxyLaysOutTheStartAndHandlesItsMenuItems() throws Exception {
		HostMenu menu = new HostMenu();
		VenueActivity.menuProxy = menu;
		// Built without an intent; the proxy alone lays out the screen, so the first recorded call
		// is the loading layout.
		VenueActivity a = Robolectric.buildActivity(VenueActivity.class).setup().get();
		assertEquals("layout " + R.layout.appetize_venue_loading_activity, calls.get(0));
		assertTrue(a.getSupportActionBar().isShowing());
		// With the host's action bar showing, the screen's own actionbar view is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.actionbar).getVisibility());
		assertTrue(a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
		assertEquals("item " + android.R.id.home, calls.get(1));

		// The venue screen starts the level screen only after loading, and hands the same proxy
		// instance on in its intent.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		Intent level = shadowOf(a).getNextStartedActivity();
		assertEquals(LevelActivity.class.getName(), level.getComponent().getClassName());
		assertSame(menu, level.getSerializableExtra(MenuProxy.INTENT_PROXY_PARAM));

		// The proxy goes on from the level through the seat screen to the vendor chooser.
		LevelActivity levels = Robolectric.buildActivity(LevelActivity.class, level).setup().get();
		// Each continue button is enabled only once its screen's data has loaded.
		until(levels, () -> levels.findViewById(R.id.continueBtn).isEnabled());
		levels.findViewById(R.id.continueBtn).performClick();
		SectionSeatRowActivity seats = next(levels);
		until(seats, () -> seats.findViewById(R.id.continueBtn).isEnabled());
		seats.findViewById(R.id.continueBtn).performClick();
		assertTrue(next(seats) instanceof VendorTypeChooser);
		// Checked with contains rather than an index, since several layouts have been recorded by
		// now.
		assertTrue(calls.contains("layout " + R.layout.appetize_vendor_type_chooser));
	}

	@Test
	public void actionBarProxySizesTheTitleAndTheBackProxyGetsTheCloseButton() throws Exception {
		final List<Activity> backs = new ArrayList<Activity>();
		// The lambda receives the screen's settings object; the font name and the size of 24 apply
		// to the screens built below.
		MenuBaseActivity.actionBarProxy = settings -> {
			settings.setActionBarTitleFontFromAssets("HostTitle.ttf");
			settings.setActionBarTitleFontSize(24);
		};
		ChaseTermsOfServiceActivity plain = Robolectric.buildActivity(ChaseTermsOfServiceActivity.class).setup().get();
		assertEquals(sp(plain, 24), ((TextView) plain.findViewById(R.id.appetize_actionbar_title)).getTextSize(), 0.01);
		// a font the app's assets lack leaves the title as it was
		assertNull(plain.getActionBarFont());

		// The back proxy only records the activity; the screen still finishes itself afterwards,
		// as isFinishing shows.
		MenuBaseActivity.onBackPressProxy = activity -> backs.add(activity);
		EditPaymentProfileActivity card = Robolectric.buildActivity(EditPaymentProfileActivity.class).setup().get();
		// The close button sits in the action bar's custom view and takes the same 24 sp size as
		// the title.
		TextView close = (TextView) card.getSupportActionBar().getCustomView().findViewById(R.id.close);
		assertEquals(sp(card, 24), close.getTextSize(), 0.01);
		close.performClick();
		assertSame(card, backs.get(0));
		assertTrue(card.isFinishing());
	}

	@Test
	public void loginProxyReplacesTheSignInScreen() throws Exception {
		Bundle hostExtras = new Bundle();
		hostExtras.putString("host_flow", "season_ticket");
		// The host's activity class and extras replace the library's sign-in screen for the About
		// screen's login button below.
		LoginProxy login = new LoginProxy();
		login.setLoginActivity(HostLoginActivity.class, hostExtras);
		CartSlider.loginProxy = login;
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class, venueIntent(AboutActivity.class)).setup().get();
		a.findViewById(R.id.btn_login).performClick();
		// The host screen is started for a result with request code 3; it carries the host's
		// extras and no "checkout" extra.
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(HostLoginActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(3, started.requestCode);
		assertEquals("season_ticket", started.intent.getStringExtra("host_flow"));
		assertFalse(started.intent.hasExtra("checkout"));
	}
}
