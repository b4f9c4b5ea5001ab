/*
 * Hooks to lay out an activity with outside navigation and to handle its menu item taps;
 * Serializable, so it can travel as an intent extra.
 */
package com.valberen.android;

import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import java.io.Serializable;

public interface MenuProxy extends Serializable
{
   public static final String INTENT_PROXY_PARAM = "INTENT_PROXY_PARAM";

   void setContentViewWithNavigation(ActionBarActivity activity, int layoutId);
   
   boolean handleOptionsItemSelected(ActionBarActivity activity, MenuItem item);
}
