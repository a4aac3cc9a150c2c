package com.lorbetro.screens;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.lorbetro.R;
import com.lorbetro.feeds.RestClientV1;
import com.lorbetro.feeds.twitter.SharedPreferencesCredentialStore;
import com.lorbetro.feeds.twitter.TwitterUtils;

import oauth.signpost.OAuth;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

/**
 * Gets the user's Twitter token (OAuth 1.0a): a request token, the user's authorisation in the
 * browser, which comes back to OAUTH_CALLBACK_URL with the verifier, then the access token. Saves
 * it in "twitter-session" and returns 6969.
 */
public class OAuthAccessTokenActivity extends Activity {
    @SuppressWarnings("unused")
    public static final String LOG_TAG = OAuthAccessTokenActivity.class.getName();
    public static final int RESULT_AUTHORIZED = 6969;

    private OAuthConsumer mConsumer;
    private OAuthProvider mProvider;
    private SharedPreferences mSharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSharedPreferences = getSharedPreferences(SharedPreferencesCredentialStore.KEY, MODE_PRIVATE);
        mConsumer = TwitterUtils.getConsumer();
        mProvider = new CommonsHttpOAuthProvider(TwitterUtils.REQUEST_URL, TwitterUtils.ACCESS_URL,
                TwitterUtils.AUTHORIZE_URL, RestClientV1.getNewHttpClient());

        new OAuthRequestTokenTask().execute();
    }

    /**
     * The browser comes back here (launchMode singleTask) with the verifier in the callback URL.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Uri uri = intent.getData();
        if (uri != null && uri.toString().startsWith(TwitterUtils.OAUTH_CALLBACK_URL)) {
            new OAuthAccessTokenTask().execute(uri.getQueryParameter(OAuth.OAUTH_VERIFIER));
        }
    }

    private void handleAuthorizationFailure() {
        Toast.makeText(this, R.string.share_failed_text, Toast.LENGTH_SHORT).show();
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Gets a request token and sends the user to the authorisation page in the browser.
     */
    class OAuthRequestTokenTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            try {
                return mProvider.retrieveRequestToken(mConsumer, TwitterUtils.OAUTH_CALLBACK_URL);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String authorizationUrl) {
            if (authorizationUrl == null) {
                handleAuthorizationFailure();
            } else {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(authorizationUrl)));
            }
        }
    }

    /**
     * Trades the authorised request token and its verifier for the access token, and saves it.
     */
    class OAuthAccessTokenTask extends AsyncTask<String, Void, Boolean> {
        @Override
        protected Boolean doInBackground(String... verifier) {
            try {
                mProvider.retrieveAccessToken(mConsumer, verifier[0]);
                new SharedPreferencesCredentialStore(mSharedPreferences).write(
                        new String[] { mConsumer.getToken(), mConsumer.getTokenSecret() });
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                setResult(RESULT_AUTHORIZED);
                finish();
            } else {
                handleAuthorizationFailure();
            }
        }
    }
}
