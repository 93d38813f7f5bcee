/*
 * Shows the main screen of a root-based mounter: at startup it checks the CPU architecture,
 * superuser access and the presence of /dev/fuse, and when all pass it lists each partition
 * reported by the App object, with mount, unmount, tools and donate buttons. The cached app field
 * acts as the gate for later work: it is nulled when a startup check fails, and onResume, onStop
 * and the options menu all test it. Mount and tools actions go through child activities whose
 * results come back in onActivityResult, while mount errors are held until onResumeFragments and
 * then shown in tagged dialog fragments. Usage and device events go to an analytics Tracker, and
 * the report path runs an extracted shell script and offers its log to a mail chooser.
 */
package com.torvibex.mounter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public 
class Mounter extends ActionBarActivity {

	private static final String DEBUG_TAG = "ParagonMounter";
	private static final String PARTITION_PREFIX = "/dev/block/";

	/**
	 * Request codes for startActivityForResult. onActivityResult acts on the first two only, so a
	 * result from the settings screen is not used.
	 */
	private static final int CHOOSE_MOUNTPOINT = 1;
	private static final int TOOLS = 2;
	private static final int SETTINGS = 3;

	/**
	 * Cached application object, filled lazily by getApp and nulled by releaseApp when a startup
	 * check fails. A null value here is how later callbacks tell that the device could not be
	 * used.
	 */
	private App app = null;

	private static final boolean is_x86 = Build.CPU_ABI.equals("x86");
	/**
	 * True when the primary ABI is not x86 and either ABI string equals exactly "armeabi". For
	 * example, a primary ABI of "armeabi-v7a" still qualifies if the secondary ABI is "armeabi",
	 * while a lone "arm64-v8a" does not.
	 */
	private static final boolean is_arm = !is_x86 && ((Build.CPU_ABI.equals("armeabi") || Build.CPU_ABI2.equals("armeabi")));
	private static final boolean is_mips = false;

	private SharedPreferences prefs = null;
	/**
	 * Created once and then reused, so every putBoolean from the SELinux dialog goes through the
	 * same editor instance.
	 */
	private SharedPreferences.Editor prefsEdit = null;
	/**
	 * Sentinel string that App.Exec returns on failure; collect_report compares against it with
	 * equals.
	 */
	public static final String CMD_ERR = "error";
	/**
	 * Size unit labels indexed by powers of 1024, starting at kilobytes. They are filled only on
	 * the successful startup path, and format_kilobytes indexes into them.
	 */
	private String[] units;
	/**
	 * Error text from the last mount request, held until onResumeFragments can show it in a
	 * dialog, then cleared.
	 */
	private String mountResult = null;
	/**
	 * The _DIAG key controls whether the SELinux dialog appears at startup (default true); the
	 * _AUTO key records which button the user chose.
	 */
	public static final String KEY_SEPOLICY_AUTO = "sepolicy_auto";
	public static final String KEY_SEPOLICY_DIAG = "sepolicy_diag";

	Tracker mTracker;

	// ---------------------------------------------------------------------------

