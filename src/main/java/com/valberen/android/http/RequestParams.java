package com.valberen.android.http;

/**
 * The body of a POST request, made by HttpUtils.getRequestParams. toString gives the parameters
 * as application/x-www-form-urlencoded text (k1=v1&k2=v2).
 */
public class RequestParams {

    private final String body;

    public RequestParams(String body) {
        this.body = body;
    }

    @Override
    public String toString() {
        return body;
    }
}
