/*
 * Serializable hook that takes over back handling for a given activity.
 */
package com.valberen.android;

import android.app.Activity;

import java.io.Serializable;

public interface OnBackPressProxy extends Serializable
{
	public static final String ON_BACK_PROXY_INTENT = "on_back_proxy_intent";
	
	void OnBackPress(Activity activity); 
}
