package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics library (not available to this build): the two session calls
 * the app makes, which record and send nothing.
 */
public final class FlurryAgent {

	private FlurryAgent() {
	}

	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
