/*
 * Drives checkout from the cart panel of vendor 11 through sign-in, sign-up, a card payment while
 * signed in, a repeat order with the saved card, and a guest payment. Each test checks the order
 * the stub server received and what the app keeps afterwards. loginAndReturn is the shared tail of
 * the two login tests: it hands the finished login screen's result back to the cart, answers the
 * phone prompt and returns the payment intent. The static CartSlider.loginProxy decides whether
 * the login button opens a host screen or the app's own sign-in; the first test sets it and then
 * clears it.
 */
package com.valberen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.valberen.android.data.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Checkout from the cart panel: signing in or up on the way, signed in with a card, and as a guest. */
public class CheckoutTest extends CartTestCase {

	/** A host app's own login screen. */
	public static class HostLogin extends Activity {
	}

	/** The cart gets the login screen's result and, on RESULT_OK, goes on with the checkout. */
	private static Intent loginAndReturn(ActivityController<FoodActivity> cart, IntentForResult login, Activity screen) throws Exception {
		// The login screen finishes on success, so the test waits for that before reading its
		// result code.
		waitFor(screen::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// The result is delivered under the cart's original request intent, and the resume lets
		// the cart react: its button reads Logout and the phone prompt appears.
		shadowOf(cart.get()).receiveResult(login.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		cart.resume();
		assertEquals("Logout", text(cart.get(), R.id.btn_login));
		answerPhone("5550123");
		return nextIntent(cart.get());
	}

	@Test
	public void signInDuringCheckoutGoesOnToPayment() throws Exception {
		load(1, 11);
		// An account is created and signed out, so the later sign-in has a real user to match.
		signUp("sam@example.com", "secret");
		User.signoutCurrentUser(app());
		ActivityController<FoodActivity> cart = openCart(() -> addRow(1102));
		FoodActivity a = cart.get();

		LoginProxy proxy = new LoginProxy();
		Bundle hostExtras = new Bundle();
		hostExtras.putString("from", "cart");
		// The proxy carries the host screen class and its extras; once it is set on the static,
		// the login button starts that screen.
		proxy.setLoginActivity(HostLogin.class, hostExtras);
		CartSlider.loginProxy = proxy;
		a.findViewById(R.id.btn_login).performClick();
		IntentForResult host = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(HostLogin.class.getName(), host.intent.getComponent().getClassName());
		// Request code 3 is used for the host screen and the built-in sign-in alike.
		assertEquals(3, host.requestCode);
		assertEquals("cart", host.intent.getStringExtra("from"));

		// Clearing the static makes the button fall back to the app's own sign-in screen.
		CartSlider.loginProxy = null;
		a.findViewById(R.id.btn_login).performClick();
		IntentForResult login = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(3, login.requestCode);
		cart.pause();
		SigninActivity signin = Robolectric.buildActivity(SigninActivity.class, login.intent).setup().get();
		type(signin, R.id.email, "sam@example.com");
		type(signin, R.id.password, "wrong");
		signin.findViewById(R.id.ctn_button).performClick();
		// A wrong password brings the server's refusal as a dialog, and the right one then signs
		// in.
		waitFor(() -> dialogMessage().equals("Wrong email or password"));
		replaceText(signin, R.id.password, "secret");
		signin.findViewById(R.id.ctn_button).performClick();

		Intent pay = loginAndReturn(cart, login, signin);
		assertEquals(EditPaymentProfileActivity.class.getName(), pay.getComponent().getClassName());
		// The payment screen opens in checkout mode, and exactly one toast was shown on the way.
		assertTrue(pay.getBooleanExtra("checkout", false));
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void signUpDuringCheckoutGoesOnToPayment() throws Exception {
		load(1, 11);
		ActivityController<FoodActivity> cart = openCart(() -> addRow(1102));
		cart.get().findViewById(R.id.btn_login).performClick();
		IntentForResult login = shadowOf(cart.get()).getNextStartedActivityForResult();
		cart.pause();
		ActivityController<SigninActivity> signin = Robolectric.buildActivity(SigninActivity.class, login.intent).setup();
		signin.get().findViewById(R.id.create_account_btn).performClick();
		// The create-account button starts sign-up for a result from sign-in, which is paused
		// while sign-up runs.
		IntentForResult create = shadowOf(signin.get()).getNextStartedActivityForResult();
		signin.pause();
		SignupActivity signup = Robolectric.buildActivity(SignupActivity.class, create.intent).setup().get();
		type(signup, R.id.fullname, "Una");
		type(signup, R.id.email, "una@example.com");
		type(signup, R.id.password, "secret");
		signup.findViewById(R.id.ctn_button).performClick();
		waitFor(signup::isFinishing);
		// The sign-up result reaches sign-in with no data; sign-in then finishes, and
		// loginAndReturn carries on as for a sign-in.
		shadowOf(signin.get()).receiveResult(create.intent, shadowOf(signup).getResultCode(), null);

		Intent pay = loginAndReturn(cart, login, signin.get());
		assertEquals(EditPaymentProfileActivity.class.getName(), pay.getComponent().getClassName());
		// A signed-up user is stored with user type 2.
		assertEquals(2, new User(app()).getUserType());
	}

	@Test
	public void signedInCheckoutWithATypedCardThenTheSavedOne() throws Exception {
		load(1, 11);
		User ann = signUp("ann@example.com", "secret");
		ActivityController<FoodActivity> cart = openCart(() -> {
			addRow(1101, 11012);
			addRow(1102);
		});
		FoodActivity a = cart.get();
		// When signed in, the panel shows the user's email and uses the extended checkout button.
		assertEquals("ann@example.com", text(a, R.id.extended_checkout_user_email));
		a.findViewById(R.id.extended_btn_checkout).performClick();
		answerPhone("5550199");
		EditPaymentProfileActivity pay = Robolectric.buildActivity(EditPaymentProfileActivity.class, nextIntent(a)).setup().get();
		// 17.00 + tip 2.55 + tax 1.44 + fee 1.00 = 21.99, matching the panel.
		assertEquals("$21.99", text(pay, R.id.appetize_credit_card_total_value_text_view));
		type(pay, R.id.edit_credit_card_no, "4011351111111111");
		type(pay, R.id.edit_expiry_date, "1230");
		// The card field groups digits in fours while typing, and for this number the card image
		// is shown.
		assertEquals("4011 3511 1111 1111", text(pay, R.id.edit_credit_card_no));
		assertTrue(shown(pay, R.id.appetize_chase_img));
		pay.findViewById(R.id.btn_submit).performClick();

		assertEquals(ConfirmationActivity.class.getName(), nextIntent(pay).getComponent().getClassName());
		// The order the stub server received carries the user id, the phone and a tip of 2.55,
		// which is 15 % of 17.00.
		JsonObject order = lastOrder();
		assertEquals(ann.getId(), order.get("user_id").getAsString());
		assertEquals("5550199", order.get("mobile").getAsString());
		assertEquals("2.55", order.get("tip").getAsString());
		User saved = new User(app());
		// Only the masked last four digits are kept, with the card-holder flag, and the cart is
		// emptied after the order.
		assertEquals("XXXX1111", saved.getCreditCard());
		assertTrue(saved.isChaseCardHolder());
		assertEquals(0, db().getTotalCount(counter.getId()));

		// back on the menu for a second order, paid with the saved card
		cart.pause().resume();
		// Pausing and resuming reloads the now empty cart before Water is added.
		a.mOnChangeListener.onChange(true, addRow(1105));
		a.findViewById(R.id.extended_btn_checkout).performClick();
		answerPhone("5550199");
		// With a saved card, checkout asks to use it, and confirming goes straight to confirmation
		// without a payment screen.
		assertEquals("Pay with your saved card ending in XXXX1111?", dialogMessage());
		dialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(ConfirmationActivity.class.getName(), nextIntent(a).getComponent().getClassName());
		// The new order holds only Water, so the first order's rows did not carry over.
		assertEquals("Water", lastOrder().getAsJsonArray("items").get(0).getAsJsonObject().getAsJsonObject("item").get("name").getAsString());
		assertEquals("1111", lastOrder().get("card_number_last_four").getAsString());
	}

	@Test
	public void guestCheckoutWithEmailAndCard() throws Exception {
		load(1, 11);
		FoodActivity a = openCart(() -> addRow(1102)).get();
		// Without a user the plain checkout button is used, and an empty phone still leads on to
		// the guest payment screen.
		a.findViewById(R.id.btn_checkout).performClick();
		answerPhone("");
		Intent pay = nextIntent(a);
		assertEquals(GuestEditPaymentProfileActivity.class.getName(), pay.getComponent().getClassName());
		GuestEditPaymentProfileActivity guest = Robolectric.buildActivity(GuestEditPaymentProfileActivity.class, pay).setup().get();
		type(guest, R.id.guest_email, "gus@example.com");
		type(guest, R.id.edit_credit_card_no, "4111111111111111");
		type(guest, R.id.edit_expiry_date, "1230");
		guest.findViewById(R.id.btn_submit).performClick();

		assertEquals(ConfirmationActivity.class.getName(), nextIntent(guest).getComponent().getClassName());
		// The guest order still carries a user id, and the email is kept for a later sign-up.
		assertFalse(lastOrder().get("user_id").isJsonNull());
		assertEquals("gus@example.com", User.storedLoginForSignup(app()));
		// the guest is forgotten once the order is placed
		assertEquals(0, new User(app()).getUserType());
	}

	@Test
	public void paymentRefusesAnEmptyEmailAndShowsTheServersReason() throws Exception {
		load(1, 11);
		FoodActivity a = openCart(() -> addRow(1102)).get();
		// The guest payment screen is opened directly, with the cart's extras and the checkout
		// flag.
		Intent pay = new Intent(a, GuestEditPaymentProfileActivity.class).putExtras(a.getIntent()).putExtra("checkout", true);
		GuestEditPaymentProfileActivity guest = Robolectric.buildActivity(GuestEditPaymentProfileActivity.class, pay).setup().get();
		// The empty email is refused at once, with no wait for the server.
		guest.findViewById(R.id.btn_submit).performClick();
		assertEquals("Email field cannot be empty.", dialogMessage());

		type(guest, R.id.guest_email, "nocard@example.com");
		guest.findViewById(R.id.btn_submit).performClick();
		// With no card the refusal comes from the server, so the test waits for it, as it does for
		// the expired 0120 date below.
		waitFor(() -> dialogMessage().equals("Please enter a card to pay with"));

		type(guest, R.id.edit_credit_card_no, "4111111111111111");
		type(guest, R.id.edit_expiry_date, "0120");
		guest.findViewById(R.id.btn_submit).performClick();
		waitFor(() -> dialogMessage().equals("This card has expired"));
		// After the refusals the cart row is still there.
		assertEquals(1, db().getTotalCount(counter.getId()));
	}
}
