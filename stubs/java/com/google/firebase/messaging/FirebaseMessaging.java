// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessaging: writes each
// subscribe and unsubscribe to the log (tag "FirebaseMessaging").
package com.google.firebase.messaging;

import android.util.Log;

public class FirebaseMessaging {
	private static final FirebaseMessaging instance = new FirebaseMessaging();

	public static FirebaseMessaging getInstance() {
		return instance;
	}

	public void subscribeToTopic(String topic) {
		Log.i("FirebaseMessaging", "subscribe " + topic);
	}

	public void unsubscribeFromTopic(String topic) {
		Log.i("FirebaseMessaging", "unsubscribe " + topic);
	}
}
