package com.torvibex.tcplugins_ntfs_ro.news;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.torvibex.tcplugins_ntfs_ro.notifications.ServiceFactory;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * News repository.
 */
public class NewsRepository implements NewsCallbacks {
  private final NewsDatabase database;
  private final NewsLoader loader;
  private final Executor executor = Executors.newSingleThreadExecutor();

  /**
   * Constructor.
   *
   * @param context context
   */
  @SuppressWarnings("WeakerAccess")
  public NewsRepository(Context context) {
    database = new NewsDatabase(context);
    loader = new NewsLoader(context);
  }

  /**
   * Create news store.
   *
   * @param context context
   * @return news store
   */
  public NewsStore createNewsStore(Context context) {
    return new DatabaseNewsStore(context, database);
  }

  /**
   * Check if news are available.
   *
   * @param context  context wrapper
   * @param callback result callback
   */
  @SuppressWarnings("WeakerAccess")
  public void checkNewsAvailable(final ContextWrapper context, final ResultListener callback) {
    new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... params) {
        return !loader.getAllNews(context).isEmpty();
      }

      @Override
      protected void onPostExecute(Boolean result) {
        callback.onResult(result != null && result);
      }
    }.executeOnExecutor(executor);
  }

  /**
   * Mark the news item as read.
   *
   * @param newsId news ID
   * @return whether the change was saved successfully
   */
  @SuppressWarnings("WeakerAccess")
  public boolean markRead(int newsId) {
    try {
      NewsItemDb newsItemDb = loadItemById(newsId);
      if (newsItemDb != null && !newsItemDb.isRead()) {
        newsItemDb.setRead(true);
        newsItemDb.setNotified(true);
        return database.update(newsItemDb) != 0;
      }
    } catch (SQLiteException e) {
      new ServiceFactory().createService(null).recordException(e);
    }
    return false;
  }

  /**
   * Mark the news item as notified.
   *
   * @param newsId news ID
   * @return whether the change was saved successfully
   */
  @SuppressWarnings("WeakerAccess")
  public boolean markNotified(int newsId) {
    try {
      NewsItemDb newsItemDb = loadItemById(newsId);
      if (newsItemDb != null && !newsItemDb.isNotified()) {
        newsItemDb.setNotified(true);
        return database.update(newsItemDb) != 0;
      }
    } catch (SQLiteException e) {
      new ServiceFactory().createService(null).recordException(e);
    }
    return false;
  }

  /**
   * Get the number of unnotified items.
   *
   * @return the number of unnotified items
   */
  @SuppressWarnings("WeakerAccess")
  public int getUnnotifiedCount() {
    try {
      return database.getUnnotifiedCount();
    } catch (SQLiteException e) {
      new ServiceFactory().createService(null).recordException(e);
    }
    return 0;
  }

  /**
   * Get the news item with the specified ID from the database.
   *
   * @param newsId news ID
   * @return the news item, null if it can't be loaded
   */
  public NewsEntry getItem(int newsId) {
    return loadItemById(newsId);
  }

  /**
   * Get the number of unread items.
   *
   * @return the number of unread items
   */
  @SuppressWarnings("WeakerAccess")
  public int getUnreadCount() {
    try {
      return database.getUnreadCount();
    } catch (SQLiteException e) {
      new ServiceFactory().createService(null).recordException(e);
    }
    return 0;
  }

  /**
   * Remove all elements from the database.
   */
  public void clear() {
    database.deleteAll();
  }

  /**
   * Get the news item at the specified index from the database.
   *
   * @param index position index (0-based)
   * @return the news item from the database
   * @throws IllegalArgumentException if the index is negative or out of bounds
   */
  public NewsEntry getItemAt(int index) {
    return loadItemAt(index);
  }

  /**
   * Load a news item by the specified index from the database.
   *
   * @param index position index (0-based)
   * @return the news item from the database
   * @throws IllegalArgumentException if the index is negative or out of bounds
   */
  private NewsItemDb loadItemAt(int index) {
    if (index < 0) throw new IllegalArgumentException("Negative index not supported");

    Cursor cursor = null;
    try {
      cursor = database.queryAll();

      if (index >= cursor.getCount()) {
        throw new IllegalArgumentException(
            "Index out of bounds: length=" + cursor.getCount() + "; index=" + index);
      } else {
        cursor.moveToPosition(index);

        return NewsItemDb.fromCursor(cursor);
      }
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * Load the news item with the specified ID from the database.
   *
   * @param newsId news ID
   * @return the news item, null if it doesn't exist or can't be loaded
   */
  private NewsItemDb loadItemById(int newsId) {
    Cursor cursor = null;
    try {
      cursor = database.queryItem(newsId);
      NewsItemDb newsItemDb = null;
      if (cursor.moveToFirst()) {
        newsItemDb = NewsItemDb.fromCursor(cursor);
      }
      return newsItemDb;
    } catch (Exception e) {
      new ServiceFactory().createService(null).recordException(e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return null;
  }
}
