/*
 * Tests App helpers under Robolectric: mount point validation, quoting arguments for the shell,
 * reporting a failed command, and extracting a bundled executable. The tests run real shell
 * commands and read the host's /proc.
 */
package com.torvibex.mounter;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/** Rules the mount and tools jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

	App app = (App) RuntimeEnvironment.getApplication();

	/**
	 * Returns null when check_mountpoint accepts the path, otherwise the exception message, so
	 * assertions compare against the app's own strings.
	 */
	String refusal(String path) {
		try {
			app.check_mountpoint(path);
			return null;
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	@Test
	public void checkMountpointRefusesUnsuitablePaths() throws Exception {
		File dir = new File(app.getCacheDir(), "mp");
		assertTrue(dir.mkdirs());
		assertNull(refusal(dir.getPath()));
		assertEquals(app.getString(R.string.app_mp_not_absolute), refusal("relative/dir"));
		// A missing path and a regular file both get the same not-a-directory message.
		assertEquals(app.getString(R.string.app_mp_not_dir), refusal(dir.getPath() + "/none"));
		assertTrue(new File(dir, "f").createNewFile());
		assertEquals(app.getString(R.string.app_mp_not_empty), refusal(dir.getPath()));
		assertEquals(app.getString(R.string.app_mp_not_dir), refusal(new File(dir, "f").getPath()));
		// /proc is itself a mount, so it is refused with its device name filled into the message.
		String dev = app.get_mounted_device("/proc");
		assertNotNull(dev);
		assertEquals(app.getString(R.string.app_mp_mounted, dev), refusal("/proc"));
	}

	@Test
	public void writeQuotedSurvivesTheShell() throws Exception {
		// Mixes a single quote, double quotes, $, backticks and a backslash, each of which the
		// shell would otherwise interpret.
		String arg = "it's a \"$HOME\" `x` \\ dir";
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		App.write_quoted(new DataOutputStream(b), arg);
		String quoted = b.toString("UTF-8");
		assertTrue(quoted.startsWith(" '"));
		// printf %s prints its argument unchanged, so equality proves the quoting survives the
		// shell.
		assertEquals(arg, app.Exec("printf %s" + quoted));
	}

	@Test
	public void execReportsFailure() {
		// A nonzero exit makes Exec return CMD_ERR and keeps the stderr text for getExecError.
		assertEquals(Mounter.CMD_ERR, app.Exec("echo oops >&2; exit 3"));
		assertEquals("oops", app.getExecError());
	}

	@Test
	public void extractExecutable() throws Exception {
		app.extract_executable("chkufsd");
		assertTrue(new File(app.getFilesDir(), "chkufsd").canExecute());
		try {
			app.extract_executable("no-such-tool");
			fail();
		} catch (IOException expected) {
		}
		// A failed extraction leaves no partial file behind.
		assertFalse(new File(app.getFilesDir(), "no-such-tool").exists());
	}
}
