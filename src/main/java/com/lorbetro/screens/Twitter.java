/*
 * Shows a Twitter feed in a list, loading it on create and again when the options item with id 0
 * is chosen. retryDownload loads only when the connectivity check returns true; that check is
 * given this activity, its resources and its parent activity.
 */
package com.lorbetro.screens;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;

import com.lorbetro.R;
import com.lorbetro.feeds.twitter.TwitterFeedBuilder;
import com.lorbetro.utils.CommonActions;

public class Twitter extends LorbeTroActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.twitter);

        retryDownload();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Catches any Throwable from building or refreshing the feed and only logs it, so a failed
     * load does not end the activity.
     */
    private void loadTwitterMessages() {
        try {
            ListView listviewTwitter = (ListView) findViewById(R.id.listviewTwitter);
            TwitterFeedBuilder twitterFeedBuilder = new TwitterFeedBuilder(Twitter.this,
                    listviewTwitter);
            twitterFeedBuilder.refreshTwitterFeed();
        } catch (Throwable t) {
            Log.e("loadTwitterMessages", t.getMessage(), t);
        }
    }

    public void retryDownload() {
        if (CommonActions.checkPhoneConnectivity(this, mResources, getParent())) {
            loadTwitterMessages();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case 0:
                retryDownload();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
