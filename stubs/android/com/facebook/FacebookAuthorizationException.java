// Stand-in for the Facebook SDK 3.0 sign-in service: a sign-in or permission request that failed.
package com.facebook;

public class FacebookAuthorizationException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public FacebookAuthorizationException(String message) {
		super(message);
	}
}
