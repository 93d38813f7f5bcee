// Stand-in for the Android support library's android.support.v7.app.AppCompatActivity: a FragmentActivity
// whose action bar is the framework's.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {
	// Null when the window has no action bar.
	public ActionBar getSupportActionBar() {
		android.app.ActionBar bar = getActionBar();
		return bar == null ? null : new ActionBar(bar);
	}

	public void setSupportActionBar(Toolbar toolbar) {
		setActionBar(toolbar);
	}
}
