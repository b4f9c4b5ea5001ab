package com.valberen.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valberen.android.data.CartInfo;
import com.valberen.android.data.Counter;
import com.valberen.android.data.Stadium;
import com.valberen.android.data.User;
import com.valberen.android.http.WebClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Helpers of the tests of screens a hosting app starts: the venue data the host hands in, a
 * signed-in user, and running the WebService request a screen started.
 */
public abstract class HostTestCase extends AppTestCase {

	@Before
	public void clearCart() {
		CartInfo.clearCartInfoInstance();
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** GET of a server path as the app's WebClient does it, parsed as the app parses it. */
	protected static <T> T fetch(String path, Class<T> type) throws Exception {
		final String[] body = new String[1];
		WebClient.sendRequestV3(app(), "get", path, new Bundle(), new WebClient.ResponseHandler() {
			@Override
			public void onSuccess(String response) {
				body[0] = response;
			}

			@Override
			public void onFailure(Throwable e, String response) {
				body[0] = "";
			}
		});
		waitFor(() -> body[0] != null);
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
		return gson.fromJson(body[0], type);
	}

	/** The extras a host hands to a venue screen: venue 1 and its vendor 11. */
	protected static Intent venueIntent(Class<? extends Activity> screen) throws Exception {
		return new Intent(app(), screen).putExtra("stadium", fetch("/venues/1", Stadium.class))
				.putExtra("counter", fetch("/venues/1/vendors/11", Counter.class));
	}

	/** Signs an account up through the app's User call, which stores it as the current user. */
	protected static User signUp(String email, String password) throws Exception {
		final User[] user = new User[1];
		User.registerUserWithParameters(email, password, "Ann", "", app(), new User.UserLoginResponseHandler() {
			@Override
			public void onSuccess(User u) {
				user[0] = u;
			}

			@Override
			public void onFailure(Throwable e, String content) {
				throw new AssertionError(content);
			}
		});
		waitFor(() -> user[0] != null);
		return user[0];
	}

	/** Runs the WebService request the screen started (Robolectric only records it). */
	protected static void serve(Activity screen) throws Exception {
		waitFor(() -> shadowOf(screen).peekNextStartedService() != null);
		Robolectric.buildService(WebService.class, shadowOf(screen).getNextStartedService()).create().startCommand(0, 1);
	}
}
