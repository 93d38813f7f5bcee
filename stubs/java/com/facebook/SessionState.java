// Stand-in for the Facebook SDK 3 class com.facebook.SessionState (a sign-in service; no network).
package com.facebook;

public enum SessionState {
	CREATED, CREATED_TOKEN_LOADED, OPENING, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED
}
