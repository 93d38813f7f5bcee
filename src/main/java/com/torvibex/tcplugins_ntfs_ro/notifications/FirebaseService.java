/*
 * Implements PushService by forwarding each call to a Firebase singleton: instance ID for the
 * token, messaging for topics, analytics for the collection switch, and crash reporting for
 * exceptions. Only the analytics switch uses the context, so a service built with a null context,
 * as several callers build it to record exceptions, still serves every other call.
 */
package com.torvibex.tcplugins_ntfs_ro.notifications;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.torvibex.tcplugins_ntfs_ro.Logger;

/**
 * Firebase service wrapper.
 */
public class FirebaseService implements PushService {
  private Context context;

  /**
   * Constructor.
   *
   * @param context context
   */
  public FirebaseService(Context context) {
    this.context = context;
  }

  /** {@inheritDoc} */
  @Override
  public String getToken() {
    // This can be null while Firebase has not issued a token yet; the sign-in calls then return
    // false.
    return FirebaseInstanceId.getInstance().getToken();
  }

  /** {@inheritDoc} */
  @Override
  public void subscribeToTopic(String topic) {
    FirebaseMessaging.getInstance().subscribeToTopic(topic);
  }

  /** {@inheritDoc} */
  @Override
  public void unsubscribeFromTopic(String topic) {
    FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
  }

  /** {@inheritDoc} */
  @Override
  public void setAnalyticsEnabled(boolean enabled) {
    if (context != null) {
      FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(enabled);
    } else {
      // Without a context the switch is skipped, and the note is printed only when the logger is
      // enabled.
      Logger.debug("Context is null, unable to change analytics events logging");
    }
  }

  /** {@inheritDoc} */
  @Override
  public void recordException(Throwable throwable) {
    FirebaseCrash.report(throwable);
  }
}
