/*
 * Checks two helpers: ConnectivityReceiver passes a connectivity broadcast to its listeners only
 * while a network is active, and CursorReader reads columns by name, with a fallback only in its
 * OrDefault method.
 */
package com.torvibex.tcplugins_ntfs_ro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NewsUtilsTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Counts the listener's calls across the two broadcasts.
   */
  private int heard;

  @Test
  public void connectivityListenersHearOnlyWhileNetworkAvailable() {
    ConnectivityReceiver.ConnectivityListener listener = () -> heard++;
    ConnectivityReceiver.addListener(app, listener);
    ShadowConnectivityManager connectivity = shadowOf(app.getSystemService(ConnectivityManager.class));
    // With no active network info the broadcast reaches no listener, so the count stays 0.
    connectivity.setActiveNetworkInfo(null);
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, heard);
    connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, heard);
    // Removed so this listener does not count broadcasts in later tests.
    ConnectivityReceiver.removeListener(app, listener);
  }

  /**
   * Only the last line may throw the expected exception; an earlier failed assertion throws
   * AssertionError and fails the test.
   */
  @Test(expected = IllegalArgumentException.class)
  public void cursorReaderDefaultsOnlyWhereAllowed() {
    MatrixCursor cursor = new MatrixCursor(new String[]{"id"});
    cursor.addRow(new Object[]{7});
    cursor.moveToFirst();
    CursorReader reader = new CursorReader(cursor);
    assertEquals(7, reader.getIntColumn("id"));
    // The column is absent, so the given default 3 comes back.
    assertEquals(3, reader.getIntColumnOrDefault("is_read", 3));
    // An absent text column reads as null rather than throwing.
    assertNull(reader.getStringColumn("title"));
    // An absent int column with no default throws IllegalArgumentException.
    reader.getIntColumn("date");
  }
}
