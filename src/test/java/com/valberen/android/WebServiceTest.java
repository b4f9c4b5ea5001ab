/*
 * Sends requests through WebService intents and through the HTTP clients, then polls with waitFor
 * until each reply lands in a field or array slot. A service reply comes back as a local broadcast
 * whose action is the request's "requestType" extra. A client reply comes back through handler
 * callbacks. Separate slots per request let the overlap tests see any result, extra or parameter
 * that lands on the wrong request. Other tests check gzip bodies from a local HTTPS server, a
 * client built while offline, and counter paths with no venue.
 */
package com.valberen.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpsServer;
import com.valberen.android.data.Stadium;
import com.valberen.android.http.AsyncHttpClientAppetize;
import com.valberen.android.http.AsyncHttpResponseHandler;
import com.valberen.android.http.Request;
import com.valberen.android.http.RequestParams;
import com.valberen.android.http.WebClient;
import com.valberen.android.util.HttpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPOutputStream;

/** The request channel every job rests on: WebService broadcasts and WebClient callbacks. */
public class WebServiceTest extends AppTestCase {

	/**
	 * Set by the receiver that send registers. JUnit makes a new instance for each test, so it
	 * starts null, but nothing resets it, so each test here calls send at most once.
	 */
	private Intent reply;

	/**
	 * Runs one request through the service and returns its reply broadcast. The receiver is never
	 * unregistered.
	 */
	private Intent send(Intent request) throws Exception {
		// The reply's action is this extra, not the intent's own action, which holds the path.
		String action = request.getStringExtra("requestType");
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reply = intent;
			}
		}, new IntentFilter(action));
		// The receiver is registered before the service runs, so a reply broadcast at once is not
		// lost and the wait can end.
		runService(request);
		waitFor(() -> reply != null);
		return reply;
	}

	/** Keeps the broadcasts of that action in replies[i]. */
	private static void listen(String action, final Intent[] replies, final int i) {
		// A later broadcast of the same action overwrites replies[i].
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				replies[i] = intent;
			}
		}, new IntentFilter(action));
	}

	/** Keeps the body of the reply, or of the refusal, in replies[i]. */
	private static AsyncHttpResponseHandler keep(final String[] replies, final int i) {
		// The "failed: " prefix lets an assertion tell a refusal body from a success body. The
		// header bundle is ignored.
		return new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content, Bundle header) {
				replies[i] = content;
			}

			@Override
			public void onFailure(Throwable e, String content) {
				replies[i] = "failed: " + content;
			}
		};
	}

	@Test
	public void getReplyArrivesAsResponseBroadcast() throws Exception {
		Intent i = new Intent(app(), WebService.class);
		i.setAction("/venues/1/levels");
		i.putExtra("requestType", "get_stadium_levels");
		Intent r = send(i);
		// A GET needs no "method" extra. A success fills "response" and leaves "error" unset.
		assertNull(r.getStringExtra("error"));
		assertTrue(r.getStringExtra("response").contains("Lower Level"));
	}

	@Test
	public void postSendsFormParametersAndRefusalArrivesAsError() throws Exception {
		Intent i = new Intent(app(), WebService.class);
		i.setAction("/user/login");
		i.putExtra("requestType", "login_try");
		i.putExtra("method", "post");
		// The "+", the "&" and the space in the password must be form-encoded to reach the server
		// as sent. The refusal text arrives in "error", with no "response".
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
		// The success body is raw JSON, parsed here into a Stadium.
		assertEquals(1, GSON.fromJson(result[0], Stadium.class).getSeatRequired());

		// result[0] is still set from the call above, so this call waits on result[1], the failure
		// slot.
		WebClient.sendRequestV3(app(), "get", Request.pathForVenueDetails(99), new Bundle(), handler);
		waitFor(() -> result[1] != null);
		// The server's message is also the assertion message, so a failing run shows it.
		assertTrue(result[1], result[1].toLowerCase().contains("venue"));
	}

	@Test
	public void twoQueuedRequestsEachBroadcastOnlyTheirOwnResult() throws Exception {
		Intent refused = new Intent(app(), WebService.class);
		refused.setAction("/user/login");
		refused.putExtra("requestType", "login_try");
		refused.putExtra("method", "post");
		refused.putExtra("email", "nobody@example.com");
		// These extras are not request fields the service acts on. The assertions below show they
		// are echoed only on this request's own reply.
		refused.putExtra("type", "signin");
		refused.putExtra("limit", "5");
		Intent levels = new Intent(app(), WebService.class);
		levels.setAction("/venues/1/levels");
		levels.putExtra("requestType", "get_stadium_levels");
		final Intent[] replies = new Intent[2];
		listen("login_try", replies, 0);
		listen("get_stadium_levels", replies, 1);

		// one service takes both before the first reply is in
		ServiceController<WebService> service = Robolectric.buildService(WebService.class, refused).create();
		service.startCommand(0, 1);
		service.withIntent(levels).startCommand(0, 2);
		waitFor(() -> replies[0] != null && replies[1] != null);

		assertEquals("Wrong email or password", replies[0].getStringExtra("error"));
		assertEquals("signin", replies[0].getStringExtra("type"));
		assertEquals("5", replies[0].getStringExtra("limit"));
		assertNull(replies[0].getStringExtra("response"));
		assertTrue(replies[1].getStringExtra("response").contains("Lower Level"));
		// The levels reply carries none of the login request's extras, nor its error.
		assertFalse(replies[1].hasExtra("error"));
		assertFalse(replies[1].hasExtra("type"));
		assertFalse(replies[1].hasExtra("limit"));
	}

	@Test
	public void overlappingPostsSendTheirOwnParametersToTheirOwnHandlers() throws Exception {
		AsyncHttpClientAppetize client = new AsyncHttpClientAppetize(app());
		final String[] replies = new String[2];
		// the requests wait behind another task, as behind a slow one
		final CountDownLatch busy = new CountDownLatch(1);
		// The executor runs one task at a time, so work queued on it stays held until countDown.
		// The interrupt is swallowed and the task just ends.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				busy.await();
			} catch (InterruptedException e) {
			}
		});
		for (int i = 0; i < 2; i++) {
			// The "@" is written as %40 in the raw parameter string. Each reply must then contain
			// its own decoded address, overlap0 or overlap1, so swapped parameters or handlers
			// fail.
			client.post(HttpUtils.getUriV3(Request.PATH_USER, (Bundle) null).toString(),
					new RequestParams("type=signup&password=pw&email=overlap" + i + "%40example.com"), keep(replies, i));
		}
		busy.countDown();
		waitFor(() -> replies[0] != null && replies[1] != null);
		assertTrue(replies[0], replies[0].contains("overlap0@example.com"));
		assertTrue(replies[1], replies[1].contains("overlap1@example.com"));
	}

	@Test
	public void gzipTextLongerThanOneReadArrivesWhole() throws Exception {
		// an about text in Japanese ("We bring food and drinks to your seat in the stadium."), three bytes a character
		String text = "スタジアムの席まで料理と飲み物をお届けします。".repeat(20);
		HttpsServer gzipServer = gzipServer(text);
		try {
			final String[] replies = new String[1];
			// The port is read back from the running server rather than fixed.
			new AsyncHttpClientAppetize(app()).get("https://localhost:" + gzipServer.getAddress().getPort() + "/v2/app/about", keep(replies, 0));
			waitFor(() -> replies[0] != null);
			assertEquals(text, replies[0]);
		} finally {
			// Stopping in finally frees the server even when the wait or an assertion fails.
			gzipServer.stop(0);
		}
	}

	/** An HTTPS server with the stub server's key pair that replies with the text, gzipped when asked. */
	private static HttpsServer gzipServer(final String text) throws Exception {
		return httpsServer(exchange -> {
			byte[] body = text.getBytes(StandardCharsets.UTF_8);
			// String.valueOf turns a missing header into "null", so a request without
			// Accept-Encoding gets plain text instead of a NullPointerException.
			if (String.valueOf(exchange.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip")) {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				// Closing the gzip stream writes its trailer, which must happen before
				// toByteArray.
				try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
					out.write(body);
				}
				body = zipped.toByteArray();
				exchange.getResponseHeaders().set("Content-Encoding", "gzip");
			}
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			// The length is taken after zipping, so Content-Length matches the bytes written,
			// compressed or not.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	@Test
	public void clientMadeOfflineSendsOnceTheConnectionIsBack() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// The current network is kept so it can be restored once the client exists.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// With no active network the device reads as offline while the client is constructed. The
		// network is back before the get, so the request must still be sent.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		AsyncHttpClientAppetize client = new AsyncHttpClientAppetize(app());
		shadowOf(connectivity).setActiveNetworkInfo(online);
		final String[] replies = new String[1];
		client.get(HttpUtils.getUriV3(Request.pathForVenueDetails(1), (Bundle) null).toString(), keep(replies, 0));
		waitFor(() -> replies[0] != null);
		assertTrue(replies[0], replies[0].contains("Valberen Stadium"));
	}

	@Test
	public void countersPathsWithoutAVenueUseVenueIdZero() {
		// Both overloads, with three and four arguments, fall back to venue id 0 when every
		// argument is null.
		assertEquals("/stadiums/0/counters", Request.pathForCounters(null, null, null));
		assertEquals("/stadiums/0/counters", Request.pathForCounters(null, null, null, null));
	}
}
