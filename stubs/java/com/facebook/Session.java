// Stand-in for the Facebook SDK 3 class com.facebook.Session (a sign-in service; no network):
// openForRead walks OPENING -> OPENED (or CLOSED_LOGIN_FAILED after failNextLogin(true)), a publish
// permission request grants it -> OPENED_TOKEN_UPDATED; each change reaches the status callback
// on the main looper, as in the real SDK.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Session build() {
			return new Session();
		}
	}

	public static class OpenRequest {
		StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = permissions;
		}

		public NewPermissionsRequest setLoginBehavior(SessionLoginBehavior behavior) {
			return this;
		}
	}

	private static volatile boolean failLogin;
	private static Session activeSession;

	private volatile SessionState state = SessionState.CREATED;
	private final List<String> permissions = new ArrayList<String>();
	private StatusCallback callback;

	/** Test hook: the next openForRead ends in CLOSED_LOGIN_FAILED. */
	public static void failNextLogin(boolean fail) {
		failLogin = fail;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public SessionState getState() {
		return state;
	}

	public void openForRead(OpenRequest request) {
		callback = request.callback;
		boolean fail = failLogin;
		failLogin = false;
		moveTo(SessionState.OPENING, null);
		moveTo(fail ? SessionState.CLOSED_LOGIN_FAILED : SessionState.OPENED,
				fail ? new Exception("Log in failed") : null);
	}

	public boolean isPermissionGranted(String permission) {
		synchronized (permissions) {
			return permissions.contains(permission);
		}
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		synchronized (permissions) {
			permissions.addAll(request.permissions);
		}
		moveTo(SessionState.OPENED_TOKEN_UPDATED, null);
	}

	public void closeAndClearTokenInformation() {
		synchronized (permissions) {
			permissions.clear();
		}
		moveTo(SessionState.CLOSED, null);
	}

	/** The state changes, and the callback hears of it, in turn on the main looper. */
	private void moveTo(final SessionState newState, final Exception exception) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				state = newState;
				if (callback != null)
					callback.call(Session.this, newState, exception);
			}
		});
	}
}
