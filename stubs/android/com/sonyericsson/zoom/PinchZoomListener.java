// Stand-in for the Sony Ericsson zoom tutorial classes: touch listener that zooms with two fingers and pans a zoomed image with one.
package com.sonyericsson.zoom;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * A second finger that comes down more than 10 pixels from the first starts a pinch, which scales
 * the zoom by the ratio of each move's finger distance to the last one, around the fingers'
 * midpoint; otherwise one finger pans, but only while the zoom is above 1.
 */
public class PinchZoomListener implements View.OnTouchListener {

	private static final float MIN_PINCH_DISTANCE = 10f;

	private DynamicZoomControl mZoomControl;
	private boolean mPinching = false;
	private float mLastDistance;
	private float mLastX;
	private float mLastY;

	public PinchZoomListener(Context context) {
	}

	public void setZoomControl(DynamicZoomControl zoomControl) {
		mZoomControl = zoomControl;
	}

	/**
	 * Never consumes the event, so the parent gallery still sees every touch.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		if (mZoomControl == null) {
			return false;
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mPinching = false;
				mLastX = event.getX();
				mLastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				if (event.getPointerCount() == 2 && distance(event) > MIN_PINCH_DISTANCE) {
					mPinching = true;
					mLastDistance = distance(event);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (mPinching && event.getPointerCount() >= 2) {
					float distance = distance(event);
					if (distance > MIN_PINCH_DISTANCE) {
						mZoomControl.zoom(distance / mLastDistance, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
						mLastDistance = distance;
					}
				} else if (!mPinching && mZoomControl.getZoomState().getZoom() > 1f) {
					mZoomControl.pan(mLastX - event.getX(), mLastY - event.getY());
				}
				mLastX = event.getX();
				mLastY = event.getY();
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// Carry on panning with the finger that stays down
				mPinching = false;
				int remaining = event.getActionIndex() == 0 ? 1 : 0;
				mLastX = event.getX(remaining);
				mLastY = event.getY(remaining);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mPinching = false;
				if (v instanceof ImageZoomView) {
					((ImageZoomView) v).setInteractiveMode(false);
				}
				break;
		}
		return false;
	}

	private static float distance(MotionEvent event) {
		float dx = event.getX(0) - event.getX(1);
		float dy = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(dx * dx + dy * dy);
	}
}
