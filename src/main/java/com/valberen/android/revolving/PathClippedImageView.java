package com.valberen.android.revolving;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

/**
 * An image view that draws its image clipped to the oval of its bounds, so the picture sits inside
 * the ring of OvalTimeIndicator.
 */
public class PathClippedImageView extends ImageView {

	private final Path mPath = new Path();
	private final RectF mRect = new RectF();

	public PathClippedImageView(Context context) {
		super(context);
	}

	/**
	 * Drops the image shown, so the view stays empty until the next image is loaded into it.
	 */
	public void resetOriginalBitmap() {
		setImageDrawable(null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		mRect.set(0, 0, getWidth(), getHeight());
		mPath.reset();
		mPath.addOval(mRect, Path.Direction.CW);
		canvas.save();
		canvas.clipPath(mPath);
		super.onDraw(canvas);
		canvas.restore();
	}
}
