/*
 * Runs an asynchronous HTTP request and reduces its outcome to the two callbacks of
 * ResponseHandler: success with the body text, or failure with a throwable and a message for
 * display. sendRequest and sendRequestV3 differ only in the URL builder they call and in how
 * failures fill in the throwable and message. For GET the bundle goes to the URL builder; for POST
 * the URL is built without it and the bundle is sent as request params.
 * isThrowableCausedByNoInternetConnection chooses between the connection-error message and the
 * generic one.
 */
package com.valberen.android.http;

import android.content.Context;
import android.os.Bundle;

import com.valberen.android.AppUtil;
import com.valberen.android.R;
import com.valberen.android.util.HttpUtils;

public class WebClient
{

    private static final String TAG = "WebClient";

    /**
     * methodString must be exactly "get" or "post"; any other value, including "GET", sends
     * nothing and neither callback ever runs.
     */
    public static void sendRequest(final Context context, final String methodString, final String actionString, final Bundle paramsBundle, final ResponseHandler responseHandler)
    {

        final AsyncHttpResponseHandler asyncHandler = new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String response, Bundle headers)
            {
                // A null body or the literal text "null" counts as failure. Here the handler gets
                // a new RuntimeException, so its throwable is never null.
                if (response != null && !("null").equals(response))
                {
                    responseHandler.onSuccess(response);
                }
                else
                {
                    responseHandler.onFailure(new RuntimeException(), context.getResources().getString(R.string.appetize_error_uncaught));
                }
            }

            @Override
            public void onFailure(Throwable e, String content)
            {

                // The generic message is the fallback for parseErrorResponse; it is replaced only
                // when e is one of the connection exception types.
                String msg = AppUtil.parseErrorResponse(content, context.getResources().getString(R.string.appetize_error_uncaught));
                if (e != null)
                {
                    if (isThrowableCausedByNoInternetConnection(e))
                    {
                        msg = AppUtil.parseErrorResponse(content, context.getResources().getString(R.string.appetize_no_internet_connection_error));
                    }
                }
                responseHandler.onFailure(e, msg);
            }

        };

        AsyncHttpClientAppetize client = new AsyncHttpClientAppetize(context);
        if ("get".equals(methodString))
        {
            client.get(HttpUtils.getUri(actionString, paramsBundle).toString(), asyncHandler);
        }
        else if ("post".equals(methodString))
        {
            client.post(HttpUtils.getUri(actionString, null).toString(), HttpUtils.getRequestParams(paramsBundle), asyncHandler);
        }

    }

    public static void sendRequestV3(final Context context, final String methodString, final String actionString, final Bundle paramsBundle, final ResponseHandler responseHandler)
    {

        final AsyncHttpResponseHandler asyncHandler = new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String response, Bundle headers)
            {
                if (response != null && !("null").equals(response))
                {
                    responseHandler.onSuccess(response);
                }
                else
                {
                    // Unlike sendRequest, this empty-body failure passes a null throwable, so
                    // handlers for this call must accept null.
                    responseHandler.onFailure(null, context.getResources().getString(R.string.appetize_error_uncaught));
                }
            }

            @Override
            public void onFailure(Throwable e, String content)
            {

                String msg = AppUtil.parseErrorResponse(content, context.getResources().getString(R.string.appetize_error_uncaught));
                if (e != null)
                {
                    if (isThrowableCausedByNoInternetConnection(e))
                    {
                        msg = AppUtil.parseErrorResponse(content, context.getResources().getString(R.string.appetize_no_internet_connection_error));
                    }
                    else
                    {
                        // Any other exception falls back to "Unknown Error"; when e is null, the
                        // generic resource message from above stays.
                        msg = AppUtil.parseErrorResponse(content, "Unknown Error");
                    }
                }
                responseHandler.onFailure(e, msg);
            }

        };

        AsyncHttpClientAppetize client = new AsyncHttpClientAppetize(context);
        if ("get".equals(methodString))
        {
            client.get(HttpUtils.getUriV3(actionString, paramsBundle).toString(), asyncHandler);
        }
        else if ("post".equals(methodString))
        {
            client.post(HttpUtils.getUriV3(actionString, null).toString(), HttpUtils.getRequestParams(paramsBundle), asyncHandler);
        }
    }

    public static boolean isThrowableCausedByNoInternetConnection(Throwable e)
    {
        // Compares exact class names, so a subclass of a listed type that is not itself listed
        // gives false. A listed exception wrapped as the cause of another is not found either. e
        // must be non-null, since getClass is called on it.
        if (e.getClass().getName().equals("java.net.SocketException")
                || e.getClass().getName().equals("java.net.SocketTimeoutException")
                || e.getClass().getName().equals("java.net.ConnectException")
                || e.getClass().getName().equals("java.net.UnknownHostException")
                || e.getClass().getName().equals("javax.net.ssl.SSLHandshakeException"))
        {
            return true;
        }
        return false;
    }

    public static interface ResponseHandler
    {
        public void onSuccess(String response);

        public void onFailure(Throwable e, String response);
    }

}
