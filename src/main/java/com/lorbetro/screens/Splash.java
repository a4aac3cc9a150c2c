/*
 * Shows a splash layout, then opens the SnapsSlideShow activity after a timed wait that a touch
 * can cut short. On a first run detected by ChangeLog, it shows the changelog dialog and clears
 * the LorbeTro cache folder, and the timer starts only through onCloseDialog. On later runs the
 * timer starts at once.
 */
package com.lorbetro.screens;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;

import com.lorbetro.R;
import com.lorbetro.controls.CustomDialogListener;
import com.lorbetro.utils.CommonActions;
import com.lorbetro.utils.WebHelper;

import java.io.File;

import sheetrock.panda.changelog.ChangeLog;

public class Splash extends BetterActivity implements CustomDialogListener {

    protected final static String LOG_TAG = "Tokyo Fashion - Splash";

    /**
     * Volatile because the UI thread clears it in onTouchEvent while the splash thread polls it.
     */
    private volatile boolean mActive = true;
    private int mSplashTime = 2800;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.splash);
        CommonActions.setIsTablet(this);
        ChangeLog cl = new ChangeLog(this, this);
        if (cl.firstRun()) {
            cl.getLogDialog().show();

            File cacheDirectory = CommonActions.getSdCardDirectory(this, "LorbeTro");
            int MAX_CACHE_DURATION_DAYS = 0;
            WebHelper.clearCacheFolder(cacheDirectory, MAX_CACHE_DURATION_DAYS);
        } else {
            startLorbeTro();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        nullViewDrawablesRecursive(m_contentView);
        m_contentView = null;
    }

    public void onCloseDialog() {
        startLorbeTro();
    }

    private void startLorbeTro() {
        // Sleeps in 100 ms steps, so a touch is noticed within one step; with mSplashTime at 2800
        // the wait lasts at most 28 steps. The finally block opens the slideshow and finishes this
        // activity whether the wait ran out, was cut short or was interrupted.
        Thread splashThread = new Thread() {
            @Override
            public void run() {
                try {
                    int waited = 0;
                    while (mActive && (waited < mSplashTime)) {
                        sleep(100);
                        if (mActive) {
                            waited += 100;
                        }
                    }
                } catch (InterruptedException e) {
                    Log.e(LOG_TAG, e.getMessage());
                } finally {
                    Intent intent = new Intent();
                    intent.setClass(Splash.this, SnapsSlideShow.class);
                    startActivity(intent);
                    finish();
                }
            }
        };
        splashThread.start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mActive = false;
        }
        return true;
    }

    /**
     * Returning false keeps the options menu from being shown.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;

    }
}
