/*
 * Runs the app's main jobs against a real loop device carrying a disk image labelled JOBDISK. The
 * jobs are listing the partition, mounting on the automatic directory or on a browsed-to one, a
 * failing mount, unmounting, and checking and formatting through Tools2. Each test attaches a
 * fresh image and sets up Mounter, then finds the partition's row by its device text. click
 * captures the activity Mounter starts for a result. back replays Mounter's pause, the delivery of
 * that result and the resume. Mounting needs root on the host.
 */
package com.torvibex.mounter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.util.Map;

/** Jobs 1-5: the app as it runs, with the USB stand-in attached (as root). */
@RunWith(RobolectricTestRunner.class)
public class MounterJobsTest {

	static final String IMG = "/tmp/mounter-jobs-usb.img";
	String dev;
	App app;
	ActivityController<Mounter> main;

	@Before
	public void attach() throws Exception {
		// Detaches an image left by an earlier run before attaching again.
		AutomountTest.usb("detach", IMG);
		dev = AutomountTest.usb("attach", "JOBDISK", IMG);
		// The device path doubles as the failure message.
		assertTrue(dev, dev.startsWith("/dev/loop"));
		app = (App) RuntimeEnvironment.getApplication();
		// commit writes the preference synchronously, so it is in place before Mounter is set up
		// on the next line.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sepolicy_diag", false).commit();
		main = Robolectric.buildActivity(Mounter.class).setup();
	}

	@After
	public void detach() throws Exception {
		AutomountTest.usb("detach", IMG);
	}

	/**
	 * Matches the device path followed by a space, so /dev/loop1 does not match a row for
	 * /dev/loop10. Throws when there is no such row.
	 */
	View row() {
		ViewGroup layout = main.get().findViewById(R.id.layout);
		for (int i = 0; i < layout.getChildCount(); i++) {
			TextView tv = layout.getChildAt(i).findViewById(R.id.device);
			if (tv != null && tv.getText().toString().startsWith(dev + " "))
				return layout.getChildAt(i);
		}
		throw new AssertionError("no row for " + dev);
	}

	String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/**
	 * The mount point is the second space-separated field of the device's line in /proc/mounts.
	 * Returns null when the device is not mounted.
	 */
	String mountedOn() throws Exception {
		for (String line : Files.readAllLines(new File("/proc/mounts").toPath()))
			if (line.startsWith(dev + " "))
				return line.split(" ")[1];
		return null;
	}

	// Clicks a button of the partition's row; the activity Mounter starts for a result
	Intent click(int id) {
		row().findViewById(id).performClick();
		return shadowOf(main.get()).getNextStartedActivityForResult().intent;
	}

