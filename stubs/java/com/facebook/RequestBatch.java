// Stand-in for the Facebook SDK 3 class com.facebook.RequestBatch (a sign-in service; no network):
// executeAsync answers each request on the main looper, with no error unless failNext was called.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class RequestBatch {
	private static volatile String nextError;
	private final List<Request> requests = new ArrayList<Request>();

	/** Test hook: the next executed batch answers every request with this error message. */
	public static void failNext(String errorMessage) {
		nextError = errorMessage;
	}

	public boolean add(Request request) {
		return requests.add(request);
	}

	public void executeAsync() {
		final FacebookRequestError error = nextError == null ? null : new FacebookRequestError(nextError);
		nextError = null;
		Handler handler = new Handler(Looper.getMainLooper());
		for (final Request request : requests) {
			handler.post(new Runnable() {
				public void run() {
					if (request.callback != null)
						request.callback.onCompleted(new Response(error));
				}
			});
		}
	}
}
