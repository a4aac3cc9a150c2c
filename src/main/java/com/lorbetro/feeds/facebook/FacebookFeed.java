package com.lorbetro.feeds.facebook;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One post of the Facebook page feed, read from the Graph API answer {"data":[...]}.
 */
public class FacebookFeed {

	public String message;
	public Date pubDate;

	private static SimpleDateFormat FORMATTER_FOR_DISPLAY =
		new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.UK);

	private FacebookFeed(JSONObject obj) {
		// A post without a message (a shared story, for one) keeps an empty title.
		message = obj.optString("message", "");
		// Matches created_time values such as "2013-05-01T10:00:00+0000". A mismatch leaves
		// pubDate unset.
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK);
		try {
			pubDate = sf.parse(obj.optString("created_time"));
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns an empty string when pubDate is null.
	 */
	public String getPubDate() {
		return pubDate == null ? "" : FORMATTER_FOR_DISPLAY.format(pubDate);
	}

	public static ArrayList<FacebookFeed> deserializeJSONString(String jsonString) throws JSONException {
		ArrayList<FacebookFeed> arrayListFacebookFeed = new ArrayList<FacebookFeed>();
		JSONArray data = new JSONObject(jsonString).getJSONArray("data");
		for (int i = 0; i < data.length(); i++) {
			arrayListFacebookFeed.add(new FacebookFeed(data.getJSONObject(i)));
		}
		return arrayListFacebookFeed;
	}
}