	// Mounter is away while the started activity runs, then gets its result
	void back(Intent started, Activity done) {
		// Stopping Mounter before delivering the result, then restarting it, follows the real
		// order. Idling then runs the work Mounter posts in response.
		main.pause().stop();
		shadowOf(main.get()).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
		main.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Adapter items are maps. The entry whose "name" equals name is clicked, using its position as
	 * the id.
	 */
	static void open(Browser b, String name) {
		ListView lv = b.findViewById(R.id.list);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (name.equals(((Map<?, ?>) lv.getAdapter().getItem(i)).get("name"))) {
				lv.performItemClick(null, i, i);
				return;
			}
		throw new AssertionError("no entry " + name);
	}

	static void contextMenu(Browser b, String name, int item) {
		ListView lv = b.findViewById(R.id.list);
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			if (name.equals(((Map<?, ?>) lv.getAdapter().getItem(i)).get("name"))) {
				// Builds the menu a long press would, with menu info for that row, then selects
				// the item and idles so the action completes.
				ContextMenuBuilder menu = new ContextMenuBuilder(b);
				b.onCreateContextMenu(menu, lv, new AdapterView.AdapterContextMenuInfo(lv, i, i));
				b.onContextItemSelected(menu.findItem(item));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		throw new AssertionError("no entry " + name);
	}

	// Types into a getline dialog (found by tag) and presses its button
	static void dialog(Browser b, String tag, String line) {
		shadowOf(Looper.getMainLooper()).idle();
		android.support.v4.app.DialogFragment f =
			(android.support.v4.app.DialogFragment) b.getSupportFragmentManager().findFragmentByTag(tag);
		((EditText) f.getDialog().findViewById(R.id.line)).setText(line);
		f.getDialog().findViewById(R.id.go).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void job1_listsThePartition() {
		View row = row();
		assertEquals(dev + " - JOBDISK", text(row, R.id.device));
		assertTrue(text(row, R.id.size), text(row, R.id.size).startsWith("16"));
		assertTrue(text(row, R.id.fs), text(row, R.id.fs).contains("NTFS"));
		assertEquals(app.getString(R.string.not_mounted), text(row, R.id.mountpoint));
		assertTrue(row.findViewById(R.id.mount).isEnabled());
		assertFalse(row.findViewById(R.id.umount).isEnabled());
		while (shadowOf(main.get()).getNextStartedActivityForResult() != null);	// the first launch's
		assertEquals(HelloDonateActivity.class.getName(), click(R.id.donateButton).getComponent().getClassName());
	}

	@Test
	public void job2_mountsOnTheAutomaticDirectory() throws Exception {
		Intent started = click(R.id.mount);
		MountUI ui = Robolectric.buildActivity(MountUI.class, started).setup().get();
		// Row 0 of MountUI picks the automatic directory, and its path comes back in the result
		// intent.
		ui.getListView().performItemClick(null, 0, 0);
		// Canonical, because /proc/mounts shows resolved paths.
		String mp = new File(shadowOf(ui).getResultIntent().getStringExtra("mountpoint")).getCanonicalPath();
		back(started, ui);
		assertEquals(mp, mountedOn());
		// The row's figures are the mount's own
		FileStore fs = Files.getFileStore(new File(mp).toPath());
		ProgressBar bar = row().findViewById(R.id.size_bar);
		// The bar counts blocks. For example, 16777216 bytes total in 4096-byte blocks gives a max
		// of 4096, and the progress is the used blocks.
		assertEquals(fs.getTotalSpace() / fs.getBlockSize(), bar.getMax());
		assertEquals((fs.getTotalSpace() - fs.getUsableSpace()) / fs.getBlockSize(), bar.getProgress());
		assertTrue(text(row(), R.id.size), text(row(), R.id.size).matches("16 MB total, [0-9.]+ MB free"));
		Files.writeString(new File(mp, "hello.txt").toPath(), "hi");
		assertEquals("hi", Files.readString(new File(mp, "hello.txt").toPath()));
		assertTrue(text(row(), R.id.mountpoint).contains(mp));
		// A successful mount posts a notification.
		assertFalse(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
			.getAllNotifications().isEmpty());
	}

	@Test
	public void job2_failedMountShowsItsErrorOnce() throws Exception {
		// MountUI's answer for a directory that is not there (and no "mkdir")
		Intent started = click(R.id.mount);
		// MountUI is skipped and its result is built by hand, pointing at a directory that does
		// not exist.
		Intent result = new Intent(started).putExtra("mountpoint", "/nonexistent/mounter-dir");
		main.pause().stop();
		shadowOf(main.get()).receiveResult(started, Activity.RESULT_OK, result);
		main.restart().resume();
		shadowOf(Looper.getMainLooper()).idle();
		android.support.v4.app.DialogFragment error = (android.support.v4.app.DialogFragment)
			main.get().getSupportFragmentManager().findFragmentByTag("error_dialog");
		assertNotNull(error);
		error.dismiss();
		// A pause and resume after the dismiss must not bring the error back.
		main.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(main.get().getSupportFragmentManager().findFragmentByTag("error_dialog"));
		assertNull(mountedOn());
	}

	@Test
	public void job3_browsesAndMountsOnTheChosenDirectory() throws Exception {
		File base = new File(app.getCacheDir(), "browse");
		// A subdirectory for the rename and delete steps below.
		assertTrue(new File(base, "old").mkdirs());
		Intent started = click(R.id.mount);
		MountUI ui = Robolectric.buildActivity(MountUI.class, started).setup().get();
		// Row 1 opens the Browser for a result.
		ui.getListView().performItemClick(null, 1, 1);
		Intent browse = shadowOf(ui).getNextStartedActivityForResult().intent;
		Browser b = Robolectric.buildActivity(Browser.class, browse).setup().get();
		// Descends from the root one name at a time. substring(1) drops the leading slash so split
		// yields no empty first name.
		for (String name : base.getCanonicalPath().substring(1).split("/"))
			open(b, name);
		View mount = b.findViewById(R.id.mount);
		// Mount stays off while base holds a subdirectory, and turns on below once the delete
		// leaves base empty.
		assertFalse(mount.isEnabled());
		contextMenu(b, "old", R.id.rename);
		dialog(b, "rename_dialog", "new");
		assertTrue(new File(base, "new").isDirectory());
		contextMenu(b, "new", R.id.delete);
		assertFalse(new File(base, "new").exists());
		assertTrue(mount.isEnabled());
		b.findViewById(R.id.mkdir).performClick();
		dialog(b, "browser_dialog", "mp");
		// Mount is still on after the new directory is made, and the mount below lands on base/mp.
		assertTrue(mount.isEnabled());
		mount.performClick();
		// The Browser's result goes to MountUI by hand, and MountUI's result reaches Mounter
		// through back.
		shadowOf(ui).receiveResult(browse, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
		back(started, ui);
		assertEquals(new File(base, "mp").getCanonicalPath(), mountedOn());
		b.findViewById(R.id.back).performClick();
		open(b, "mp");
		// base/mp is now a mount, so mounting on it is refused.
		assertFalse(mount.isEnabled());
	}

	@Test
	public void job4_unmounts() throws Exception {
		File mp = new File(app.getCacheDir(), "um");
		// Mounts straight through the app, skipping MountUI. substring(5) strips "/dev/", and null
		// means success.
		assertNull(app.mount_with_notification(dev.substring(5), dev, "NTFS", "JOBDISK", mp.getPath(), mp.getPath()));
		// The pause and resume make Mounter show the new mount, so umount becomes enabled.
		main.pause().resume();
		assertTrue(row().findViewById(R.id.umount).isEnabled());
		row().findViewById(R.id.umount).performClick();
		// Checked right after the click, so the unmount must be done by the time the click
		// returns.
		assertNull(mountedOn());
		assertEquals(app.getString(R.string.not_mounted), text(row(), R.id.mountpoint));
	}

	@Test
	public void job5_checksAndFormats() throws Exception {
		// The check and the format run only when runAll is called.
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		Intent started = click(R.id.tools);
		ActivityController<Tools2> toolsScreen = Robolectric.buildActivity(Tools2.class, started).setup();
		Tools2 tools = toolsScreen.get();
		TextView output = tools.findViewById(R.id.output);
		tools.findViewById(R.id.chkfs).performClick();
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(output.getText().toString(), output.getText().toString().contains("NTFS volume version"));
		tools.findViewById(R.id.mkfs).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		android.support.v4.app.DialogFragment f = (android.support.v4.app.DialogFragment)
			tools.getSupportFragmentManager().findFragmentByTag("format_dialog");
		((EditText) f.getDialog().findViewById(R.id.line)).setText("NEW LABEL");
		f.getDialog().findViewById(R.id.go).performClick();
		// The screen turns while the format runs: the new screen gets its output and new label.
		tools = toolsScreen.recreate().get();
		output = tools.findViewById(R.id.output);
		// The format queued before recreation runs now, and its output must reach the recreated
		// screen.
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(output.getText().toString(), output.getText().toString().contains("mkntfs completed successfully"));
		assertTrue(tools.findViewById(R.id.mkfs).isEnabled());
		tools.findViewById(R.id.mkfs).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		f = (android.support.v4.app.DialogFragment) tools.getSupportFragmentManager().findFragmentByTag("format_dialog");
		// The label typed for the format pre-fills the dialog the next time it opens.
		assertEquals("NEW LABEL", ((EditText) f.getDialog().findViewById(R.id.line)).getText().toString());
		f.dismiss();
		back(started, tools);
		// Back on Mounter, the row shows the new label.
		assertEquals(dev + " - NEW LABEL", text(row(), R.id.device));
	}
}
