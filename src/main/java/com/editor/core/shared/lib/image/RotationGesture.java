/*
 * Tracks the turn of the line through the first two touch pointers and reports each change to a
 * listener while fingers move. A second finger going down records the starting angle and arms the
 * gesture. Each move while armed computes the difference from the start and folds it into range.
 * Any pointer lift, the final up, or a cancel disarms it until two fingers are down again.
 */
package com.editor.core.shared.lib.image;

import android.view.MotionEvent;

/**
 * Two-finger rotation. getAngle() is how far the line between the first two pointers turned since
 * the second finger went down, in degrees (-180..180); a counter-clockwise turn on screen is positive.
 */
public class RotationGesture {
	public interface RotationGestureListener {
		void onRotation(RotationGesture g);
	}

	private final RotationGestureListener listener;
	private float startAngle, angle;
	private boolean active;

	public RotationGesture(RotationGestureListener l) {
		listener = l;
	}

	public float getAngle() {
		return angle;
	}

	public boolean onTouchEvent(MotionEvent e) {
		switch (e.getActionMasked()) {
			case MotionEvent.ACTION_POINTER_DOWN:
				// Only the step to exactly two pointers starts a gesture, so a third finger
				// landing does not reset the start angle.
				if (e.getPointerCount() == 2) {
					startAngle = lineAngle(e);
					angle = 0;
					active = true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (active && e.getPointerCount() > 1) {
					// screen y points down, so the line's atan2 angle grows clockwise
					float a = (startAngle - lineAngle(e)) % 360;
					// Folds the difference into -180..180. For example, a start of 170 and a
					// current angle of -170 give 340, which becomes -20: a 20 degree clockwise
					// turn.
					angle = a > 180 ? a - 360 : a < -180 ? a + 360 : a;
					listener.onRotation(this);
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				active = false;
				break;
		}
		// Always reports the event as consumed, whether or not a gesture is active.
		return true;
	}

	private static float lineAngle(MotionEvent e) {
		return (float) Math.toDegrees(Math.atan2(e.getY(1) - e.getY(0), e.getX(1) - e.getX(0)));
	}
}
