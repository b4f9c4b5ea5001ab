/*
 * Holds an API token, its expiry as a "yyyy-MM-dd HH:mm:ss" string, and a type of either guest or
 * non-guest. The token is stored in the default SharedPreferences under the keys api_key, expiry
 * and is_guest_token. The Context constructor loads these values, saveAuthToken writes them, and
 * isValid compares the expiry with the current UTC time. The type is stored only as a boolean, so
 * any type other than "guest" (case-insensitive) saves as non-guest.
 */
package com.valberen.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valberen.android.Preferences;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AuthToken {

	private static final String DATEFORMAT = "yyyy-MM-dd HH:mm:ss";

	private String auth_token;
	private String expiration_date;
	private String type;

	public static AuthToken defaultAuthToken() {
		// A non-guest token built from Preferences.API_KEY, with an expiry far enough ahead that
		// isValid returns true.
		return new AuthToken( Preferences.API_KEY, "3000-01-01 00:00:00", false );
	}

	public AuthToken(String auth_token, String expiry, String type) {
		this.auth_token = auth_token;
		this.expiration_date = expiry;
		this.type = type;
	}

	public AuthToken(String auth_token, String expiry, boolean isGuest) {
		this.auth_token = auth_token;
		this.expiration_date = expiry;
		type = ( isGuest ) ? "guest" : "no_guest";
	}

	public AuthToken(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );

		// If api_key was never saved, all three fields stay null, and isValid then returns false.
		if( prefs.contains( "api_key" ) ) {
			auth_token = prefs.getString( "api_key", null );
			expiration_date = prefs.getString( "expiry", null );
			// A missing is_guest_token flag defaults to guest.
			type = ( prefs.getBoolean( "is_guest_token", true ) ) ? "guest" : "no_guest";
		}
	}

	public void setAuthToken(String auth_token) {
		this.auth_token = auth_token;
	}

	public String getAuthToken() {
		return auth_token;
	}

	public void setExpiry(String expiry) {
		this.expiration_date = expiry;
	}

	public String getExpiry() {
		return expiration_date;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean saveAuthToken(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( context );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString( "api_key", auth_token );
		editor.putString( "expiry", expiration_date );
		editor.putBoolean( "is_guest_token", "guest".equalsIgnoreCase( type ) );
		// commit writes synchronously and returns whether the write succeeded.
		return editor.commit();
	}

	/**
	 * Both dates are parsed in the device zone. Since "now" is formatted as UTC first, the expiry
	 * string is effectively compared as UTC wall time. A missing expiry, or one that does not match
	 * DATEFORMAT, gives no date, and the token then counts as expired.
	 */
	public boolean isValid() {
		// If the expiry time is AFTER now, then it is still valid
		Date current = GetUTCdatetimeAsDate();
		Date expiry_date = ( expiration_date != null ) ? StringDateToDate( expiration_date ) : null;
		return expiry_date != null && current.before( expiry_date );
	}

	public static Date GetUTCdatetimeAsDate() {
		return StringDateToDate( GetUTCdatetimeAsString() );
	}

	/**
	 * A new SimpleDateFormat is made on each call because the class is not thread-safe to share.
	 */
	public static String GetUTCdatetimeAsString() {
		SimpleDateFormat sdf = new SimpleDateFormat( DATEFORMAT );
		sdf.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		final String utcTime = sdf.format( new Date() );

		return utcTime;
	}

	/**
	 * Returns null after printing the stack trace when the text does not match DATEFORMAT. A null
	 * argument makes parse throw NullPointerException, which is not caught, so isValid checks for
	 * null before calling.
	 */
	public static Date StringDateToDate(String StrDate) {
		Date dateToReturn = null;
		SimpleDateFormat dateFormat = new SimpleDateFormat( DATEFORMAT );

		try {

			dateToReturn = dateFormat.parse( StrDate );

		} catch(ParseException e) {
			e.printStackTrace();
		}

		return dateToReturn;
	}

}
