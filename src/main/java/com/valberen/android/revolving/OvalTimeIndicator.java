/*
 * Draws a ring-shaped track and, on top of it, a clockwise arc that starts at the top and grows by
 * a fixed number of degrees on every draw. It calls a delegate once when the arc passes half a
 * circle and once when it nearly closes. A java.util.Timer on its own thread requests a redraw
 * each period, so the number of redraws sets the pace. setStepAnimationDuration and
 * setNumberOfTicks must run before initializeTimer, and the delegate must be set before the arc
 * reaches 180 degrees. reset clears the arc and both one-shot callbacks for the next cycle.
 */
package com.valberen.android.revolving;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.valberen.android.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows an elapsed oval around an image, progressing clockwise up to half way
 * where the next image would be loaded, then continues around until the entire
 * circle is filled.
 */
public class OvalTimeIndicator extends View {
	/**
	 * Ring thickness in pixels, also read by RevolvingImageView to inset its images. The stroke
	 * width copies it once in setup, while onDraw reads it again on each draw for the inner
	 * circle.
	 */
	public static int offset = 10;
	private static final float innerCircleOffset = 2f;
	
	/**
	 * Number of redraws that make up one tick's animation; both the per-draw degree step and the
	 * timer period are divided by it.
	 */
	private double ANIMATION_STEPS = 50;
	
	private TimerTickInterface timerTickDelegate;
	private Timer mTimer;
	private boolean timerStopped = false;
	
	private int currentTick;
	private int numberOfTicks;
	private double stepAnimationDuration;
	private double degreesByStep;
	private double refreshRate;
	/**
	 * 270 degrees is the top of the oval, because canvas angles run clockwise from the positive x
	 * axis.
	 */
	private double degreeStart;
	/**
	 * Degrees swept so far in the current cycle; it grows on each onDraw and is cleared by addTick
	 * and reset.
	 */
	private double startOffset;
	private double animStepDegrees;
	/**
	 * One-shot guards, so each callback fires once per cycle until reset clears them.
	 */
	private boolean halfWayTickMessageSent = false;
	private boolean finishingTickMessageSent = false;
	
	private Paint mTimeRingPaint;
	private Paint mTimeRingElapsedPaint;
	
	public OvalTimeIndicator(Context context) {
		super(context);
		setup();
	}
	
