/*
 * Shows a page feed fetched through the Facebook SDK in a list. onCreate wires a UiLifecycleHelper
 * with SessionStatusCallback, and onResume calls loadFacebookFeed when the phone is connected and
 * no load has succeeded yet. loadFacebookFeed chooses by session state: an open session runs
 * DownloadFacebookMessages, a loaded token opens the session and lets the callback start the
 * download, and other states launch FacebookLogin. mFeedIsLoadedOnce and mIsResumed are shared
 * among these paths to stop repeated loads and to ignore session changes while paused.
 */
package com.lorbetro.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.lorbetro.R;
import com.lorbetro.controls.CustomProgressDialog;
import com.lorbetro.feeds.facebook.FacebookFeed;
import com.lorbetro.feeds.facebook.FacebookFeedAdapter;
import com.lorbetro.utils.CommonActions;

import java.util.ArrayList;

public class Facebook extends LorbeTroActivityBase {
	//--------------
	// Data
	static public int mCurrentActivityStatusCode = 1010;
	// layout views
	private LinearLayout mLinearLayoutFacebookLoginMessage;
	// listview
	private ListView mListviewFacebook;
	// for facebook's login //
    private UiLifecycleHelper uiHelper;
    private Session.StatusCallback mStatusCallback = new SessionStatusCallback();
    /**
     * Set in onResume and cleared in onPause; SessionStatusCallback loads only while this is true.
     */
    private boolean mIsResumed = false;
    //
    private boolean mFeedIsLoadedOnce = false;

    //-----------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
 		boolean mIsTablet = CommonActions.getIsTablet();
		if (mIsTablet) {
			setContentView(R.layout.facebook_tablet);
		} else {
			setContentView(R.layout.facebook);
		}

    	//--------------
        uiHelper = new UiLifecycleHelper(this, mStatusCallback);
        // uiHelper receives each lifecycle call below so the SDK can track the session, starting
        // here with the saved state.
        uiHelper.onCreate(savedInstanceState);

        // facebook login message
        mLinearLayoutFacebookLoginMessage = (LinearLayout) this.findViewById(R.id.linearLayoutFacebookLoginMessage);
        // button
        Button mButtonFacebookLoginMessage = (Button) mLinearLayoutFacebookLoginMessage.findViewById(R.id.buttonFacebookLoginMessage);
        // listview
        mListviewFacebook = (ListView) this.findViewById(R.id.listviewFacebook);

        // Button
        mButtonFacebookLoginMessage.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			try {
    				mCurrentActivityStatusCode = 1010;
    				loadFacebookFeed();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with removeCallback in onStop, so session changes reach this screen only while it
        // is started.
        Session.getActiveSession().addCallback(mStatusCallback);
    }

    @Override
    public void onStop() {
        super.onStop();
        Session.getActiveSession().removeCallback(mStatusCallback);
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        uiHelper.onResume();
        mIsResumed = true;
        
        // Without connectivity nothing loads; with it the feed loads on each resume until one load
        // succeeds.
        if (CommonActions.checkPhoneConnectivity(this, mResources, this.getParent())) {
        	if (!mFeedIsLoadedOnce) {
        		loadFacebookFeed();
        	}
        }
	}

    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
        mIsResumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    //-----------------------------
	// Loads the feed if the session is open, otherwise opens it or starts the login screen
    private void loadFacebookFeed() {
    	if (mCurrentActivityStatusCode != 9999) {
    		Session session = Session.getActiveSession();
    		if (session != null) {
    			if (session.getState().equals(SessionState.OPENED)) {
    				mLinearLayoutFacebookLoginMessage.setVisibility(View.INVISIBLE);
    				loadFacebookMessages();
    			} else if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
    				// A cached token can be opened without the login screen; the resulting state
    				// change reaches mStatusCallback, which starts the download if the screen is
    				// resumed.
    				session.openForRead(new Session.OpenRequest(this).setCallback(mStatusCallback));
    			} else {
    				// Any other state resets the flag and starts the login screen from the parent
    				// activity with request code 1111, so the result goes to the parent rather
    				// than to this onActivityResult. A null session does nothing.
    				mFeedIsLoadedOnce = false;
    				Intent intent = new Intent(this, FacebookLogin.class);
    				this.getParent().startActivityForResult(intent, 1111);
    			}
    		}
    	} else {
			mLinearLayoutFacebookLoginMessage.setVisibility(View.VISIBLE);
		}
    }

    //-----------------------------
    private void loadFacebookMessages() {
		mListviewFacebook.setVisibility(View.VISIBLE);
		try {
			// Failures while starting the task are only logged.
			new DownloadFacebookMessages(this).execute();
		} catch (Throwable t) {
			Log.e("loadFacebookMessages - Error: ", t.getMessage(), t);
		}
	}
	
    //-----------------------------------------	
    public class SessionStatusCallback implements Session.StatusCallback {
        @Override
		public void call(Session session, SessionState state, Exception exception) {
            if (mIsResumed) {
                if (session != null && session.isOpened()) {
                	loadFacebookMessages();
                }
            }
        }
    }
    
    /** Retry Download **/
    public void retryDownload() {
		loadFacebookFeed();
    }

    //-----------------------------
    // Download Facebook Messages
    private class DownloadFacebookMessages extends AsyncTask<String, Void, Boolean> {
    	private static final String TF_FACEBOOK_FEED_GRAPH = "90924711751/feed";
    	private ArrayList<FacebookFeed> mArrayListFacebookFeed;
    	private CustomProgressDialog mDialog;
    	private Activity mActivity;

		public DownloadFacebookMessages(Activity activity) {
			mActivity = activity;
		}

		@Override
		protected void onPreExecute() {
			if (!mActivity.isFinishing()) {
				// The progress dialog is attached to the parent activity and kept in this task's
				// own mDialog field.
				mDialog = CustomProgressDialog.show(mActivity.getParent(), null, null, true);
			}
		}

		@Override
		protected Boolean doInBackground(String... urls) {
			try {
				Request request = new Request(Session.getActiveSession(), TF_FACEBOOK_FEED_GRAPH);
				Response response = request.executeAndWait();
				// Any exception while requesting, reading the graph object or deserializing
				// returns false, leading to the connection handler.
				String mJSONString = response.getGraphObject().getInnerJSONObject().toString();
				mArrayListFacebookFeed = FacebookFeed.deserializeJSONString(mJSONString);

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		
		/** On Post Execute **/
		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				try {
					mListviewFacebook.setAdapter(new FacebookFeedAdapter(Facebook.this, mArrayListFacebookFeed));
					// Set only once the adapter is attached, so a failed load is tried again on
					// the next resume.
					mFeedIsLoadedOnce = true;
				} catch (Exception e) {
					result = false;
				}
			}
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			if (!result) {
				CommonActions.handleConnectionException(Facebook.this, mResources, getParent());
			}
		}
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
    	switch (item.getItemId()) {
    	    // Item id 0 reloads the feed through the same session checks; other ids go to the
    	    // superclass.
    	    case 0:         	
    	    	loadFacebookFeed();
    	    	break;
			default:
				result = super.onOptionsItemSelected(item);
    	}
		return result;
	}

}
