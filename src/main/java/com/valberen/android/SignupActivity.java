/*
 * Account-creation screen that reuses the sign-in layout with its full-name row shown. onCreate
 * reads the checkout flag, fills the shared Preferences API key and source server from string
 * resources if they are still null, then builds the views and action bar. The Sign up button sends
 * email, password, full name and an empty zip code to User.registerUserWithParameters. Success
 * saves the user, returns RESULT_OK in checkout and closes, and SigninActivity's onActivityResult
 * turns that into its own RESULT_OK; failure shows an alert with the returned text.
 */
package com.valberen.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valberen.android.data.User;
import com.valberen.android.widget.ProgressDialog;

public class SignupActivity extends MenuBaseActivity {
	private Dialog mPg;
	/**
	 * A static separate from SigninActivity's, so each screen's navigation wrapper is set
	 * independently.
	 */
	public static MenuProxy menuProxy;

	private EditText password, fullname, email;
	private LinearLayout fullname_container;
	private Button ctn_button;
	private boolean mFbLoginVisible = true;
	private boolean mCheckout;
	private Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		// Defaults to false when the extra is absent; it drives the home icon and the result on
		// success.
		mCheckout = (getIntent().getBooleanExtra("checkout", false));
		mFbLoginVisible = (getIntent().getBooleanExtra("fb_login_visible",true));
		mFbLoginVisible = false;
		// Assign api key
		if (Preferences.API_KEY == null) {
			// getIdentifier returns 0 when no "api_key" string exists, and a key that is already
			// set is never overwritten.
			int resID = getResources().getIdentifier("api_key", "string",getPackageName());
			if (resID > 0) {
				Preferences.API_KEY = getResources().getString(resID);
			} else {
				if (Preferences.isAppetizeLogEnabled) {
					Log.d("APPETIZE_SDK", "No API key was defined");
				}
			}
		}
		
		// Assign source server information to preferences
		if (Preferences.sourceServerParam == null) {
			// Same lookup for "source", with no log when it is missing.
			int resID = getResources().getIdentifier("source", "string",getPackageName());
			if (resID > 0) {
				Preferences.sourceServerParam = getResources().getString(resID);
			}
		}
		this.initViews();
		this.initActionBarProxy();
	}

	private void initViews() {
		this.setContentViewWithNavIfRequired(R.layout.appetize_loginactivity);
		fullname = (EditText) findViewById(R.id.fullname);
		password = (EditText) findViewById(R.id.password);
		email = (EditText) findViewById(R.id.email);
		fullname_container = (LinearLayout) findViewById(R.id.fullname_container);
		ctn_button = (Button) findViewById(R.id.ctn_button);
		if (Preferences.showPoweredByAppetizeBadge)
			findViewById(R.id.powered_by_appetize_badge).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.powered_by_appetize_badge).setVisibility(View.GONE);
		
		// The full-name row, hidden on sign-in, is shown here so a name can be entered.
		fullname_container.setVisibility(View.VISIBLE);
		ctn_button.setText("Sign up");
		ctn_button.setOnClickListener(registerOnClickListener);
	}

	/**
	 * Picks the proxy or plain layout path, records it in mActionBarStatus, and styles the action
	 * bar with the library colors when one exists.
	 */
	private void setContentViewWithNavIfRequired(int layoutId) {
		ActionBar ab = getSupportActionBar();
		if (menuProxy != null) {
			mActionBarStatus = MENU_PROXY;
			menuProxy.setContentViewWithNavigation(this, layoutId);
		} else {
			mActionBarStatus = NO_PROXY;
			super.setContentView(layoutId);
		}
		if (ab != null) {
			ab.show();
			ab.setBackgroundDrawable(getResources().getDrawable( R.color.action_bar_color_appetizelibrary));
			Spannable actionBarTitle = new SpannableString(getTitle());
			actionBarTitle.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.action_bar_text_color_appetizelibrary)), 0, actionBarTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ab.setTitle(actionBarTitle);
			ab.show();
			// The up arrow stays enabled in both modes; checkout hides only the home icon.
			if(!mCheckout){
				ab.setDisplayHomeAsUpEnabled(true);
				ab.setDisplayShowHomeEnabled(true);
			}else{
				ab.setDisplayHomeAsUpEnabled(true);
				ab.setDisplayShowHomeEnabled(false);
			}
		}
	}

	
	private View.OnClickListener registerOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String emailStr = email.getText().toString();
			String passwordStr = password.getText().toString();
			String fullnameStr = fullname.getText().toString();
			// No zip code field exists on this screen, so an empty string is sent.
			String zipcodeStr = "";
			// The callbacks close over this dialog and dismiss it on either outcome.
			final Dialog progressDialog = ProgressDialog.show(SignupActivity.this, "Please Wait");
			User.registerUserWithParameters(emailStr, passwordStr, fullnameStr, zipcodeStr, context, new User.UserLoginResponseHandler() {
				
				@Override
				public void onSuccess(User user) {
					Toast.makeText(context, "You are signed in", Toast.LENGTH_LONG).show();
					user.save(context);
					progressDialog.dismiss();
					// RESULT_OK lets SigninActivity, which started this screen with
					// CREATE_ACCOUNT_REQ in checkout, close as well.
					if(mCheckout){
						setResult(RESULT_OK);
					}
					finish();
				}
				
				@Override
				public void onFailure(Throwable e, String content) {
					// The dialog is dismissed before the alert so the alert is not hidden behind
					// it.
					progressDialog.dismiss();
					showErrorDialog(content);
				}
			});
		}
		
		
	};
	
	/**
	 * Displays the failure text unchanged, with an OK button that only dismisses the alert.
	 */
	private void showErrorDialog(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.appetize_error);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.appetize_okay,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				});
		builder.show();
	}
	
	/**
	 * Left empty, so calls from the base class to these hooks do nothing here.
	 */
	@Override
	protected void updateScreen() {

	}

	@Override
	protected void toggleSpinner(int toggle) {

	}

	@Override
	protected void enableDisableMainView(final boolean enable) {

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Outside checkout the proxy handles items first; in checkout it is skipped entirely.
		if (menuProxy != null && !mCheckout ) {
			if (menuProxy.handleOptionsItemSelected(this, item))
				return true;
		}
		switch (item.getItemId()) {
    	case android.R.id.home:
    		// Home acts as Back and then still returns super's result.
    		this.onBackPressed();
    		break;
		}
		return super.onOptionsItemSelected(item);
	}
}
