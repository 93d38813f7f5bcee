// Stand-in for the Facebook SDK 3 class com.facebook.Request (a sign-in service; no network):
// a request is never sent; RequestBatch answers it.
package com.facebook;

import com.facebook.model.OpenGraphAction;
import com.facebook.model.OpenGraphObject;

public class Request {
	public interface Callback {
		void onCompleted(Response response);
	}

	final Callback callback;
	String batchEntryName;

	private Request(Callback callback) {
		this.callback = callback;
	}

	public static Request newPostOpenGraphObjectRequest(Session session, OpenGraphObject object, Callback callback) {
		return new Request(callback);
	}

	public static Request newPostOpenGraphActionRequest(Session session, OpenGraphAction action, Callback callback) {
		return new Request(callback);
	}

	public void setBatchEntryName(String name) {
		batchEntryName = name;
	}
}
