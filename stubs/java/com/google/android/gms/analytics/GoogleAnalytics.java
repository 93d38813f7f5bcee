// Stand-in for Google Analytics' com.google.android.gms.analytics.GoogleAnalytics: one per process; its
// trackers write hits to the log unless the app opted out.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	volatile boolean optOut;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) instance = new GoogleAnalytics();
		return instance;
	}

	public Tracker newTracker(int configResId) {
		return new Tracker(this);
	}

	public void setAppOptOut(boolean optOut) {
		this.optOut = optOut;
	}
}
