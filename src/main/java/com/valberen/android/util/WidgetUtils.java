/*
 * Helpers for converting dips to pixels, showing or hiding groups of views, and loading remote
 * images through the shared Universal Image Loader singleton. displayImageWithRoundedCorners sets
 * up that singleton on first use with a ten-thread, minimum-priority configuration. It then
 * displays the URL with options copied from the fade-in defaults, but with a rounded-corner
 * displayer.
 */
package com.valberen.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class WidgetUtils {	
	
	/**
	 * Scales by the screen density, so 8 dips on a 2.0-density screen gives 16 pixels.
	 */
	public static float dipToPixels(Context ctx, float dips) {
		Resources r = ctx.getResources();
		float px = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, dips, 
				r.getDisplayMetrics());
		return px;
	}


	public static void displayImageWithRoundedCorners(Context context, String urlString, ImageView imageView, int roundedCornersDips) {
		ImageLoader imgLoader = InitializedImageLoader(context);
		imgLoader.displayImage(urlString, imageView, imageDownloaderAppetizeOptions(context, roundedCornersDips));
	}	
	
	public static DisplayImageOptions imageDownloaderAppetizeOptions(Context context, int roundedCornersDips) {
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
		.cloneFrom(defaultDisplayImageOptions());
		// Replaces the copied fade-in displayer, so rounded images appear without fading; the
		// corner radius is truncated to whole pixels.
		builder.displayer(new RoundedBitmapDisplayer((int) dipToPixels(context, roundedCornersDips)));
		
		return builder.build();
	}

	public static DisplayImageOptions defaultDisplayImageOptions() {
		// Caches in memory and on disc, and clears the view before each load so a recycled
		// ImageView does not keep showing its old image meanwhile.
		return 
		new DisplayImageOptions.Builder()
		.imageScaleType(ImageScaleType.EXACTLY)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.resetViewBeforeLoading(true) 
		.imageScaleType(ImageScaleType.EXACTLY)
		
		.displayer(new FadeInBitmapDisplayer(300))
		.build();
	}
	
	public static ImageLoaderConfiguration defaultImageLoaderConfiguration(Context context) {
		return new ImageLoaderConfiguration.Builder(context)
		.threadPoolSize(10)
		.threadPriority(Thread.MIN_PRIORITY)
		.defaultDisplayImageOptions(defaultDisplayImageOptions())
		.build();
	}
	
	public static ImageLoader InitializedImageLoader(Context context) {
		ImageLoader imgLoader = ImageLoader.getInstance();
		// Configures only once, so later calls reuse the singleton's first configuration whatever
		// context they pass.
		if ( imgLoader.isInited() == false ) {
			ImageLoaderConfiguration config = WidgetUtils.defaultImageLoaderConfiguration(context);
			imgLoader.init(config);
		}
		return imgLoader;
	}
	
	public static void showViews(View[] viewsArray) {
		for (View view : viewsArray) {
			view.setVisibility(View.VISIBLE);
		}		
	}
	/**
	 * GONE also frees the views' layout space, unlike INVISIBLE.
	 */
	public static void hideViews(View[] viewsArray) {
		for (View view : viewsArray) {
			view.setVisibility(View.GONE);
		}		
	}
}
