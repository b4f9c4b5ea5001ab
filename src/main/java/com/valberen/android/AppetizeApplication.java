/*
 * Closes the shared database helper when the application terminates, before the framework's own
 * teardown.
 */
package com.valberen.android;

import android.app.Application;

import com.valberen.android.data.DatabaseHelper;

public class AppetizeApplication extends Application {

  @Override
  public void onTerminate() {
    DatabaseHelper.getInstance(this).close();
    super.onTerminate();
  }
}
