/*
 * Sign-in screen for an account. onCreate reads the checkout flag from the launching intent, fills
 * the shared Preferences API key and source server from string resources if they are still null,
 * builds the layout and action bar, and logs signing key hashes. The continue button sends the
 * typed email and password to User.loginUserWithParameters. Success saves the user and closes the
 * screen; failure shows an alert. In checkout a create-account button launches SignupActivity for
 * a result, and its RESULT_OK is passed on to this screen's caller.
 */
package com.valberen.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.valberen.android.data.User;
import com.valberen.android.widget.ProgressDialog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SigninActivity extends MenuBaseActivity {

	private Dialog mPg;
	/**
	 * Static, so it is shared by every instance. When it is set it wraps the layout with
	 * navigation and, outside checkout, gets first pick of menu items.
	 */
	public static MenuProxy menuProxy;
	/**
	 * True when the screen is launched with the "checkout" extra. It hides the home icon, shows
	 * the create-account button and makes a success return RESULT_OK.
	 */
	private boolean mCheckout = false;
	private EditText password, email;
	private LinearLayout fullname_container;
	private Button ctn_button, createAccountBtn;
	/**
	 * Request code that onActivityResult matches to recognize the reply from SignupActivity.
	 */
	public static final  int CREATE_ACCOUNT_REQ = 1234;
	/**
	 * Application context, used for toasts, login and saving the user; unlike the activity it
	 * outlives this screen.
	 */
	private Context context;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		context = getApplicationContext();
		
		// Defaults to false when the extra is absent.
		mCheckout = (getIntent().getBooleanExtra("checkout", false));
		
		// Assign api key
		if (Preferences.API_KEY == null) {
			// getIdentifier returns 0 when no string named "api_key" exists, so resID > 0 means
			// the resource was found. Because the check is on null, a value set here or elsewhere
			// is kept.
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
			// Same lookup for "source", but a missing resource is skipped silently.
			int resID = getResources().getIdentifier("source", "string",getPackageName());
			if (resID > 0) {
				Preferences.sourceServerParam = getResources().getString(resID);
			}
		}
		
		this.initViews();
		this.initActionBarProxy();
		this.printKeyHash();
	}

	/**
	 * Fetches the fixed package name with its signatures and logs, for each signature, the Base64
	 * text of its "SHA" digest. A missing package or algorithm is logged rather than thrown, so
	 * onCreate carries on.
	 */
	private void printKeyHash() {
		{
			try {
				PackageInfo info = getPackageManager().getPackageInfo("com.sample.appetizeproject", PackageManager.GET_SIGNATURES);
				for (Signature signature : info.signatures) {
					MessageDigest md = MessageDigest.getInstance("SHA");
					md.update(signature.toByteArray());
					Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
				}
			} catch (PackageManager.NameNotFoundException e) {
				Log.d("KeyHash:", e.toString());
			} catch (NoSuchAlgorithmException e) {
				Log.d("KeyHash:", e.toString());
			}
		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A sign-in still under way keeps its dialog, which would leak with this screen's window.
		if (mPg != null && mPg.isShowing()) {
			mPg.dismiss();
		}
	}

	/**
	 * Chooses the layout path by whether menuProxy is set and records that choice in
	 * mActionBarStatus. If there is an action bar, it shows it, colors its background and recolors
	 * its whole title from library color resources.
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
			// The span runs from 0 to length, so every title character gets the color;
			// EXCLUSIVE_EXCLUSIVE leaves text later inserted at either edge uncolored.
			actionBarTitle.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.action_bar_text_color_appetizelibrary)), 0, actionBarTitle.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ab.setTitle(actionBarTitle);
			// The up arrow is enabled in both modes; only the home icon differs and is hidden in
			// checkout.
			if(!mCheckout){
				ab.setDisplayHomeAsUpEnabled(true);
				ab.setDisplayShowHomeEnabled(true);
			}else{
				ab.setDisplayHomeAsUpEnabled(true);
				ab.setDisplayShowHomeEnabled(false);
			}
		}
	}

	private void initViews() {
		this.setContentViewWithNavIfRequired(R.layout.appetize_loginactivity);
		// The badge's visibility comes from a shared preference flag.
		if (Preferences.showPoweredByAppetizeBadge)
			findViewById(R.id.powered_by_appetize_badge).setVisibility(View.VISIBLE);
		else
			findViewById(R.id.powered_by_appetize_badge).setVisibility(View.GONE);
		
		password =  (EditText) findViewById(R.id.password);
		email = (EditText) findViewById(R.id.email);
		fullname_container = (LinearLayout) findViewById(R.id.fullname_container);
		ctn_button = (Button) findViewById(R.id.ctn_button);
		
		createAccountBtn = (Button) findViewById(R.id.create_account_btn);
		
		// The layout is shared with sign-up, so the full-name row is hidden here.
		fullname_container.setVisibility(View.GONE);
		ctn_button.setText("Sign in with Appetize account");
		ctn_button.setOnClickListener(loginOnClickListener);
		
		
		// The create-account button is wired only in checkout; otherwise its visibility is
		// whatever the layout sets.
		if(mCheckout){
			createAccountBtn.setVisibility(View.VISIBLE);
			createAccountBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SigninActivity.this, SignupActivity.class);
					intent.putExtra("checkout", mCheckout);
					if(mCheckout){
						startActivityForResult(intent, CREATE_ACCOUNT_REQ);
					}else{
						startActivity(intent);
					}
				}
			});
		
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a RESULT_OK reply to CREATE_ACCOUNT_REQ in checkout closes this screen. Any other
		// request or result leaves it open.
		if(requestCode == CREATE_ACCOUNT_REQ){
			if(resultCode == RESULT_OK){
				if(mCheckout){
					setResult(RESULT_OK);
					finish();
				}
			}
		}
	}

	/**
	 * The typed fields are sent as they are, empty ones included. The progress dialog is dismissed
	 * on both outcomes (or at onDestroy), and on success the user is saved before the screen closes.
	 */
	private View.OnClickListener loginOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			String emailStr = email.getText().toString();
			String passwordStr = password.getText().toString();
			final Dialog progressDialog = ProgressDialog.show(SigninActivity.this, "Please Wait");
			// Each tap replaces mPg, so onDestroy dismisses only the latest dialog.
			SigninActivity.this.mPg = progressDialog;
			
			User.loginUserWithParameters(emailStr, passwordStr, context, new User.UserLoginResponseHandler() {
				
				@Override
				public void onSuccess(User user) {
					Toast.makeText(context, "You are signed in", Toast.LENGTH_LONG).show();
					// The user is saved before finish so the caller sees the signed-in state.
					user.save(context);
					progressDialog.dismiss();
					// As after a sign-up: in checkout the cart goes on with RESULT_OK.
					if(mCheckout){
						setResult(RESULT_OK);
					}
					finish();
				}
				
				@Override
				public void onFailure(Throwable e, String content) {
					// A dialog that onDestroy closed leaves no screen to show the error on.
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
						showErrorDialog(content);
					}
				}
			});
						
		}
		
					
	};
	
	/**
	 * Left empty, so calls from MenuBaseActivity to these three hooks have no effect here.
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

	/**
	 * Shows the failure text exactly as the callback gives it. The activity is used as the builder
	 * context because a dialog needs a window, and the OK button only dismisses.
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
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The proxy is consulted only outside checkout; a true from it ends handling.
		if (menuProxy != null && !mCheckout ) {
			if (menuProxy.handleOptionsItemSelected(this, item))
				return true;
		}
		switch (item.getItemId()) {
    	case android.R.id.home:
    		// Home acts as Back, then falls through so the result still comes from super.
    		this.onBackPressed();
    		break;
		}
		return super.onOptionsItemSelected(item);
	}
}
