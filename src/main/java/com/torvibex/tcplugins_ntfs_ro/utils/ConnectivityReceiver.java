/*
 * Keeps a single connectivity receiver registered on the application context exactly while
 * listeners are present. When AppUtils reports the network as available, it passes each broadcast
 * on to them. Adding the first listener registers the receiver, and removing the last one
 * unregisters it. Every change to the set and to the registration happens under the set's lock.
 */
package com.torvibex.tcplugins_ntfs_ro.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * <p>Static global list of connectivity listeners and corresponding connectivity broadcast receiver.</p>
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    public interface ConnectivityListener {
        void onConnectivityChanged();
    }

    /**
     * Weak keys let a listener be garbage-collected without a call to removeListener, because the
     * set does not keep it alive.
     */
    private static final Set<ConnectivityListener> listeners = Collections.newSetFromMap(new WeakHashMap<ConnectivityListener, Boolean>());

    private static BroadcastReceiver connectivityReceiver = null;

    private static void updateRegistration(Context context) {
        // Using the application context means registration and unregistration go through one
        // context that is not tied to the caller's lifetime.
        Context applicationContext = context.getApplicationContext();

        if (!listeners.isEmpty() && connectivityReceiver == null) {
            connectivityReceiver = new ConnectivityReceiver();
            applicationContext.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        } else if (listeners.isEmpty() && connectivityReceiver != null) {
            applicationContext.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    public static void addListener(Context context, ConnectivityListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
            updateRegistration(context);
        }
    }

    public static void removeListener(Context context, ConnectivityListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
            updateRegistration(context);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction()) && AppUtils.isNetworkAvailable(context)) {
            synchronized (listeners) {
                // Iterating over a copy lets a listener add or remove listeners during its
                // callback, which reenters the same lock on this thread.
                for (ConnectivityListener listener : new ArrayList<>(listeners)) {
                    listener.onConnectivityChanged();
                }
            }
        }
    }
}
