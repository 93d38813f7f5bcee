/*
 * Stateless static helpers: setting or cancelling a repeating wake-up alarm, testing for a
 * connected network, classifying screen size, and making links in a text view clickable. The
 * private constructor keeps the class from being instantiated.
 */
package com.torvibex.tcplugins_ntfs_ro.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

/**
 * Helpers shared by the plugin's screens and services.
 */
public final class AppUtils {
    private AppUtils() {
    }

    /**
     * Set or cancel a repeating RTC_WAKEUP alarm that broadcasts to the receiver.
     */
    public static void scheduleRepeatingAlarm(Context context, Class<? extends BroadcastReceiver> receiver, int requestCode,
                                              boolean start, boolean exact, long firstTime, long interval) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // An alarm is identified by requestCode plus the explicit intent to the receiver. A later
        // call with the same pair therefore updates or cancels the same alarm, and
        // FLAG_UPDATE_CURRENT reuses it rather than making a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, new Intent(context, receiver),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (!start) {
            // Cancelling uses only the pending intent. exact, firstTime and interval are ignored
            // here.
            alarmManager.cancel(pendingIntent);
        } else if (exact) {
            // firstTime is wall-clock milliseconds. setRepeating keeps exact times, while the
            // inexact branch lets the system batch deliveries.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstTime, interval, pendingIntent);
        } else {
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, firstTime, interval, pendingIntent);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service, info is null and the result is false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A network that is still connecting counts as unavailable.
        return info != null && info.isConnected();
    }

    public static boolean isTablet(Resources resources) {
        // Keeps only the size bits of screenLayout. Large and xlarge screens count as tablets,
        // while small and normal screens do not.
        return (resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Make the links of a text view work: its HTML links (htmlLinks), or else the web addresses,
     * e-mail addresses and phone numbers in its plain text.
     */
    public static void setupTextView(Context context, View root, int textViewId, boolean htmlLinks) {
        TextView textView = root.findViewById(textViewId);
        if (htmlLinks) {
            // This only makes links that the text already carries as spans clickable. Linkify, in
            // the other branch, scans plain text and adds the spans itself.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        } else {
            Linkify.addLinks(textView, Linkify.ALL);
        }
    }
}
