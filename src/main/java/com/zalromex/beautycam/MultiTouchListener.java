package com.zalromex.beautycam;

import android.view.MotionEvent;
import android.view.View;

/**
 * Moves the view it is set on: one finger drags it, two fingers pinch to scale it and twist to
 * rotate it.
 */
public class MultiTouchListener implements View.OnTouchListener {

	private int pointers;
	private float lastX, lastY, lastSpan, lastAngle;

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A copy, since transform changes the event in place; the copy is recycled at the end.
		MotionEvent e = MotionEvent.obtain(event);
		// In the parent's frame, which the view's own moves leave unchanged
		e.transform(v.getMatrix());
		float x = e.getX(0), y = e.getY(0), span = 0, angle = 0;
		if (e.getPointerCount() > 1) {
			float dx = e.getX(1) - x, dy = e.getY(1) - y;
			span = (float) Math.hypot(dx, dy);
			angle = (float) Math.toDegrees(Math.atan2(dy, dx));
			// With two fingers the drag point is their midpoint; a third finger is ignored.
			x += dx / 2;
			y += dy / 2;
		}
		// A finger put down or lifted only sets the new start
		if (e.getActionMasked() == MotionEvent.ACTION_MOVE && e.getPointerCount() == pointers) {
			v.setTranslationX(v.getTranslationX() + x - lastX);
			v.setTranslationY(v.getTranslationY() + y - lastY);
			// Span is 0 with one finger, so this also keeps the division off zero.
			if (span > 0 && lastSpan > 0) {
				v.setScaleX(v.getScaleX() * span / lastSpan);
				v.setScaleY(v.getScaleY() * span / lastSpan);
				v.setRotation(v.getRotation() + angle - lastAngle);
			}
		}
		pointers = e.getPointerCount();
		lastX = x;
		lastY = y;
		lastSpan = span;
		lastAngle = angle;
		e.recycle();
		return true;
	}
}
