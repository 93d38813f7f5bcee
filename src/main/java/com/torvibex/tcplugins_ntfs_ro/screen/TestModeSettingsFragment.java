/*
 * Shows the test-mode preference screen from XML and reacts to changes in the default
 * SharedPreferences only while resumed. A change to one key toggles trace logging in Logger. A
 * change to the other subscribes to or unsubscribes from the TEST_NEWS topic, then refreshes the
 * SettingsFragment summaries.
 */
package com.torvibex.tcplugins_ntfs_ro.screen;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.torvibex.mounter.R;
import com.torvibex.tcplugins_ntfs_ro.Logger;
import com.torvibex.tcplugins_ntfs_ro.notifications.ServiceFactory;

public class TestModeSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // A null root key inflates the whole preference hierarchy of the resource.
        setPreferencesFromResource(R.xml.test_mode_settings, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(getContext()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so changes made while the fragment is paused
        // are not handled here.
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys other than these two are ignored, and each handler rereads the stored value with a
        // false default.
        switch (key) {
            case "debug_trace_logs": {
                Logger.setEnabled(sharedPreferences.getBoolean("debug_trace_logs", false));
                break;
            }
            case "test_news_distribution": {
                if (sharedPreferences.getBoolean("test_news_distribution", false)) {
                    new ServiceFactory().createService(getContext()).subscribeToTopic("TEST_NEWS");
                } else {
                    new ServiceFactory().createService(getContext()).unsubscribeFromTopic("TEST_NEWS");
                }

                SettingsFragment.refreshSummaries(getContext(), sharedPreferences);
                break;
            }
        }
    }
}
