/*
 * Persists a token and its secret in a SharedPreferences instance under two fixed keys. read
 * returns them as a two-element array, write stores elements 0 and 1, and clearCredentials removes
 * both keys.
 */
package com.lorbetro.feeds.twitter;

import android.content.SharedPreferences;

public class SharedPreferencesCredentialStore implements CredentialStore {

    public static final String KEY = "twitter-session";
    private static final String TOKEN = "token";
    private static final String TOKEN_SECRET = "token_secret";

    private SharedPreferences prefs;

    public SharedPreferencesCredentialStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public String[] read() {
        String[] token = new String[2];
        // An absent key reads as an empty string rather than null.
        token[0] = prefs.getString(TOKEN, "");
        token[1] = prefs.getString(TOKEN_SECRET, "");
        return token;
    }

    public void write(String[] token) {
        SharedPreferences.Editor editor = prefs.edit();
        // The array must hold at least two elements; a shorter one throws before anything is
        // committed.
        editor.putString(TOKEN, token[0]);
        editor.putString(TOKEN_SECRET, token[1]);
        editor.commit();
    }

    public void clearCredentials() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(TOKEN);
        editor.remove(TOKEN_SECRET);
        editor.commit();
    }
}
