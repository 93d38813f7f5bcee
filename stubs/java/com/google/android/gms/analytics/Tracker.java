// Stand-in for Google Analytics' com.google.android.gms.analytics.Tracker: send writes the hit to the log
// (tag "GAv4") unless the app opted out.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private final GoogleAnalytics analytics;

	Tracker(GoogleAnalytics analytics) {
		this.analytics = analytics;
	}

	public void send(Map<String, String> hit) {
		if (!analytics.optOut) Log.i("GAv4", String.valueOf(hit));
	}
}
