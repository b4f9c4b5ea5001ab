/*
 * Replaces the image in the activity's logo view with the given drawable resource.
 */
package com.valberen.android.util;

import android.app.Activity;
import android.widget.ImageView;

import com.valberen.android.R;

public class BarUtils {
	
	public static void setupBarDrawable(Activity activity, int drawableId) {		
		// Null if the current layout has no logo view, which fails on the next line.
		ImageView logoImageView = (ImageView)activity.findViewById(R.id.logo);
		logoImageView.setImageDrawable(activity.getResources().getDrawable(drawableId));
	}
}
