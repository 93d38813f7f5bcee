// Stand-in for OkHttp 3's HttpUrl under its obfuscated name a.s (e(String) = parse, n() = newBuilder;
// s.a_2: a(name, value) = addQueryParameter, c() = build): hands on to okhttp3.HttpUrl.
package a;

public class s {
	final okhttp3.HttpUrl url;

	s(okhttp3.HttpUrl url) {
		this.url = url;
	}

	// Null when the text is no http(s) URL.
	public static s e(String url) {
		okhttp3.HttpUrl parsed = okhttp3.HttpUrl.parse(url);
		return parsed == null ? null : new s(parsed);
	}

	public a_2 n() {
		return new a_2(url.newBuilder());
	}

	@Override
	public String toString() {
		return url.toString();
	}

	public static final class a_2 {
		private final okhttp3.HttpUrl.Builder builder;

		a_2(okhttp3.HttpUrl.Builder builder) {
			this.builder = builder;
		}

		public a_2 a(String name, String value) {
			builder.addQueryParameter(name, value);
			return this;
		}

		public s c() {
			return new s(builder.build());
		}
	}
}
