// Stand-in for the Facebook SDK 3.0 sign-in service: the HTTP method of a Graph API Request.
package com.facebook;

public enum HttpMethod {
	GET, POST
}
