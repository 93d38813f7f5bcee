// Stand-in for Firebase Analytics' com.google.firebase.analytics.FirebaseAnalytics: keeps the setting only.
package com.google.firebase.analytics;

import android.content.Context;

public class FirebaseAnalytics {
	private static final FirebaseAnalytics instance = new FirebaseAnalytics();
	private boolean enabled = true;

	public static FirebaseAnalytics getInstance(Context context) {
		return instance;
	}

	public void setAnalyticsCollectionEnabled(boolean enabled) {
		// Only stored, unlike Firebase, which toggles collection.
		this.enabled = enabled;
	}
}
