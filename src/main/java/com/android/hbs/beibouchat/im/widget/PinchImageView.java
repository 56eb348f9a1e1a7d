/*
 * Passes every touch to a ScaleGestureDetector that scales the view itself in both axes. While a
 * pinch is in progress or more than one finger is down, the event stops here. Otherwise the normal
 * ImageView handling runs, which keeps clicks working.
 */
package com.android.hbs.beibouchat.im.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that two fingers zoom between its own size and four times it; a tap and a long press
 * still reach its click listeners.
 */
public class PinchImageView extends ImageView {

	private final ScaleGestureDetector detector;

	public PinchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector d) {
				// The scale compounds with each step and is clamped: 3.5 times a factor of 1.5
				// gives 5.25, which is held at 4, and shrinking below 1 is held at 1.
				float scale = Math.max(1f, Math.min(4f, getScaleX() * d.getScaleFactor()));
				setScaleX(scale);
				setScaleY(scale);
				return true;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		detector.onTouchEvent(event);
		if (detector.isInProgress() || event.getPointerCount() > 1) {
			// Cancels any pending long press so that the second finger of a pinch does not fire
			// it.
			cancelLongPress();
			return true;
		}
		return super.onTouchEvent(event);
	}
}
