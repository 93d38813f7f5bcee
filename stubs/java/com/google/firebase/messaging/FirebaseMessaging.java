// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessaging (a() = getInstance,
// a(topic) = subscribeToTopic, b(topic) = unsubscribeFromTopic): writes each to the log (tag
// "FirebaseMessaging").
package com.google.firebase.messaging;

import android.util.Log;

public class FirebaseMessaging {
	private static final FirebaseMessaging instance = new FirebaseMessaging();

	public static FirebaseMessaging a() {
		return instance;
	}

	public void a(String topic) {
		Log.i("FirebaseMessaging", "subscribe " + topic);
	}

	public void b(String topic) {
		Log.i("FirebaseMessaging", "unsubscribe " + topic);
	}
}
