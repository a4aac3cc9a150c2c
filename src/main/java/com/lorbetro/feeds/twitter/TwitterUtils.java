/*
 * Holds the OAuth 1.0a endpoints for signing a user in to Twitter and the helpers that use the
 * resulting token. getConsumer builds a signpost consumer from the app's key pair. The saved user
 * token, read through SharedPreferencesCredentialStore, is checked, cleared, or attached to that
 * consumer by sendTweet, which signs and posts one status update.
 */
package com.lorbetro.feeds.twitter;

import android.content.SharedPreferences;

import com.lorbetro.feeds.RestClientV1;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class TwitterUtils {
    @SuppressWarnings("unused")
    public static final String LOG_TAG = TwitterUtils.class.getName();

    // OAuth 1.0a endpoints of the user's sign-in, and the address Twitter sends the browser back
    // to (OAuthAccessTokenActivity filters it in the manifest).
    public static final String REQUEST_URL = "https://api.twitter.com/oauth/request_token";
    public static final String ACCESS_URL = "https://api.twitter.com/oauth/access_token";
    public static final String AUTHORIZE_URL = "https://api.twitter.com/oauth/authorize";
    public static final String OAUTH_CALLBACK_URL = "x-lorbetro-oauth-twitter://callback";
    public static final String STATUS_UPDATE_URL = "https://api.twitter.com/1.1/statuses/update.json";

    /**
     * A consumer holding the app's key pair (the one TwitterFeedBuilder holds), with no token yet.
     */
    public static OAuthConsumer getConsumer() {
        // The string is split at the colon: the part before it becomes the consumer key and the
        // part after it the consumer secret.
        String[] consumerPair = TwitterFeedBuilder.mApiString.split(":");
        return new CommonsHttpOAuthConsumer(consumerPair[0], consumerPair[1]);
    }

    public static boolean savedPreferencesExist(SharedPreferences prefs) {
        String[] token = new SharedPreferencesCredentialStore(prefs).read();
        // Both the token and the secret must be non-empty; one of them alone does not count as a
        // saved sign-in.
        return token[0].length() > 0 && token[1].length() > 0;
    }

    public static void clearSavedPreferences(SharedPreferences prefs) {
        new SharedPreferencesCredentialStore(prefs).clearCredentials();
    }

    /**
     * Posts the status with the saved user token. Throws when the request fails or Twitter
     * refuses it.
     */
    public static void sendTweet(SharedPreferences prefs, String msg) throws Exception {
        String[] token = new SharedPreferencesCredentialStore(prefs).read();
        OAuthConsumer consumer = getConsumer();
        consumer.setTokenWithSecret(token[0], token[1]);

        HttpPost post = new HttpPost(STATUS_UPDATE_URL);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("status", msg));
        // The form entity is set before signing because OAuth 1.0a includes form-encoded body
        // parameters in the signature base string; signing first would leave status out of the
        // signature.
        post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
        consumer.sign(post);

        HttpResponse response = RestClientV1.getNewHttpClient().execute(post);
        int statusCode = response.getStatusLine().getStatusCode();
        // The entity is consumed before the status check, so the connection is released whether or
        // not the post succeeded.
        EntityUtils.consume(response.getEntity());
        if (statusCode != HttpStatus.SC_OK) {
            throw new IOException("statuses/update answered HTTP " + statusCode);
        }
    }
}
