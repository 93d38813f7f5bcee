// Stand-in for the Facebook SDK 3 class com.facebook.SessionLoginBehavior (a sign-in service; no network).
package com.facebook;

public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK, SSO_ONLY, SUPPRESS_SSO
}
