/*
 * Checks that the automount service, started when the main activity goes to the background, mounts
 * a drive attached afterwards. usb runs a shell script that attaches or detaches a labelled disk
 * image and prints the device path. The after-test hook stops the service, detaches the image and
 * removes the mode file the test wrote.
 */
package com.torvibex.mounter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Job 9: the automount service mounts a USB stand-in attached while it runs. */
@RunWith(RobolectricTestRunner.class)
public class AutomountTest {
	static final String IMG = "/tmp/automount-test.img";
	ServiceController<App.AutomountService> service;

	/**
	 * Returns the script's trimmed standard output and fails the test on a nonzero exit. Output is
	 * read to the end before waitFor.
	 */
	static String usb(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "stubs/usb-drive.sh";
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).start();
		String out = new String(p.getInputStream().readAllBytes()).trim();
		assertEquals(0, p.waitFor());
		return out;
	}

	@After public void detach() throws Exception {
		if (service != null) service.destroy();
		usb("detach", IMG);
		SELinuxTest.MODE.delete();
	}

	@Test public void mountsNewlyAttachedDrive() throws Exception {
		Files.writeString(SELinuxTest.MODE.toPath(), "Permissive\n");
		// The service start is expected to have been requested once the activity has been set up,
		// paused and stopped.
		Robolectric.buildActivity(Mounter.class).setup().pause().stop();
		Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(App.AutomountService.class.getName(), start.getComponent().getClassName());
		// Built from that same intent and started before the drive is attached, so any mount must
		// come from the running service.
		service = Robolectric.buildService(App.AutomountService.class, start).create().startCommand(0, 1);
		String dev = usb("attach", "AUTOTEST", IMG);
		String mounted = null;
		// Up to 30 tries. Each advances the main looper by one second so work the service posts
		// can run, then reads the second field of the matching /proc/mounts line.
		for (int i = 0; i < 30 && mounted == null; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			mounted = Files.readAllLines(Paths.get("/proc/mounts")).stream()
				.filter(l -> l.startsWith(dev + " ")).map(l -> l.split(" ")[1]).findFirst().orElse(null);
		}
		assertNotNull(dev + " not mounted", mounted);
		assertTrue(Files.isDirectory(Paths.get(mounted)));
	}
}
