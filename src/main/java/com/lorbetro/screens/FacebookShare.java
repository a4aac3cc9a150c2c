/*
 * Lets the user edit a comment and post it, with a link taken from the launching intent, to their
 * Facebook feed through the Facebook SDK session. onCreate reads the description and link, fills
 * the layout and wires the buttons, and the share button calls postMessageToFacebook, which posts
 * at once or first opens the session, asks for publish permission or launches the FacebookLogin
 * screen. mPendingAction remembers that a share was asked for, so SessionStatusCallback and
 * onActivityResult can call postMessageToFacebook again once the session opens or login returns.
 * UiLifecycleHelper is given every lifecycle call so the SDK can track the session, and the post
 * itself runs on an AsyncTask that ends in a success or failure dialog.
 */
package com.lorbetro.screens;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.restfb.util.StringUtils;
import com.lorbetro.R;
import com.lorbetro.controls.CustomProgressDialog;
import com.lorbetro.utils.CommonActions;

import java.util.Arrays;
import java.util.List;

public class FacebookShare extends BaseActivity {
	
	private static final String TF_FACEBOOK_ME_FEED_GRAPH = "me/feed";
	/**
	 * Sent when asking for new publish permissions; hasFacebookPublishPermission checks the
	 * session for the same string.
	 */
	private static final List<String> TF_FACEBOOK_PERMISSIONS = Arrays.asList("publish_actions");
	private UiLifecycleHelper uiHelper;
	/**
	 * One instance is shared by uiHelper, the active session in onStart and onStop, and
	 * openForRead, so the callback removed in onStop is the same one that was added.
	 */
	private Session.StatusCallback mStatusCallback = new SessionStatusCallback();
	private Resources mResources;
	private String mDescription;
	private String mLink;
	private LinearLayout mLinearLayoutSocialShare;
	private EditText mEditTextSocialShareComment;
	private CustomProgressDialog mDialog;
	/**
	 * True only between onResume and onPause; SessionStatusCallback ignores every session change
	 * while it is false, so it neither shows dialogs nor retries the post while paused.
	 */
	private boolean mIsResumed = false; 
	private PendingFacebookActions mPendingAction = PendingFacebookActions.NONE; // keep track of the pending publish that's trying to be requested
	private enum PendingFacebookActions { NONE, SHARE_TO_WALL }
	private boolean mIsFacebookNativeAppInstalled = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both layouts must contain the same view ids, since every lookup below runs against
		// whichever one was chosen.
		boolean mIsTablet = CommonActions.getIsTablet();
		int contentView;
		if (mIsTablet)
			contentView = R.layout.social_share_comment_tablet;
		else
			contentView = R.layout.social_share_comment;
		setContentView(contentView);
		
		// The helper is built with the shared callback, and each lifecycle method below forwards
		// to it in turn.
		uiHelper = new UiLifecycleHelper(this, mStatusCallback);
	    uiHelper.onCreate(savedInstanceState);

	    
	    mResources = getResources();
		mLinearLayoutSocialShare = (LinearLayout) findViewById(R.id.linearLayoutSocialShare);
		
		// Any exception while reading the values is printed and swallowed, leaving mDescription
		// and mLink null; a null description leaves the comment box empty, and a null link is
		// still put into the post request.
		try {
			if (savedInstanceState == null) {
				// Fresh start: take the values from the launching intent
				Bundle extras = getIntent().getExtras();
				if(extras == null) {
					// Do nothing
				} else {
					mDescription = extras.getString("description");
					mLink = extras.getString("link");
				}
			} else {
				// Get previously saved values (Activity has been re-created)
				mDescription = (String) savedInstanceState.getSerializable("description");
				mLink = (String) savedInstanceState.getSerializable("link");
			}
		} catch (Exception e) { e.printStackTrace(); }
		
