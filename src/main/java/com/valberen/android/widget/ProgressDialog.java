package com.valberen.android.widget;

import android.app.Dialog;
import android.content.Context;

/**
 * A "please wait" dialog with a spinner and a message.
 */
public class ProgressDialog {

	/**
	 * Shows the dialog at once and returns it for the caller to dismiss; the back key leaves it
	 * open.
	 */
	public static Dialog show(Context context, String message) {
		return android.app.ProgressDialog.show(context, null, message);
	}
}
