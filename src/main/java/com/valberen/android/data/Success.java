package com.valberen.android.data;

/**
 * Reply of /user/edit and /user/payment, filled by Gson: {"success": true}.
 */
public class Success {
	private boolean success;

	public boolean isSuccess() {
		return success;
	}
}
