/*
 * Builds one AlertDialog up front, in the constructor via init, from an inflated meal-deal layout
 * with OK and Cancel buttons wired to the two listeners passed in. show and dismiss only forward
 * to that dialog, and touching outside it cancels it.
 */
package com.valberen.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;

public class ChaseMealDialog {

	private Context mContext;
	private AlertDialog mAlertDialog;
	private View mRootView;
	private String mPreviousSelectedFoodType;
	
	private DialogInterface.OnClickListener	mOnProceedClickListener;
	private DialogInterface.OnClickListener mOnCancelClickListener;
	
	protected ChaseMealDialog(Context context, DialogInterface.OnClickListener proceedOnClickListener, DialogInterface.OnClickListener cancelOnClickListener) {
		this.mContext = context;
		this.mOnProceedClickListener = proceedOnClickListener;
		this.mOnCancelClickListener = cancelOnClickListener;
		// init must run after both listeners are stored, because the builder takes them when the
		// dialog is built.
		init();
	}
	
	public void dismiss() {
		if (mAlertDialog != null) {
			mAlertDialog.dismiss();
		}
	}
	
	public void show() {
		if (mAlertDialog != null) {
			mAlertDialog.show();
		}
	}
	
	/**
	 * Each call builds a new dialog and replaces mAlertDialog, so a later show uses the newest
	 * one.
	 */
	public void init() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.appetize_chase_meal_dialog, null);
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext)
												.setTitle(R.string.appetize_chase_meal_deal)
												.setPositiveButton("OK", mOnProceedClickListener)
												.setNegativeButton("Cancel", mOnCancelClickListener)
												.setView(view);

		mAlertDialog = dialogBuilder.create();
		mAlertDialog.setCanceledOnTouchOutside(true);
	}

}
