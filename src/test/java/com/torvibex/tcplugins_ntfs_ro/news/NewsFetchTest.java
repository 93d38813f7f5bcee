/*
 * Exercises the news feature against a local NewsServer that serves whatever JSON is in a
 * temporary file. It covers the boot-time alarm, fetching into the database, notifications,
 * sign-in and sign-out requests, parsing, and saving. setUp asks for port 0, reads the real port
 * back with port(), and points the news.host property at it; tearDown stops the server and deletes
 * the file. Intent services do not run on their own here, so runStartedService handles the next
 * started intent in place after each step that starts one.
 */
package com.torvibex.tcplugins_ntfs_ro.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.torvibex.tcplugins_ntfs_ro.firebase.InstanceIDService;

import newsserver.NewsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class NewsFetchTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private File data;
  private NewsServer server;

  @Before
  public void setUp() throws Exception {
    data = File.createTempFile("news", ".json");
    server = NewsServer.start(0, data);
    System.setProperty("news.host", "http://127.0.0.1:" + server.port());
  }

  @After
  public void tearDown() {
    server.stop();
    data.delete();
  }

  /**
   * Formats the date daysAgo days before now as yyyy-MM-dd: day(0) is today and day(7) a week
   * back. DAY_IN_MILLIS is a long, so the product cannot overflow int.
   */
  private static String day(int daysAgo) {
    return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(new Date().getTime() - daysAgo * DateUtils.DAY_IN_MILLIS));
  }

  /**
   * Builds one JSON item with a single English text. Only id 3 is marked devel: item(2, 1,
   * "Latest") gives id 2, yesterday's date, devel false, title "Latest".
   */
  private static String item(int id, int daysAgo, String title) {
    return "{\"id\":" + id + ",\"date\":\"" + day(daysAgo) + "\",\"devel\":" + (id == 3)
        + ",\"texts\":[{\"locale\":\"en\",\"title\":\"" + title + "\",\"body\":\"B\"}]}";
  }

  /**
   * Replaces the whole file, so the next fetch in the test gets only this JSON.
   */
  private void serve(String json) throws Exception {
    Files.write(data.toPath(), json.getBytes("UTF-8"));
  }

  private void runStartedService() {
    // Takes the oldest started service intent off the queue and runs it through onHandleIntent
    // synchronously.
    Robolectric.buildIntentService(NewsIntentService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
  }

  // The alarm that BOOT_COMPLETED schedules fires NewsChecker, which starts the fetch.
  private void alarmFetch() {
    new NewsChecker().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
    // Checks the boot-time alarm repeats every 12 hours before firing it by hand.
    assertEquals(12 * DateUtils.HOUR_IN_MILLIS, alarm.interval);
    // Feeds the alarm's saved intent back into the receiver, which starts the fetch service run
    // next.
    new NewsChecker().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
    runStartedService();
  }

  @Test
  public void alarmFetchesNewsAndNotifiesLatestOnce() throws Exception {
    // The items are three days old, one day old, and today's devel item. The checks expect the
    // devel item not to be stored and the one-day-old item to be the latest.
    serve("[" + item(1, 3, "Old") + "," + item(2, 1, "Latest") + "," + item(3, 0, "Devel") + "]");
    alarmFetch();

    // The request asks for items from seven days back; the request itself is the failure message.
    assertTrue(server.requests.get(0), server.requests.get(0).startsWith(
        "GET /?catalog_id=1180&protocol=2&imei=0&locale=en&from=" + day(7)));
    NewsStore store = new NewsRepository(app).createNewsStore(app);
    assertEquals(2, store.getCount());
    assertEquals("Latest", store.getItem(0).getTitle());
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    ShadowNotificationManager notifications = shadowOf(manager);
    assertEquals(1, notifications.size());
    Notification notification = notifications.getAllNotifications().get(0);
    assertEquals("Latest", notification.extras.getString(Notification.EXTRA_TITLE));
    Intent open = shadowOf(notification.contentIntent).getSavedIntent();
    // The notification opens the latest item, id 2, read through the extra key.
    assertEquals(2, open.getIntExtra("com.torvibex.tcplugins_ntfs_ro.extra.MESSAGE_ID", -1));

    // Clearing the notifications and fetching the same items again must post nothing: an item
    // already notified is not shown twice.
    manager.cancelAll();
    alarmFetch();
    assertEquals(0, notifications.size());
  }

  @Test
  public void malformedAnswerLeavesDatabase() throws Exception {
    serve("[" + item(1, 1, "Kept") + "]");
    alarmFetch();
    // A truncated answer must fail to parse and leave the stored item untouched.
    serve("[{\"id\":1,\"date\":");
    alarmFetch();
    NewsStore store = new NewsRepository(app).createNewsStore(app);
    assertEquals(1, store.getCount());
    assertEquals("Kept", store.getItem(0).getTitle());
  }

  @Test
  public void unsubscribedBootCancelsAlarm() {
    // The first boot schedules the alarm. With the subscription turned off, a second boot must
    // leave no alarm.
    new NewsChecker().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("news_subscription", false).commit();
    new NewsChecker().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
  }

  @Test
  public void tokenRefreshSignsInAndSignOutIsRecorded() {
    // Starting the token service queues the sign-in intent. Requests are recorded in order, so
    // sign-in is at index 0 and sign-out at index 1.
    Robolectric.buildService(InstanceIDService.class).create().startCommand(0, 1);
    runStartedService();
    NewsIntentService.startSignOut(app);
    runStartedService();
    assertEquals(2, server.requests.size());
    assertTrue(server.requests.get(0).startsWith("POST /sign gcm=1&catalog_id=1180&registration_id="));
    assertTrue(server.requests.get(1).startsWith("POST /sign_out gcm=1&registration_id="));
  }

  @Test
  public void parserRejectsMalformedAnswers() {
    // Three answers must be refused: an object instead of an array, an item without its fields,
    // and a date not in yyyy-MM-dd form.
    for (String answer : new String[]{"{}", "[{\"id\":1}]", "[" + item(1, 0, "T").replace(day(0), "17.12.2026") + "]"}) {
      try {
        new NewsParser(answer).parse();
        fail(answer);
      } catch (ParseException expected) {
      }
    }
  }

  @Test
  public void saveKeepsReadState() throws Exception {
    NewsDatabase database = new NewsDatabase(app);
    NewsRepository repository = new NewsRepository(app);
    database.save(new NewsParser("[" + item(1, 0, "First") + "]").parse());
    repository.markRead(1);
    // Saving id 1 again replaces its title but keeps the read mark from markRead.
    database.save(new NewsParser("[" + item(1, 0, "Changed") + "]").parse());
    assertEquals("Changed", repository.getItem(1).getTitle());
    assertEquals(0, repository.getUnreadCount());
  }
}
