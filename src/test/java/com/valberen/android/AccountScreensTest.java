/*
 * Drives the app's account and info screens through Robolectric against the stub server. Each test
 * builds an activity, fills fields with replaceText and clicks; where the screen starts a
 * WebService request, serve runs it. Outcomes are read from toasts, alert dialogs, started
 * intents, the stored User and the default shared preferences. waitFor pumps the main looper while
 * requests finish in the background, so the checks after it see the reply applied. Tests that sign
 * up first rely on signUp storing the new account as the current user.
 */
package com.valberen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.valberen.android.data.AuthToken;
import com.valberen.android.data.User;
import com.valberen.android.widget.AccountListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The account and info screens a hosting app (or the side menu) starts. */
public class AccountScreensTest extends HostTestCase {

	/** The message of the dialog that shows an answer (not the progress dialog), which it dismisses. */
	private static String answer() throws Exception {
		// android.app.ProgressDialog is an AlertDialog subclass, so the loading dialog would match
		// too; the instanceof check waits past it for the dialog that carries the reply.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The shadow still holds the message after dismiss, so the dialog is closed before its
		// text is read.
		dialog.dismiss();
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void savedCardIsFetchedAndANewOneSaved() throws Exception {
		signUp("card@example.com", "secret1");
		ActivityController<EditPaymentProfileActivity> c = Robolectric.buildActivity(EditPaymentProfileActivity.class).setup();
		EditPaymentProfileActivity a = c.get();
		// no card yet: the fields stay empty, and no error follows the loading dialog
		AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
		serve(a);
		// The loading dialog closing marks the end of the card fetch.
		waitFor(() -> !loading.isShowing());
		// A later error dialog would become the latest one, so still seeing the same object is
		// what proves none appeared.
		assertSame(loading, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("", text(a, R.id.edit_credit_card_no));

		// a number without its expiry is no card: submit stays off, and a tap only asks for the rest
		replaceText(a, R.id.edit_credit_card_no, "4111111111111111");
		// Sixteen digits without an expiry leave submit disabled.
		assertFalse(a.findViewById(R.id.btn_submit).isEnabled());
		// performClick runs the click listener even on a disabled view, so this reaches the
		// screen's own check for required fields.
		a.findViewById(R.id.btn_submit).performClick();
		assertEquals(a.getString(R.string.appetize_all_compulsory), ShadowToast.getTextOfLatestToast());
		// Neither a loading dialog nor a request follows that refusal.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertNull(shadowOf(a).peekNextStartedService());

		// With the expiry typed the card is complete, so the same click now starts the save
		// request.
		replaceText(a, R.id.edit_expiry_date, "12/39");
		a.findViewById(R.id.btn_submit).performClick();
		serve(a);
		waitFor(() -> a.getString(R.string.appetize_credit_card_saved).equals(ShadowToast.getTextOfLatestToast()));
		// The stored user keeps the card as four X's and the last four digits: 4111111111111111
		// becomes XXXX1111.
		assertEquals("XXXX1111", new User(app()).getCreditCard());
		c.pause().stop().destroy();

		// A fresh screen starts its own fetch, which serve runs, and fills the fields from the
		// reply.
		EditPaymentProfileActivity again = Robolectric.buildActivity(EditPaymentProfileActivity.class).setup().get();
		serve(again);
		waitFor(() -> text(again, R.id.edit_credit_card_no).length() > 0);
		// Here the mask is twelve X's plus the last four, keeping the sixteen-character length of
		// the typed number, unlike the user's stored form.
		assertEquals("XXXXXXXXXXXX1111", text(again, R.id.edit_credit_card_no));
		assertEquals("12/39", text(again, R.id.edit_expiry_date));
	}

	@Test
	public void guestSavesACardUnderTheTypedEmail() throws Exception {
		// No sign-up first: the email typed into guest_email becomes the stored user's email.
		GuestEditPaymentProfileActivity a = Robolectric.buildActivity(GuestEditPaymentProfileActivity.class,
				venueIntent(GuestEditPaymentProfileActivity.class)).setup().get();
		replaceText(a, R.id.guest_email, "guest@example.com");
		replaceText(a, R.id.edit_credit_card_no, "5500000000000004");
		replaceText(a, R.id.edit_expiry_date, "01/38");
		a.findViewById(R.id.btn_submit).performClick();
		serve(a);
		waitFor(() -> a.getString(R.string.appetize_credit_card_saved).equals(ShadowToast.getTextOfLatestToast()));
		User guest = new User(app());
		// Saving as a guest leaves a stored user of type 1, while log out below waits for type 0.
		assertEquals(1, guest.getUserType());
		assertEquals("guest@example.com", guest.getEmail());
		// 5500000000000004 is masked to XXXX0004.
		assertEquals("XXXX0004", guest.getCreditCard());
	}

	@Test
	public void signInClosedWhileItsRequestIsUnderWay() throws Exception {
		// The account exists but the password typed below is wrong, so the server's answer is a
		// refusal.
		signUp("gone@example.com", "secret1");
		ActivityController<SigninActivity> c = Robolectric.buildActivity(SigninActivity.class).setup();
		replaceText(c.get(), R.id.email, "gone@example.com");
		replaceText(c.get(), R.id.password, "wrong");
		AlertDialog loading;
		// the server answers only once the screen is gone (its requests wait on it)
		synchronized (server) {
			// The click starts the request while this thread holds the server's lock, so the reply
			// cannot arrive before the screen is destroyed.
			c.get().findViewById(R.id.ctn_button).performClick();
			loading = ShadowAlertDialog.getLatestAlertDialog();
			c.pause().stop().destroy();
			// Destroying the screen has already closed its loading dialog.
			assertFalse(loading.isShowing());
		}
		// the refusal shows no error on the closed screen
		long end = System.currentTimeMillis() + 3000;
		// Pumps the main looper for up to three seconds, stopping early if any new dialog becomes
		// the latest.
		while (System.currentTimeMillis() < end && ShadowAlertDialog.getLatestAlertDialog() == loading) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertSame(loading, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void aSignInThatCannotBeStoredIsNotShownAsDone() throws Exception {
		User user = signUp("unsaved@example.com", "secret1");
		// Signing out leaves the account on the server, so the sign-in below succeeds there and
		// only storing it locally fails.
		User.signoutCurrentUser(app());
		// the preferences can no longer be written: a file stands where their folder was
		File prefs = new File(app().getDataDir(), "shared_prefs");
		// The folder's files go first because File.delete removes only an empty directory.
		for (File f : prefs.listFiles()) f.delete();
		// Both calls must succeed, or the setup did not take and the test stops here.
		assertTrue(prefs.delete() && prefs.createNewFile());

		// Opened as from checkout; the checks below show the failed store leaves it open with
		// RESULT_CANCELED.
		SigninActivity signin = Robolectric.buildActivity(SigninActivity.class, new Intent().putExtra("checkout", true)).setup().get();
		replaceText(signin, R.id.email, "unsaved@example.com");
		replaceText(signin, R.id.password, "secret1");
		signin.findViewById(R.id.ctn_button).performClick();
		assertEquals(signin.getString(R.string.appetize_error_login), answer());
		assertFalse(signin.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(signin).getResultCode());

		// the same reply at a cart screen's login receiver
		AboutActivity cart = Robolectric.buildActivity(AboutActivity.class, venueIntent(AboutActivity.class).putExtra("checkout", true)).setup().get();
		// The signed-up user, serialised with Gson, arrives as the broadcast's "response" extra.
		LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("login").putExtra("response", new Gson().toJson(user)));
		// Idling the main looper delivers the local broadcast to the cart screen's receiver.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(cart.getString(R.string.appetize_error_login), ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cart).getResultCode());
	}

	@Test
	public void changePasswordChecksTheFieldsThenShowsTheServersAnswer() throws Exception {
		signUp("pw@example.com", "secret1");
		ChangePasswordActivity a = Robolectric.buildActivity(ChangePasswordActivity.class, venueIntent(ChangePasswordActivity.class)).setup().get();
		// Verify differs from the new password, so the screen stops at the mismatch toast.
		replaceText(a, R.id.oldPswd, "secret1");
		replaceText(a, R.id.newPswd, "secret2");
		replaceText(a, R.id.verifyPswd, "secret3");
		a.findViewById(R.id.change_pswd).performClick();
		assertEquals(a.getString(R.string.appetize_pswd_not_matching), ShadowToast.getTextOfLatestToast());
		// Old password emptied while the new pair now matches: the empty field is reported as too
		// short.
		replaceText(a, R.id.oldPswd, "");
		replaceText(a, R.id.verifyPswd, "secret2");
		a.findViewById(R.id.change_pswd).performClick();
		assertEquals(a.getString(R.string.appetize_short_pswd), ShadowToast.getTextOfLatestToast());
		// Neither refusal reached the server: no request was started.
		assertNull(shadowOf(a).peekNextStartedService());

		replaceText(a, R.id.oldPswd, "wrong");
		a.findViewById(R.id.change_pswd).performClick();
		serve(a);
		// The server's own reason is shown in the answer dialog word for word.
		assertEquals("The current password is wrong", answer());

		replaceText(a, R.id.oldPswd, "secret1");
		a.findViewById(R.id.change_pswd).performClick();
		serve(a);
		waitFor(() -> a.getString(R.string.appetize_pswd_changed).equals(ShadowToast.getTextOfLatestToast()));
		// Success clears the new password field.
		assertEquals("", text(a, R.id.newPswd));
	}

	@Test
	public void aboutShowsTheServersText() throws Exception {
		AboutActivity a = Robolectric.buildActivity(AboutActivity.class, venueIntent(AboutActivity.class)).setup().get();
		// The text arrives from the server after setup, so the test waits for it to fill.
		waitFor(() -> text(a, R.id.text).length() > 0);
		// The text itself is the failure message, to show what arrived instead.
		assertTrue(text(a, R.id.text), text(a, R.id.text).startsWith("Order food, drinks and merchandise"));
	}

	@Test
	public void contactButtonsCallTextTweetAndMail() throws Exception {
		ContactActivity a = Robolectric.buildActivity(ContactActivity.class, venueIntent(ContactActivity.class)).setup().get();
		a.findViewById(R.id.btn_call).performClick();
		// Each button starts an activity without any server call, so the intents are read straight
		// off the shadow.
		Intent call = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, call.getAction());
		assertEquals("tel:5550100", call.getDataString());

		a.findViewById(R.id.btn_text).performClick();
		Intent sms = shadowOf(a).getNextStartedActivity();
		assertEquals("sms:5550101", sms.getDataString());
		assertEquals(a.getString(R.string.appetize_contact_body), sms.getStringExtra("sms_body"));

		a.findViewById(R.id.btn_tweet).performClick();
		Intent tweet = shadowOf(a).getNextStartedActivity();
		// The tweet goes to the named app's package directly, with text beginning with an @
		// handle.
		assertEquals("com.twitter.android", tweet.getComponent().getPackageName());
		assertTrue(tweet.getStringExtra(Intent.EXTRA_TEXT).startsWith("@"));

		a.findViewById(R.id.btn_email).performClick();
		// Mail goes through a chooser, which wraps the ACTION_SEND intent in EXTRA_INTENT.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(1, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
	}

	@Test
	public void logOutGetsAGuestTokenAndClearsTheUser() throws Exception {
		signUp("out@example.com", "secret1");
		AboutActivity cartScreen = Robolectric.buildActivity(AboutActivity.class, venueIntent(AboutActivity.class)).setup().get();
		// the side menu's log out row for a signed-in user with a venue (MenuCartBaseActivity)
		cartScreen.findViewById(R.id.action_navigation_btn).performClick();
		// Position 5 on this menu; on the menu without a venue below, the same row is at position
		// 4.
		shadowOf((ListView) cartScreen.findViewById(R.id.nav_list)).performItemClick(5);
		// Type 0 is the signed-out state the log out leaves.
		waitFor(() -> new User(app()).getUserType() == 0);
		// Log out fetches and stores a new guest token flagged by is_guest_token.
		String token = PreferenceManager.getDefaultSharedPreferences(app()).getString("api_key", null);
		assertTrue(token != null && token.length() > 0);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("is_guest_token", false));
		// the stored token reads back as the server gave it, for a day; an expiry of another form counts as expired
		AuthToken guest = new AuthToken(app());
		assertEquals(token, guest.getAuthToken());
		assertEquals(PreferenceManager.getDefaultSharedPreferences(app()).getString("expiry", null), guest.getExpiry());
		assertTrue(guest.isValid());
		assertFalse(new AuthToken(token, "2039-12-31T00:00:00Z", true).isValid());
		// The open screen's own current user also reads as signed out.
		assertEquals(0, cartScreen.getCurrentUser().getUserType());

		// A second account signs in, so log out runs again from a signed-in state.
		signUp("out2@example.com", "secret1");
		AppetizeInfoActivity menuScreen = Robolectric.buildActivity(AppetizeInfoActivity.class).setup().get();
		// the same row without a venue (MenuBaseActivity)
		menuScreen.findViewById(R.id.action_navigation_btn).performClick();
		shadowOf((ListView) menuScreen.findViewById(R.id.nav_list)).performItemClick(4);
		waitFor(() -> new User(app()).getUserType() == 0);
		// The second log out stores a different token from the first.
		assertFalse(token.equals(PreferenceManager.getDefaultSharedPreferences(app()).getString("api_key", null)));
	}

	@Test
	public void accountRowsShowTheIndicatorOnAllButTheFirst() {
		AccountListAdapter rows = new AccountListAdapter(app());
		ListView parent = new ListView(app());
		// Row 0 hides the indicator.
		View first = rows.getView(0, null, parent);
		assertEquals(View.GONE, first.findViewById(R.id.list_indicator).getVisibility());
		// Handing row 0's view back as convertView shows the adapter sets the visibility each time
		// rather than keeping what the reused view had.
		View reused = rows.getView(1, first, parent);
		assertEquals(View.VISIBLE, reused.findViewById(R.id.list_indicator).getVisibility());
	}
}
