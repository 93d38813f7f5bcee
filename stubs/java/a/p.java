// Stand-in for OkHttp 3's FormBody under its obfuscated name a.p (p.a_2 = FormBody.Builder: a(name, value)
// = add, a() = build): hands on to okhttp3.FormBody.
package a;

public class p {
	final okhttp3.FormBody body;

	p(okhttp3.FormBody body) {
		this.body = body;
	}

	public static final class a_2 {
		private final okhttp3.FormBody.Builder builder = new okhttp3.FormBody.Builder();

		public a_2 a(String name, String value) {
			builder.add(name, value);
			return this;
		}

		public p a() {
			return new p(builder.build());
		}
	}
}
