package com.valberen.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Tests that drive the screens as a user does, with the system's part played here: the services an
 * activity starts are run, and the activity it starts next is created and shown.
 */
public abstract class ScreenTestCase extends AppTestCase {

	/** Waits until the condition holds, running the services the activity starts meanwhile. */
	protected static void until(Activity a, BooleanSupplier condition) throws InterruptedException {
		waitFor(() -> {
			Intent service;
			while ((service = shadowOf(a).getNextStartedService()) != null) {
				runService(service);
			}
			return condition.getAsBoolean();
		});
	}

	/** Waits for the next activity that a starts, and starts it as the system does. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity a) throws Exception {
		until(a, () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = shadowOf(a).getNextStartedActivity();
		return (T) Robolectric.buildActivity((Class<? extends Activity>) Class.forName(i.getComponent().getClassName()), i)
				.setup().get();
	}

	/** Whether a shown TextView (or Button) under view has the text. */
	protected static boolean shows(View view, String text) {
		if (!view.isShown()) return false;
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
		}
		return false;
	}

	protected static boolean shows(Activity a, String text) {
		return shows(a.getWindow().getDecorView(), text);
	}

	/** Drags the wheel up by the given number of items, as a finger does, and lets it snap. */
	protected static void scrollWheel(Activity a, int wheelId, int items) {
		View wheel = a.findViewById(wheelId);
		TextView item = (TextView) LayoutInflater.from(a).inflate(R.layout.appetize_wheel_text, null);
		item.setText("1");
		item.measure(View.MeasureSpec.makeMeasureSpec(wheel.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		float x = wheel.getWidth() / 2f, y = wheel.getHeight() / 2f, to = y - items * item.getMeasuredHeight();
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, to, 0));
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, to, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
