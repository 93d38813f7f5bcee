package com.torvibex.tcplugins_ntfs_ro.screen;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.torvibex.mounter.R;
import com.torvibex.tcplugins_ntfs_ro.news.NewsChecker;
import com.torvibex.tcplugins_ntfs_ro.news.NewsIntentService;

/**
 * Plugin settings: the news subscription (the only writer of "news_subscription") and whether
 * test news distribution is on.
 */
public class SettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    // The resumed instance, whose summaries refreshSummaries updates; null while none is shown.
    private static SettingsFragment shown;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.plugin_settings, null);
    }

    @Override
    public void onResume() {
        super.onResume();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.registerOnSharedPreferenceChangeListener(this);
        shown = this;
        refreshSummaries(getContext(), prefs);
    }

    @Override
    public void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(getContext()).unregisterOnSharedPreferenceChangeListener(this);
        shown = null;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("news_subscription".equals(key)) {
            final boolean subscribed = sharedPreferences.getBoolean(key, true);
            if (subscribed) {
                NewsIntentService.startSignIn(getContext());
            } else {
                NewsIntentService.startSignOut(getContext());
            }
            NewsChecker.scheduleAlarm(getContext(), subscribed);
        }
    }

    /**
     * Updates the summaries of the shown settings screen, if any, to the current values.
     * (The subscription switch shows its own summary for each state.)
     */
    public static void refreshSummaries(Context context, SharedPreferences sharedPreferences) {
        if (shown == null) return;
        shown.findPreference("test_news_status").setSummary(
                sharedPreferences.getBoolean("test_news_distribution", false)
                        ? R.string.test_news_status_on : R.string.test_news_status_off);
    }
}
