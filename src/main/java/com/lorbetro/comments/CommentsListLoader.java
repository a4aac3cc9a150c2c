/*
 * Downloads the comments for one post and renders them as views inside a supplied LinearLayout.
 * loadCommentsList starts a DownloadComments task, which shows a progress dialog, fetches the feed
 * URL plus the post id with API credentials on a background thread and parses the response into
 * mCommentsMessagesList. Back on the UI thread, displayCommentsList builds a title, a content box
 * and an author/date footer for each comment, or swaps in a no-comments panel. The task writes the
 * loader's own fields, so the activity, URL, id, parsed list and dialog are state shared by both
 * classes. On failure the task reflectively calls the activity's handleConnectionException, if it
 * has one.
 */
package com.lorbetro.comments;

import android.app.Activity;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorbetro.R;
import com.lorbetro.controls.CustomProgressDialog;
import com.lorbetro.feeds.RestClient;
import com.lorbetro.utils.CommonActions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class CommentsListLoader {
	
	public static final String LOG_TAG = "Street Style: CommentsListLoader";

	/**
	 * The post id is appended directly after the trailing '=' to form each request URL.
	 */
	private static final String COMMENTS_LIST_URL = "https://feeds.example/iphone_feed/?comments_post_id=";
	
	private CommentsMessagesList mCommentsMessagesList;
	
	private Resources mResources;
	private Activity mActivity;
	private TextView mTextViewListCommentTitleText;
	private CustomProgressDialog mDialog;
	
	private LinearLayout mLinearLayoutCommentsList;
	
	private String mCommentsListUrl;
	private String mCurrentId;
	private String mCurrentUrl;
	
	/**
	 * Read once at construction, then used to pick the tablet paddings and text styles.
	 */
	private boolean mIsTablet;
	
	public CommentsListLoader(Activity activity, Resources resources, LinearLayout linearLayoutCommentsList, String currentId, TextView textViewListCommentTitleText) {
		mActivity = activity;
		mResources = resources;
		mLinearLayoutCommentsList = linearLayoutCommentsList;
		mCommentsListUrl = COMMENTS_LIST_URL;
		mCurrentId = currentId;
		mTextViewListCommentTitleText = textViewListCommentTitleText;
		mIsTablet = CommonActions.getIsTablet();
	}
	
	/**
	 * With refresh true, old comment views are cleared and the list is hidden until new ones
	 * arrive; with false, new views are appended after whatever is already there. A null refresh
	 * throws on unboxing, which the catch logs, so no download starts.
	 */
	public void loadCommentsList(Boolean refresh) {
		try {
			if (refresh) {
				mLinearLayoutCommentsList.setVisibility(View.INVISIBLE);
				mLinearLayoutCommentsList.removeAllViews();
			}
			// Returns at once; loading and rendering happen later in the task callbacks.
			new DownloadComments(mActivity, mCommentsListUrl, mCurrentId).execute();
		} catch (Throwable t) {
			Log.e("loadCommentsList - Error: ", t.getMessage(), t);
		}
	}
	
	private void displayCommentsList() {
		ArrayList<CommentMessage> commentMessages = mCommentsMessagesList.getCommentMessages();
		// Requires the list to sit two levels below a container that also holds
		// scrollViewListComment and linearLayoutNoCommentsMessage; any other nesting makes the
		// cast or the lookups fail.
		LinearLayout linearLayoutListCommentContainer = (LinearLayout)mLinearLayoutCommentsList.getParent().getParent();
		ScrollView scrollViewListComment = (ScrollView)linearLayoutListCommentContainer.findViewById(R.id.scrollViewListComment);
		LinearLayout linearLayoutNoCommentsMessage = (LinearLayout)linearLayoutListCommentContainer.findViewById(R.id.linearLayoutNoCommentsMessage);
		
		if (commentMessages.size() > 0) {
			scrollViewListComment.setVisibility(View.VISIBLE);
			linearLayoutNoCommentsMessage.setVisibility(View.GONE);
			int commentPadding = 5;
			int commentBoxPadding = 10;
			
			int commentTitleStyle = R.style.text_very_dark_grey_small_1_bold;
			int commentContentStyle = R.style.text_very_dark_grey_small_1;
			int commentAuthorStyle = R.style.text_very_dark_grey_small_2_bold;
			int commentDateStyle = R.style.text_very_dark_grey_small_2;
			
			// Tablets double both paddings (5 to 10 and 10 to 20 dip) and switch to the _tablet
			// style variants.
			if (mIsTablet) {
				commentPadding = 10;
				commentBoxPadding = 20;
				
				commentTitleStyle = R.style.text_very_dark_grey_small_1_bold_tablet;
				commentContentStyle = R.style.text_very_dark_grey_small_1_tablet;
				commentAuthorStyle = R.style.text_very_dark_grey_small_2_bold_tablet;
				commentDateStyle = R.style.text_very_dark_grey_small_2_tablet;
			}
			
			// Every '$' in the resource string is replaced by the count, so three comments put 3
			// in each place a '$' appears.
			mTextViewListCommentTitleText.setText( mResources.getString(R.string.snaps_gallery_preview_comments_list_title).replace("$", String.valueOf(commentMessages.size())) );
			
			for(int i=0; i<commentMessages.size(); i++){
				CommentMessage message = commentMessages.get(i);
				
				TextView textViewCommentTitle = new TextView(mActivity);
				textViewCommentTitle.setTextAppearance(mActivity, commentTitleStyle);
				textViewCommentTitle.setPadding(0, CommonActions.getPixelsSizeForDip(mActivity, commentPadding), 0, CommonActions.getPixelsSizeForDip(mActivity, commentPadding));
				// Numbering is 1-based: the second of three comments reads "... 2 of 3".
				textViewCommentTitle.setText(mResources.getString(R.string.snaps_gallery_preview_comment) + " " + (i+1) + " of " + commentMessages.size());
				mLinearLayoutCommentsList.addView(textViewCommentTitle);

				LinearLayout linearLayoutCommentsContainer = CommonActions.CreateRoundedContentBoxSnapsStyle(mActivity, -1, 0, 0, 0, commentBoxPadding, R.drawable.curve_box_bg_2, commentBoxPadding, commentBoxPadding, commentBoxPadding, commentBoxPadding);

					TextView textViewCommentContent = new TextView(mActivity);
					textViewCommentContent.setTextAppearance(mActivity, commentContentStyle);
					// Raw newlines become <br /> tags because HTML parsing would otherwise fold
					// them into spaces.
					textViewCommentContent.setText(Html.fromHtml(message.getCommentContent().replace("\n", "<br />")));
					linearLayoutCommentsContainer.addView(textViewCommentContent);

					LinearLayout linearLayoutCommentFooter = new LinearLayout(mActivity);
					LinearLayout.LayoutParams lpCommentFooter = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					linearLayoutCommentFooter.setPadding(0, CommonActions.getPixelsSizeForDip(mActivity, commentPadding), 0, 0);
					linearLayoutCommentFooter.setGravity(Gravity.RIGHT);
					linearLayoutCommentFooter.setOrientation(LinearLayout.HORIZONTAL);
					linearLayoutCommentFooter.setLayoutParams(lpCommentFooter);
	
					
					TextView textViewCommentAuthor = new TextView(mActivity);
					textViewCommentAuthor.setTextAppearance(mActivity, commentAuthorStyle);
					textViewCommentAuthor.setText("- " + Html.fromHtml(message.getAuthor()));
					linearLayoutCommentFooter.addView(textViewCommentAuthor);

					TextView textViewCommentDateTime = new TextView(mActivity);
					textViewCommentDateTime.setTextAppearance(mActivity, commentDateStyle);
					textViewCommentDateTime.setText(" (" + Html.fromHtml(message.getDate() + ")"));
					linearLayoutCommentFooter.addView(textViewCommentDateTime);

				linearLayoutCommentsContainer.addView(linearLayoutCommentFooter);

				mLinearLayoutCommentsList.addView(linearLayoutCommentsContainer);
				
				// Reveals the list that a refresh hid; it is set on every iteration, with the same
				// effect each time.
				mLinearLayoutCommentsList.setVisibility(View.VISIBLE);
			}
		} else {
			// no comments yet
			scrollViewListComment.setVisibility(View.GONE);
			// If a refresh hid the list, it stays hidden here, but the whole scroll view is gone
			// in this case anyway.
			linearLayoutNoCommentsMessage.setVisibility(View.VISIBLE);
		}
    }
	
	private class DownloadComments extends AsyncTask<String, Void, Boolean> {
		
		/**
		 * Assigns the outer loader's fields rather than fields of the task, so each task
		 * overwrites the loader's activity, URL and id.
		 */
		public DownloadComments(Activity activity, String currentUrl, String currentId) {
			mActivity = activity;
			mCurrentUrl = currentUrl;
			mCurrentId = currentId;
		}

		protected void onPreExecute() {
	        // For a finishing activity no dialog is shown, which leaves mDialog null or holding
	        // one from an earlier run, hence the isShowing check before dismissing.
	        if (!mActivity.isFinishing()) {
				mDialog = CustomProgressDialog.show(mActivity, null, null, true);
			}
	    }
		
		@Override
        protected Boolean doInBackground(String... urls) {
            Boolean success;
            String mXmlHttpResourceString = null;
            
            try {
            	// The execute() varargs are ignored; the URL comes from mCurrentUrl plus
            	// mCurrentId, and the credentials come from string resources.
            	mXmlHttpResourceString = RestClient.loadHttpResourceString(mCurrentUrl + mCurrentId, true, mResources.getString(R.string.api_credentials_username), mResources.getString(R.string.api_credentials_password), null);
            	mCommentsMessagesList = CommentMessageListParser.parse(mXmlHttpResourceString);
            	
    			success = true;
    		} catch (RuntimeException e) {
    			Log.e("doInBackground error: ", e.toString());
    			success = false;
    		}
    		
    		return success;
        }

        protected void onPostExecute(Boolean success) {
        	if (success) {
        		try {
        			// An exception while rendering is handled the same way as a download failure.
        			displayCommentsList();
        		} catch (Exception e) {
        			success = false;
        		}
        	}
        	
        	if (mDialog != null && mDialog.isShowing()) {
        		mDialog.dismiss();
        	}
        	
        	if (!success) {
        		// let the hosting activity handle the failure, if it provides a handler
        		try {
    	            // getMethod finds only a public no-argument method; if the activity has none,
    	            // the NoSuchMethodException is printed and nothing else reports the failure.
    	            Method callbackMethod = mActivity.getClass().getMethod("handleConnectionException");
    	            callbackMethod.invoke(mActivity);
        		} catch (SecurityException e) {
    	            e.printStackTrace();
    	        } catch(NoSuchMethodException e) {
    	            e.printStackTrace();
    	        } catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (InvocationTargetException e) {
					e.printStackTrace();
				}
        	}
        }
	}
}
