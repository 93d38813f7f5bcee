// Stand-in for the Android support library's android.support.v4.app.FragmentActivity: a framework
// Activity whose fragments are the framework's.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
	public FragmentManager getSupportFragmentManager() {
		return new FragmentManager(getFragmentManager());
	}

	@Override
	protected void onPostResume() {
		// The framework calls this once the fragments are resumed.
		super.onPostResume();
		onResumeFragments();
	}

	protected void onResumeFragments() {
	}
}
