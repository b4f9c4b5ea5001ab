package com.valberen.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.valberen.android.R;

public class ErrorDialog {

	/**
	 * An error alert with a retry button, which calls retry, and a cancel button, which calls
	 * cancel when given. Either button closes the dialog.
	 */
	public static void showErrorDialog(Context context, String message, DialogInterface.OnClickListener retry,
			DialogInterface.OnClickListener cancel) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.appetize_error)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(message)
				.setPositiveButton(R.string.appetize_retry, retry)
				.setNegativeButton(R.string.appetize_cancel, cancel)
				.show();
	}

	/**
	 * An alert with one OK button, which calls ok.
	 */
	public static void showOkDialog(Context context, CharSequence title, String message,
			DialogInterface.OnClickListener ok) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.appetize_okay, ok)
				.show();
	}
}
