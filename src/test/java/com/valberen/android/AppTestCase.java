package com.valberen.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.valberen.android.data.CartInfo;
import com.valberen.android.data.DatabaseHelper;
import com.valberen.android.data.DbAdapter;
import com.valberen.android.data.MyInteger;
import com.valberen.android.data.User;
import com.valberen.android.http.WebClient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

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

	protected static DbAdapter db() {
		return new DbAdapter(app());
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

	/** A started HTTPS server on this machine with the stub server's key pair, which the app trusts, answering with the handler. */
	protected static HttpsServer httpsServer(HttpHandler handler) throws Exception {
		char[] password = "changeit".toCharArray();
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(new File("target/stub-server.jks"), password), password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(ssl));
		s.createContext("/", handler);
		s.start();
		return s;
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

	/** Runs a WebService request as the system does (Robolectric only records it). */
	protected static void runService(Intent request) {
		Robolectric.buildService(WebService.class, request).create().startCommand(0, 1);
	}

	/** Runs the WebService request the screen started, once it has started one. */
	protected static void serve(Activity screen) throws Exception {
		waitFor(() -> shadowOf(screen).peekNextStartedService() != null);
		runService(shadowOf(screen).getNextStartedService());
	}

	/** The intent of the screen the activity starts next, once it has started one (the screen is not created). */
	protected static Intent nextIntent(Activity a) throws Exception {
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	/** Types the text key by key after what the field holds, so that its watchers format it as a user types. */
	protected static void type(Activity a, int id, String text) {
		EditText field = (EditText) a.findViewById(id);
		for (char c : text.toCharArray()) field.append(String.valueOf(c));
	}

	/** Replaces the field's text at once (an empty text clears it). */
	protected static void replaceText(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The text of the TextView (or Button) with that id under v. */
	protected static String text(View v, int id) {
		return ((TextView) find(v, id)).getText().toString();
	}

	protected static boolean shown(Activity a, int id) {
		return find(a.getWindow().getDecorView(), id).getVisibility() == View.VISIBLE;
	}

	/** The screen's view with that id, past the side menu's rows, which reuse some ids (seat). */
	private static View find(View v, int id) {
		if (v.getId() == id) return v;
		if (!(v instanceof ViewGroup) || v.getId() == R.id.nav_list) return null;
		for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), id);
			if (found != null) return found;
		}
		return null;
	}

	/** The latest alert dialog; fails when none has been shown. */
	protected static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		return d;
	}

	protected static String dialogMessage() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/** Checks the cart out with a typed card as the payment screens do: "ok", or the server's reason for refusing. */
	protected static String placeOrder(Context context, CartInfo cart, String card, String expiry) throws Exception {
		final String[] outcome = new String[1];
		cart.checkout(context, card, expiry, new CartInfo.CartResponseHandler() {
			@Override
			public void onSuccess() {
				outcome[0] = "ok";
			}

			@Override
			public void onFailure(Throwable e, String serverMessage) {
				outcome[0] = serverMessage;
			}
		});
		waitFor(() -> outcome[0] != null);
		return outcome[0];
	}

	/** The last order the stub server recorded. */
	protected static JsonObject lastOrder() {
		List<JsonObject> orders = server.orders();
		return orders.get(orders.size() - 1);
	}
}
