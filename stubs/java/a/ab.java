// Stand-in for OkHttp 3's ResponseBody under the obfuscated name a.ab (c() = string): hands on to
// okhttp3.ResponseBody.
package a;

import java.io.IOException;

public class ab {
	private final okhttp3.ResponseBody body;

	ab(okhttp3.ResponseBody body) {
		this.body = body;
	}

	public String c() throws IOException {
		return body.string();
	}
}
