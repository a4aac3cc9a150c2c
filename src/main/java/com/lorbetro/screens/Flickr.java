/*
 * Downloads a Flickr public photo RSS feed on a background task and shows each item's title and
 * description as one HTML page in a WebView. onCreate sets up the WebView and starts the download
 * only after a connectivity check, and the options item with id 0 clears the web cache and
 * downloads again. The progress dialog and the error handling both use getParent() as their
 * activity.
 */
package com.lorbetro.screens;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;

import com.lorbetro.R;
import com.lorbetro.controls.CustomProgressDialog;
import com.lorbetro.feeds.flickr.FlickrFeedParser;
import com.lorbetro.feeds.flickr.FlickrMessage;
import com.lorbetro.utils.CommonActions;
import com.lorbetro.utils.WebHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class Flickr extends LorbeTroActivityBase {

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.flickr);
		
		//Setup WebView
		mFlickrWebview = (WebView) findViewById(R.id.flickrWebview);
		// setLayerType exists only from Honeycomb on, hence the version check and the NewApi
		// suppression.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			mFlickrWebview.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		mFlickrWebview.setBackgroundColor(Color.TRANSPARENT); 
		
		// Without connectivity nothing is loaded until retryDownload is called.
		if (CommonActions.checkPhoneConnectivity(this, mResources, getParent()))
			loadFlickrMessages();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void loadFlickrMessages() {

		try {
			// Each call builds a new task, because an AsyncTask instance can be executed only
			// once.
			new DownloadFlickrMessages(this).execute();
		} catch (Throwable t) {
			Log.e("loadFlickrMessages", t.getMessage(), t);
		}
	}

	public void retryDownload() {
		loadFlickrMessages();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Item id 0 clears the web cache and then downloads the feed again.
		case 0: // refresh
			WebHelper.deleteCache(getApplicationContext());
			retryDownload();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private class DownloadFlickrMessages extends AsyncTask<String, Void, Boolean> {

		private Activity mActivity;
		private CustomProgressDialog mDialog;
		
		/**
		 * Requests the feed in RSS 2.0 format, which FlickrFeedParser reads.
		 */
		private final String mFlickrFeedUrl = "https://api.flickr.com/services/feeds/photos_public.gne?id=00000000@N00&lang=en-us&format=rss_200";
		private ArrayList<FlickrMessage> mFlickrArrayList;

		public DownloadFlickrMessages(Activity a) {
			mActivity = a;
		}

		protected void onPreExecute() {

			if (!mActivity.isFinishing()) {
				// Shown with the parent activity as its context and skipped while finishing, so
				// mDialog may stay null.
				mDialog = CustomProgressDialog.show(mActivity.getParent(), null, null, true);
			}
		}

		protected Boolean doInBackground(String... args) {
			boolean result = true;


			// Only a RuntimeException from parsing marks the download as failed; the list is then
			// left unset and onPostExecute skips rendering.
			try {
			  FlickrFeedParser mFlickrFeedParser = new FlickrFeedParser(mFlickrFeedUrl);
			  mFlickrArrayList = mFlickrFeedParser.parse();
			} catch (RuntimeException e) {
				result = false;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean success) {

			if(success) {
			  try {
			    //Setup custom HTML content
			    //Setup Start and end Html tags
			    String mHtmlWebViewStart = "<html><head><title>Style Gallery - Flickr</title><style type=\"text/css\">a { color:#1C6DAA; }</style></head><body>";
			    String mHtmlWebViewEnd = "</body></html>";
			    StringBuilder mFlickrTitleString = new StringBuilder();
			    
			    // Items appear in list order; a title is HTML-encoded with null shown as empty,
			    // while a description is appended as the feed's own HTML.
			    Iterator<?> it = mFlickrArrayList.iterator();
			    while (it.hasNext()) {
			      FlickrMessage currentEl = (FlickrMessage)it.next();
			      mFlickrTitleString.append("<h3>")
			                        .append(currentEl.getTitle() == null ? "" : TextUtils.htmlEncode(currentEl.getTitle()))
			                        .append("</h3>")
			                        .append(currentEl.getDescription())
			                        .append("<hr />");
			    }

			    //Load HTML String into WebView
			    // With a base URL the page is taken as it is: loadData would read the style's "#" as a fragment.
			    mFlickrWebview.loadDataWithBaseURL(null, mHtmlWebViewStart + mFlickrTitleString.toString() + mHtmlWebViewEnd, "text/html", "UTF-8", null);
			  } catch (Exception e) { success = false; }
			}

			//Dismiss progress dialog
			if (mDialog != null) {
				// The dialog is dismissed on success and failure alike, before any error handling.
				if (mDialog.isShowing()) {
					mDialog.dismiss();
				}
			}
			
			// A failed parse or any exception while building or loading the page goes to the
			// shared connection handler.
			if (!success)
				CommonActions.handleConnectionException(Flickr.this, mResources, getParent());
		}
	}

	/**
	 * Set in onCreate and read in onPostExecute, so the download must not start before the WebView
	 * is assigned.
	 */
	private WebView mFlickrWebview;

}
