package com.valberen.android.http;

import android.os.Bundle;

/**
 * Used to simply handle the response from the server (success/failure)
 *
 */
public class AsyncHttpResponseHandler {

    public void onSuccess(String content, Bundle header) {
    }

    public void onFailure(Throwable error) {
    }

    /**
     * Drops content and forwards; override this to read server error bodies.
     */
    public void onFailure(Throwable error, String content) {
        onFailure(error);
    }
}
