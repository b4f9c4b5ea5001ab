/*
 * Shows HTML handed over in the "html_page" extra in a WebView with JavaScript turned on. An
 * intent with no extras at all loads the text "Default Info", and an empty page loads nothing.
 */
package com.valberen.android;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class ChaseTermsOfServiceActivity extends MenuBaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.appetize_chaseterms);
		initActionBarProxy();
		String htmlPage = "";
		if(getIntent().getExtras() != null)
		 htmlPage = getIntent().getExtras().getString("html_page", "");
		else htmlPage = "Default Info";
		WebView webView = (WebView) findViewById(R.id.chaseTermsWebView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		
		// With extras present but no page, htmlPage is empty and the WebView is left blank.
		if (htmlPage != null && htmlPage.length() > 0)
		webView.loadDataWithBaseURL(null, htmlPage, "text/html", "UTF-8", null);	
		
	}
	@Override
	protected void updateScreen() {
	}
	@Override
	protected void toggleSpinner(int visibility) {
	}
	@Override
	protected void enableDisableMainView(boolean enable) {
	}	
}
