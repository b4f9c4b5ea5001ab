package com.valberen.android.util;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Draws and measures the spanned text in the given typeface. A null typeface leaves the text's
 * font as it is.
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {

	private final Typeface mTypeface;

	public CustomTypefaceSpan(Typeface typeface) {
		mTypeface = typeface;
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		updateMeasureState(paint);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		if (mTypeface != null) {
			paint.setTypeface(mTypeface);
		}
	}
}