	public OvalTimeIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup();
	}

	public void updateTimerTickDelegate(TimerTickInterface delegate) {
		this.timerTickDelegate = delegate;
	}

	private void setup() {
		mTimeRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTimeRingPaint.setColor(getResources().getColor( R.color.revolving_image_time_color_appetizelibrary));
		mTimeRingPaint.setStyle(Paint.Style.FILL);
		
		mTimeRingElapsedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mTimeRingElapsedPaint.setColor(getResources().getColor( R.color.revolving_image_time_elapsed_color_appetizelibrary));
		mTimeRingElapsedPaint.setStyle(Paint.Style.STROKE);
		// The stroke is centred on the inset timing oval, so a width of 12 with the default offset
		// covers the band from the outer edge inward.
		mTimeRingElapsedPaint.setStrokeWidth(innerCircleOffset + offset);
		degreeStart = 270;
		currentTick = 0;
		startOffset = 0;
	}
	
	public void addTick() {
		currentTick++;
		startOffset = 0;
		setNeedsDisplay();
	}
	
	public void reset() {
		startOffset = 0;
		currentTick = 0;
		halfWayTickMessageSent = false;
		finishingTickMessageSent = false;
		setNeedsDisplay();
	}
	
	public void setNumberOfTicks(int numberOfTicks) {
		this.numberOfTicks = numberOfTicks;
		// Worked example: 6 ticks give ceil(360 / 6) = 60 degrees per tick and 60 / 50 = 1.2
		// degrees per draw.
		this.degreesByStep = Math.ceil(360.0 / numberOfTicks);
		animStepDegrees = degreesByStep / ANIMATION_STEPS;
	}
	
	public void setStepAnimationDuration(double stepAnimationDuration) {
		this.stepAnimationDuration = stepAnimationDuration;			
		// With 0.5 s per tick this is 0.01 s, which initializeTimer turns into a 10 ms period.
		this.refreshRate = stepAnimationDuration / ANIMATION_STEPS;
	}
	
	public void initializeTimer() {
		 // Starts only once (again after a detach stopped it), and later calls keep the first
		 // period. A period that truncates to 0 ms makes schedule throw.
		 if (mTimer == null) {
			 this.mTimer = new Timer();
			 this.mTimer.schedule(new TimerTask() {
				        public void run() {
				        	updateAnimation();
				        }
				    }, 0, (long)(refreshRate * 1000));
		 }
	}
	
	/**
	 * A detached view stops its timer, whose thread would hold the view and its context, and
	 * starts it again when attached once more.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Only a timer that onDetachedFromWindow cancelled is restarted, so a view that never
		// started its timer stays idle after attaching.
		if (timerStopped) {
			timerStopped = false;
			initializeTimer();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
			timerStopped = true;
		}
		super.onDetachedFromWindow();
	}

	private void updateAnimation() {
		setNeedsDisplay();
	}

	private void setNeedsDisplay() {
		// postInvalidateDelayed may be called off the UI thread, which the timer thread needs; the
		// redraw itself runs on the UI thread.
		postInvalidateDelayed(0);
	}
	
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Takes the smaller of the two offered sizes whatever the measure mode, so the view is
		// always square.
		int minimum = Math.min(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
		setMeasuredDimension(minimum, minimum);
	}
	
	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int width = this.getWidth(); 
		int height = this.getHeight(); 
		
		Path outerCirclePath = new Path();
		RectF outerOval = new RectF(0, 0, width, height);
		outerCirclePath.addArc(outerOval, 0, 360);
		
		Path innerCirclePath = new Path();
		RectF innerOval = new RectF(0 + offset + innerCircleOffset, 0 + offset + innerCircleOffset,
				width - offset - (2 * innerCircleOffset), height - offset - (2  * innerCircleOffset));
		innerCirclePath.addArc(innerOval, 0, 360);
		outerCirclePath.addPath(innerCirclePath);
		// EVEN_ODD leaves the inside of the inner circle unpainted, so only the band between the
		// circles is filled; with the defaults the inner oval is inset 12 px at left and top and
		// 14 px at right and bottom.
		outerCirclePath.setFillType(Path.FillType.EVEN_ODD);
		
		canvas.drawPath(outerCirclePath, mTimeRingPaint);
		
		// Every draw advances the arc by one step, whatever triggered it; at 1.2 degrees per draw
		// and one draw per 10 ms, a full circle takes about 3 seconds.
		startOffset += animStepDegrees;
		double degreesSweep = startOffset;
		
		// After the finishing callback the arc keeps growing until reset; past 360 it wraps, so
		// the sweep starts again from the top.
		if (degreesSweep > 360) {
			degreesSweep -= 360;
		}
		            
        degreesSweep = Math.abs(degreesSweep);
        
        RectF timingOval = new RectF(0f, 0f, width, height);
        // Insets by (10 + 2) / 2 = 6 px, the middle of the 12 px stroke.
        timingOval.inset((offset + innerCircleOffset) / 2, (offset + innerCircleOffset) / 2);
        canvas.drawArc(timingOval, (float)degreeStart, (float)degreesSweep, false, mTimeRingElapsedPaint);
        
		if (halfWayTickMessageSent){
			
			if (!finishingTickMessageSent) {
				// A threshold below 360 lets the sweep reach it before the wrap at 360 drops it
				// back near zero.
				if (degreesSweep >= 358) {
					finishingTickMessageSent = true;
					// Runs on the UI thread inside onDraw; RevolvingImageView's handler loads the
					// next item here and then calls reset.
					timerTickDelegate.timerTick(TimerTickInterface.TimerTickTypes.TimerTickFinishing);
				}
			}
		}
		else {
			// At 1.2 degrees per draw this is reached after about 150 draws, roughly 1.5 seconds.
			if (degreesSweep >= 180) {
				halfWayTickMessageSent = true;
				timerTickDelegate.timerTick(TimerTickInterface.TimerTickTypes.TimerTickHalfWay);
			}
		}
	}
}
