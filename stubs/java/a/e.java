// Stand-in for OkHttp 3's Call under the obfuscated name a.e (a() = execute): hands on to okhttp3.Call.
package a;

import java.io.IOException;

public class e {
	private final okhttp3.Call call;

	e(okhttp3.Call call) {
		this.call = call;
	}

	public aa a() throws IOException {
		return new aa(call.execute());
	}
}
