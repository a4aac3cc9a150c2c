// Stand-in for the Facebook SDK 3.0 sign-in service: keeps the active session in step with an activity's lifecycle.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class UiLifecycleHelper {
	private final Activity mActivity;
	private final Session.StatusCallback mCallback;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
		mActivity = activity;
		mCallback = callback;
	}

	/** Leaves an active session: a new one (with its stored token, if any) when there is none. */
	public void onCreate(Bundle savedInstanceState) {
		if (Session.getActiveSession() == null) {
			Session.setActiveSession(new Session(mActivity));
		}
	}

	/** Opens the active session when its token is stored. */
	public void onResume() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.addCallback(mCallback);
			if (session.getState() == SessionState.CREATED_TOKEN_LOADED) {
				session.openForRead(null);
			}
		}
	}

	public void onPause() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.removeCallback(mCallback);
		}
	}

	/** Sign-in needs no other activity here, so there is no result to hand on. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/** The session lives on as the active one and its token in SharedPreferences. */
	public void onSaveInstanceState(Bundle outState) {
	}

	public void onDestroy() {
	}
}