	static {

		Log.d(DEBUG_TAG, "SDK=" + Build.VERSION.SDK_INT + ", RELEASE=" + Build.VERSION.RELEASE);
		Log.d(DEBUG_TAG, "ABI=" + Build.CPU_ABI + ", ABI2=" + Build.CPU_ABI2);
		Log.d(DEBUG_TAG, "MANUFACTURER=" + Build.MANUFACTURER + ", MODEL=" + Build.MODEL);
		Log.d(DEBUG_TAG, "ExternalStorageDirectory=" + Environment.getExternalStorageDirectory());

		// The native library is loaded only on ARM or x86. On any other ABI the native partitions
		// and mounts methods stay unbound, and calling them would throw UnsatisfiedLinkError.
		if (!(is_arm || is_x86)) {

			Log.d(DEBUG_TAG, "Unsupported ABI");
			
		} else {
		
			// Load native library
			System.loadLibrary("native");
			Log.d(DEBUG_TAG, "Native library loaded");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {	
		Log.d(DEBUG_TAG, "Mounter.onCreate");
		super.onCreate(savedInstanceState);
		
		// With readAgain false, defaults from the settings XML are written only for keys that were
		// never set, so choices the user already made survive.
		PreferenceManager.setDefaultValues(this, R.xml.settings, false);

		setContentView(R.layout.main);

		// Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics 
 		
		App application = (App) getApplication();
		mTracker = application.getDefaultTracker();

 		// Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics 

		if(!getApp().arch_supported()) {
		
			ViewGroup layout = findViewById(R.id.layout);
			TextView tv = new TextView(this);
			tv.setText(Html.fromHtml(String.format(getString(R.string.bad_cpu), Build.CPU_ABI)));
			layout.addView(tv);
			releaseApp();
			
		} else {

			String su_error = getApp().superuser_error();
			if (su_error != null) {

				// Missing superuser is the only failed check that is also reported to analytics
				// before its message is shown.
				mTracker.send(new HitBuilders.EventBuilder()
					.setCategory("System")
					.setAction("No superuser access.")
					.build());				
				ViewGroup layout = findViewById(R.id.layout);
				TextView tv = new TextView(this);
				tv.setText(Html.fromHtml(getString(R.string.no_su)));
				tv.setMovementMethod(LinkMovementMethod.getInstance());
				layout.addView(tv);
				releaseApp();

			} else if (!new File("/dev/fuse").exists()) {

				ViewGroup layout = findViewById(R.id.layout);
				TextView tv = new TextView(this);
				tv.setText(Html.fromHtml(getString(R.string.no_fuse)));
				layout.addView(tv);
				releaseApp();
				
			} else {					
			
				// Eight labels from kilobytes up. Index n stands for 1024 to the power n
				// kilobytes, matching the index format_kilobytes computes.
				units = new String[] {
					getString(R.string.kb), 
					getString(R.string.mb), 
					getString(R.string.gb), 
					getString(R.string.tb),
					getString(R.string.pb),
					getString(R.string.eb),
					getString(R.string.zb),
					getString(R.string.yb)
				};

				// When SELinux is enforcing and the reminder preference is still on, the dialog is
				// shown, and releaseDialog runs only after the user presses one of its buttons.
				// Otherwise releaseDialog runs right away, so App.reinit follows either path.
				if ((getApp().isSEPolicyEnforcing(true)) && (getPrefs().getBoolean(KEY_SEPOLICY_DIAG, true))) {

					showDialog();

				} else {

					releaseDialog();
				}

				// These flags live in a named private preferences file, separate from the default
				// preferences that hold the settings and the SELinux keys.
				SharedPreferences settings = getSharedPreferences("com.torvibex.mounter", Context.MODE_PRIVATE);
				boolean firstLaunch = settings.getBoolean("first_launch", true);
				boolean havePurchases = settings.getBoolean("have_purchases", false);
				boolean fsDataCollected = settings.getBoolean("fs_data_collected", false);
				
				Log.d(DEBUG_TAG, "Application.onCreate " + firstLaunch + havePurchases);
				
				// Request code -1 is negative, so no result is delivered to onActivityResult. The
				// first_launch flag is written right after, so this prompt opens only on the first
				// launch without purchases.
				if (firstLaunch && !havePurchases) {
					Intent intent = new Intent(this, HelloDonateActivity.class);
					startActivityForResult(intent, -1);
		   
					settings.edit().putBoolean("first_launch", false).apply();
					mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("Donate")
						.setAction("\"Hello\" donation dialog opened on first startup")
						.build());
				}
				
				//Send "sdk version" statistics
				if (!fsDataCollected) {
					
					String fsList = "";
					try {
						
						fsList = getFilesystems();
						
					} catch (IOException e) {
						
						e.printStackTrace();
					}

					mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("Mount")
						.setAction("File systems:")
						.setLabel(fsList)
						.build());
					mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("Firmware")
						.setAction("SDK version:")
						.setLabel(String.valueOf(Build.VERSION.SDK_INT))
						.build());
					mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("Firmware")
						.setAction("CODENAME:")
						.setLabel(String.valueOf(Build.VERSION.CODENAME))
						.build());
					mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("Firmware")
						.setAction("RELEASE:")
						.setLabel(String.valueOf(Build.VERSION.RELEASE))
						.build());

					settings.edit().putBoolean("fs_data_collected", true).apply();
				}
			}
		}
	}
	
	// ---------------------------------------------------------	

	private App getApp() {

		// Returns the cached App, fetching it from getApplication whenever the field is null,
		// including after releaseApp.
		if (app == null) {

			app = (App) getApplication();
		}

		return app;
	}

	private void releaseApp () {

		 app = null;

	}

	//-------------------------SharedPreferences--------------------------

	private SharedPreferences getPrefs() {

		// Re-reads the default preferences on each call instead of reusing the cached object; the
		// field only keeps the last instance returned.
		if (prefs != null) {

			prefs = null;
		}

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		return prefs; 
	}
	
	private SharedPreferences.Editor getPrefEdit() {

		if (prefsEdit == null) {

			prefsEdit = getPrefs().edit();
		}

		return prefsEdit; 
	}

	// ---------------------------------------------------------------------------

	@Override
	public void onResume() {
		Log.d(DEBUG_TAG, "Mounter.onResume");

		// Runs only when startup succeeded. It stores this activity in the App's mounter_activity
		// field, which onStop clears, and rebuilds the partition list each time the screen comes
		// to the front.
		if (app != null) {

			getApp().mounter_activity = this;
			recreate_ui();
		}
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.d(DEBUG_TAG, "Mounter.onStop");

		if (app != null) {

			getApp().mounter_activity = null;
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// With mount_on_connect on (default true), the automount service is started as the
			// activity leaves the screen. releaseDialog stops it again during the next startup.
			if (prefs.getBoolean("mount_on_connect", true)) {

				startService(new Intent(this, App.AutomountService.class)); // Start background service for automount on connection		
			}
		}

		super.onStop();
	}

	// ---------------------------------------------------------------------------

	public void recreate_ui() {
		Log.d(DEBUG_TAG, "Recreating Mounter UI");

		// A null list leaves the current views untouched. An empty list replaces them with a
		// single "empty" message; otherwise each partition gets one inflated row.
		List<App.Partition> partitions = getApp().get_partitions();
		if (partitions != null) {	

			ViewGroup layout = findViewById(R.id.layout);
			layout.removeAllViews();

			if (partitions.isEmpty()) {

				TextView tv = new TextView(this);
				tv.setText(Html.fromHtml(getString(R.string.empty)));
				layout.addView(tv);

			} else {

				for (App.Partition partition : partitions) {

						add_partition_controls(layout, partition);
				}
			}
		}
	}

	/**
	 * Builds one row per partition. A partition counts as mounted exactly when its mountpoint is
	 * non-null; that enables unmount and disables mount and tools. The fields are copied into
	 * finals so the click listeners can capture them.
	 */
	private void add_partition_controls(ViewGroup layout, App.Partition partition) {

		final String devid = partition.devid;
		final String device = partition.device;
		final String fsname = partition.fsname;
		final String label = partition.label;
		final String mountpoint = partition.mountpoint;
		boolean mountStatus = false;

		if (mountpoint != null) {
			
			mountStatus = true;
		}

		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup partition_ui = (ViewGroup)layoutInflater.inflate(R.layout.partition, null);
		
		String size_string = null;
		TextView tv = null;
		TextView size_tv = null;
		TextView fs_tv = null;
		Log.d(DEBUG_TAG, "add_partition_controls: " + devid + " " + device + " " + label);

		if (mountStatus) {
			
			ImageView iv = partition_ui.findViewById(R.id.icon);
			iv.setImageResource(R.drawable.star_big_on);
		}
		
		tv = partition_ui.findViewById(R.id.device);
		// With no label the row shows only the device; otherwise it shows "device - label", e.g.
		// "sda1 - USB".
		if (label == null)
			tv.setText(device);
		else
			tv.setText(device + " - " + label);
		
		////
		// Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics 
		mTracker.send(new HitBuilders.EventBuilder()
			.setCategory("Mount")
			.setAction("Block device")
			.setLabel(device)
			.build());
			
		// Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics 		
		////

		size_tv = partition_ui.findViewById(R.id.size);
		ProgressBar size_bar = partition_ui.findViewById(R.id.size_bar);
		
		if (mountStatus) {
			
			try {
				
				Log.d(DEBUG_TAG, "add_partition_controls: calling StatFs for path " + partition.mountpoint);
				// StatFs reports counts of blocks, and sizes become kilobytes as blocks times
				// block size divided by 1024. For example, 1000 blocks of 4096 bytes give 4000 KB,
				// shown as "3.9" with the megabyte unit. The bar's maximum is the total block
				// count, and its progress is the used blocks, total minus free.
				StatFs statfs = new StatFs(partition.mountpoint);
				long bs = statfs.getBlockSize();
				int total = statfs.getBlockCount();
				int free = statfs.getAvailableBlocks();

				size_string = String.format(
						getString(R.string.size),
							format_kilobytes(total*bs/1024), 
							format_kilobytes(free*bs/1024)
						);
				size_bar.setMax(total);
				size_bar.setProgress(total-free);
			
			} catch (Exception e) {
				
				// Any StatFs failure is only logged. size_string stays null, so the row falls back
				// to the partition's recorded size below.
				Log.e(DEBUG_TAG, "select_supported_partitions: StatFs exception on mountpoint '" +
						partition.mountpoint + "': " + e.toString());
			}
		}

		// Reached for unmounted partitions or after a StatFs failure. It formats partition.size as
		// kilobytes and hides the usage bar.
		if(size_string == null) {
		
			size_string = format_kilobytes(partition.size);
			size_bar.setVisibility(View.GONE);
		}		

		size_tv.setText(size_string);

		fs_tv = partition_ui.findViewById(R.id.fs);
		fs_tv.setText(String.format(getString(R.string.file_system), partition.fsname));
		tv = partition_ui.findViewById(R.id.mountpoint);
		if(mountStatus) {
			
			tv.setText(String.format(getString(R.string.mounted), partition.mountpoint));
		
		} else {
			
			tv.setText(getString(R.string.not_mounted));
		}
		
		Button mbtn = partition_ui.findViewById(R.id.mount);
		Button ubtn = partition_ui.findViewById(R.id.umount);
		Button donateBtn = partition_ui.findViewById(R.id.donateButton);
		final ImageButton tbtn = partition_ui.findViewById(R.id.tools);

		mbtn.setEnabled(!mountStatus);
		ubtn.setEnabled(mountStatus);

		// 'Mount' button handler
		mbtn.setOnClickListener(new OnClickListener() {
				
			@Override
			public void onClick(View v) {

				// Mounting takes two steps. MountUI gets these extras and returns them along with
				// mountpoint and mkdir, which onActivityResult passes to mount_with_notification.
				Intent intent = new Intent(Mounter.this, MountUI.class);
				intent.putExtra("devid", devid);
				intent.putExtra("device", device);
				intent.putExtra("fsname", fsname);
				intent.putExtra("label", label);
				startActivityForResult(intent, CHOOSE_MOUNTPOINT);
			}
		});

		// 'Donate' button handler
		donateBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(Mounter.this, HelloDonateActivity.class);
				mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("Donate")
						.setAction("User click on \"Donate\" button (main activity)")						
						.build());
				// A negative request code again means no result is delivered back.
				startActivityForResult(intent, -1);
				
			}
		});

		// 'Umount' button handler
		ubtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				// Any unmount error is shown, then the list is rescanned with find_changes(true)
				// whether or not the unmount succeeded.
				String umount_err = getApp().umount_with_notification(devid, mountpoint);
				if (umount_err != null)
					show_error(umount_err);

				getApp().find_changes(true);				
			}
		});

		// 'Tools' button handler
		tbtn.setEnabled(!mountStatus);
		tbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			// Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics 
				mTracker.send(new HitBuilders.EventBuilder()
						.setCategory("Tools")
						.setAction("User click on \"Tools\" button (main activity)")						
						.build());
			// Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics 
				Intent intent = new Intent(Mounter.this, Tools2.class);
				// Tools gets no devid. A RESULT_OK from it triggers a rescan in onActivityResult.
				intent.putExtra("device", device);
				intent.putExtra("fsname", fsname);
				intent.putExtra("label", label);
				startActivityForResult(intent, TOOLS);
			}
		});

		tv = partition_ui.findViewById(R.id.exfat_oem);
		// For partitions flagged only_oem: when mounted, the mount and tools buttons are hidden
		// but unmount stays usable; when not mounted, the whole button row is removed from the
		// layout. Other partitions have the exfat_oem notice view removed entirely.
		if (partition.only_oem) {

			if (mountStatus) {

				mbtn.setVisibility(View.INVISIBLE);
				tbtn.setVisibility(View.INVISIBLE);

			} else {

				ViewGroup buttons = partition_ui.findViewById(R.id.buttons);
				buttons.setVisibility(View.GONE);
			}

		} else {
			partition_ui.removeView(tv);
		}

		layout.addView(partition_ui);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		
		if (requestCode == CHOOSE_MOUNTPOINT) {
			// Results other than RESULT_OK are ignored before data is read, since a cancelled
			// result may carry no intent.
			if (resultCode != RESULT_OK)
				return;

			final String devid = data.getStringExtra("devid");
			final String device = data.getStringExtra("device");
			final String fsname = data.getStringExtra("fsname");
			final String label = data.getStringExtra("label");
			final String mountpoint = data.getStringExtra("mountpoint");
			final String mkdir = data.getStringExtra("mkdir");

			// The mount error is stored rather than shown here, because a dialog fragment cannot
			// safely be committed until the activity's fragments are resumed. onResumeFragments
			// picks it up right after.
			mountResult = getApp().mount_with_notification(devid, device, fsname, label, mountpoint, mkdir);
	
		} else if (requestCode == TOOLS) {
			if (resultCode != RESULT_OK)
				return;
	
			// Just rescan partition list
			getApp().find_changes(true);
		}
	}

	@Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Check for errors during mount and show message to user if needs
        if (mountResult != null) {
            // The pending mount error is shown once and then cleared, so it does not reappear on
            // later resumes.
            show_error(mountResult);
            mountResult = null;
        }
    }

	// Create menu handler
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.options, menu);
		// When startup failed, the first menu item is disabled.
		if (app == null) {

			menu.getItem(0).setEnabled(false);
		}

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Handle item selection
		switch (item.getItemId()) {

			// 'Refresh' menu handler
			case R.id.refresh:

 		// Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics 			
				mTracker.send(new HitBuilders.EventBuilder()
					.setCategory("Menu")
					.setAction("User click on \"Refresh\"")
					.build());
		// Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics
				getApp().find_changes(false);
				// Refresh calls find_changes(false) and then rebuilds the views itself, whereas
				// the unmount and tools paths pass true and do not call recreate_ui here.
				recreate_ui();
				return true;

			// 'Settings' menu handler
			case R.id.settings:

 		// Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics 			
				mTracker.send(new HitBuilders.EventBuilder()
					.setCategory("Menu")
					.setAction("User click on \"Settings\"")
					.build());
		// Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics 		
				Intent intent = new Intent(Mounter.this, Settings.class);
				// SETTINGS has no branch in onActivityResult, so the returned result is not used.
				startActivityForResult(intent, SETTINGS);
				return true;			
			
			// 'Report an issue' menu handler
			case R.id.report:

 		// Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics 			
				mTracker.send(new HitBuilders.EventBuilder()
					.setCategory("Menu")
					.setAction("User click on \"Report an issue\"")
					.build());
		// Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics 		
				send_report();
				return true;

			// 'About' menu handler
			case R.id.about:

 		// Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics 			
				mTracker.send(new HitBuilders.EventBuilder()
					.setCategory("Menu")
					.setAction("User click on \"About\"")
					.build());
		// Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics Google Analtics 
				show_about();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	// Format given kilobytes amount to human-readable string in kb, mb, gb, tb
	private String format_kilobytes(long kilobytes) {

		// Negative input gives an empty string. The unit index is the integer part of log base
		// 1024 of the value, clamped to the units array. For example, 1536 gives a ratio of about
		// 1.06, so index 1, and 1536/1024 = 1.5 prints as "1.5" with the second unit. Zero gives
		// log10 of minus infinity, which casts to a very negative int and is clamped to 0,
		// printing "0" with the first unit.
		if (kilobytes < 0)
			return "";
		int digitGroups = (int)(Math.log10(kilobytes)/Math.log10(1024));
		if (digitGroups < 0)
			digitGroups = 0;
		if(digitGroups >= units.length)
			digitGroups = units.length - 1;
		// The pattern "#,##0.#" keeps at most one decimal and adds grouping separators. For
		// example, 2048 KB prints "2", and anything beyond the last unit stays in that unit with a
		// large number.
		return new DecimalFormat("#,##0.#").format(kilobytes/Math.pow(1024, digitGroups))
				+ " " + units[digitGroups];
	}

	// ---------------------------------------------------------------------------

	
	private void show_about() {

        FragmentManager fminstance = getSupportFragmentManager();
        // The tag check keeps a second About dialog from opening while one is already present.
        Fragment prev = fminstance.findFragmentByTag("about_dialog");
        if (prev == null) {
        	
        	DialogFragment newFragment = new AboutDialogFragment();
        	newFragment.show(fminstance, "about_dialog");
        }
	}

	// ---------------------------------------------------------------------------
	
	// Fill log with logs
	public boolean collect_report(String log_file) {

		// Returns false if either executable cannot be extracted or the shell command returns
		// CMD_ERR. It returns true only when the script run succeeds.
		boolean result = false;

		getApp().trace("collecting report...");

		String executable = "get-android-info";
		String bin = "mount_ufsd_fuse";

		try {

			getApp().extract_executable(executable);

		} catch(Exception e) {

			getApp().trace("error: cannot extract " + executable + ": " + e.toString());

			return result;
		}

		try {

			getApp().extract_executable(bin);

		} catch(Exception e) {

			getApp().trace("error: cannot extract " + bin + ": " + e.toString());

			return result;
		}

		setResult(Activity.RESULT_OK, getIntent());
		String log_script = getFilesDir().getAbsolutePath() + File.separator + executable;
		String log_bin = getFilesDir().getAbsolutePath() + File.separator + bin;				

		// Runs the extracted script through sh, passing the log path and the path of the extracted
		// binary as its two arguments.
		if (getApp().Exec("sh " + log_script + " " + log_file + " " + log_bin).equals(Mounter.CMD_ERR)) {

			getApp().trace("collecting report...fail: " + getApp().getExecError());

		}
		else { 		

			getApp().trace("collecting report...ok");

			result = true;
		}

		return result;
	}

	private void send_report() {

		getApp().trace("sending report...");

		// The log is written to the root of external storage, so when that storage is not mounted,
		// reporting stops with only a trace.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			getApp().trace("error: can't find external storage for saving log");
		
		} else {

			final String log_file = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ".paragon_mounter.log";

			// Fill log with logs
			getApp().trace("getting logs...");
			boolean collected = collect_report(log_file);

			if (collected) {

				getApp().trace("getting logs...ok");

				// Send log via email
				try {

					getApp().trace("emailing...");

					String email_type = "message/rfc822";
					String email_chooser = getString(R.string.report_chooser);
					String email_addr[] = { getString(R.string.report_addr) };
					String email_subject = getString(R.string.report_subj);
					String email_body = getString(R.string.report_body);
					Uri email_attach = Uri.fromFile(new File(log_file));

					final Intent emailIntent = new Intent();
					emailIntent.setAction(Intent.ACTION_SEND);
					emailIntent.setType(email_type);
					emailIntent.putExtra(Intent.EXTRA_EMAIL, email_addr);
					emailIntent.putExtra(Intent.EXTRA_SUBJECT, email_subject);
					emailIntent.putExtra(Intent.EXTRA_TEXT, email_body);
					emailIntent.putExtra(Intent.EXTRA_STREAM, email_attach);
					// The chooser wraps the base intent; the loop below adds an explicit intent
					// for each recognised mail app through EXTRA_INITIAL_INTENTS.
					Intent openInChooser = Intent.createChooser(emailIntent, email_chooser);

					PackageManager pm = getPackageManager();
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType(email_type);

					// Scans every activity that accepts the mail MIME type. A package whose name
					// contains "android.email" becomes the explicit target of the base intent (the
					// last such match wins), while each listed mail package gets its own explicit
					// intent with the same extras and attachment.
					List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
					List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
					for (int i = 0; i < resInfo.size(); i++) {

						// Extract the info of the icon and the activity
						ResolveInfo ri = resInfo.get(i);
						String packageName = ri.activityInfo.packageName;
						boolean is_mail_app = false;
						if (packageName.contains("android.gm")) {						 // Google Mail
							is_mail_app = true; 
						} else if (packageName.contains("com.yahoo.mobile.client.android.mail")) {	// Yahoo Mail
							is_mail_app = true; 
						} else if (packageName.contains("ru.yandex.mail")) {					// Yandex Mail
							is_mail_app = true; 
						} else if (packageName.contains("ru.mail.mailapp")) {					// Mail.Ru
							is_mail_app = true; 
						}

						if (packageName.contains("android.email")) {	

							emailIntent.setPackage(packageName);

						} else if (is_mail_app) {

							Intent intent = new Intent();
							intent.setComponent(new ComponentName(packageName, ri.activityInfo.name));
							intent.setAction(Intent.ACTION_SEND);
							intent.setType(email_type);
							intent.putExtra(Intent.EXTRA_EMAIL, email_addr);
							intent.putExtra(Intent.EXTRA_SUBJECT, email_subject);
							intent.putExtra(Intent.EXTRA_TEXT, email_body);
							intent.putExtra(Intent.EXTRA_STREAM, email_attach);
							
							// Then construct a new LabeledIntent with this Intent and pass it to the 
							// createChooser method. Repeat this process for other needed activities.

							intentList.add(new LabeledIntent(intent, packageName, ri.loadLabel(pm), ri.icon));
						}
					}

					// convert intentList to array
					LabeledIntent[] extraIntents = intentList.toArray( new LabeledIntent[ intentList.size() ]);

					openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);

					// Any exception from building or starting the chooser is only traced. No toast
					// is shown in that case, unlike when log collection fails.
					startActivity(openInChooser);

					getApp().trace("emailing...ok");

				} catch(Exception e) {

					getApp().trace("emailing...fail: " + e.toString());
				}

				getApp().trace("sending report...done");

			} else {

				getApp().trace("getting logs...fail");
				getApp().show_toast(this, getString(R.string.report_error));	
			}
		}
	}

	/**
	 * Native entry points from the library loaded in the static block; both return strings.
	 */
	public static native String partitions();
	public static native String mounts();

	//-------------------------------Dialogs------------------------------------
	
	private void show_error(String error) {
		
		show_error(this.getSupportFragmentManager(), error);
	}

	/**
	 * Static so other screens can show errors through their own FragmentManager. Only one error
	 * dialog exists at a time: while one tagged "error_dialog" is attached, a new error is
	 * dropped.
	 */
	public static void show_error(FragmentManager manager, String error) {
		
		Fragment prev = manager.findFragmentByTag("error_dialog");
		if (prev == null) {
			
			ErrorDialogFragment newFragment = ErrorDialogFragment.newInstance(error);
			newFragment.show(manager, "error_dialog");
		}
	}
	
	//--------------------------------------------------------------------------
	
	public void showDialog() {
		
		FragmentManager fminstance = getSupportFragmentManager();
		// The tag check avoids stacking a second SELinux dialog, such as when onCreate runs again
		// while a restored dialog is still attached.
		Fragment prev = fminstance.findFragmentByTag("selinux_dialog");
		if (prev == null) {

			SELinuxDialogFragment newFragment = new SELinuxDialogFragment();
			newFragment.show(fminstance, "selinux_dialog");
		}
	}

	/**
	 * Finishes startup after the SELinux question. It stops the automount service that onStop may
	 * have started, then calls reinit(false) on the App.
	 */
	void releaseDialog() {

		getApp().trace("asking user...done");
		stopService(new Intent(this, App.AutomountService.class));
		getApp().reinit(false);

	}

	//------------------------------------------------------------------------------

	private String getFilesystems() throws IOException {

		FileReader fileReader = new FileReader("/proc/filesystems");
		BufferedReader bufferedReader = new BufferedReader(fileReader);

		String line;
		String result = new String();
		// Keeps each /proc/filesystems line containing any of these substrings; "ext" also matches
		// ext2 to ext4, and "fat" matches vfat and exfat. A line "nodev\tfuse" adds "nodev\tfuse,
		// ", so a non-empty result ends with a separator, and the result is empty when nothing
		// matches.
		Pattern p = Pattern.compile("ext|exfat|hfs|nfs|ntfs|fuse|fat");

		while ((line = bufferedReader.readLine()) != null) {

			Matcher m = p.matcher(line);
			if(m.find()) {

				result += (line + ", "); 

			}
		}

		bufferedReader.close();

		return result;
	}

	//-----------------------------------------------------------------------------
