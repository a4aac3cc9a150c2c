/*
 * Both a delayed runnable and a touch lead to startMain. A flag lets startMain act only once: it
 * cancels the pending runnable, opens Main and finishes.
 */
package com.lorbetro.screens;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;

import com.lorbetro.R;
import com.lorbetro.utils.CommonActions;

/**
 * Between the splash and the main screen: two images cross-fade under the tagline for a few
 * seconds, or until touched, then the main tab screen opens.
 */
public class SnapsSlideShow extends BetterActivity
{
	/**
	 * The delay is in milliseconds, as postDelayed expects.
	 */
	private static final int SHOW_TIME = 3000;

	private final Handler mHandler = new Handler();
	/**
	 * This flag stops the timer and a touch from both starting Main.
	 */
	private boolean mStarted = false;

	private final Runnable mStartMain = new Runnable() {
		public void run() {
			startMain();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(CommonActions.getIsTablet() ? R.layout.snaps_slide_show_tablet : R.layout.snaps_slide_show);
		findViewById(R.id.imageViewOneSnapsSlideShow).startAnimation(CommonActions.imageFadeOutAnimation());
		findViewById(R.id.imageViewTwoSnapsSlideShow).startAnimation(CommonActions.imageFadeInAnimation());
		mHandler.postDelayed(mStartMain, SHOW_TIME);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only a finger going down counts, so one gesture triggers at most one call.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			startMain();
		// The screen consumes every touch event, including the ones it ignores.
		return true;
	}

	private void startMain()
	{
		if (mStarted)
			return;
		mStarted = true;
		// This keeps the timer from firing after a touch has already opened Main.
		mHandler.removeCallbacks(mStartMain);
		startActivity(new Intent(this, Main.class));
		finish();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		nullViewDrawablesRecursive(m_contentView);
		m_contentView = null;
	}
}
