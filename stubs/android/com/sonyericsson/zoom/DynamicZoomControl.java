// Stand-in for the Sony Ericsson zoom tutorial classes: changes a ZoomState by zoom and pan steps, kept within the image, and resets it.
package com.sonyericsson.zoom;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class DynamicZoomControl {

	private static final float MIN_ZOOM = 1f;
	private static final float MAX_ZOOM = 8f;
	private static final long RESET_DURATION = 200;
	private static final long FRAME = 16;

	private final ZoomState mZoomState = new ZoomState();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AspectQuotient mAspectQuotient = new AspectQuotient();
	private ImageZoomView mImageZoomView;

	public ZoomState getZoomState() {
		return mZoomState;
	}

	public void setImageZoomView(ImageZoomView imageZoomView) {
		mImageZoomView = imageZoomView;
	}

	public void setAspectQuotient(AspectQuotient aspectQuotient) {
		mAspectQuotient = aspectQuotient;
	}

	/**
	 * Multiplies the zoom by factor, keeping the image point under the view pixel (px, py) in place.
	 */
	public void zoom(float factor, float px, float py) {
		if (mImageZoomView == null || mImageZoomView.getWidth() == 0 || mImageZoomView.getHeight() == 0) {
			return;
		}
		mHandler.removeCallbacksAndMessages(null);
		float x = px / mImageZoomView.getWidth();
		float y = py / mImageZoomView.getHeight();
		float q = mAspectQuotient.get();
		float oldZoomX = mZoomState.getZoomX(q);
		float oldZoomY = mZoomState.getZoomY(q);
		mZoomState.setZoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, mZoomState.getZoom() * factor)));
		float newZoomX = mZoomState.getZoomX(q);
		float newZoomY = mZoomState.getZoomY(q);
		mZoomState.setPanX(mZoomState.getPanX() + (x - 0.5f) * (1f / oldZoomX - 1f / newZoomX));
		mZoomState.setPanY(mZoomState.getPanY() + (y - 0.5f) * (1f / oldZoomY - 1f / newZoomY));
		limitPan();
		mZoomState.notifyObservers();
	}

	/**
	 * Moves the visible part by pdx, pdy view pixels.
	 */
	public void pan(float pdx, float pdy) {
		if (mImageZoomView == null || mImageZoomView.getWidth() == 0 || mImageZoomView.getHeight() == 0) {
			return;
		}
		float dx = pdx / mImageZoomView.getWidth();
		float dy = pdy / mImageZoomView.getHeight();
		float q = mAspectQuotient.get();
		mZoomState.setPanX(mZoomState.getPanX() + dx / mZoomState.getZoomX(q));
		mZoomState.setPanY(mZoomState.getPanY() + dy / mZoomState.getZoomY(q));
		limitPan();
		mZoomState.notifyObservers();
	}

	/**
	 * Back to the whole image, at once or over a short animation.
	 */
	public void resetZoom(boolean animate) {
		mHandler.removeCallbacksAndMessages(null);
		if (!animate) {
			setState(1f, 0.5f, 0.5f);
			return;
		}
		final float startZoom = mZoomState.getZoom();
		final float startPanX = mZoomState.getPanX();
		final float startPanY = mZoomState.getPanY();
		final long start = SystemClock.uptimeMillis();
		mHandler.post(new Runnable() {
			public void run() {
				float t = Math.min(1f, (SystemClock.uptimeMillis() - start) / (float) RESET_DURATION);
				setState(startZoom + (1f - startZoom) * t, startPanX + (0.5f - startPanX) * t, startPanY + (0.5f - startPanY) * t);
				if (t < 1f) {
					mHandler.postDelayed(this, FRAME);
				}
			}
		});
	}

	private void setState(float zoom, float panX, float panY) {
		mZoomState.setZoom(zoom);
		mZoomState.setPanX(panX);
		mZoomState.setPanY(panY);
		mZoomState.notifyObservers();
	}

	/**
	 * An image part smaller than the view stays centred; a larger one keeps its edges outside the view.
	 */
	private void limitPan() {
		float q = mAspectQuotient.get();
		mZoomState.setPanX(limit(mZoomState.getPanX(), mZoomState.getZoomX(q)));
		mZoomState.setPanY(limit(mZoomState.getPanY(), mZoomState.getZoomY(q)));
	}

	private static float limit(float pan, float zoom) {
		if (zoom <= 1f) {
			return 0.5f;
		}
		float half = 0.5f / zoom;
		return Math.max(half, Math.min(1f - half, pan));
	}
}
