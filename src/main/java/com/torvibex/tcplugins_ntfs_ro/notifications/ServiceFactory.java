package com.torvibex.tcplugins_ntfs_ro.notifications;

import android.content.Context;

/**
 * Factory for the push notifications service.
 */
public class ServiceFactory {

  /**
   * Create service.
   *
   * @param context context
   * @return a service for push notifications
   */
  public PushService createService(Context context) {
    return new FirebaseService(context);
  }
}
