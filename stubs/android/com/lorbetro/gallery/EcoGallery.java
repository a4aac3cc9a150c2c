// Stand-in for the EcoGallery widget: android.widget.Gallery that reports scroll state, the last scroll event and the settled selection.
package com.lorbetro.gallery;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.SpinnerAdapter;

public class EcoGallery extends Gallery implements CustomAdapterView<SpinnerAdapter> {

	/**
	 * Scroll state 2 while the items move (drag or fling), 0 once they have stopped.
	 */
	public interface OnScrollListener {
		void onScroll(EcoGallery view, int firstVisibleItem, int visibleItemCount, int totalItemCount);

		void onScrollStateChanged(EcoGallery parent, View view, int scrollState);
	}

	public interface OnLastScrollEventListener {
		void onLastScrollEvent(EcoGallery parent, long lastScrollEventTime);
	}

	private static final int SCROLL_STATE_IDLE = 0;
	private static final int SCROLL_STATE_MOVING = 2;
	/**
	 * The items count as stopped when they have not moved for this many milliseconds.
	 */
	private static final long STOP_DELAY = 100;

	private CustomAdapterView.OnItemSelectedListener mOnItemSelectedListener;
	private OnScrollListener mOnScrollListener;
	private OnLastScrollEventListener mOnLastScrollEventListener;
	private boolean mMoving = false;
	private boolean mSelectionPending = false;
	private long mLastScrollEventTime = 0;

	private final Runnable mStopCheck = new Runnable() {
		public void run() {
			mMoving = false;
			if (mOnLastScrollEventListener != null) {
				mOnLastScrollEventListener.onLastScrollEvent(EcoGallery.this, mLastScrollEventTime);
			}
			if (mOnScrollListener != null) {
				mOnScrollListener.onScrollStateChanged(EcoGallery.this, getSelectedView(), SCROLL_STATE_IDLE);
			}
			if (mSelectionPending) {
				mSelectionPending = false;
				fireSelectionSettled();
			}
		}
	};

	public EcoGallery(Context context) {
		super(context);
		init();
	}

	public EcoGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		super.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (mOnItemSelectedListener == null) {
					return;
				}
				mOnItemSelectedListener.onItemSelected(EcoGallery.this, view, position, id);
				if (mMoving) {
					mSelectionPending = true;
				} else {
					fireSelectionSettled();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
				if (mOnItemSelectedListener != null) {
					mOnItemSelectedListener.onNothingSelected(EcoGallery.this);
				}
			}
		});
	}

	public void setOnItemSelectedListener(CustomAdapterView.OnItemSelectedListener listener) {
		mOnItemSelectedListener = listener;
	}

	public void setOnScrollListener(OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	public void setOnLastScrollEventListener(OnLastScrollEventListener listener) {
		mOnLastScrollEventListener = listener;
	}

	/**
	 * Gallery calls this for every step its items move.
	 */
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		mLastScrollEventTime = SystemClock.uptimeMillis();
		if (!mMoving) {
			mMoving = true;
			if (mOnScrollListener != null) {
				mOnScrollListener.onScrollStateChanged(this, getSelectedView(), SCROLL_STATE_MOVING);
			}
		}
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(this, getFirstVisiblePosition(), getChildCount(), getCount());
		}
		removeCallbacks(mStopCheck);
		postDelayed(mStopCheck, STOP_DELAY);
	}

	/**
	 * Gallery moves a fling one step per post() of its fling runnable; each step goes to the next
	 * animation frame instead, so a fling follows the frame clock rather than spinning the queue.
	 */
	@Override
	public boolean post(Runnable action) {
		if (action.getClass().getName().equals("android.widget.Gallery$FlingRunnable")) {
			postOnAnimation(action);
			return true;
		}
		return super.post(action);
	}

	private void fireSelectionSettled() {
		int position = getSelectedItemPosition();
		if (mOnItemSelectedListener != null && position != INVALID_POSITION) {
			mOnItemSelectedListener.onItemSelectedWithStoppingScrollEventTime(this, getSelectedView(), position,
					getItemIdAtPosition(position), mLastScrollEventTime);
		}
	}
}
