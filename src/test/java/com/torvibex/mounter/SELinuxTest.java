/*
 * Runs the Mounter activity's SELinux prompt and the Settings screen's SELinux and mount-point
 * preferences under Robolectric, and checks their effects through a mode file and the default
 * shared preferences. Before each test, enforcing() writes Enforcing into the mode file and
 * fetches the preferences. After each test, reset() deletes the file, so a mode one test sets
 * never reaches the next. The field comment ties that file to getenforce and setenforce, so mode()
 * reads back the mode last set through them.
 */
package com.torvibex.mounter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 and 7: the SELinux dialog at start, the Settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SELinuxTest {
	// The file the getenforce / setenforce stand-ins (stubs/bin) keep the mode in.
	static final File MODE = new File(System.getenv().getOrDefault("SELINUX_STATE_FILE", "/tmp/selinux-mode"));
	/**
	 * Gives each test its own directory and plain file for the mount-point checks, removed after
	 * the test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	SharedPreferences prefs;

	/**
	 * trim drops the newline that enforcing() writes, so tests compare against the bare word.
	 */
	static String mode() throws Exception { return Files.readString(MODE.toPath()).trim(); }

	@Before public void enforcing() throws Exception {
		Files.writeString(MODE.toPath(), "Enforcing\n");
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@After public void reset() { MODE.delete(); }

	/**
	 * setup() takes the activity through create, start and resume. Idling the main looper then
	 * runs posted work such as fragment commits, so the fragment is findable under
	 * "selinux_dialog". The assertion fails if the activity never added it.
	 */
	private AlertDialog startAndGetDialog() {
		Mounter m = Robolectric.buildActivity(Mounter.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment f = (DialogFragment) m.getSupportFragmentManager().findFragmentByTag("selinux_dialog");
		assertNotNull(f);
		return (AlertDialog) f.getDialog();
	}

	@Test public void dialogYesSwitchesToPermissive() throws Exception {
		startAndGetDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Permissive", mode());
		// The default is false, so this only passes if true was actually stored.
		assertTrue(prefs.getBoolean("sepolicy_auto", false));
	}

	@Test public void dialogNoKeepsEnforcing() throws Exception {
		startAndGetDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Enforcing", mode());
		// The default is true here, so a missing key fails and only a stored false passes.
		assertFalse(prefs.getBoolean("sepolicy_auto", true));
	}

	@Test public void storedAutoSwitchNeedsNoDialog() throws Exception {
		// commit writes synchronously, so both flags are in place before the activity is built.
		// The test checks only the resulting mode, not the absence of a dialog.
		prefs.edit().putBoolean("sepolicy_auto", true).putBoolean("sepolicy_diag", false).commit();
		Robolectric.buildActivity(Mounter.class).setup();
		assertEquals("Permissive", mode());
	}

	@Test public void settingsShowAndSwitchMode() throws Exception {
		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		ListPreference list = (ListPreference) s.findPreference("sepolicy");
		// Both summaries end with the current mode, read from the mode file written before the
		// test.
		assertTrue(list.getSummary().toString().endsWith("Enforcing"));
		assertTrue(s.findPreference("selinux").getSummary().toString().endsWith("Enforcing"));
		// The mode file is checked right after setValue with no looper idle, so the switch has to
		// happen inside the preference change itself.
		list.setValue(s.getString(R.string.se_permissive));
		assertEquals("Permissive", mode());
		assertTrue(s.findPreference("selinux").getSummary().toString().endsWith("Permissive"));
		list.setValue(s.getString(R.string.se_enforcing));
		assertEquals("Enforcing", mode());
		assertTrue(list.getSummary().toString().endsWith("Enforcing"));
	}

	@Test public void settingsRefuseUnsuitableMountPoint() throws Exception {
		Settings s = Robolectric.buildActivity(Settings.class).setup().get();
		String dir = tmp.newFolder().getPath(), file = tmp.newFile().getPath();
		prefs.edit().putString("mount_on_point", dir).commit();
		assertTrue(s.findPreference("mount_on_point").getSummary().toString().endsWith(dir));
		// A plain file is not a suitable mount point: the toast begins with its path and the
		// summary still ends with the earlier directory.
		prefs.edit().putString("mount_on_point", file).commit();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(file));
		assertTrue(s.findPreference("mount_on_point").getSummary().toString().endsWith(dir));
	}
}
