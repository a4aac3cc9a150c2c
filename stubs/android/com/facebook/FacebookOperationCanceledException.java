// Stand-in for the Facebook SDK 3.0 sign-in service: a sign-in or permission request the user cancelled.
package com.facebook;

public class FacebookOperationCanceledException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
