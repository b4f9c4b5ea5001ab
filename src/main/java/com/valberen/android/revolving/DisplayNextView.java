package com.valberen.android.revolving;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

/**
 * Listens to the first half of a flip. When the shown image is edge-on, it hides it, shows the
 * other image and turns that one from edge-on to flat.
 */
public class DisplayNextView implements Animation.AnimationListener {

	private final boolean mIsFirstImage;
	private final PathClippedImageView mImage1;
	private final PathClippedImageView mImage2;

	/**
	 * @param isFirstImage true when image1 is the one being turned away
	 */
	public DisplayNextView(boolean isFirstImage, PathClippedImageView image1, PathClippedImageView image2) {
		mIsFirstImage = isFirstImage;
		mImage1 = image1;
		mImage2 = image2;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Views are changed after the animation has finished drawing, not inside its callback.
		mImage1.post(new Runnable() {
			@Override
			public void run() {
				PathClippedImageView shown = mIsFirstImage ? mImage1 : mImage2;
				PathClippedImageView next = mIsFirstImage ? mImage2 : mImage1;
				// The hidden view may never have been laid out, so the centre is the shown one's.
				Flip3dAnimation rotation = new Flip3dAnimation(-90, 0, shown.getWidth() / 2f, shown.getHeight() / 2f);
				rotation.setDuration(250);
				rotation.setInterpolator(new DecelerateInterpolator());

				shown.clearAnimation();
				shown.setVisibility(View.GONE);
				next.setVisibility(View.VISIBLE);
				next.startAnimation(rotation);
			}
		});
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