// SELinuxDialogFragment SELinuxDialogFragment SELinuxDialogFragment SELinuxDialogFragment
	//-----------------------------------------------------------------------------

	public static class SELinuxDialogFragment extends DialogFragment {

		/**
		 * Set in onAttach, which runs before onCreateDialog and the button callbacks, so they can
		 * use it. The cast assumes the host activity is a Mounter.
		 */
		private Mounter parentActivity;

		public SELinuxDialogFragment newInstance() {

			SELinuxDialogFragment frag = new SELinuxDialogFragment();
			return frag;
		}

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);

			parentActivity = (Mounter)getActivity();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			LayoutInflater inflater  = parentActivity.getLayoutInflater();
			View view = inflater.inflate(R.layout.dialog, null);

			CheckBox cb = view.findViewById(R.id.checkbox);
			// Checking or unchecking the box writes KEY_SEPOLICY_DIAG at once, and leaving it
			// unchecked stops onCreate from showing this dialog on later launches.
			cb.setOnCheckedChangeListener(new OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

					parentActivity.getPrefs();
					parentActivity.getApp().trace("switch");

					if(isChecked) {
						
						parentActivity.getApp().trace("true");
						parentActivity.getPrefEdit().putBoolean(KEY_SEPOLICY_DIAG, true).apply();
							
					} else {

						parentActivity.getApp().trace("false");
						parentActivity.getPrefEdit().putBoolean(KEY_SEPOLICY_DIAG, false).apply();
					}
				}
			});

			cb.setText(getString(R.string.se_msg_check));
			// Called after the listener is attached, so when the stored value is true, this
			// setChecked fires the listener, which writes true back.
			cb.setChecked(parentActivity.getPrefs().getBoolean(KEY_SEPOLICY_DIAG, true));

			TextView textView = view.findViewById(R.id.se_message);
			textView.setText(R.string.se_msg_body);
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			// Not cancelable, so the user has to pick a button. Both buttons record
			// KEY_SEPOLICY_AUTO and then call releaseDialog, which lets startup continue.
			Dialog dialog = new AlertDialog.Builder(parentActivity)
					.setTitle(getString(R.string.se_msg_title))
					.setView(view)					
					.setCancelable(false)

					.setPositiveButton(getString(R.string.se_msg_yes), new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int id) 
						{
							parentActivity.getPrefs();
							parentActivity.getApp().trace("autoswitching SEPolicy...");

							// setSEPolicy reports success as a boolean. On success the toast
							// embeds the mode read back by getSEPolicy; on failure an error toast
							// is shown. KEY_SEPOLICY_AUTO is set to true in both cases.
							if (parentActivity.getApp().setSEPolicy("0")) {

								String semode = parentActivity.getApp().getSEPolicy();
								parentActivity.getApp().show_toast(parentActivity, 
								getString(R.string.se_notify_start) + semode + getString(R.string.se_notify_end));

								parentActivity.getApp().trace("autoswitching SEPolicy...ok");

							} else {
								parentActivity.getApp().show_toast(parentActivity, getString(R.string.se_notify_error));

								parentActivity.getApp().trace("autoswitching SEPolicy...fail");							
							}

							parentActivity.getPrefEdit().putBoolean(KEY_SEPOLICY_AUTO, true).apply();
							parentActivity.releaseDialog();
						}
					})

					.setNegativeButton(getString(R.string.se_msg_no),
						new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int id) 
							{
								parentActivity.getPrefs();
								parentActivity.getApp().trace("autoswitching SEPolicy...skip");
								dialog.cancel();
								// The refusal is recorded as KEY_SEPOLICY_AUTO false before
								// startup continues.
								parentActivity.getPrefEdit().putBoolean(KEY_SEPOLICY_AUTO, false).apply();
								parentActivity.releaseDialog();
							}
						}
					)
					.create();

			return dialog;
		}
	}

	//-----------------------------------------------------------------------------
