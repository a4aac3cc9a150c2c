// Stand-in for the Facebook SDK 3.0 sign-in service: a Graph API answer's JSON object.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
	JSONObject getInnerJSONObject();
}
