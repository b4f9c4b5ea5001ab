package com.valberen.android;

import android.app.Activity;
import android.os.Bundle;

/**
 * Proxy used to set the login Activity to execute and its parameters.
 *
 */
public class LoginProxy {
	/** Class object to the login Activity */
	private Class<? extends Activity> link;
	/** Bundle containing the parameter values */
	private Bundle bundle;
	
	/** Sets the link to the Activity to execute and the Bundle with its parameter values */
	public void setLoginActivity(Class<? extends Activity> link, Bundle bundleParams){
		// Both values are kept as given; the getters return null until this is called.
		this.bundle = bundleParams;
		this.link = link;
	}
	/** Method that retrieves the Link object set */
	public Class<? extends Activity> getLink(){
		return link;
	}
	/** Method that retrieves the Bundle containing the parameter values set */
	public Bundle getBundle(){
		return bundle;
	}
}
