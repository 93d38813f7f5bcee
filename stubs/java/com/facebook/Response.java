// Stand-in for the Facebook SDK 3 class com.facebook.Response (a sign-in service; no network).
package com.facebook;

public class Response {
	private final FacebookRequestError error;

	Response(FacebookRequestError error) {
		this.error = error;
	}

	/** Null when the request succeeded. */
	public FacebookRequestError getError() {
		return error;
	}
}
