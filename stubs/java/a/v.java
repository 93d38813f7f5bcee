// Stand-in for OkHttp 3's OkHttpClient under its obfuscated name a.v (v.a_2 = OkHttpClient.Builder,
// a(y) = newCall): hands on to okhttp3.OkHttpClient.
package a;

import java.util.concurrent.TimeUnit;

public class v {
	private final okhttp3.OkHttpClient client;

	v(okhttp3.OkHttpClient client) {
		this.client = client;
	}

	public e a(y request) {
		return new e(client.newCall(request.request));
	}

	public static final class a_2 {
		private final okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder();

		public a_2 a(long timeout, TimeUnit unit) {
			builder.connectTimeout(timeout, unit);
			return this;
		}

		public a_2 b(long timeout, TimeUnit unit) {
			builder.readTimeout(timeout, unit);
			return this;
		}

		public v a() {
			return new v(builder.build());
		}
	}
}
