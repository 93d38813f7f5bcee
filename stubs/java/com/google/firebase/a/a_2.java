// Stand-in for Firebase Analytics under its obfuscated name com.google.firebase.a.a_2 (a(Context) =
// getInstance, a(boolean) = setAnalyticsCollectionEnabled): keeps the setting only.
package com.google.firebase.a;

import android.content.Context;

public class a_2 {
	private static final a_2 instance = new a_2();
	private boolean enabled = true;

	public static a_2 a(Context context) {
		return instance;
	}

	public void a(boolean enabled) {
		this.enabled = enabled;
	}
}