		// Must run after mResources, mDescription and mLink are set, because it reads all three.
		setupFacebookShare();
	}
	
	
	@Override
    public void onStart() {
        super.onStart();
        // Paired with removeCallback in onStop, so the callback only hears session changes while
        // the activity is started.
        Session.getActiveSession().addCallback(mStatusCallback);
    }
    
    @Override
    public void onStop() {
        super.onStop();
        Session.getActiveSession().removeCallback(mStatusCallback);
    }
    
	
	public void onResume() {
        super.onResume();
        uiHelper.onResume();
        
        // Opens the gate checked first in SessionStatusCallback.call.
        mIsResumed = true;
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
        // The helper gets the result before the login check below.
        uiHelper.onActivityResult(requestCode, resultCode, data);
        
        // Request code 1111 is the one postMessageToFacebook uses to launch FacebookLogin; only
        // result code 6969 from that screen, with a share still pending, retries the post.
        if(requestCode == 1111 && resultCode == 6969)
        	if (mPendingAction == PendingFacebookActions.SHARE_TO_WALL)
	    		postMessageToFacebook();
    }
	
	/**
	 * Back and cancel both just finish the activity, so nothing is posted unless the share button
	 * is pressed.
	 */
	private void setupFacebookShare() {
		Button mButtonSocialShareTitleBarBack = (Button) mLinearLayoutSocialShare.findViewById(R.id.buttonSocialShareTitleBarBack);
		mButtonSocialShareTitleBarBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				try {
					finish();
				} catch (Exception e) { e.printStackTrace(); }
			}
		});
		
		ImageButton mImageButtonSocialLogo = (ImageButton) mLinearLayoutSocialShare.findViewById(R.id.imageButtonSocialLogo);
		mImageButtonSocialLogo.setImageDrawable(mResources.getDrawable(R.drawable.f_logo_square));
		
		TextView mTextViewSocialShareTitleText = (TextView) mLinearLayoutSocialShare.findViewById(R.id.textViewSocialShareTitleText);
		mTextViewSocialShareTitleText.setText(R.string.facebook);
		
		//Edit Text View Reference
		mEditTextSocialShareComment = (EditText) mLinearLayoutSocialShare.findViewById(R.id.editTextSocialShareComment);
		
		// The description is read as HTML and shown as styled text, so its tags are not shown in
		// the box the user edits.
		if (mDescription != null)
			mEditTextSocialShareComment.setText(Html.fromHtml(mDescription));
		
		//Share Button
		Button mButtonPostSocialShare = (Button) mLinearLayoutSocialShare.findViewById(R.id.buttonPostSocialShare); 
		mButtonPostSocialShare.setText(R.string.share_text_facebook_uppercase);
		mButtonPostSocialShare.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	postMessageToFacebook();
		    }
		});
		
		Button mButtonCancelSocialShare = (Button) mLinearLayoutSocialShare.findViewById(R.id.buttonCancelSocialShare);
		mButtonCancelSocialShare.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				try {
					finish();
				} catch (Exception e) { e.printStackTrace(); }
			}
		});
	}
	
	public void postMessageToFacebook()
	{
		// A comment that is empty or only whitespace does nothing: no pending action is set and no
		// message is shown.
		if (StringUtils.isBlank(mEditTextSocialShareComment.getText().toString())) {
			// Guard against an empty String value provided by the user
		} else {
			// Set before any session step, so that a later status callback or login result knows
			// to call this method again.
			mPendingAction = PendingFacebookActions.SHARE_TO_WALL;

			// With no active session nothing more happens here, though the pending action stays
			// set.
			Session session = Session.getActiveSession();
			
			if(session != null) {
				// When the session is open, the post goes out only if publish permission is
				// already held; otherwise the permission request's outcome reaches
				// SessionStatusCallback, which calls this method again and, once granted, reaches
				// the post.
				if (session.getState().equals(SessionState.OPENED)) {
					// Has the user provided the publish permissions required?
					if (hasFacebookPublishPermission()) {
						postFacebookMessageInThread();
					} else {
						session.requestNewPublishPermissions(new Session.NewPermissionsRequest(FacebookShare.this, TF_FACEBOOK_PERMISSIONS));
					}
				} else if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
					// A session with a cached token is opened for reading; when it opens, the
					// shared callback calls this method again, which then takes the OPENED branch.
					session.openForRead(new Session.OpenRequest(FacebookShare.this).setCallback(mStatusCallback));					
				} else {
					// Session is not usable right now
					// Open the login screen again
					Intent mIntent = new Intent(FacebookShare.this, FacebookLogin.class);
					// Every other session state goes through the login screen, whose result is
					// checked in onActivityResult.
					startActivityForResult(mIntent, 1111);
				}
			}
		}
	}
	
	private void postFacebookMessageInThread() {
		// Show a progress dialog because sometimes the requests can take a while.
    	if (!isFinishing()) {
			// Skipped while finishing, so mDialog can be null or still hold an earlier dialog;
			// onPostExecute checks before dismissing.
			mDialog = CustomProgressDialog.show(this, null, null, true);
    	}
    	
    	/*
		 * Every AsyncTask starts with execution of onPreExecute() method on UI thread.
		 * Once, this method execution is over, it starts the execution of doInBackground method on separate thread, called 'worker thread'.
		 * Once doInBackground method exits, it returns control to UI thread, by calling onPostExecute method.
		 */
    	AsyncTask<Void, Void, Response> taskFacebookPost = new AsyncTask<Void, Void, Response>() {
			
		    protected Response doInBackground(Void... voids) {
		    Response response = null;
		        try {
		            Bundle parameters = new Bundle();
		            // The comment text is read here, when the worker runs, not when the button was
		            // pressed.
		            parameters.putString("message", mEditTextSocialShareComment.getText().toString());
		            parameters.putString("link", mLink);

		            Request request = new Request(Session.getActiveSession(), TF_FACEBOOK_ME_FEED_GRAPH, parameters, HttpMethod.POST);
		            // executeAndWait blocks the worker thread until the request returns; any
		            // exception leaves response null, which onPostExecute treats as failure.
		            response = request.executeAndWait();
		        } catch(Exception e) { /* Do Nothing */ }
		        return response;
		    }
	
		    protected void onPostExecute(Response result) {
		    	if (mDialog != null) {
			    	if (mDialog.isShowing()) {
			    		mDialog.dismiss();
			    	}
			    }
		    	
		    	// A non-null response shows the success dialog, whose OK button finishes the
		    	// activity, and clears the pending action; a null one shows the failure dialog and
		    	// leaves SHARE_TO_WALL pending, so the activity stays open for another try.
		    	if (result != null) {
		    		AlertDialog.Builder builder = new AlertDialog.Builder(FacebookShare.this);
					builder.setMessage(mResources.getString(R.string.facebook_share_successful_text))
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									finish();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
					mPendingAction = PendingFacebookActions.NONE;
		    	}  else {
		    		AlertDialog.Builder builder = new AlertDialog.Builder(FacebookShare.this);
					builder.setMessage(mResources.getString(R.string.share_failed_text))
							.setCancelable(false)
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
								}
							});
					AlertDialog alert = builder.create();
					alert.show();
		    	}
		    }
		};
		taskFacebookPost.execute();
	}
	
	/**
	 * Receives every session state change registered through uiHelper, the active session and
	 * openForRead, and decides whether a pending share should be dropped or retried.
	 */
	public class SessionStatusCallback implements Session.StatusCallback
	{ 
		public void call(Session session, SessionState state, Exception exception) {
			if (mIsResumed) {
				// A cancelled or refused login or permission request while a share is pending
				// shows the not-granted dialog and drops the share, so it is not retried later.
				if (mPendingAction != PendingFacebookActions.NONE &&
			            (exception instanceof FacebookOperationCanceledException ||
			            exception instanceof FacebookAuthorizationException)) {
			            new AlertDialog.Builder(FacebookShare.this).setTitle(R.string.cancel_text)
			                .setMessage(R.string.facebook_permission_not_granted).setPositiveButton(R.string.ok_text, null).show();
			            mPendingAction = PendingFacebookActions.NONE;
			    } else if(session != null) {
					// An open session with a share pending reruns postMessageToFacebook, which
					// checks state and permission again before posting.
					if(session.isOpened()) {
						if (mPendingAction == PendingFacebookActions.SHARE_TO_WALL) {
							postMessageToFacebook();
						}
					}
				}
			} 
		}
	}
	
	private boolean hasFacebookPublishPermission() {
        Session session = Session.getActiveSession();
        // A null active session counts as having no permission.
        return session != null && session.getPermissions().contains("publish_actions");
    }

}
