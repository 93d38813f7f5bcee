// Stand-in for the Facebook SDK 3 class com.facebook.FacebookRequestError (a sign-in service; no network).
package com.facebook;

public class FacebookRequestError {
	private final String message;

	FacebookRequestError(String message) {
		this.message = message;
	}

	public String getErrorMessage() {
		return message;
	}
}
