// Stand-in for Firebase's com.google.firebase.crash.FirebaseCrash: a report goes to the log (tag
// "FirebaseCrash").
package com.google.firebase.crash;

import android.util.Log;

public class FirebaseCrash {
	public static void report(Throwable throwable) {
		Log.e("FirebaseCrash", "report", throwable);
	}
}
