/*
 * Drives the plugin's news, about, privacy policy, test mode and settings screens under
 * Robolectric. It reads results from views, the news database, the logger switch, log messages,
 * started intents and the alarm manager. openNews seeds two items and opens the news activity on
 * the older one; closeNews ends that activity after each test. Fragments are shown by replacing
 * the content of an empty FragmentActivity and idling the main looper, so their views exist before
 * any findViewById.
 */
package com.torvibex.tcplugins_ntfs_ro.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.ListView;
import android.widget.TextView;

import com.torvibex.mounter.R;
import com.torvibex.tcplugins_ntfs_ro.Logger;
import com.torvibex.tcplugins_ntfs_ro.NewsContentActivity;
import com.torvibex.tcplugins_ntfs_ro.TestModeActivity;
import com.torvibex.tcplugins_ntfs_ro.news.NewsDatabase;
import com.torvibex.tcplugins_ntfs_ro.news.NewsParser;

import newsserver.NewsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;

@RunWith(RobolectricTestRunner.class)
public class PluginScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so closeNews can end the activity; it stays null in tests that never open news.
     */
    private ActivityController<NewsContentActivity> news;

    // Leaving the screen removes the list's connectivity listener, as the app does.
    @After
    public void closeNews() {
        // Pause, stop and destroy are called in that order, as a real activity leaving the screen
        // would go.
        if (news != null) news.pause().stop().destroy();
    }

    private NewsContentActivity openNews() throws Exception {
        NewsDatabase database = new NewsDatabase(app);
        // Item 1 is older and has an HTML body; item 2 is newer. A list ordered newest first
        // therefore puts item 1 at position 1.
        database.save(new NewsParser("[{\"id\":1,\"date\":\"2026-12-01\",\"texts\":[{\"locale\":\"en\",\"title\":\"Old news\",\"body\":\"Old <b>body</b>\"}]},"
                + "{\"id\":2,\"date\":\"2026-12-10\",\"texts\":[{\"locale\":\"en\",\"title\":\"New news\",\"body\":\"New body\"}]}]").parse());
        // Opens item 1, passing the title the intent carries.
        news = Robolectric.buildActivity(NewsContentActivity.class, NewsContentActivity.createIntent(app, 1, "Old news")).setup();
        NewsContentActivity activity = news.get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Opens a separate database handle for each read and closes it in finally, even when the count
     * throws.
     */
    private int unread() {
        NewsDatabase database = new NewsDatabase(app);
        try {
            return database.getUnreadCount();
        } finally {
            database.close();
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(ListView list, int position) {
        // Builds the row view with no recycled view and passes position and id, so the item-click
        // listener gets what a real tap would give.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
    }

    /**
     * Returns the fragment with its own type, so callers can use it without a cast.
     */
    private static <F extends Fragment> F show(Activity activity, F fragment) {
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
        shadowOf(Looper.getMainLooper()).idle();
        return fragment;
    }

    private static void assertLinks(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        assertTrue(view.getMovementMethod() instanceof LinkMovementMethod);
        // Links are only tappable when the movement method is set and the text holds at least one
        // URLSpan.
        assertTrue(((Spanned) view.getText()).getSpans(0, view.length(), URLSpan.class).length > 0);
    }

    @Test
    public void newsOnPhoneShowsTheItemAndMarksItRead() throws Exception {
        NewsContentActivity activity = openNews();
        assertEquals("Old news", text(activity, R.id.news_title));
        // The body's HTML tags are rendered, not shown, so only the plain words remain.
        assertEquals("Old body", text(activity, R.id.news_body));
        assertEquals("Old news", activity.getActionBar().getTitle());
        // At the default screen size the layout has no list, only the item.
        assertNull(activity.findViewById(R.id.news_list));
        // Opening item 1 marks it read, leaving one of the two unread.
        assertEquals(1, unread());
    }

    @Test
    @Config(qualifiers = "large")
    public void newsOnTabletShowsTheListWithTheItem() throws Exception {
        NewsContentActivity activity = openNews();
        ListView list = activity.findViewById(R.id.news_list);
        assertEquals(2, list.getCount());
        assertEquals("New news", list.getItemAtPosition(0));
        assertEquals(1, list.getCheckedItemPosition());
        assertEquals("Old news", text(activity, R.id.news_title));
        assertEquals("News", activity.getTitle().toString());
        assertEquals(1, unread());

        // Tapping the newer item shows its body, moves the check to position 0 and marks it read,
        // leaving nothing unread.
        click(list, 0);
        assertEquals("New body", text(activity, R.id.news_body));
        assertEquals(0, list.getCheckedItemPosition());
        assertEquals(0, unread());

        // The network comes back and the server has a newer item: the list reloads, keeping the selected one.
        File data = File.createTempFile("news", ".json");
        Files.write(data.toPath(), ("[{\"id\":3,\"date\":\"" + LocalDate.now() + "\",\"texts\":[{\"locale\":\"en\",\"title\":\"Fresh news\",\"body\":\"B\"}]}]").getBytes("UTF-8"));
        NewsServer server = NewsServer.start(0, data);
        try {
            System.setProperty("news.host", "http://127.0.0.1:" + server.port());
            // The broadcast reaches the list's connectivity listener, which reloads from the
            // server. The loop sleeps 50 ms and idles the main looper, at most 200 times (about
            // ten seconds), until a third row appears.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            for (int wait = 0; wait < 200 && list.getCount() < 3; wait++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        } finally {
            // Runs even on timeout, so later tests do not reach this server through news.host.
            System.clearProperty("news.host");
            server.stop();
            data.delete();
        }
        assertEquals("Fresh news", list.getItemAtPosition(0));
        // The fresh item takes position 0, so the selected item, formerly at 0, is now checked at
        // 1.
        assertEquals(1, list.getCheckedItemPosition());
    }

    @Test
    public void aboutShowsLinksAndTenQuickTapsOpenTestMode() {
        Activity activity = Robolectric.setupActivity(FragmentActivity.class);
        show(activity, AboutFragment.newInstance("About"));
        assertEquals("About", activity.getTitle().toString());
        assertEquals("Version 2.0.4", text(activity, R.id.version));
        assertTrue(text(activity, R.id.oem_contacts_body).contains("oem-sales@example.com"));
        // Requires at least two URL spans in the contacts body.
        assertTrue(((Spanned) ((TextView) activity.findViewById(R.id.oem_contacts_body)).getText()).getSpans(0, 500, URLSpan.class).length >= 2);
        assertLinks(activity, R.id.learn_more);

        // Nine taps, then one more a second later: the window has passed, nothing opens.
        for (int tap = 0; tap < 9; tap++) activity.findViewById(R.id.about_icon).performClick();
        // Moving the clock 1100 ms pushes the nine taps out of the one-second window, so the tap
        // after it starts a new count and opens nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        activity.findViewById(R.id.about_icon).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Nine more within the second: ten in all.
        for (int tap = 0; tap < 9; tap++) activity.findViewById(R.id.about_icon).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TestModeActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void privacyPolicyShowsItsTextsWithLinks() {
        Activity activity = Robolectric.setupActivity(FragmentActivity.class);
        show(activity, PrivacyPolicyFragment.newPrivacyPolicyInstance("Privacy policy"));
        assertEquals("Privacy policy", activity.getTitle().toString());
        assertTrue(text(activity, R.id.main_text).contains("Mounter privacy policy"));
        assertEquals(app.getString(R.string.last_updated_privacy_policy), text(activity, R.id.last_updated));
        assertLinks(activity, R.id.main_text);
        assertLinks(activity, R.id.footer_text);
    }

    @Test
    public void testModeSwitchesLoggerAndTestNews() {
        // The settings fragment stays shown, so its test-news summary can be checked after each
        // toggle below.
        SettingsFragment settings = show(Robolectric.setupActivity(FragmentActivity.class), new SettingsFragment());
        assertEquals(app.getString(R.string.test_news_status_off), settings.findPreference("test_news_status").getSummary());

        ListView list = Robolectric.setupActivity(TestModeActivity.class).findViewById(R.id.test_mode_settings);
        // Row 0 toggles the logger. Disabling it directly and rerunning the application's onCreate
        // shows the stored setting is read back at start.
        click(list, 0);
        assertTrue(Logger.isEnabled());
        Logger.setEnabled(false);
        app.onCreate();     // the app starts again with the stored "on"
        assertTrue(Logger.isEnabled());
        click(list, 0);
        assertFalse(Logger.isEnabled());

        // Row 1 toggles the test-news topic. Each toggle logs under the FirebaseMessaging tag and
        // updates the summary on the settings screen shown earlier.
        click(list, 1);
        assertEquals("subscribe TEST_NEWS", ShadowLog.getLogsForTag("FirebaseMessaging").get(0).msg);
        assertEquals(app.getString(R.string.test_news_status_on), settings.findPreference("test_news_status").getSummary());
        click(list, 1);
        assertEquals("unsubscribe TEST_NEWS", ShadowLog.getLogsForTag("FirebaseMessaging").get(1).msg);
        assertEquals(app.getString(R.string.test_news_status_off), settings.findPreference("test_news_status").getSummary());
    }

    @Test
    public void settingsSwitchSignsOutAndBackIn() {
        Activity activity = Robolectric.setupActivity(FragmentActivity.class);
        show(activity, new SettingsFragment());
        ListView list = activity.findViewById(android.R.id.list);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        // Row 0 is the news subscription. Turning it off starts a SIGN_OUT service and cancels the
        // alarm; turning it back on starts SIGN_IN and schedules the alarm again.
        click(list, 0);
        // The summary is read from a freshly built row view, so it reflects the stored value.
        assertEquals(app.getString(R.string.news_subscription_off), ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.summary)).getText().toString());
        assertTrue(shadowOf(app).getNextStartedService().getAction().endsWith("SIGN_OUT"));
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());

        click(list, 0);
        assertTrue(shadowOf(app).getNextStartedService().getAction().endsWith("SIGN_IN"));
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
    }
}
