/*
 * Tab host base class that opens a Flurry analytics session in onStart and ends it in onStop.
 */
package com.lorbetro.screens;

import android.app.TabActivity;

import com.flurry.android.FlurryAgent;

public class BaseTabActivity extends TabActivity
{
    @Override
    public void onStart()
    {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop()
    {
       super.onStop();
       FlurryAgent.onEndSession(this);
    }		
}
