/*
 * Shows a contact screen whose call, text, email and social-post actions are each handed to
 * another app through an Intent, with a fixed fallback number when no stadium arrives in the
 * "stadium" extra. The stadium is read once in onCreate and used only by the call and text
 * handlers. The cart controls inherited from MenuCartBaseActivity are hidden, and the navigation
 * button opens or closes the slide-out menu.
 */
package com.valberen.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.valberen.android.data.Stadium;
import com.flurry.android.FlurryAgent;

public class ContactActivity extends MenuCartBaseActivity {  
	private Stadium mStadium;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mStadium = getIntent().getParcelableExtra("stadium");
		initViews();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// INVISIBLE here replaces the GONE set in initViews, so after resume the cart button keeps
		// its layout space while hidden.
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
	
	private void initViews() {
		setContentView(R.layout.appetize_contact);
		
		findViewById(R.id.action_cart_btn).setVisibility(View.GONE);
	}
	
	@Override
	protected void updateScreen() {
		// no-op
	}

	@Override
	protected void toggleSpinner(int visibility) {
		// no-op
	}
	
	@Override
	protected void enableDisableMainView(boolean enabled) {
		// The four contact buttons are always enabled or disabled together.
		findViewById(R.id.btn_call).setEnabled(enabled);
		findViewById(R.id.btn_text).setEnabled(enabled);
		findViewById(R.id.btn_email).setEnabled(enabled);
		findViewById(R.id.btn_tweet).setEnabled(enabled);
	}
	
	public void onCallClick(View target) {
		if (mStadium != null) {
			// The stored call number is parsed as a complete URI, so it must already carry its
			// scheme, unlike the text number, which gets "sms:" prepended below.
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(mStadium.getCallNumber())));
		} else {
			startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:555-010-0123")));
		}
	}
	
	public void onTextClick(View target) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		
		if (mStadium != null) {
			i.setData(Uri.parse("sms:" + mStadium.getTextNumber()));
		} else {
			i.setData(Uri.parse("sms:555-010-0123"));
		}
		
		// Messaging apps that read "sms_body" open with this text already filled in.
		i.putExtra("sms_body", getString(R.string.appetize_contact_body));
		startActivity(i);
	}
	
	public void onEmailClick(View target) {
		Intent i = new Intent(Intent.ACTION_SEND);
		
		i.setType("plain/text");
		i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "info@company.example"});
		i.putExtra(android.content.Intent.EXTRA_SUBJECT, "Contact Request");
		i.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.appetize_contact_body));
		
		startActivity(Intent.createChooser(i, "Select Email Client"));
	}
	
	public void onTweetClick(View target) {
		Intent i = new Intent();
		// An explicit component targets one app's post screen; if that app is missing,
		// startActivity throws and the catch opens the same prefilled status as a web address
		// instead.
		i.setClassName("com.twitter.android", "com.twitter.android.PostActivity");
		i.putExtra(Intent.EXTRA_TEXT, "@samplevendor ");
		try {
			startActivity(i);
		} catch (Exception e) {
			String tweet = "http://twitter.com/home?status=%40samplevendor";
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(tweet)));
		}
	}
	
	public void onActionBtnClick(View v) {
		if (v.getId() == R.id.action_navigation_btn) {
			if (mSlider.isOpen()) {
				mSlider.closeMenuOrCart();
			} else {
				mSlider.openMenu();
			}
		}
	}
}
