/*
 * Collects a comment, name, email and website for the item whose id arrives in the intent extras,
 * and posts them to a fixed endpoint. onCreate picks a phone or tablet layout and restores the id,
 * then setupAddComments wires the buttons and pre-fills saved user info. The post button starts
 * AddCommentAsyncTask, which builds the form pairs, saves or clears the user info in this
 * activity's private preferences, sends the request and parses the reply into an ErrorMessage.
 * onPostExecute then shows a success or error dialog, or on failure calls
 * handleConnectionException by reflection, and retryDownload re-runs the same task.
 */
package com.lorbetro.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.restfb.util.StringUtils;
import com.lorbetro.R;
import com.lorbetro.comments.ErrorMessage;
import com.lorbetro.comments.ErrorMessageParser;
import com.lorbetro.controls.CustomProgressDialog;
import com.lorbetro.feeds.RestClient;
import com.lorbetro.utils.CommonActions;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class AddComment extends BaseActivity {
	// Data
	private static final String COMMENTS_POST_URL = "https://news-portal.example/iphone_feed";
	/**
	 * Preference keys for the saved author fields; doInBackground writes them and setupAddComments
	 * reads them, so both places must use these same constants.
	 */
	private static final String USER_NAME = "user_name";
	private static final String USER_EMAIL = "user_email";
	private static final String USER_WEB_SITE = "user_web_site";
	// for loading strings only
	private Resources mResources;
	// for displaying loading progress
	private CustomProgressDialog mDialog;
	// layout views
	private LinearLayout mLinearLayoutAddComment;
	private EditText mEditTextComment;
    private EditText mEditTextName;
    private EditText mEditTextEmail;
    private EditText mEditTextWebSite;
	private CheckBox mCheckboxSaveUserInfo;
	// others
	private String mCurrentId;

	//-----------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean mIsTablet = CommonActions.getIsTablet();
		
		if (mIsTablet) {
			setContentView(R.layout.add_comment_tablet);
		} else {
			setContentView(R.layout.add_comment);
		}
		// get resources
		mResources = this.getResources();
		// view layouts
		mLinearLayoutAddComment = (LinearLayout) this.findViewById(R.id.linearLayoutAddComment);

		// Get the id from the intent
		try {
			// On a fresh launch the id comes from the intent extras (null if there are none);
			// after re-creation it comes from the bundle filled in onSaveInstanceState, so both
			// use the key "id".
			if (savedInstanceState == null) {
				Bundle extras = getIntent().getExtras();
				if (extras == null) {
					mCurrentId = null;
				} else {
					mCurrentId = extras.getString("id");
				}
			} else {
				mCurrentId= (String) savedInstanceState.getSerializable("id");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Must run after setContentView and the lookup of mLinearLayoutAddComment, since every
		// view below is found inside that layout.
		setupAddComments();
	}
	
	@Override
    public void onResume() {
    	super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// read back in onCreate when the activity is re-created
		outState.putSerializable("id", mCurrentId);
	}
	
	private void setupAddComments() {
	    Button mButtonAddCommentTitleBarBack = (Button) mLinearLayoutAddComment.findViewById(R.id.buttonAddCommentTitleBarBack);
        mButtonAddCommentTitleBarBack.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			try {
    				AddComment.this.finish();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	});		
		
		// EditText
		mEditTextComment = (EditText) mLinearLayoutAddComment.findViewById(R.id.editTextComment);
		// EditText
		mEditTextName = (EditText) mLinearLayoutAddComment.findViewById(R.id.editTextName);
		// EditText
		mEditTextEmail = (EditText) mLinearLayoutAddComment.findViewById(R.id.editTextEmail);
		// EditText
		mEditTextWebSite = (EditText) mLinearLayoutAddComment.findViewById(R.id.editTextWebSite);
		// Checkbox
		mCheckboxSaveUserInfo = (CheckBox) mLinearLayoutAddComment.findViewById(R.id.checkboxSaveUserInfo);
		// Fields are pre-filled only when a non-empty name was saved, and the checkbox is then
		// checked so the next post keeps saving. Example: saved name "Ann" fills all three fields
		// and checks the box; an empty saved name leaves the fields as the layout defines them.
		SharedPreferences settings = getPreferences(MODE_PRIVATE);
		if (!settings.getString(USER_NAME, "").equals("")) {
			mEditTextName.setText(settings.getString(USER_NAME, "1111"));
			mEditTextEmail.setText(settings.getString(USER_EMAIL, ""));
			mEditTextWebSite.setText(settings.getString(USER_WEB_SITE, ""));
			mCheckboxSaveUserInfo.setChecked(true);
		}
		// Button
		Button mButtonCancelComment = (Button) mLinearLayoutAddComment.findViewById(R.id.buttonCancelComment);
		mButtonCancelComment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					AddComment.this.finish();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// Button
		Button mButtonPostComment = (Button) mLinearLayoutAddComment.findViewById(R.id.buttonPostComment);
		// Each tap starts a new task, which reads the field contents when it runs rather than when
		// it is created.
		mButtonPostComment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				try {
					new AddCommentAsyncTask(AddComment.this).execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	} 
	
	//-----------------------------
	// Add Comment Async Task
	private class AddCommentAsyncTask extends AsyncTask<String, Void, Boolean> {
		Activity mActivity;
		/**
		 * Rebuilt on every run of doInBackground, so a retry sends the current field contents.
		 */
		List<NameValuePair> nameValuePairs;
		/**
		 * Set in doInBackground and read in onPostExecute; stays null if the request throws before
		 * parsing.
		 */
		ErrorMessage mErrorMessage;
		
		public AddCommentAsyncTask(Activity activity) {
			mActivity = activity;
		}

		@Override
		protected void onPreExecute() {
			// The dialog is stored in the outer mDialog field and skipped if the activity is
			// finishing, which is why onPostExecute checks for null before dismissing.
			if (!mActivity.isFinishing()) {
				mDialog = CustomProgressDialog.show(mActivity, null, null, true);
			}
		}

		@Override
		protected Boolean doInBackground(String... args) {
			// Only a RuntimeException flips this to false; otherwise the outcome is judged later
			// from the parsed error message.
			Boolean result = true;
			//-----------------
			try {
				// create the post object
				nameValuePairs = new ArrayList<NameValuePair>(2);
				// These names are the form fields the endpoint receives; mCurrentId is sent as-is
				// and may be null when no extras were given.
				nameValuePairs.add(new BasicNameValuePair("comment_post_ID", mCurrentId));
				nameValuePairs.add(new BasicNameValuePair("comment", mEditTextComment.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("name_author", mEditTextName.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("email", mEditTextEmail.getText().toString()));
				nameValuePairs.add(new BasicNameValuePair("url", mEditTextWebSite.getText().toString()));

				// store the user info in the shared data if the save checkbox is checked, otherwise clear it
				SharedPreferences.Editor e = getPreferences(MODE_PRIVATE).edit();
		    	if (mCheckboxSaveUserInfo.isChecked()) {
		    		e.putString(USER_NAME, mEditTextName.getText().toString());
		    		e.putString(USER_EMAIL, mEditTextEmail.getText().toString());
		    		e.putString(USER_WEB_SITE, mEditTextWebSite.getText().toString());
		    	} else {
		    		e.remove(USER_NAME);
		    		e.remove(USER_EMAIL);
		    		e.remove(USER_WEB_SITE);
		    	}
		    	// stores the data
		    	e.commit();

				// Posts the pairs to COMMENTS_POST_URL with the API username and password from
				// string resources, and the returned text is parsed into the ErrorMessage that
				// decides which dialog appears.
				String mXmlHttpResourceString = RestClient.loadHttpResourceString(COMMENTS_POST_URL, true, 
						mResources.getString(R.string.api_credentials_username), 
						mResources.getString(R.string.api_credentials_password), nameValuePairs);
				mErrorMessage = ErrorMessageParser.parse(mXmlHttpResourceString);

			} catch (RuntimeException e) {
				Log.e("doInBackground error: ", e.toString());
				result = false;
			}
			return result;
		}
		
		/** On Post Execute */
		@Override
		protected void onPostExecute(Boolean result) {
			// Any exception while showing the result, for example from a missing parsed message,
			// is treated like a network failure below.
			if (result) {
				try {
					handleCommentPostedResult(mErrorMessage);
				} catch (Exception e) {
					result = false;
				}
			}
			// The progress dialog is closed on every path before any failure handling runs.
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
			if (!result) {
				try {
					// getMethod finds only public methods, so this resolves to AddComment's public
					// no-argument handleConnectionException; reflection errors are just printed.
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
			}
		}
	};

	/** Handles the result of the comment posting. **/
	private void handleCommentPostedResult(ErrorMessage errorMessage) {
		// A blank error (null, empty or whitespace) counts as success, and its OK button finishes
		// the screen; otherwise the error text is shown and OK only closes the dialog, leaving the
		// form for editing.
		if (StringUtils.isBlank(errorMessage.getError())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(AddComment.this);
			builder.setMessage("Your comment has been posted!")
				   .setCancelable(false)
				   .setPositiveButton("OK", 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// back up one window
							AddComment.this.finish();
						}
					}
				);
			AlertDialog alert = builder.create();
			alert.show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(AddComment.this);
			builder.setMessage(errorMessage.getError())
				   .setCancelable(false)
				   .setPositiveButton("OK", null);
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Posts again with the current field contents, exactly as the post button does.
	 */
	public void retryDownload() {
		new AddCommentAsyncTask(AddComment.this).execute();
	}

	public void handleConnectionException() {
		CommonActions.handleConnectionException(this, mResources, this);
	}

	/**
	 * Returning false keeps the options menu from being shown on this screen.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return false;
	}
}
