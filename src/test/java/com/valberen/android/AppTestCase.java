package com.valberen.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.valberen.android.data.DatabaseHelper;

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
 * helper, the local broadcast manager) fresh for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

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
	}

	@After
	public void closeDatabase() throws Exception {
		DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).close();
		setStatic(DatabaseHelper.class, "mInstance", null);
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
}
