// Stand-in for the Facebook SDK 3.0 sign-in service: opening a session gets a token from the Graph host at once (no password); the token is kept in SharedPreferences.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class Session {
	static final String GRAPH_URL = "https://graph.facebook.com/";
	private static final String PREFS = "facebook-session";
	private static Session sActiveSession;

	private final SharedPreferences mPreferences;
	private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();
	private SessionState mState;
	private String mAccessToken;
	private List<String> mPermissions = new ArrayList<String>();

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		StatusCallback mCallback;

		/**
		 * The activity is ignored. In the Facebook SDK the open request uses it to show the
		 * sign-in screen, whereas this stub never shows one.
		 */
		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		final List<String> mPermissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			mPermissions = permissions;
		}
	}

	public Session(Context context) {
		mPreferences = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		mAccessToken = mPreferences.getString("token", null);
		if (mAccessToken == null) {
			mState = SessionState.CREATED;
		} else {
			mState = SessionState.CREATED_TOKEN_LOADED;
			mPermissions = new ArrayList<String>(Arrays.asList(TextUtils.split(mPreferences.getString("permissions", ""), ",")));
		}
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session session) {
		sActiveSession = session;
	}

	public void addCallback(StatusCallback callback) {
		synchronized (mCallbacks) {
			if (callback != null && !mCallbacks.contains(callback)) {
				mCallbacks.add(callback);
			}
		}
	}

	public void removeCallback(StatusCallback callback) {
		synchronized (mCallbacks) {
			mCallbacks.remove(callback);
		}
	}

	public SessionState getState() {
		return mState;
	}

	public boolean isOpened() {
		return mState == SessionState.OPENED;
	}

	public boolean isClosed() {
		return mState == SessionState.CLOSED || mState == SessionState.CLOSED_LOGIN_FAILED;
	}

	public List<String> getPermissions() {
		return mPermissions;
	}

	String getAccessToken() {
		return mAccessToken;
	}

	/** Opens with the stored token, or signs in: the Graph host grants a token at once. */
	public void openForRead(OpenRequest openRequest) {
		if (openRequest != null) {
			addCallback(openRequest.mCallback);
		}
		if (mState == SessionState.CREATED_TOKEN_LOADED) {
			changeState(SessionState.OPENED, null);
		} else if (mState == SessionState.CREATED) {
			grant(new ArrayList<String>());
		}
	}

	public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest) {
		List<String> permissions = new ArrayList<String>(mPermissions);
		for (String permission : newPermissionsRequest.mPermissions) {
			if (!permissions.contains(permission)) {
				permissions.add(permission);
			}
		}
		grant(permissions);
	}

	public void closeAndClearTokenInformation() {
		mPreferences.edit().clear().commit();
		mAccessToken = null;
		mPermissions = new ArrayList<String>();
		changeState(SessionState.CLOSED, null);
	}

	/**
	 * Asks the Graph host for a token with these permissions (the current token, extended, if there
	 * is one). Granted at once; the session is then OPENED.
	 */
	private void grant(final List<String> permissions) {
		// Unlike the SDK, which shows a sign-in or permission screen and reports later, this posts
		// to the Graph host's token URL on a new thread and blocks the caller until it answers. On
		// failure, an open session stays open and callbacks get the error.
		final String[] token = new String[1];
		final Exception[] error = new Exception[1];
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					String body = "scope=" + URLEncoder.encode(TextUtils.join(",", permissions), "UTF-8");
					if (mAccessToken != null) {
						body += "&access_token=" + URLEncoder.encode(mAccessToken, "UTF-8");
					}
					HttpURLConnection connection = (HttpURLConnection) new URL(GRAPH_URL + "oauth/access_token").openConnection();
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream out = connection.getOutputStream();
					out.write(body.getBytes("UTF-8"));
					out.close();
					InputStream in = connection.getInputStream();
					token[0] = new JSONObject(Request.readText(in)).getString("access_token");
				} catch (Exception e) {
					error[0] = e;
				}
			}
		});
		thread.start();
		try {
			thread.join();
		} catch (InterruptedException e) {
			error[0] = e;
		}
		if (token[0] == null) {
			changeState(isOpened() ? mState : SessionState.CLOSED_LOGIN_FAILED,
					new FacebookAuthorizationException(String.valueOf(error[0])));
			return;
		}
		mAccessToken = token[0];
		mPermissions = permissions;
		mPreferences.edit().putString("token", mAccessToken)
				.putString("permissions", TextUtils.join(",", permissions)).commit();
		changeState(SessionState.OPENED, null);
	}

	/** Sets the state and tells each callback later, on the main thread. */
	private void changeState(final SessionState state, final Exception exception) {
		mState = state;
		final List<StatusCallback> callbacks;
		synchronized (mCallbacks) {
			callbacks = new ArrayList<StatusCallback>(mCallbacks);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (StatusCallback callback : callbacks) {
					callback.call(Session.this, state, exception);
				}
			}
		});
	}
}