// ErrorDialogFragment ErrorDialogFragment ErrorDialogFragment ErrorDialogFragment
	//-----------------------------------------------------------------------------

	public static class ErrorDialogFragment extends DialogFragment {

		/**
		 * The error text travels in the arguments Bundle, so it is still available if the
		 * framework recreates the fragment.
		 */
		public static ErrorDialogFragment newInstance(String error) {

			ErrorDialogFragment frag = new ErrorDialogFragment();
			Bundle args = new Bundle();
			args.putString("error", error);
			frag.setArguments(args);

			return frag;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			String error = getArguments().getString("error");
			View view = inflater.inflate(R.layout.error, container);
			TextView tv = view.findViewById(R.id.text);
			tv.setText(error);
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			// getDialog is usable here because the fragment is shown through show() as a dialog,
			// and the title is set on that dialog.
			getDialog().setTitle(getString(R.string.app_name));

			return view;
		}
	}

	//-----------------------------------------------------------------------------
// AboutDialogFragment AboutDialogFragment AboutDialogFragment AboutDialogFragment
	//-----------------------------------------------------------------------------

	public static class AboutDialogFragment extends DialogFragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			View view = inflater.inflate(R.layout.about, container);
			TextView tv = view.findViewById(R.id.text);
			// The about text is HTML, so it is parsed with Html.fromHtml, and LinkMovementMethod
			// makes its links clickable.
			tv.setText(Html.fromHtml(getString(R.string.about_text)));
			tv.setMovementMethod(LinkMovementMethod.getInstance());
			getDialog().setTitle(getString(R.string.about));

			return view;
		}
	}

	//-----------------------------------------------------------------------------
	//-----------------------------------------------------------------------------
	//-----------------------------------------------------------------------------
}
