package com.valberen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.valberen.android.data.Stadium;
import com.valberen.android.http.Request;
import com.valberen.android.http.WebClient;

import org.junit.Test;

/** The request channel every job rests on: WebService broadcasts and WebClient callbacks. */
public class WebServiceTest extends AppTestCase {

	private Intent reply;

	private Intent send(Intent request) throws Exception {
		String action = request.getStringExtra("requestType");
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reply = intent;
			}
		}, new IntentFilter(action));
		runService(request);
		waitFor(() -> reply != null);
		return reply;
	}

	@Test
	public void getReplyArrivesAsResponseBroadcast() throws Exception {
		Intent i = new Intent(app(), WebService.class);
		i.setAction("/venues/1/levels");
		i.putExtra("requestType", "get_stadium_levels");
		Intent r = send(i);
		assertNull(r.getStringExtra("error"));
		assertTrue(r.getStringExtra("response").contains("Lower Level"));
	}

	@Test
	public void postSendsFormParametersAndRefusalArrivesAsError() throws Exception {
		Intent i = new Intent(app(), WebService.class);
		i.setAction("/user/login");
		i.putExtra("requestType", "login_try");
		i.putExtra("method", "post");
		i.putExtra("email", "nobody+&@example.com");
		i.putExtra("password", "x y");
		Intent r = send(i);
		assertNull(r.getStringExtra("response"));
		assertEquals("Wrong email or password", r.getStringExtra("error"));
	}

	@Test
	public void sendRequestV3CallsBackWithBodyOrServerMessage() throws Exception {
		final String[] result = new String[2];
		WebClient.ResponseHandler handler = new WebClient.ResponseHandler() {
			@Override
			public void onSuccess(String response) {
				result[0] = response;
			}

			@Override
			public void onFailure(Throwable e, String response) {
				result[1] = response;
			}
		};
		WebClient.sendRequestV3(app(), "get", Request.pathForVenueDetails(1), new Bundle(), handler);
		waitFor(() -> result[0] != null);
		assertEquals(1, GSON.fromJson(result[0], Stadium.class).getSeatRequired());

		WebClient.sendRequestV3(app(), "get", Request.pathForVenueDetails(99), new Bundle(), handler);
		waitFor(() -> result[1] != null);
		assertTrue(result[1], result[1].toLowerCase().contains("venue"));
	}
}
