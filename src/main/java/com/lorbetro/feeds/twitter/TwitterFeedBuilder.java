/*
 * Fetches the account's recent timeline and shows it in a ListView. refreshTwitterFeed starts an
 * AsyncTask. The task's onPreExecute shows a progress dialog, and doInBackground gets an
 * application-only bearer token, then requests and parses the timeline. onPostExecute installs a
 * TwitterBaseAdapter or reports a connection error. The token is cached in a static field, so
 * later refreshes skip the token request. The Context passed in must be an Activity.
 */
package com.lorbetro.feeds.twitter;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;
import android.widget.ListView;

import com.lorbetro.controls.CustomProgressDialog;
import com.lorbetro.feeds.RestClientV1;
import com.lorbetro.utils.CommonActions;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterFeedBuilder {
    @SuppressWarnings("unused")
    public static final String LOG_TAG = TwitterFeedBuilder.class.getName();

    public static String mApiString = "TWITTER_CONSUMER_KEY:TWITTER_CONSUMER_SECRET";
    /**
     * Computed once at class load, Base64 without line wrapping as a single header value needs;
     * reassigning mApiString later does not change it.
     */
    public static String mAuthorization = "Basic " + Base64.encodeToString(mApiString.getBytes(), Base64.NO_WRAP);
    /**
     * Null until the first successful token exchange, then shared by every later task.
     */
    public static String mAccessToken;

    // Twitter Feed URLs
    public static final String OAUTH2_URL = "https://api.twitter.com/oauth2/token";
    public final static String TWITTER_FEED_URL_V1 =
        "https://api.twitter.com/1.1/statuses/user_timeline.json" +
            "?count=20&screen_name=LorbeTro";

    private Context mContext;
    private ListView mListviewTwitter;

    public TwitterFeedBuilder(Context aContext, ListView aListviewTwitter) {
        mContext = aContext;
        mListviewTwitter = aListviewTwitter;
    }

    public void refreshTwitterFeed() {
        new TwitterTimelineProcessApiLookup(mContext, mListviewTwitter).execute();
    }

    static class TwitterTimelineProcessApiLookup extends AsyncTask<Void, Void, Boolean> {
        private CustomProgressDialog mDialog;
        private Context mContext;
        private ListView mListviewTwitter;
        private Activity mActivity;
        private ArrayList<TwitterFeed> mTwitterFeedArrayList;

        public TwitterTimelineProcessApiLookup(Context aContext, ListView aListviewTwitter) {
            this.mContext = aContext;
            // Throws ClassCastException when the context is not an Activity.
            this.mActivity = (Activity) aContext;
            this.mListviewTwitter = aListviewTwitter;
        }

        @Override
        protected void onPreExecute() {
            if (!mActivity.isFinishing()) {
                // When the activity is finishing, mDialog stays null and onPostExecute skips the
                // dismissal.
                this.mDialog = CustomProgressDialog.show(mActivity.getParent(), null, null, true);
            }
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Get bearer access token from Twitter
                if (mAccessToken == null) {
                    // Basic credentials plus a form-encoded client_credentials grant form the
                    // request that returns the bearer token.
                    Header[] headers = new Header[] {
                        new BasicHeader(
                            "Authorization",
                            mAuthorization),
                        new BasicHeader(
                            "Content-Type",
                            "application/x-www-form-urlencoded;charset=UTF-8"),
                    };
                    HttpEntity httpEntity = new StringEntity(
                        "grant_type=client_credentials");

                    String data = RestClientV1.loadHttpResourceString(OAUTH2_URL, false, null, null, null, httpEntity, headers);
                    JSONObject jsonObject = RestClientV1.jsonStringToJsonObject(data);
                    // If the response lacks access_token, getString throws, mAccessToken stays
                    // null, and the next run asks again.
                    mAccessToken = jsonObject.getString("access_token");
                }

                Header[] headers = new Header[] {
                    new BasicHeader("Authorization", "Bearer " + mAccessToken),
                    new BasicHeader("Content-Type", "application/json")
                };
                // The URL caps the request at 20 tweets, so the list holds at most 20 before
                // filtering.
                String data = RestClientV1.loadHttpResourceString(TWITTER_FEED_URL_V1, false, null, null, null, null, headers);
                JSONArray jsonArray = RestClientV1.jsonStringToJsonArray(data);
                mTwitterFeedArrayList = TwitterFeed.deserializeJsonArray(jsonArray);
                return true;
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                // Handled by post execute
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // Handled by post execute
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                // Handled by post execute
            } catch (IOException e) {
                e.printStackTrace();
                // Handled by post execute
            } catch (JSONException e) {
                e.printStackTrace();
                // Handled by post execute
            }
            // Only the listed checked exceptions end here; unchecked ones are not caught.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // A failure while building the adapter is also treated as a failed load, so the error
            // handler runs.
            if (result) {
                try {
                    mListviewTwitter.setAdapter(new TwitterBaseAdapter(mContext, mTwitterFeedArrayList));
                } catch (Exception e) {
                    result = false;
                }
            }

            // Dismissed before error handling so the dialog does not stay over the error message.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }

            if (!result) {
                CommonActions.handleConnectionException(mActivity, mContext.getResources(), mActivity.getParent());
            }
        }
    }
}
