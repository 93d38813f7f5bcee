/*
 * Starts the app the way a launcher would and prints what its first screen shows, as a loose check
 * rather than an exact comparison. The activity class comes from the package manager's launch
 * intent, so it follows the manifest. After setup and a looper idle, print walks the window's
 * views, then any showing dialog, adding each visible non-empty text on its own line. A following
 * activity start, if any, is named last.
 */
package com.torvibex.mounter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start (README): launches the manifest's launcher activity under Robolectric as
 * Android would, with the manifest's application, and prints what its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher =
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		StringBuilder screen = new StringBuilder("== " + launcher.getSimpleName() + " (" + app.getClass().getSimpleName() + ")\n");
		print(activity.getWindow().getDecorView(), screen);
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			print(dialog.getWindow().getDecorView(), screen.append("== dialog\n"));
		}
		// Returns the next queued start, or null when the launcher started nothing.
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next != null) {
			screen.append("== then starts ").append(next.getComponent().getShortClassName()).append('\n');
		}
		System.out.print(screen);
		// The header ends at the first newline, so finding a second one means at least one line
		// was added after it. The whole screen is the failure message.
		assertTrue(screen.toString(), screen.indexOf("\n", screen.indexOf("\n") + 1) > 0);
	}

	private static void print(View view, StringBuilder out) {
		// Returning here also skips every child of a hidden or gone view.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), out);
		}
	}
}
