/*
 * Checks two menu items on a Mounter set up after writing the SELinux mode file. Report must write
 * a log holding partition and SELinux details and offer it through a chooser. About must show its
 * dialog fragment.
 */
package com.torvibex.mounter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 8: the menu's Report an issue and About. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
	Mounter m;

	@Before public void start() throws Exception {
		Files.writeString(SELinuxTest.MODE.toPath(), "Permissive\n");
		m = Robolectric.buildActivity(Mounter.class).setup().get();
	}

	@After public void reset() { SELinuxTest.MODE.delete(); }

	@Test public void reportWritesLogAndOpensChooser() throws Exception {
		// External storage is marked as mounted before the report is asked for.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(shadowOf(m).clickMenuItem(R.id.report));
		Intent chooser;
		do chooser = shadowOf(m).getNextStartedActivity(); // the first start also opens the donation screen
		while (chooser != null && !Intent.ACTION_CHOOSER.equals(chooser.getAction()));
		assertNotNull(chooser);
		// The chooser wraps the send intent, whose stream extra is the Uri of the log file.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		String text = Files.readString(new File(log.getPath()).toPath());
		assertTrue(text.contains("/proc/partitions"));
		// Permissive is the text written to the mode file, so finding it shows the log includes
		// that file's contents.
		assertTrue(text.contains("Permissive"));
		new File(log.getPath()).delete();
	}

	@Test public void aboutShowsDialog() {
		assertTrue(shadowOf(m).clickMenuItem(R.id.about));
		// Idles so the dialog's fragment transaction is committed before the lookup.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(m.getSupportFragmentManager().findFragmentByTag("about_dialog"));
	}
}
