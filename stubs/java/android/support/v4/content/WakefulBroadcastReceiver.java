// Stand-in for the Android support library's android.support.v4.content.WakefulBroadcastReceiver: starts
// the service and marks the intent; no real wake lock is held.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public abstract class WakefulBroadcastReceiver extends BroadcastReceiver {
	private static final String EXTRA_WAKE_LOCK_ID = "android.support.content.wakelockid";
	private static int nextId = 1;

	public static synchronized ComponentName startWakefulService(Context context, Intent intent) {
		intent.putExtra(EXTRA_WAKE_LOCK_ID, nextId++);
		return context.startService(intent);
	}

	// True when the intent came from startWakefulService.
	public static boolean completeWakefulIntent(Intent intent) {
		return intent != null && intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0) != 0;
	}
}
