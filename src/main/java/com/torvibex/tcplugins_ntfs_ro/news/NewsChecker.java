/*
 * Drives the periodic news check. scheduleAlarm asks AppUtils for an alarm that repeats every 12
 * hours from 10 o'clock today and targets this receiver. onReceive starts NewsIntentService under
 * a wake lock to fetch news for any broadcast other than boot, but only while subscribed. After
 * boot, or when unsubscribed, it only reschedules the alarm, turning it off when subscribed is
 * false.
 */
package com.torvibex.tcplugins_ntfs_ro.news;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.text.format.DateUtils;

import com.torvibex.tcplugins_ntfs_ro.Logger;
import com.torvibex.tcplugins_ntfs_ro.utils.AppUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * Check for news
 */
public class NewsChecker extends WakefulBroadcastReceiver {
  public static int requestCode = 8936;
  
  /**
   * Schedule the check for news.
   * @param context context
   * @param start whether the alarm is enabled
   */
  public static void scheduleAlarm(Context context, boolean start) {
    Calendar calendar = Calendar.getInstance();
    // Only the hour changes; minutes and seconds keep their current values. For example, at
    // 14:37:12 the start becomes 10:37:12 today, which is already past.
    calendar.set(Calendar.HOUR_OF_DAY, 10);
    
    Logger.debug("schedule alarm: " + calendar);

    AppUtils.scheduleRepeatingAlarm(
        context, NewsChecker.class, requestCode, start, false,
        calendar.getTimeInMillis(), 12 * DateUtils.HOUR_IN_MILLIS);
  }

  /** {@inheritDoc} */
  @Override
  public void onReceive(Context context, Intent intent) {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    boolean subscribed = prefs.getBoolean("news_subscription", true);
    if (subscribed && !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
      if (AppUtils.isNetworkAvailable(context)) {
        Intent newsIntent = NewsIntentService.createFetchIntent(context, new Date(0));
        startWakefulService(context, newsIntent);
        // The time stored is when the fetch was started, not when it finished, and only when the
        // network was available.
        prefs.edit().putLong("com.torvibex.tcplugins_ntfs_ro.news.key.LAST_SYNC_DATE", System.currentTimeMillis()).apply();
      }
      
    } else {
      // Boot clears alarms, so they are set again here; with the subscription off, the same call
      // cancels them.
      scheduleAlarm(context, subscribed);
    }
  }
}
