// Stand-in for OkHttp 3's Response under its obfuscated name a.aa (c() = isSuccessful, b() = code,
// d() = message, g() = body): hands on to okhttp3.Response.
package a;

import java.io.Closeable;

public class aa implements Closeable {
	private final okhttp3.Response response;

	aa(okhttp3.Response response) {
		this.response = response;
	}

	public boolean c() {
		return response.isSuccessful();
	}

	public int b() {
		return response.code();
	}

	public String d() {
		return response.message();
	}

	public ab g() {
		return new ab(response.body());
	}

	@Override
	public void close() {
		response.close();
	}
}
