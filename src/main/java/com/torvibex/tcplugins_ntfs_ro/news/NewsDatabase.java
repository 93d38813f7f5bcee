package com.torvibex.tcplugins_ntfs_ro.news;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * News database: one row per news item, in the device's language.
 */
public class NewsDatabase extends SQLiteOpenHelper {
  private static final String TABLE = "news";

  private final Context context;

  /**
   * Constructor.
   * @param context context
   */
  public NewsDatabase(Context context) {
    super(context, "news.db", null, 1);
    this.context = context;
  }

  /** {@inheritDoc} */
  @Override
  public void onCreate(SQLiteDatabase db) {
    db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY, date INTEGER NOT NULL,"
        + " body TEXT, title TEXT, locale TEXT,"
        + " is_read INTEGER NOT NULL DEFAULT 0, is_notified INTEGER NOT NULL DEFAULT 0)");
  }

  /** {@inheritDoc} */
  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
  }

  /**
   * Store the news in the device's language; rows already held keep their read and notified state.
   * @param groups news
   */
  public void save(List<NewsGroup> groups) {
    String language = context.getResources().getConfiguration().locale.getLanguage();
    SQLiteDatabase db = getWritableDatabase();
    db.beginTransaction();
    try {
      for (NewsGroup group : groups) {
        NewsGroup.LocalizedText text = group.getText(language);
        if (text == null) continue;
        ContentValues values = new ContentValues();
        values.put("date", group.getDate().getTime());
        values.put("body", text.getBody());
        values.put("title", text.getTitle());
        values.put("locale", text.getLocale());
        String[] id = {Integer.toString(group.getId())};
        if (db.update(TABLE, values, "id = ?", id) == 0) {
          values.put("id", group.getId());
          db.insertOrThrow(TABLE, null, values);
        }
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Store the read and notified state of the item.
   * @param item news item
   * @return the number of rows changed
   */
  int update(NewsItemDb item) {
    ContentValues values = new ContentValues();
    values.put("is_read", item.isRead() ? 1 : 0);
    values.put("is_notified", item.isNotified() ? 1 : 0);
    return getWritableDatabase().update(
        TABLE, values, "id = ?", new String[]{Integer.toString(item.getId())});
  }

  public int getUnreadCount() {
    return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE, "is_read = 0");
  }

  public int getUnnotifiedCount() {
    return (int) DatabaseUtils.queryNumEntries(getReadableDatabase(), TABLE, "is_notified = 0");
  }

  public void deleteAll() {
    getWritableDatabase().delete(TABLE, null, null);
  }

  /**
   * @return all news, newest first
   */
  public Cursor queryAll() {
    return getReadableDatabase().query(TABLE, null, null, null, null, null, "date DESC, id DESC");
  }

  /**
   * @param newsId news ID
   * @return the news item's row, if any
   */
  public Cursor queryItem(int newsId) {
    return getReadableDatabase().query(
        TABLE, null, "id = ?", new String[]{Integer.toString(newsId)}, null, null, null);
  }
}
