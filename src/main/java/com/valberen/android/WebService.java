package com.valberen.android;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.valberen.android.http.AsyncHttpClientAppetize;
import com.valberen.android.http.AsyncHttpResponseHandler;
import com.valberen.android.util.HttpUtils;

import java.net.ConnectException;

/**
 * An {@link IntentService} subclass for handling asynchronous server request in a service on a separate handler thread.
 */
public class WebService extends IntentService {

	private static final String TAG = "WebService";

	private static final String NAME = "com.valberen.android.WebService";

	private LocalBroadcastManager mBroadcastManager;
	private AsyncHttpClientAppetize mClient;

	private Intent mIntent;
	private Intent mBroadcast;

	private String mRequestType;
	private String mMethod;

	/**
	 * A constructor is required, and must call the super IntentService(String) constructor with a name for the worker
	 * thread.
	 */
	public WebService() {
		super(NAME);
	}

	@Override
	public void onCreate() {
		mClient = new AsyncHttpClientAppetize(getApplicationContext());

		mBroadcastManager = LocalBroadcastManager.getInstance(this);

		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		// Intents are handled one at a time on the worker thread, and the fields are overwritten
		// for each one. A null intent only sends an error broadcast with no action or message.
		if (intent != null) {
			mIntent = intent;

			// "requestType" becomes the broadcast action that receivers filter on. The intent's
			// own action is the request path.
			mRequestType = mIntent.getStringExtra("requestType");
			mMethod = mIntent.getStringExtra("method");

			if (mMethod == null) {
				mMethod = "get";
			}

			// Remove not needed extras.
			mIntent.removeExtra("requestType");
			// These are removed because all remaining extras become request parameters.
			mIntent.removeExtra("method");
			
			initBroadcast();
			sendRequest();
		} else {
			sendErrorBroadcast(new Intent(), null, null);
		}
	}

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

	/*
	 * Send a request to the server using the intents path and parameters and
	 * handling the response with a {@link ResponseHandler} holding this request's broadcast.
	 */
	private void sendRequest() {
		// GET encodes the extras into the URI. POST builds the URI without them and sends the
		// extras as body parameters.
		if ("get".equals(mMethod)) {
			mClient.get(HttpUtils.getUriV3(mIntent.getAction(), mIntent.getExtras()).toString(),
					new ResponseHandler(mBroadcast));
		} else if ("post".equals(mMethod)) {
			mClient.post(HttpUtils.getUriV3(mIntent.getAction(), null).toString(),
					HttpUtils.getRequestParams(mIntent.getExtras()), new ResponseHandler(mBroadcast));
		}
	}

	/*
	 * Prepare the broadcast intent and put extras in it.
	 */
	private void initBroadcast() {
		// Each request gets its own broadcast intent. "type" and "limit" are echoed so
		// receivers can tell responses apart.
		mBroadcast = new Intent(mRequestType);
		if (mIntent.hasExtra("type"))
			mBroadcast.putExtra("type", mIntent.getStringExtra("type"));
		if (mIntent.hasExtra("limit"))
			mBroadcast.putExtra("limit", mIntent.getStringExtra("limit"));
	}

	private void sendErrorBroadcast(Intent broadcast, Throwable e, String msg) {
		// Connection failures always get the localized no-connection text. An empty or null
		// message otherwise falls back to the exception's message.
		if (e instanceof ConnectException) {
			msg = getString(R.string.appetize_no_connection);
		} else if ((msg == null || msg.length() == 0) && e != null) {
			msg = e.getLocalizedMessage();
		}
		broadcast.putExtra("error", msg);
		mBroadcastManager.sendBroadcast(broadcast);
	}

	/*
	 * Handler for the asynchronous response of one request. Response is added to that request's
	 * broadcast intent.
	 * 
	 * Error message parsing is handled here.
	 */
	private class ResponseHandler extends AsyncHttpResponseHandler {

		private final Intent mBroadcast;

		ResponseHandler(Intent broadcast) {
			mBroadcast = broadcast;
		}

		@Override
		public void onSuccess(String response, Bundle headers) {
			// A missing body or the literal "null" counts as an error. The bare RuntimeException
			// has no message, so the "error" extra is null.
			if (response == null || "null".equals(response)) {
				sendErrorBroadcast(mBroadcast, new RuntimeException(), null);
			} else {
				mBroadcast.putExtra("response", response);
				mBroadcastManager.sendBroadcast(mBroadcast);
			}
		}

		@Override
		public void onFailure(Throwable e, String content) {
			// The server's error body is parsed for a message, with the uncaught-error string as
			// fallback.
			String msg = AppUtil.parseErrorResponse(content, getResources().getString(R.string.appetize_error_uncaught));
			sendErrorBroadcast(mBroadcast, e, msg);
		}
	}
}
