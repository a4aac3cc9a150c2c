// Stand-in for the Facebook SDK 3.0 sign-in service: a Graph API call's answer.
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONException;
import org.json.JSONObject;

public class Response {
	private GraphObject mGraphObject;

	Response(String body) {
		if (body != null) {
			try {
				final JSONObject json = new JSONObject(body);
				mGraphObject = new GraphObject() {
					public JSONObject getInnerJSONObject() {
						return json;
					}
				};
			} catch (JSONException e) {
				mGraphObject = null;
			}
		}
	}

	/** The answer's JSON object, or null when the call failed. */
	public GraphObject getGraphObject() {
		return mGraphObject;
	}
}
