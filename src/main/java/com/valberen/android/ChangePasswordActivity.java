/*
 * Lets the current user change their password. The button handler checks the three fields locally,
 * and if they pass, changePassword starts WebService with the old and new password and puts the
 * spinner in place of the form. The reply comes back as a local broadcast with action
 * "change_password". mReceiver hides the spinner, then shows either an error dialog, or a toast
 * and cleared fields on success. The receiver is registered in onResume and unregistered in
 * onPause, so a reply that arrives while the screen is paused is not handled here.
 */
package com.valberen.android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.valberen.android.data.AuthToken;
import com.valberen.android.data.Success;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;

public class ChangePasswordActivity extends MenuCartBaseActivity {
	private ProgressBar mSpinner;
	private LocalBroadcastManager mBroadcastManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());

		setContentView(R.layout.appetize_change_password);
		mSpinner = (ProgressBar)findViewById(R.id.spinner);

		findViewById(R.id.change_pswd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				// Do change password
				String oldPswd = ((EditText)findViewById(R.id.oldPswd)).getText().toString();
				String newPswd = ((EditText)findViewById(R.id.newPswd)).getText().toString();
				String verifyPswd = ((EditText)findViewById(R.id.verifyPswd)).getText().toString();
				
				// Any failed check shows exactly one toast, and a mismatch wins. New "abc" with
				// verify "abd" gives the not-matching message. An empty new password with an empty
				// verify field counts as matching, so it gives the short-password message.
				if(TextUtils.isEmpty(newPswd) || TextUtils.isEmpty(oldPswd) || TextUtils.isEmpty(oldPswd) || !TextUtils.equals(newPswd, verifyPswd)) {
					if (!TextUtils.equals(newPswd, verifyPswd)) {
						Toast.makeText(getApplicationContext(), R.string.appetize_pswd_not_matching, Toast.LENGTH_SHORT).show();
					}else{
						Toast.makeText(getApplicationContext(), R.string.appetize_short_pswd, Toast.LENGTH_SHORT).show();
					}					
				}else{
					changePassword(oldPswd, newPswd);
				}
			}
		});
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		mAuthToken = new AuthToken(getApplicationContext());
		IntentFilter filter = new IntentFilter();
		filter.addAction("change_password");
		// The filter action is the same string changePassword sends as requestType. This
		// registration is undone in onPause, so each resume and pause pair adds and removes it
		// once.
		mBroadcastManager.registerReceiver(mReceiver, filter);
		
		findViewById(R.id.action_cart_btn).setVisibility(View.INVISIBLE);
		findViewById(R.id.cart_total).setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onPause(){
		super.onPause();	
		mBroadcastManager.unregisterReceiver(mReceiver);
	}
	
	public void onActionBtnClick(View v){
		// Only the navigation button is handled: an open menu or cart is closed, otherwise the
		// menu opens.
		if (v.getId() == R.id.action_navigation_btn){
			if (mSlider.isOpen()) {
				mSlider.closeMenuOrCart();
			} else {
				mSlider.openMenu();
			}
		}		
	}
	
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {		
		@Override
		public void onReceive(Context context, Intent intent) {
			// The spinner is hidden first for every broadcast, so the form comes back even when
			// the reply is an error or carries nothing useful.
			toggleSpinner(View.GONE);

			Bundle data = intent.getExtras();
			if (!data.isEmpty()){
				// An "error" extra takes precedence; "response" is only read when no error is
				// present.
				if(data.containsKey("error")){
					String msg = data.getString("error");					
					showErrorDialog(msg);
				}else if( data.containsKey("response") ){
					String response = data.getString("response");
					String requestType = intent.getAction();
					boolean success = false;
					if("change_password".equals(requestType)){
						Gson gson = new Gson();
						// A failed parse leaves success false. The fields are then kept and an
						// error is shown.
						try{
						   Success success_obj =  gson.fromJson(response, Success.class);
						   success = success_obj.isSuccess();
						}catch(Exception e){}
						// Only a parsed response whose success flag is set clears the three
						// fields; anything else keeps the typed text.
						if (success){
							Toast.makeText(getApplicationContext(), R.string.appetize_pswd_changed, Toast.LENGTH_LONG).show();
							((EditText)findViewById(R.id.oldPswd)).setText("");
							((EditText)findViewById(R.id.newPswd)).setText("");
							((EditText)findViewById(R.id.verifyPswd)).setText("");
						} else {
							showErrorDialog(getString(R.string.appetize_error_uncaught));
						}
					}
				}
			}
		}
	};
		
	private void changePassword(String oldPswd, String newPswd){
		// The form stays hidden behind the spinner until mReceiver gets the reply.
		toggleSpinner(View.VISIBLE);
		Intent intent = new Intent(this, WebService.class);
		intent.setAction("/user/edit");
		// requestType matches the action mReceiver's filter listens for, while the action set
		// above carries the endpoint path.
		intent.putExtra("requestType", "change_password");
		intent.putExtra("method", "post");
		intent.putExtra("api_key", Preferences.API_KEY);
		intent.putExtra("user_id", mUser.getId());
		intent.putExtra("password", oldPswd);
		intent.putExtra("new_password", newPswd);
		startService(intent);
	}
	
	@Override
	protected void updateScreen() {
		
	}

	@Override
	protected void toggleSpinner(int visibility) {
		// Any value other than VISIBLE, such as GONE or INVISIBLE, hides the spinner and restores
		// the form.
		if (View.VISIBLE == visibility){
			mSpinner.setVisibility(View.VISIBLE);
			findViewById(R.id.scrollView).setVisibility(View.INVISIBLE);
		}else{			
			mSpinner.setVisibility(View.GONE);
			findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
		}		
	}

	@Override
	protected void enableDisableMainView(boolean enabled) {
		
	}
	
	private void showErrorDialog(String msg){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);						
		builder.setTitle(R.string.appetize_error);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(msg);
		// The only button just cancels the dialog; nothing else happens on close.
		builder.setNegativeButton(R.string.appetize_okay, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int whichButton) { 
				dialog.cancel();
			}
		}); 
		builder.show();  	
	}
	
}
