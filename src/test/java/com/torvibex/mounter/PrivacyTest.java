/*
 * Checks that turning the Privacy switch off stores PRIVACY_POLICY as false and stops output under
 * the GAv4 log tag when Mounter refreshes. Turning it back on restores both. The SELinux mode file
 * is written first and removed after the test.
 */
package com.torvibex.mounter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Jobs 11 and 12: the Privacy switch silences the tracker, and turns it on again. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyTest {
	@After public void reset() { SELinuxTest.MODE.delete(); }

	@Test public void switchStopsAndRestartsHits() throws Exception {
		Files.writeString(SELinuxTest.MODE.toPath(), "Permissive\n");
		Privacy p = Robolectric.buildActivity(Privacy.class).setup().get();
		SwitchCompat sw = p.findViewById(R.id.privacy_switch);
		assertTrue(sw.isChecked());
		sw.performClick();
		assertFalse(PreferenceManager.getDefaultSharedPreferences(p).getBoolean("PRIVACY_POLICY", true));
		// Clears the log so only output from the refresh below counts.
		ShadowLog.clear();
		Mounter m = Robolectric.buildActivity(Mounter.class).setup().get();
		shadowOf(m).clickMenuItem(R.id.refresh);
		assertTrue(ShadowLog.getLogsForTag("GAv4").isEmpty());
		sw.performClick();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(p).getBoolean("PRIVACY_POLICY", false));
		// The same Mounter instance logs again, so the setting takes effect at refresh time, not
		// only when the activity starts.
		shadowOf(m).clickMenuItem(R.id.refresh);
		assertFalse(ShadowLog.getLogsForTag("GAv4").isEmpty());
	}
}
