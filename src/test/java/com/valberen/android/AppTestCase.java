package com.valberen.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.valberen.android.data.CartInfo;
import com.valberen.android.data.DatabaseHelper;
import com.valberen.android.data.MyInteger;
import com.valberen.android.data.User;
import com.valberen.android.http.WebClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Base of the tests that run the app against the stub server: one server per sandbox, the server
 * address setting pointed at it, and the app's process-wide state (Preferences, the database
 * helper, the local broadcast manager, the cart) fresh for each test; and the helpers the tests share.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	/** Reads the server's replies as the app does: its date format, and Item's is_alcohol as a MyInteger. */
	protected static final Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss")
			.registerTypeAdapter(MyInteger.class, (JsonDeserializer<MyInteger>) (json, t, c) -> new MyInteger(json.getAsInt())).create();

	protected static StubServer server;
	private static int port;
	private static final Map<Field, Object> DEFAULTS = new HashMap<Field, Object>();

	@Before
	public void startServer() throws Exception {
		if (server == null) {
			server = new StubServer();
			port = server.start(0);
			for (Field f : Preferences.class.getFields()) {
				if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
					DEFAULTS.put(f, f.get(null));
				}
			}
		}
		for (Map.Entry<Field, Object> e : DEFAULTS.entrySet()) {
			e.getKey().set(null, e.getValue());
		}
		Preferences.serverAddress = "https://localhost:" + port;
		setStatic(LocalBroadcastManager.class, "mInstance", null);
		// The application's onTerminate, after the last test, made a helper on that test's files.
		setStatic(DatabaseHelper.class, "mInstance", null);
		// The cart singleton holds the database of the test that made it; a test may have set a host's login screen.
		CartInfo.clearCartInfoInstance();
		CartSlider.loginProxy = null;
	}

	@After
	public void closeDatabase() throws Exception {
		DatabaseHelper.getInstance(app()).close();
		setStatic(DatabaseHelper.class, "mInstance", null);
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper until the condition holds, while requests go on in the background. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** GET of a server path as the app's WebClient does it: the body of the reply; a refusal fails the test. */
	protected static String get(String path) throws Exception {
		final String[] reply = new String[2];
		WebClient.sendRequestV3(app(), "get", path, new Bundle(), new WebClient.ResponseHandler() {
			@Override
			public void onSuccess(String response) {
				reply[0] = response;
			}

			@Override
			public void onFailure(Throwable e, String content) {
				reply[1] = String.valueOf(content);
			}
		});
		waitFor(() -> reply[0] != null || reply[1] != null);
		assertTrue(reply[1], reply[0] != null);
		return reply[0];
	}

	/** GET of a server path, parsed as the app parses it. */
	protected static <T> T fetch(String path, Class<T> type) throws Exception {
		return GSON.fromJson(get(path), type);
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
}
