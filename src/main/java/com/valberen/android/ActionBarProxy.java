/*
 * Lets a component configure an action bar through the settings passed in.
 */
package com.valberen.android;

public interface ActionBarProxy {
    void setupActionBar(ActionBarSettings actionBar);
}
