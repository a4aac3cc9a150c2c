/*
 * Turns tweet JSON into objects holding the text, the first linked URL and the publication date.
 * deserializeJsonArray walks a timeline array and builds each kept entry through the private
 * object constructor. Both constructors end in deserializeFromObj. getPubDate renders the parsed
 * date for display.
 */
package com.lorbetro.feeds.twitter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TwitterFeed {

    public String text;
    public String url;

    public Date pubDate;
    private static SimpleDateFormat FORMATTER_FOR_DISPLAY =
        new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.UK);

    private TwitterFeed (JSONObject obj) throws JSONException {
        deserializeFromObj(obj);
    }

    public TwitterFeed (String serializedObj) throws JSONException {
        deserialize(serializedObj);
    }

    public String getPubDate() {
        String s = "";    
        // If created_at failed to parse, pubDate is null, format throws, and an empty string is
        // returned.
        try {
            s = FORMATTER_FOR_DISPLAY.format(this.pubDate);
        } catch (Exception e) {
            /* do nothing */
        }
        return s;
    }

    void deserialize(String serializedObj) throws JSONException {
        JSONObject obj = new JSONObject(serializedObj);
        deserializeFromObj(obj);
    }

    void deserializeFromObj(JSONObject obj) throws JSONException {
        text = obj.getString("text");
        try {
            // A missing entities object, an empty urls array or an absent url key all throw here,
            // leaving url as an empty string.
            url = obj.getJSONObject("entities").getJSONArray("urls").getJSONObject(0).getString("url");
        } catch (JSONException e) {
            url = "";
        }
        // Locale.UK keeps day and month names in English, so parsing does not depend on the device
        // locale.
        SimpleDateFormat sf = new SimpleDateFormat(
            "EEE MMM dd HH:mm:ss Z yyyy", Locale.UK);
        try {
            // A missing created_at still throws JSONException to the caller; only a bad format is
            // logged, leaving pubDate null on a new object.
            pubDate = sf.parse(obj.getString("created_at"));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public static ArrayList<TwitterFeed> deserializeJsonArray (JSONArray jsonArray)
    throws JSONException {
        ArrayList<TwitterFeed> arrayListTwitterFeed = new ArrayList<TwitterFeed>();

        // Keeps only entries whose user screen_name equals lorbetro ignoring case. A missing
        // user object throws.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject twitterFeed = jsonArray.getJSONObject(i);
            String screenName = twitterFeed.getJSONObject("user").getString("screen_name");
            if (screenName.toLowerCase(Locale.US).equals("lorbetro")) {
                arrayListTwitterFeed.add(new TwitterFeed(twitterFeed));
            }
        }

        return arrayListTwitterFeed;
    }
}
