/*
 * Cycles through a list of items, showing each item's image inside a ring-shaped OvalTimeIndicator
 * and acting as that indicator's tick delegate. The first item is loaded straight into the first
 * image view, and loading it starts the indicator's timer. After that, each half-way tick preloads
 * the coming item into the hidden image view. Each finishing tick advances currentItem, starts a
 * flip rotation on the shown view, toggles isFirstImage and resets the indicator. isFirstImage is
 * the shared state that names which of the two image views is showing, and the layout is kept
 * square with the images inset inside the ring.
 */
package com.valberen.android.revolving;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valberen.android.data.Item;
import com.valberen.android.util.WidgetUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

public class RevolvingImageView extends RelativeLayout implements TimerTickInterface {
	
	//In seconds
	private static double TIMER_UPDATE_TICK_INTERVAL = 0.5;
	//In seconds
	private static double TIMER_ENTIRE_CYCLE_INTERVAL = 3;
	
	double timeElapsed = 0;
	
	private Item currentItem;
	private List<Item> items;
	
	private OvalTimeIndicator mOvalIndicator;
	private PathClippedImageView mImageView1;
	private PathClippedImageView mImageView2;
	
	//Need to only display 1 view at a time
	boolean isFirstImage = true;
	
	Object obj = null;
	
	private DisplayImageOptions mImageLoaderOptions;
	
	public RevolvingImageView(Context context) {
		super(context);
		setupViews();
	}
	
