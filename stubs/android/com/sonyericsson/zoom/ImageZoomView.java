// Stand-in for the Sony Ericsson zoom tutorial classes: view that draws a bitmap fitted to it, scaled and panned by a ZoomState.
package com.sonyericsson.zoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * Draws the whole bitmap into a rectangle whose size is the ZoomState's zoom times the view's
 * size, shifted so that the pan point lands at the view's centre, and redraws when the observed
 * state notifies or when the image, the state or the filtering changes.
 */
public class ImageZoomView extends View implements Observer {

	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final RectF mRectDst = new RectF();
	private final AspectQuotient mAspectQuotient = new AspectQuotient();
	private Bitmap mBitmap;
	private ZoomState mState;

	public ImageZoomView(Context context) {
		super(context);
	}

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(Bitmap bitmap) {
		mBitmap = bitmap;
		updateAspectQuotient();
		invalidate();
	}

	public Bitmap getImage() {
		return mBitmap;
	}

	public boolean getIsLoadedBitmap() {
		return mBitmap != null;
	}

	public boolean getIsLandcape() {
		return mBitmap != null && mBitmap.getWidth() > mBitmap.getHeight();
	}

	public AspectQuotient getAspectQuotient() {
		return mAspectQuotient;
	}

	public void setZoomState(ZoomState state) {
		if (mState != null) {
			mState.deleteObserver(this);
		}
		mState = state;
		mState.addObserver(this);
		invalidate();
	}

	/**
	 * While interacting (a pinch in progress) the bitmap is drawn without filtering.
	 */
	public void setInteractiveMode(boolean interactive) {
		mPaint.setFilterBitmap(!interactive);
		invalidate();
	}

	/**
	 * Lets go of the image (the bitmap itself is left to its owner, e.g. a cache).
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mBitmap = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null || mState == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		float q = mAspectQuotient.get();
		float width = mState.getZoomX(q) * getWidth();
		float height = mState.getZoomY(q) * getHeight();
		mRectDst.left = getWidth() / 2f - mState.getPanX() * width;
		mRectDst.top = getHeight() / 2f - mState.getPanY() * height;
		mRectDst.right = mRectDst.left + width;
		mRectDst.bottom = mRectDst.top + height;
		canvas.drawBitmap(mBitmap, null, mRectDst, mPaint);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updateAspectQuotient();
	}

	public void update(Observable observable, Object data) {
		invalidate();
	}

	private void updateAspectQuotient() {
		if (mBitmap != null) {
			mAspectQuotient.updateAspectQuotient(getWidth(), getHeight(), mBitmap.getWidth(), mBitmap.getHeight());
		}
	}
}
