/*
 * Fetches the paged Snaps feed in the background, parses it and binds the entries to a ListView,
 * appending later pages as the user scrolls to the end. Each DownloadSnaps task records its URL
 * and action type in loader fields and requests the current page with a model parameter chosen by
 * screen width. Back on the UI thread, it either creates the adapter or appends to the adapter's
 * data. A scroll listener posts a load-more message once the list end is visible, delayed while a
 * finger is still down; the handler advances the page number and starts the next task. Failures
 * invoke the activity's handleConnectionException by reflection and show a toast.
 */
package com.lorbetro.feeds.snaps;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.lorbetro.R;
import com.lorbetro.controls.CustomProgressDialog;
import com.lorbetro.feeds.RestClient;
import com.lorbetro.screens.SnapsNew;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class SnapsListLoader {
	
	public static final String LOG_TAG = "Tokyo Fashion: SnapsListLoader";
	/**
	 * The page number and model parameter are appended to this base.
	 */
	private static String SNAPS_URL = "https://feed-host.example/iphone_feed/?articleType=StreetSnaps&perPage=9&page=";
	private Activity mActivity;
    private Resources mResources;
	private ListView mListviewSnaps;
	private SnapsAdapter mSnapsAdapter;
	private SnapsMessagesList mSnapsMessagesList;
	private List<SnapsMessagesList.SnapsMessagePair> mSnapsMessagePairs;
	/**
	 * One-based page index; reset by a refreshing load, advanced by the scroll handler just before
	 * each load-more.
	 */
	private int mApiPageNumber = 1;
	private CustomProgressDialog mDialog;
	private int mActionType;
    private String mCurrentUrl; 
	private static final int MESSAGE_SNAPS_LOAD_MORE = 1;
	private static final int DELAY_SNAPS_LOAD_MORE = 500;
    private static final int SCREEN_WIDTH_HIGH_QUALITY = 600;

	private final Handler mSnapsScrollHandler = new SnapsScrollHandler();
	
	/**
	 * Set when a load-more message is posted and cleared when any download finishes, so only one
	 * load-more is scheduled at a time.
	 */
	private boolean mLoadMoreSnapsPending = false;
	/**
	 * Updated by FingerTracker; chooses between an immediate and a delayed load-more.
	 */
	private boolean mFingerUp = true;

    private boolean mSnapsLoaded = false;
    
    /**
     * Action types passed to DownloadSnaps.
     */
    public static class SnapsViews {
		
    	public static final int SNAPS_LIST = 0;
		public static final int SNAPS_LIST_LOAD_MORE = 1;

		public SnapsViews() { }
		
    };
	
    public SnapsListLoader(Activity activity, Resources resources, ListView listviewSnaps) {
    	mActivity = activity;
        mResources = resources;
        mListviewSnaps = listviewSnaps;
        mListviewSnaps.setOnScrollListener(new SnapsScrollManager());
        mListviewSnaps.setOnTouchListener(new FingerTracker());
    }
    
    public SnapsAdapter getSnapsAdapter() {
        return mSnapsAdapter;
    }

    public void setSnapsAdapter(SnapsAdapter mSnapsAdapter) {
        this.mSnapsAdapter = mSnapsAdapter;
    }
    
    /**
     * A refresh restarts at page 1; either way onPostExecute rebuilds the adapter, and without
     * refresh the current page number is fetched again. A null refresh throws on unboxing and is
     * only logged.
     */
    public void loadSnapsList(Boolean refresh) {
    	
    	try {
    	
    		if (refresh) mApiPageNumber = 1;
    		
    		new DownloadSnaps(SNAPS_URL, SnapsViews.SNAPS_LIST).execute();

    	} catch (Exception e) {
    		Log.e(LOG_TAG, "loadSnapsList Error: " +  e.getMessage());
    	}
    	
    }    
    
    public void loadMoreSnaps() {
    	
    	try {
    		
    		new DownloadSnaps(SNAPS_URL, SnapsViews.SNAPS_LIST_LOAD_MORE).execute();

    	} catch (Exception e) {
    		Log.e(LOG_TAG, "loadMoreSnaps Error: " +  e.getMessage());
    	}
    	
    }
    
    /**
     * The URL and action type are kept in loader fields that doInBackground and onPostExecute read
     * back.
     */
    private class DownloadSnaps extends AsyncTask<String, Void, Boolean> {
    	
    	public DownloadSnaps(String currentUrl, int actionType) {
    		
    		mCurrentUrl = currentUrl;
    		mActionType = actionType;
    		
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		
    		// The dialog is shown through the parent activity, and skipped when this activity is
    		// finishing.
    		if (!mActivity.isFinishing()) {
	    		mDialog = CustomProgressDialog.show(mActivity.getParent(), null, null, true);
    		}
    		
    	}
    	
        @Override
        protected Boolean doInBackground(String... urls) {
        	
            Boolean result = false;

            try {

            	// Both action types share one path by case fall-through; they differ only in
            	// onPostExecute.
            	switch (mActionType) {
	            	case SnapsViews.SNAPS_LIST:
	                    
	            	case SnapsViews.SNAPS_LIST_LOAD_MORE:
	            		
	            	    String xmlString = null;
	            	    
                        WindowManager windowManager = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
                        Display display = windowManager.getDefaultDisplay();
                        int displayWidth = display.getWidth();
                        
                        // Screens wider than 600 pixels request the higher quality variant.
                        // Example: page 2 on a 720-pixel-wide display fetches the base URL
                        // followed by 2&model=iphone4.
                        String appendUrl = displayWidth > SCREEN_WIDTH_HIGH_QUALITY ? "&model=iphone4" : "&model=iphone3";
	            		xmlString = RestClient.loadHttpResourceString(mCurrentUrl + String.valueOf(mApiPageNumber) + appendUrl, 
	            				true, mResources.getString(R.string.api_credentials_username), mResources.getString(R.string.api_credentials_password), null);
	                    mSnapsMessagesList = SnapsMessageListParser.parse(xmlString);
	            		break;
            	}
            	// Only a RuntimeException from fetching or parsing leaves the result false.
            	result = true;
            	
            } catch (RuntimeException e) {
                Log.e(LOG_TAG, "DownloadSnaps > doInBackground error: " + e.toString());
            }
            
            return result;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
        	
            if (result) {
                try {
                    
                	switch (mActionType) {
	                    
	                	case SnapsViews.SNAPS_LIST_LOAD_MORE: // Load more Snaps
	                		// Appends the new page to the list already held and hands the whole
	                		// list to the adapter again; this relies on an initial SNAPS_LIST load
	                		// having set the list.
	                		mSnapsMessagePairs.addAll(mSnapsMessagesList.getSnapsMessagePairs());
	                		getSnapsAdapter().setListItemsData(mSnapsMessagePairs);
	                        Log.i(LOG_TAG, "DownloadSnaps > onPostExecute: SnapsViews.SNAPS_LIST_LOAD_MORE (load more Snaps)");
	                        break;
	                    
	                	case SnapsViews.SNAPS_LIST: // Initial load of the Snaps list
	                		// Replaces the list and adapter, and mSnapsLoaded then lets the scroll
	                		// listener request more pages.
	                		mSnapsMessagePairs = mSnapsMessagesList.getSnapsMessagePairs();
	                		setSnapsAdapter(new SnapsAdapter(mActivity, mSnapsMessagePairs));
	                		mListviewSnaps.setAdapter(getSnapsAdapter());
	                        mSnapsLoaded = true;
	                		break;
	                	
	                }
	            
                } catch (Exception e) {
                    // Any exception while binding counts as a failure and takes the error path
                    // below.
                    result = false;
                }
            }

            // The dialog is dismissed on success and failure alike.
            if (mDialog != null && mDialog.isShowing())
            	mDialog.dismiss();
            
            if (!result) {
            	
	            try {
	            	// The activity must declare a public no-argument handleConnectionException; if
	            	// it does not, or the call throws, the exception is printed and the toast
	            	// still shows.
	            	Method callbackMethod = mActivity.getClass().getMethod("handleConnectionException");
	                callbackMethod.invoke(mActivity);
	            } catch (SecurityException e) {
	                e.printStackTrace();
	            } catch (NoSuchMethodException e) {
	                e.printStackTrace();
	            } catch (IllegalArgumentException e) {
	                e.printStackTrace();
	            } catch (IllegalAccessException e) {
	                e.printStackTrace();
	            } catch (InvocationTargetException e) {
	                e.printStackTrace();
	            }
            	
	            Toast.makeText(mActivity, "Error: problem loading Snaps, please refresh to try again.", Toast.LENGTH_LONG).show();
            	
            }
            
            // Cleared after every task so the scroll listener may schedule another load-more.
            mLoadMoreSnapsPending = false;
            
        }
    }
    
	private class SnapsScrollManager implements AbsListView.OnScrollListener {
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
			// True once the last visible row reaches the end; for example first 5, visible 4,
			// total 9 gives 9 >= 9.
			boolean loadMoreSnaps = (firstVisibleItem + visibleItemCount) >= totalItemCount;
		
			if (mSnapsLoaded) {
				
				// Loads more only after the first page is bound, with no load-more pending, and
				// while the page number is below the feed's page count.
				if (loadMoreSnaps && mLoadMoreSnapsPending == false && mApiPageNumber < mSnapsMessagesList.getPageCount()) {
			
					Handler handler = mSnapsScrollHandler;
					Message message = handler.obtainMessage(MESSAGE_SNAPS_LOAD_MORE, view);
					// Waits 500 ms while the finger is still on the list, and none after release.
					int delay = mFingerUp ? 0 : DELAY_SNAPS_LOAD_MORE;
					handler.sendMessageDelayed(message, delay);
					mLoadMoreSnapsPending = true;
					
				}
			
			}
			
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) { }
	}
	
	/**
	 * Static, so it reaches the loader through the view's context, which must be a SnapsNew
	 * activity; the page number is advanced here, just before the load.
	 */
	private static class SnapsScrollHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MESSAGE_SNAPS_LOAD_MORE: {
					View view = (View) msg.obj;
					SnapsNew snapsStreamView = (SnapsNew) view.getContext();
					snapsStreamView.getSnapsListLoader().mApiPageNumber++;
					snapsStreamView.getSnapsListLoader().loadMoreSnaps();
					break;
				}
			}
		}
	}

	private class FingerTracker implements View.OnTouchListener {
		public boolean onTouch(View view, MotionEvent event) {
			int action = event.getAction();
			// Returning false leaves the touch for the ListView to handle normally.
			mFingerUp = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL);
			return false;
		}
	}

}
