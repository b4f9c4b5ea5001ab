package com.valberen.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.valberen.android.R;

public class TextInputDialog {
	
	/**
	 * The input field starts empty.
	 */
	public static void showDialog(Context context, String msg, final OnClickListenerWithStringValue yesClickListener, DialogInterface.OnCancelListener cancelListener) {
		showDialog(context, msg, yesClickListener, cancelListener, "");		
	}
	
	/**
	 * 
	 * @param context
	 * @param msg - dialog message content
	 * @param yesClickListener - input listener with onClick method override. receives textinput value as String 3rd arg in method. 
	 * @param cancelListener - on cancel invoked if they click cancel button.
	 * @param initialStringValue - text the input field starts with
	 * 
	 */
	public static void showDialog(Context context, String msg, final OnClickListenerWithStringValue yesClickListener, DialogInterface.OnCancelListener cancelListener, String initialStringValue) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setIcon(android.R.drawable.ic_dialog_alert);

		// Set an EditText view to get user input 
		final EditText input = new EditText(context);
		// The phone input type shows a dial-pad style keyboard. The text is passed on unchecked
		// and may be empty.
		input.setInputType(InputType.TYPE_CLASS_PHONE);
		input.setText(initialStringValue);
		
		builder.setView(input);
		
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.appetize_btn_submit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				yesClickListener.onClick(dialog, whichButton, input.getText().toString());						
			}
		});
		builder.setNegativeButton(R.string.appetize_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// cancel() is used rather than dismiss() so that cancelListener also runs for this
				// button, as it does for the back key.
				dialog.cancel();
			}
		});
		builder.setOnCancelListener(cancelListener);

		builder.show();
	}
	
	public interface OnClickListenerWithStringValue {
		void onClick(DialogInterface dialog, int whichButton, String stringValue);
	}
}
