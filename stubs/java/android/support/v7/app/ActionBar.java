// Stand-in for the Android support library's android.support.v7.app.ActionBar (a(int), a(CharSequence) =
// setTitle, a(boolean) = setDisplayHomeAsUpEnabled): hands on to the framework android.app.ActionBar.
package android.support.v7.app;

public class ActionBar {
	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public void a(int resId) {
		bar.setTitle(resId);
	}

	public void a(CharSequence title) {
		bar.setTitle(title);
	}

	public void a(boolean showHomeAsUp) {
		bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}
}
