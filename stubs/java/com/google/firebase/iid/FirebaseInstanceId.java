// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (a() = getInstance, d() = getToken):
// the token is a random UUID made once and kept for the process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
	private static final FirebaseInstanceId instance = new FirebaseInstanceId();
	private final String token = UUID.randomUUID().toString();

	public static FirebaseInstanceId a() {
		return instance;
	}

	public String d() {
		return token;
	}
}
