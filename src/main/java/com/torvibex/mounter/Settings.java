/*
 * Shows and applies settings for the default mount point and the SELinux mode. onCreate fills the
 * summaries from the stored mount point and from App.getSEPolicy, and disables both SELinux items
 * when the mode is error or Disabled. It also selects the list entry for Permissive or Enforcing.
 * While the screen is resumed, onSharedPreferenceChanged checks a new mount point with
 * App.check_mountpoint and switches the SELinux mode with App.setSEPolicy. It then re-reads the
 * mode to resync the list, and traces changes to the auto and dialog toggles.
 */
package com.torvibex.mounter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

public class Settings extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	// --- diagnostic ---
	private static final String DEBUG_TAG = "ParagonMounter";

	// --- Settings activity data keys ---
	public static final String KEY_MOUNT_POINT = "mount_on_point";
	public static final String KEY_SEPOLICY = "sepolicy";
	public static final String KEY_SEITEM = "selinux";
	public static final String KEY_SEPOLICY_DIAG = "sepolicy_diag";
	public static final String KEY_SEPOLICY_AUTO = "sepolicy_auto";
	/**
	 * These four are mode strings compared with App.getSEPolicy output, not preference keys.
	 */
	public static final String KEY_SEPOLICY_ENFC = "Enforcing";
	public static final String KEY_SEPOLICY_PERM = "Permissive";
	public static final String KEY_SEPOLICY_DSBL = "Disabled";
	public static final String KEY_SEPOLICY_ERR = "error";
	
	// --- object related to app ---
	private App app = null;

	// --- object related to preferences ---
	private SharedPreferences prefs = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		Preference mountpoint_pref = findPreference(KEY_MOUNT_POINT);
		String mountpoint_summary = getString(R.string.mount_point_summary)
				+ " " + getPrefs().getString(KEY_MOUNT_POINT, "");
		mountpoint_pref.setSummary(mountpoint_summary);

		Preference seitem = findPreference(KEY_SEITEM);
		ListPreference selist = (ListPreference) findPreference(KEY_SEPOLICY);

		String semode = getApp().getSEPolicy();
		
		// Summarize SEPolicy status: enabled (or not) disabled 
		if (semode.equals(KEY_SEPOLICY_ERR) || semode.equals(KEY_SEPOLICY_DSBL)) {
			// SELINUX status unknown or SELINUX is not supported by kernel
			selist.setEnabled(false);
			seitem.setEnabled(false);
		} else {
			selist.setEnabled(true);
			seitem.setEnabled(true);
		}
		
		// Summarize SEPolicy status: status load from system
		if (semode.equals(KEY_SEPOLICY_ERR)) {
			selist.setSummary(getString(R.string.se_summary) + " "
											 + getString(R.string.se_unknown));
			seitem.setSummary(getString(R.string.se_item)    + " "
											 + getString(R.string.se_unknown));
		} else {
			selist.setSummary(getString(R.string.se_summary) + " " + semode);
			seitem.setSummary(getString(R.string.se_item)    + " " + semode);
		}

		// Set UI list value: status load from system
		if (semode.equals(KEY_SEPOLICY_PERM)) {
			getApp().trace("sepolicy:permissive");
			// List values are string resources, so onSharedPreferenceChanged turns the chosen one
			// back into an index with findIndexOfValue.
			selist.setValue(getString(R.string.se_permissive));
		} else if (semode.equals(KEY_SEPOLICY_ENFC)) {
			getApp().trace("sepolicy:enforcing");
			selist.setValue(getString(R.string.se_enforcing));
		} else {
			getApp().trace("sepolicy:unknown");
		}
	}

	/**
	 * Fetches the App on first use and caches it.
	 */
	private App getApp() {
		if (app == null) {
			app = (App) getApplication();
		}
		return app;
	}

	/**
	 * Returns the default shared preferences, fetched anew on each call and stored in prefs.
	 */
	private SharedPreferences getPrefs() {
		if (prefs != null) {
			prefs = null;
		}
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		return prefs;
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
		// Load status SEPolicy from system
		if (preference.getKey() != null
				&& preference.getKey().equals(KEY_SEPOLICY)) {
			// Clicking the SELinux list re-reads the system mode so the list shows the real state,
			// not the last stored choice.
			String semode = getApp().getSEPolicy();
			getApp().trace("sepolicy:" + semode);
			ListPreference selist = (ListPreference) findPreference(KEY_SEPOLICY);
			if (semode.equals(KEY_SEPOLICY_PERM)) {
				selist.setValue(getString(R.string.se_permissive));
			} else if (semode.equals(KEY_SEPOLICY_ENFC)) {
				selist.setValue(getString(R.string.se_enforcing));
			} else {
				getApp().trace("error:sepolicy:unknown");
			}
		}
		// Returning true marks every preference click as handled.
		return true;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {

		// Mount point
		if (key.equals(KEY_MOUNT_POINT)) {
			Preference mountpoint = findPreference(key);
			String auto_path = prefs.getString(key, "");
			// check_mountpoint throws for an unsuitable path; its message goes into the toast, and
			// the summary keeps the previous path.
			try {
				getApp().check_mountpoint(auto_path);

				String mountpoint_summary = getString(R.string.mount_point_summary)
						+ " " + auto_path;
				mountpoint.setSummary(mountpoint_summary);
			} catch (Exception e) {
				getApp().trace(
						"set_auto_mountpoint: " + auto_path
								+ " is not suitable: " + e.toString());
				getApp().show_toast(
						this,
						auto_path + " " + getString(R.string.mount_point_notify) + ": "
								+ e.getMessage());
			}
		}
		// switch SEPolicy state
		if (key.equals(KEY_SEPOLICY)) {
			ListPreference selist = (ListPreference) findPreference(KEY_SEPOLICY);
			getApp().trace("switching SEPolicy...");

			// The chosen value becomes its position in the list as a string: the second entry
			// gives "1", and a value not found gives "-1".
			if (getApp().setSEPolicy(
					Integer.toString(selist.findIndexOfValue(prefs.getString(
							key, ""))))) {
				String semode = getApp().getSEPolicy();
				getApp().show_toast(
						this,
						getString(R.string.se_notify_start) + semode
								+ getString(R.string.se_notify_end));
				selist.setSummary(getString(R.string.se_summary) + " " + semode);
				Preference spref = findPreference(KEY_SEITEM);
				spref.setSummary(getString(R.string.se_item) + " " + semode);
				// Refreshes the activity's content after the summaries change.
				onContentChanged();
				getApp().trace("switching SEPolicy...ok");
			} else {
				getApp().show_toast(this, getString(R.string.se_notify_error));
				getApp().trace("switching SEPolicy...fail");
			}

			// check for status updated
			String semode_state = getApp().getSEPolicy();
			if (semode_state.equals(KEY_SEPOLICY_PERM)) {
				selist.setValue(getString(R.string.se_permissive));
			} else if (semode_state.equals(KEY_SEPOLICY_ENFC)) {
				selist.setValue(getString(R.string.se_enforcing));
			} else {
				getApp().trace("error:sepolicy:unknown");
			}
		}
		// The auto setting defaults to false and the dialog setting to true; changes to either are
		// only traced here.
		if (key.equals(KEY_SEPOLICY_AUTO)) {
			if (prefs.getBoolean(KEY_SEPOLICY_AUTO, false)) {
				getApp().trace("enable autopermissive");
			} else {
				getApp().trace("disable autopermissive");
			}
		}
		if (key.equals(KEY_SEPOLICY_DIAG)) {
			if (prefs.getBoolean(KEY_SEPOLICY_DIAG, true)) {
				getApp().trace("enable dialog");
			} else {
				getApp().trace("disable dialog");
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set up a listener whenever a key changes
		getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Unregister the preference change listener
		getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

}
