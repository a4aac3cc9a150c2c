package com.lorbetro.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionState;
import com.lorbetro.R;

/**
 * Signs in to Facebook: the login button opens the active session. The result is 6969 once the
 * session is open and 9999 when the user backs out.
 */
public class FacebookLogin extends BaseActivity {

	private Session.StatusCallback mStatusCallback = new Session.StatusCallback() {
		public void call(Session session, SessionState state, Exception exception) {
			if (session.isOpened()) {
				setResult(6969);
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Button buttonLogin = new Button(this);
		buttonLogin.setText(R.string.login_text_facebook_uppercase);
		setContentView(buttonLogin);

		buttonLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// A closed session cannot open again, so signing in after a logout starts a new one.
				Session session = Session.getActiveSession();
				if (session == null || session.isClosed()) {
					session = new Session(FacebookLogin.this);
					Session.setActiveSession(session);
				}
				session.openForRead(new Session.OpenRequest(FacebookLogin.this).setCallback(mStatusCallback));
			}
		});
	}

	@Override
	public void onBackPressed() {
		setResult(9999);
		finish();
	}
}
