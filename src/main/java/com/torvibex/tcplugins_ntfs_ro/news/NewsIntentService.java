package com.torvibex.tcplugins_ntfs_ro.news;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.torvibex.mounter.R;
import com.torvibex.tcplugins_ntfs_ro.NewsContentActivity;
import com.torvibex.tcplugins_ntfs_ro.notifications.ServiceFactory;

import java.util.Date;

/**
 * Fetches news (notifying the latest one not yet notified) and signs in or out of news pushes.
 */
public class NewsIntentService extends IntentService {
  private static final String ACTION_FETCH = "com.torvibex.tcplugins_ntfs_ro.news.action.FETCH";
  private static final String ACTION_SIGN_IN = "com.torvibex.tcplugins_ntfs_ro.news.action.SIGN_IN";
  private static final String ACTION_SIGN_OUT = "com.torvibex.tcplugins_ntfs_ro.news.action.SIGN_OUT";
  private static final String EXTRA_FROM = "com.torvibex.tcplugins_ntfs_ro.news.extra.FROM";
  private static final String CHANNEL_ID = "news";

  public NewsIntentService() {
    super("NewsIntentService");
  }

  /**
   * @param context context
   * @param from    the oldest date to query
   * @return intent that fetches the news since the date
   */
  public static Intent createFetchIntent(Context context, Date from) {
    return new Intent(context, NewsIntentService.class).setAction(ACTION_FETCH)
        .putExtra(EXTRA_FROM, from.getTime());
  }

  /**
   * Sign in for news push notifications.
   * @param context context
   */
  public static void startSignIn(Context context) {
    context.startService(new Intent(context, NewsIntentService.class).setAction(ACTION_SIGN_IN));
  }

  /**
   * Sign out of news push notifications.
   * @param context context
   */
  public static void startSignOut(Context context) {
    context.startService(new Intent(context, NewsIntentService.class).setAction(ACTION_SIGN_OUT));
  }

  /** {@inheritDoc} */
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent == null) return;
    try {
      if (ACTION_FETCH.equals(intent.getAction())) {
        NewsEntry latest = new NewsLoader(this).getLatestNews(this, new Date(intent.getLongExtra(EXTRA_FROM, 0)));
        if (latest != null && new NewsRepository(this).markNotified(latest.getId())) {
          notifyNews(latest);
        }
      } else if (ACTION_SIGN_IN.equals(intent.getAction())) {
        new NewsApi(1180).signIn(new ServiceFactory().createService(this).getToken(),
            NewsLoader.getPreferredCatalogIds(this), NewsLoader.isTestDistributionEnabled(this));
      } else if (ACTION_SIGN_OUT.equals(intent.getAction())) {
        new NewsApi(1180).signOut(new ServiceFactory().createService(this).getToken());
      }
    } finally {
      WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
  }

  // Post a notification with the news title that opens the news.
  private void notifyNews(NewsEntry news) {
    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    Notification.Builder builder;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      manager.createNotificationChannel(new NotificationChannel(
          CHANNEL_ID, getString(R.string.news_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
      builder = new Notification.Builder(this, CHANNEL_ID);
    } else {
      builder = new Notification.Builder(this);
    }
    Intent content = NewsContentActivity.createIntent(this, news.getId(), news.getTitle());
    builder.setSmallIcon(R.drawable.icon)
        .setContentTitle(news.getTitle())
        .setAutoCancel(true)
        .setContentIntent(PendingIntent.getActivity(this, news.getId(), content,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    manager.notify(CHANNEL_ID, news.getId(), builder.build());
  }
}
