package com.valberen.android.util;

import android.net.Uri;
import android.os.Bundle;

import com.valberen.android.Preferences;
import com.valberen.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds server URLs on Preferences.serverAddress and URL-encodes request parameters.
 */
public class HttpUtils {

	/**
	 * serverAddress + "/v3" + path, with the parameters as query when there are any. A null path
	 * gives the bare base.
	 */
	public static Uri getUriV3(String path, Bundle params) {
		return buildUri("/v3", path, params);
	}

	/**
	 * Same as getUriV3 on the older "/v2" base.
	 */
	public static Uri getUri(String path, Bundle params) {
		return buildUri("/v2", path, params);
	}

	/**
	 * The parameters as a form body. A null Bundle gives an empty body.
	 */
	public static RequestParams getRequestParams(Bundle params) {
		return new RequestParams(encode(params));
	}

	private static Uri buildUri(String version, String path, Bundle params) {
		String url = Preferences.serverAddress + version + (path == null ? "" : path);
		String query = encode(params);
		if (query.length() > 0) {
			url += "?" + query;
		}
		return Uri.parse(url);
	}

	/**
	 * k1=v1&k2=v2 in UTF-8 URL encoding. Keys whose value is null are left out.
	 */
	private static String encode(Bundle params) {
		StringBuilder sb = new StringBuilder();
		if (params == null) {
			return "";
		}
		try {
			for (String key : params.keySet()) {
				Object value = params.get(key);
				if (value == null) {
					continue;
				}
				if (sb.length() > 0) {
					sb.append('&');
				}
				sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(value), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}
}
