package com.valberen.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.valberen.android.data.Counter;
import com.valberen.android.data.Stadium;

import org.robolectric.Robolectric;

/**
 * Helpers of the tests of screens a hosting app starts: the venue data the host hands in, and
 * running the WebService request a screen started.
 */
public abstract class HostTestCase extends AppTestCase {

	/** The extras a host hands to a venue screen: venue 1 and its vendor 11. */
	protected static Intent venueIntent(Class<? extends Activity> screen) throws Exception {
		return new Intent(app(), screen).putExtra("stadium", fetch("/venues/1", Stadium.class))
				.putExtra("counter", fetch("/venues/1/vendors/11", Counter.class));
	}

	/** Runs the WebService request the screen started (Robolectric only records it). */
	protected static void serve(Activity screen) throws Exception {
		waitFor(() -> shadowOf(screen).peekNextStartedService() != null);
		Robolectric.buildService(WebService.class, shadowOf(screen).getNextStartedService()).create().startCommand(0, 1);
	}
}
