// Stand-in for the Facebook SDK 3.0 sign-in service: one Graph API call with the session's token.
package com.facebook;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Request {
	private final Session mSession;
	private final String mGraphPath;
	private final Bundle mParameters;
	private final HttpMethod mHttpMethod;

	public Request(Session session, String graphPath) {
		this(session, graphPath, null, null);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod) {
		mSession = session;
		mGraphPath = graphPath;
		mParameters = parameters == null ? new Bundle() : parameters;
		mHttpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
	}

	/** Calls the Graph host; a failed call gives a Response without a graph object. */
	public Response executeAndWait() {
		try {
			StringBuilder query = new StringBuilder();
			if (mSession != null && mSession.getAccessToken() != null) {
				query.append("access_token=").append(URLEncoder.encode(mSession.getAccessToken(), "UTF-8"));
			}
			for (String key : mParameters.keySet()) {
				Object value = mParameters.get(key);
				query.append(query.length() == 0 ? "" : "&").append(URLEncoder.encode(key, "UTF-8"))
						.append('=').append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
			}
			boolean post = mHttpMethod == HttpMethod.POST;
			URL url = new URL(Session.GRAPH_URL + mGraphPath + (post ? "" : "?" + query));
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			if (post) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(query.toString().getBytes("UTF-8"));
				out.close();
			}
			// Any status other than 200, and any IOException, give a Response whose graph object
			// is null and carries no error detail. The SDK's Response also reports the error
			// through getError.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return new Response(null);
			}
			return new Response(readText(connection.getInputStream()));
		} catch (IOException e) {
			return new Response(null);
		}
	}

	static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
