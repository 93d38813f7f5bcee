package com.torvibex.tcplugins_ntfs_ro.notifications;

/**
 * Abstraction over the push notifications service implementation (like Firebase).
 */
public interface PushService {
  /**
   * Returns the token for messages identity.
   * @return push notifications token
   */
  String getToken();

  /**
   * Subscribes on topic.
   * @param topic topic
   */
  void subscribeToTopic(String topic);

  /**
   * Unsubscribes from topic.
   * @param topic topic
   */
  void unsubscribeFromTopic(String topic);

  /**
   * Enables or disables analytics collection.
   * @param enabled whether enabled
   */
  void setAnalyticsEnabled(boolean enabled);

  /**
   * Record the exception to the crash reporting library.
   * @param throwable throwable
   */
  void recordException(Throwable throwable);
}
