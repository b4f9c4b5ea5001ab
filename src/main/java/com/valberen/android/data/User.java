package com.valberen.android.data;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.valberen.android.R;
import com.valberen.android.SharedPreferencesUtil;
import com.valberen.android.http.Request;
import com.valberen.android.http.WebClient;

/**
 * The current user, as the server sends it (Gson) and as it is stored on the device. User type 2
 * is a signed-in account, 1 a guest and 0 no user. new User(context) reads the stored user back.
 */
public class User {

	private static final String USER_KEY = "user";
	// The email and password of the last guest signup, used to sign in again at a later checkout.
	private static final String SIGNUP_LOGIN_KEY = "signup_login";
	private static final String SIGNUP_PASSWORD_KEY = "signup_password";

	private String id;
	private String email;
	private String name;
	private int user_type;
	private String auth_token;
	private String credit_card;
	private String card_issuer;

	/**
	 * Answers of the sign-in and sign-up calls, on the main thread. content is a message for the
	 * user.
	 */
	public interface UserLoginResponseHandler {
		public void onSuccess(User user);

		public void onFailure(Throwable e, String content);
	}

	// For Gson.
	private User() {
	}

	/**
	 * The stored user; with none stored, a user of type 0 whose fields are null.
	 */
	public User(Context context) {
		String json = SharedPreferencesUtil.getSharedPreferencesString(context, USER_KEY, null);
		if (json != null) {
			User stored = new Gson().fromJson(json, User.class);
			id = stored.id;
			email = stored.email;
			name = stored.name;
			user_type = stored.user_type;
			auth_token = stored.auth_token;
			credit_card = stored.credit_card;
			card_issuer = stored.card_issuer;
		}
	}

	public boolean save(Context context) {
		return SharedPreferencesUtil.putSharedPreferencesString(context, USER_KEY, new Gson().toJson(this));
	}

	/**
	 * Removes the stored user and makes this one a user of type 0.
	 */
	public void clear(Context context) {
		SharedPreferencesUtil.putSharedPreferencesString(context, USER_KEY, null);
		id = email = name = auth_token = credit_card = card_issuer = null;
		user_type = 0;
	}

	public String getId() {
		return id;
	}

	public String getEmail() {
		return email;
	}

	public int getUserType() {
		return user_type;
	}

	public String getCreditCard() {
		return credit_card;
	}

	public void setCreditCard(String creditCard) {
		this.credit_card = creditCard;
	}

	public void setCardIssuer(String cardIssuer) {
		this.card_issuer = cardIssuer;
	}

	public boolean isChaseCardHolder() {
		return "CHASE".equalsIgnoreCase(card_issuer);
	}

	/**
	 * True when a signed-in account (type 2) is stored; a guest is not logged in.
	 */
	public static boolean isUserLogged(Context context) {
		return new User(context).getUserType() == 2;
	}

	public static void signoutCurrentUser(Context context) {
		new User(context).clear(context);
	}

	public static String storedLoginForSignup(Context context) {
		return SharedPreferencesUtil.getSharedPreferencesString(context, SIGNUP_LOGIN_KEY, null);
	}

	public static String storedPasswordForSignup(Context context) {
		return SharedPreferencesUtil.getSharedPreferencesString(context, SIGNUP_PASSWORD_KEY, null);
	}

	public static void loginUserWithParameters(String email, String password, Context context, UserLoginResponseHandler handler) {
		Bundle params = Request.paramsBundleWithApiKey();
		params.putString(Request.PARAM_EMAIL, email);
		params.putString(Request.PARAM_PASSWORD, password);
		sendUserRequest(context, Request.PATH_USER_LOGIN, params, false, handler);
	}

	public static void registerUserWithParameters(String email, String password, String name, String zip, Context context, UserLoginResponseHandler handler) {
		Bundle params = Request.paramsBundleWithApiKey(Request.TYPE_SIGNUP);
		params.putString(Request.PARAM_EMAIL, email);
		params.putString(Request.PARAM_PASSWORD, password);
		params.putString(Request.PARAM_NAME, name);
		params.putString(Request.PARAM_ZIP, zip);
		sendUserRequest(context, Request.PATH_USER, params, false, handler);
	}

	/**
	 * Signs the email up as a guest (type 1) and remembers email and password for a later
	 * checkout (storedLoginForSignup, storedPasswordForSignup).
	 */
	public static void guestSignupWithParameters(String email, String password, Context context, UserLoginResponseHandler handler) {
		Bundle params = Request.paramsBundleWithApiKey(Request.TYPE_GUEST_SIGNUP);
		params.putString(Request.PARAM_EMAIL, email);
		params.putString(Request.PARAM_PASSWORD, password);
		sendUserRequest(context, Request.PATH_USER, params, true, handler);
	}

	/**
	 * Logs in; when that fails, registers an account with these details and reports its outcome.
	 */
	public static void loginOrRegisterUserWithEmail(final String login, final String password, final String name, final String zip,
			final Context context, final UserLoginResponseHandler handler) {
		loginUserWithParameters(login, password, context, new UserLoginResponseHandler() {
			@Override
			public void onSuccess(User user) {
				handler.onSuccess(user);
			}

			@Override
			public void onFailure(Throwable e, String content) {
				registerUserWithParameters(login, password, name, zip, context, handler);
			}
		});
	}

	/**
	 * POSTs the request; a reply that parses as a user is saved as the current user before
	 * onSuccess, and one that does not parse or is not saved reports the login error. A refused
	 * request reports the server's message.
	 */
	private static void sendUserRequest(final Context context, String path, final Bundle params, final boolean rememberForSignup,
			final UserLoginResponseHandler handler) {
		WebClient.sendRequestV3(context, Request.METHOD_POST, path, params, new WebClient.ResponseHandler() {
			@Override
			public void onSuccess(String response) {
				User user = null;
				try {
					user = new Gson().fromJson(response, User.class);
				} catch (JsonSyntaxException e) {
				}
				if (user == null || !user.save(context)) {
					handler.onFailure(null, context.getResources().getString(R.string.appetize_error_login));
					return;
				}
				if (rememberForSignup) {
					SharedPreferencesUtil.putSharedPreferencesString(context, SIGNUP_LOGIN_KEY, params.getString(Request.PARAM_EMAIL));
					SharedPreferencesUtil.putSharedPreferencesString(context, SIGNUP_PASSWORD_KEY, params.getString(Request.PARAM_PASSWORD));
				}
				handler.onSuccess(user);
			}

			@Override
			public void onFailure(Throwable e, String response) {
				handler.onFailure(e, response);
			}
		});
	}
}
