// Stand-in for OkHttp 3's Request under its obfuscated name a.y (y.a_2 = Request.Builder: a(s), a(String)
// = url, a(p) = post, a() = build): hands on to okhttp3.Request.
package a;

public class y {
	final okhttp3.Request request;

	y(okhttp3.Request request) {
		this.request = request;
	}

	public static final class a_2 {
		private final okhttp3.Request.Builder builder = new okhttp3.Request.Builder();

		public a_2 a(s url) {
			builder.url(url.url);
			return this;
		}

		public a_2 a(String url) {
			builder.url(url);
			return this;
		}

		public a_2 a(p body) {
			builder.post(body.body);
			return this;
		}

		public y a() {
			return new y(builder.build());
		}
	}
}
