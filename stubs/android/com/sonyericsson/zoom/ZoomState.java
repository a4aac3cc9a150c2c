// Stand-in for the Sony Ericsson zoom tutorial classes: zoom factor and pan centre of an ImageZoomView, observed by the view.
package com.sonyericsson.zoom;

import java.util.Observable;

public class ZoomState extends Observable {

	/**
	 * 1 shows the whole image; pan is the image point (0..1 of its width/height) at the view's centre.
	 */
	private float mZoom = 1f;
	private float mPanX = 0.5f;
	private float mPanY = 0.5f;

	public float getZoom() {
		return mZoom;
	}

	public void setZoom(float zoom) {
		if (zoom != mZoom) {
			mZoom = zoom;
			setChanged();
		}
	}

	public float getPanX() {
		return mPanX;
	}

	public void setPanX(float panX) {
		if (panX != mPanX) {
			mPanX = panX;
			setChanged();
		}
	}

	public float getPanY() {
		return mPanY;
	}

	public void setPanY(float panY) {
		if (panY != mPanY) {
			mPanY = panY;
			setChanged();
		}
	}

	/**
	 * Image width and height as fractions of the view's, at this zoom.
	 */
	public float getZoomX(float aspectQuotient) {
		return mZoom * Math.min(1f, aspectQuotient);
	}

	public float getZoomY(float aspectQuotient) {
		return mZoom * Math.min(1f, 1f / aspectQuotient);
	}
}
