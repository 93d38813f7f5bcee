/*
 * When the push token changes, signs the device in for news again, but only while the news
 * subscription preference is on; a preference never set counts as on.
 */
package com.torvibex.tcplugins_ntfs_ro.firebase;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.firebase.iid.FirebaseInstanceIdService;
import com.torvibex.tcplugins_ntfs_ro.news.NewsIntentService;

public class InstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (prefs.getBoolean("news_subscription", true)) {
            NewsIntentService.startSignIn(this);
        }
    }
}