	public RevolvingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupViews();
	}
	
	public Item getCurrentItem() {
		return currentItem;
	}
	
	private void setupViews() {
		//===================================
		// Setup ImageLoader Options
		//===================================

		mImageLoaderOptions = new DisplayImageOptions.Builder()
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.build();
		
		// Added first, so it is drawn beneath both image views, which are added after it.
		mOvalIndicator = new OvalTimeIndicator(getContext());
		int ovalLp = LayoutParams.MATCH_PARENT;
		int ovalLw = LayoutParams.MATCH_PARENT;
		addView(mOvalIndicator, new LayoutParams(ovalLp, ovalLw));
		
		// The step duration must be set before loadNextItem calls initializeTimer, or the timer
		// period would be zero.
		mOvalIndicator.setStepAnimationDuration(TIMER_UPDATE_TICK_INTERVAL);
		mOvalIndicator.setNumberOfTicks((int)(TIMER_ENTIRE_CYCLE_INTERVAL / TIMER_UPDATE_TICK_INTERVAL));
		// Registers this view for the half-way and finishing callbacks, which the indicator's
		// onDraw invokes.
		mOvalIndicator.updateTimerTickDelegate(this);

		mImageView1 = new PathClippedImageView(getContext());
		mImageView1.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(mImageView1, new LayoutParams(ovalLp, ovalLw));

		mImageView2 = new PathClippedImageView(getContext());
		mImageView2.setScaleType(ImageView.ScaleType.FIT_XY);
		addView(mImageView2, new LayoutParams(ovalLp, ovalLw));

		//Hide the second image view by default
		mImageView2.setVisibility(View.GONE);

	}

	@Override
	public boolean shouldDelayChildPressedState() {
		// This layout does not scroll, so children show their pressed state at once instead of
		// after a delay.
		return false;
	}
	
	//===================================
	// image loading
	//===================================
	
	private void loadImageURLToImageView(String imageURL, PathClippedImageView imageView) {
		// Universal Image Loader fetches asynchronously; the options decode with a power-of-two
		// sample size and cache both in memory and on disk.
		WidgetUtils.InitializedImageLoader(getContext()).displayImage(imageURL, imageView, this.mImageLoaderOptions);
	}
	
	//===================================
	// view handling
	//===================================
	
	public void updateWithItems(List<Item> items) {
		// Replacing the list while an item is shown does not restart the cycle: currentItem is
		// non-null, so loadNextItem flips at once to the item after currentItem in the new list.
		// An empty or null list leaves everything as it was.
		this.items = items;
		this.loadNextItem(false);
	}
	
	//===================================
	// Animation Handling
	//===================================
	
	/**
	 * Flips the currently shown image view and toggles which image is current.
	 */
	private void flipImages() {
		
		// In either state the rotation starts while isFirstImage still names the shown view, and
		// the toggle comes only afterwards.
		if (isFirstImage) {
			applyRotation(0, 90);
			isFirstImage = !isFirstImage;
		} else {
			applyRotation(0, 90);
			isFirstImage = !isFirstImage;
		}
		
	}
	
	/**
	 * Setup a new 3D rotation on the currently shown image view.
	 * 
	 * @param start
	 *            the start angle at which the rotation must begin
	 * @param end
	 *            the end angle of the rotation
	 */
	private void applyRotation(float start, float end) {
		// Find the center of the image view
		final float centerX = (float)mImageView1.getWidth() / 2;
		// Both image views are given the same layout box when visible, so the first view's size
		// gives the pivot for either one.
		final float centerY = (float)mImageView1.getHeight() / 2;

		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final Flip3dAnimation rotation =
		new Flip3dAnimation(start, end, centerX, centerY);
		// Each flip lasts 250 ms, and fillAfter keeps the end angle applied once the animation
		// ends.
		rotation.setDuration(250);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		// The listener receives the isFirstImage value from before the toggle, together with both
		// views.
		rotation.setAnimationListener(new DisplayNextView(isFirstImage, mImageView1, mImageView2));

		if (isFirstImage) {
			mImageView1.startAnimation(rotation);
		} else {
			mImageView2.startAnimation(rotation);
		}
	}
	
	//===================================
	// Updating Current Item
	//===================================
	
	private Item nextItem() {
		Item nextItem = null;

		if ((items == null) || (items.size() == 0)) {
			return null;
		}
		
		if (currentItem == null) {
			nextItem = items.get(0);
		}
		else {
			// indexOf uses equals and returns the first match, so with duplicate items the cycle
			// resumes after the first copy. An item no longer in the list gives -1, which becomes
			// 0 and restarts at the first item. With 3 items and the current one at index 2, index
			// 3 wraps to 0.
			int index = items.indexOf(currentItem);
			index++;
			if (index >= items.size()) {
				index = 0;
			}
			nextItem = items.get(index);
		}

		return nextItem;
	}
	
	private void loadNextItem(boolean alternate) {
		
		if ((this.items == null) || (this.items.size() == 0)) {
			return;
		}
		
		Item itemToShow = nextItem();
		
		boolean initialLoad = false;
		// currentItem is null only before the first load, so the timer is started from here just
		// once.
		if (this.currentItem == null) {
			initialLoad = true;
		}
		currentItem = itemToShow;
		
		if (initialLoad) {
			loadImageURLToImageView(currentItem.getImageUrl(), mImageView1);
			mOvalIndicator.initializeTimer();
		} else {
			flipImages();
		}
	}
	
	//===================================
	// TimerTickInterface
	//===================================
	
	@Override
	public void timerTick(TimerTickTypes tickType) {
		
		if (tickType == TimerTickTypes.TimerTickFinishing) {
			
			// Advances to the next item first; reset then clears the arc and both one-shot flags
			// so the next cycle's half-way tick fires again.
			this.loadNextItem(true);
			mOvalIndicator.reset();
			
		} else if (tickType == TimerTickTypes.TimerTickHalfWay) {
			// Preloads the coming item into the view not showing and keeps it hidden until the
			// flip. An empty list has no coming item, and the item shown stays.
			Item tempItem = nextItem();
			if (tempItem == null) return;
			// Picks the view not showing: the second when the first is shown, otherwise the first.
			PathClippedImageView tempImageView = (isFirstImage != false) ? mImageView2 : mImageView1;
			tempImageView.resetOriginalBitmap();
			loadImageURLToImageView(tempItem.getImageUrl(), tempImageView);
			// Kept hidden until the flip.
			tempImageView.setVisibility(View.GONE);
		}
		
	}
	
	//===================================
	// layout
	//===================================
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int pWidth = MeasureSpec.getSize(widthMeasureSpec);
		int pHeight = MeasureSpec.getSize(heightMeasureSpec);
		int minimum = Math.min(pWidth, pHeight);
		
		// Children are not measured here; onLayout places them directly.
		setMeasuredDimension(minimum, minimum);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();

		// Content box in the view's own coordinates, hence r - l and b - t.
		Rect displayRect = new Rect(getPaddingLeft(), getPaddingTop(), r - l - getPaddingRight(), b - t - getPaddingBottom());
		
		for (int i = 0; i < count; i++) {
			final View child = getChildAt(i);
			// Hidden views take no layout.
			if (child.getVisibility() != GONE) {
				if (child == mOvalIndicator) {
					child.layout(displayRect.left, displayRect.top, displayRect.right, displayRect.bottom);
				} else {
					// Images sit 10 px inside the ring on each side; a 200 px square without
					// padding places them from 10 to 190.
					child.layout(displayRect.left + OvalTimeIndicator.offset, displayRect.top + OvalTimeIndicator.offset,
							displayRect.right - OvalTimeIndicator.offset, displayRect.bottom - OvalTimeIndicator.offset);
				}
			}
		}
	}
}
