package com.valberen.android;

import android.app.Activity;
import android.content.Intent;

import com.valberen.android.data.Counter;
import com.valberen.android.data.Stadium;

/**
 * The tests of screens a hosting app starts, with the venue data the host hands in.
 */
public abstract class HostTestCase extends ScreenTestCase {

	/** The extras a host hands to a venue screen: venue 1 and its vendor 11. */
	protected static Intent venueIntent(Class<? extends Activity> screen) throws Exception {
		return new Intent(app(), screen).putExtra("stadium", fetch("/venues/1", Stadium.class))
				.putExtra("counter", fetch("/venues/1/vendors/11", Counter.class));
	}
}
