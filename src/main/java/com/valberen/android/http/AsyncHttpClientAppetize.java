package com.valberen.android.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Log;

import com.valberen.android.Preferences;
import com.valberen.android.R;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * This class interface can be accessed to send get/post request (asynchronous) to the server.
 */
public class AsyncHttpClientAppetize {

    /**
     * One 60-second value in milliseconds, used for both the connect timeout and the read timeout
     * in makeConnection.
     */
    private static final int DEFAULT_TIMEOUT = 60 * 1000;

    private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    private static final String ENCODING_GZIP = "gzip";

    private static final String GET_METHOD = "GET";
    private static final String POST_METHOD = "POST";

    private AsyncHttpResponseHandler responseHandler;

    private RequestParams requestParams;

    private ConnectivityManager connMgr;
    private NetworkInfo networkInfo; // get network info and avoid connecting if no connection available
    private Context context;// For getting error messages from resources.

    public AsyncHttpClientAppetize(Context context) {
        this.context = context;// For getting error messages from resources.

        connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Connectivity is sampled here and again by each get and post, so a client built while
        // offline can send once a connection is back.
        networkInfo = connMgr.getActiveNetworkInfo();
    }

    /**
     * Perform a get request to the server.
     */
    public void get(String url, AsyncHttpResponseHandler responseHandler) {
        // With no connection, no task is started and the handler's onFailure runs at once on the
        // caller's thread.
        networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // HttpTask takes the handler from this field when it is made, so each task reports to
            // the handler of its own call.
            this.responseHandler = responseHandler;

            // doInBackground reads the URL at index 0 and the method at index 1.
            new HttpTask().execute(url, GET_METHOD);
        } else {
            responseHandler.onFailure(new ConnectException(), context.getResources().getString(R.string.appetize_no_connection));
        }
    }

    /**
     * Perform a post request to the server.
     */
    public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            this.responseHandler = responseHandler;

            // HttpTask takes this field when it is made and hands it to makeConnection on the
            // background thread to build the POST body, so it must be set before the task is made.
            this.requestParams = params;

            new HttpTask().execute(url, POST_METHOD);
        } else {
            responseHandler.onFailure(new ConnectException(), context.getResources().getString(R.string.appetize_no_connection));
        }
    }

    /**
     * Returns the I/O exception, or null if none. result and responseCode are filled in the
     * background and read in onPostExecute.
     */
    private class HttpTask extends AsyncTask<String, Void, Exception> {

        // This request's handler and body, as get or post stored them just before; a later call
        // stores its own.
        private final AsyncHttpResponseHandler responseHandler = AsyncHttpClientAppetize.this.responseHandler;
        private final RequestParams requestParams = AsyncHttpClientAppetize.this.requestParams;

        String result = null;
        int responseCode = 0;

        @Override
        protected Exception doInBackground(String... params) {
            HttpsURLConnection conn = null;

            try {
                if (Preferences.isAppetizeLogEnabled)
                    Log.i("APPETIZE_SDK", "METHOD " + params[1] + ": " + params[0]);
                conn = makeConnection(params[0], params[1], requestParams);

                if (conn != null) {
                    result = getResponse(conn);
                    // The body has already been read, so this reads the status of the same
                    // response.
                    responseCode = conn.getResponseCode();
                }
            } catch (SocketException e) {
                return e;
            } catch (SocketTimeoutException e) {
                return e;
            } catch (IOException e) {
                return e;
            } finally {
                // Runs only after the body has been read into result.
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return null;
        }

        /**
         * Success needs a non-empty body and status 200. Any other outcome calls onFailure with
         * whatever body was read, which may be null or an error body.
         */
        protected void onPostExecute(Exception e) {

            if (e != null) {
                if (Preferences.isAppetizeLogEnabled) {
                    if (e.getMessage() != null)
                        Log.e("APPETIZE_SDK", e.toString() + " " + e.getMessage());
                    else
                        Log.e("APPETIZE_SDK", e.toString());
                }
                responseHandler.onFailure(e, result);
            } else if (result != null) {
                // A 200 with an empty body is treated as a failure.
                if (result.length() > 0 && responseCode == HttpURLConnection.HTTP_OK) {
                    responseHandler.onSuccess(result, null);
                } else {

                    if (Preferences.isAppetizeLogEnabled) {
                        // The status code is logged only for 4xx/5xx responses that returned a
                        // body.
                        if (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST && result.length() > 0) {
                            Log.e("APPETIZE_SDK", "Error Code: " + String.valueOf(responseCode));
                        } else {
                            Log.e("APPETIZE_SDK", "Unkown error during retrieving data from server");
                        }
                    }

                    responseHandler.onFailure(null, result);
                }

            } else {
                responseHandler.onFailure(null, result);
            }
        }

    }

    /**
     * Decodes the stream with the default charset and reads it in 512-char chunks, so a character
     * split between two reads of the stream stays whole. Returns "" for an empty stream and null
     * if a read fails.
     */
    private String readResponse(InputStream is) {
        BufferedInputStream bis = null;
        int read = 0;
        String contentAsString = "";
        // Convert the InputStream into a string
        bis = new BufferedInputStream(is);
        InputStreamReader reader = new InputStreamReader(bis);
        int bufSize = 512;
        try {
            while (true) {
                char[] buffer = new char[bufSize];
                read = reader.read(buffer);
                // for checking the end of the stream.
                if (read == -1) {
                    break;
                }

                String partString = new String(buffer, 0, read);
                contentAsString = contentAsString + partString;
            }

            is.close();
            bis.close();
        } catch (IOException e) {
            contentAsString = null;
        }

        return contentAsString;
    }

    /**
     * Get response from the connection, falling back to the error stream; a gzip body is unzipped.
     */
    private String getResponse(HttpsURLConnection conn) throws IOException {
        String contentAsString = "";
        InputStream is = null;

        // HttpURLConnection throws here for 4xx/5xx statuses, so the server's error body is read
        // from the error stream instead.
        try {
            is = conn.getInputStream();
        } catch (IOException e) {
            is = conn.getErrorStream();
        }

        // Setting Accept-Encoding in makeConnection turns off the connection's own unzipping.
        if (is != null && ENCODING_GZIP.equalsIgnoreCase(conn.getContentEncoding())) {
            is = new GZIPInputStream(is);
        }

        // getErrorStream can return null when there is no error body; the result is then null.
        if (is != null) {
            contentAsString = readResponse(is);
        } else {
            contentAsString = null;
        }

        return contentAsString;
    }

    /**
     * Make the connection
     *
     * @param sUrl        url
     * @param methodType get/post
     * @param requestParams the POST body
     * @return HttpsURLConnection
     * @throws SocketException
     * @throws SocketTimeoutException
     * @throws IOException
     */
    HttpsURLConnection makeConnection(String sUrl, String methodType, RequestParams requestParams) throws SocketException,
            SocketTimeoutException, IOException {

        HttpsURLConnection conn = null;

        // Make the bridge connection with server
        URL url = new URL(sUrl);

        String charset = "UTF-8";

        // Only https URLs fit this cast.
        conn = (HttpsURLConnection) url.openConnection();

        conn.setReadTimeout(DEFAULT_TIMEOUT);
        conn.setConnectTimeout(DEFAULT_TIMEOUT);
        // Headers and method must be set before getOutputStream or getInputStream opens the
        // connection.
        conn.setRequestMethod(methodType);
        conn.setDoInput(true);
        conn.setDoOutput(false);
        conn.addRequestProperty("Accept-Charset", charset);
        conn.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        conn.addRequestProperty(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);

        // setDoOutput must be true before getOutputStream is called. The body is
        // requestParams.toString(), as stored by post() for this task.
        if (conn.getRequestMethod().equals(POST_METHOD)) {
            String query = requestParams.toString();
            conn.setDoOutput(true);
            conn.setInstanceFollowRedirects(false);

            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
            writer.write(query);
            writer.flush();
            writer.close();
            os.flush();
            os.close();
        }

        // For GET the request has not been sent yet; it goes out when getResponse calls
        // getInputStream.
        return conn;
    }

}
