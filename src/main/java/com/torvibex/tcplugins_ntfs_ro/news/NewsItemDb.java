/*
 * A news entry built from one database row, with read and notified flags that the repository flips
 * and then writes back. Identity is the ID alone: equals and hashCode ignore every other field, so
 * two copies of the same item with different flags are equal.
 */
package com.torvibex.tcplugins_ntfs_ro.news;

import android.database.Cursor;

import com.torvibex.tcplugins_ntfs_ro.utils.CursorReader;

class NewsItemDb implements NewsEntry {
  private final int id;
  private final long date;
  private final String body;
  private final String title;
  private final String locale;
  private boolean read;
  private boolean notified;

  private NewsItemDb(
      int id, long date, String body, String title, String locale, boolean read, boolean notified) {
    this.id = id;
    this.date = date;
    this.body = body;
    this.title = title;
    this.locale = locale;
    this.read = read;
    this.notified = notified;
  }
  
  /**
   * Reads the row the cursor is on now, so the caller must position the cursor first and close it
   * afterwards.
   */
  static NewsItemDb fromCursor(Cursor cursor) {
    CursorReader cursorReader = new CursorReader(cursor);
    int id = cursorReader.getIntColumn("id");
    long date = cursorReader.getLongColumn("date");
    String body = cursorReader.getStringColumn("body");
    String title = cursorReader.getStringColumn("title");
    String locale = cursorReader.getStringColumn("locale");
    // A flag counts as set only when its stored value is exactly 1. The fallback 0, and any other
    // value such as 2, reads as false.
    boolean read = cursorReader.getIntColumnOrDefault("is_read", 0) == 1;
    boolean notified = cursorReader.getIntColumnOrDefault("is_notified", 0) == 1;
    return new NewsItemDb(id, date, body, title, locale, read, notified);
  }

  @Override
  public String toString() {
    return "NewsItemDB{" +
        "mId=" + id +
        ", mDate=" + date +
        ", mBody='" + body + '\'' +
        ", mTitle='" + title + '\'' +
        ", mLocale='" + locale + '\'' +
        ", mIsRead=" + read +
        ", mIsNotified=" + notified +
        '}';
  }

  /**
   * Changes only this object; the row keeps its old value until it is passed to the database
   * update.
   */
  public void setRead(boolean read) {
    this.read = read;
  }

  @Override
  public String getTitle() {
    return title;
  }

  @Override
  public String getBody() {
    return body;
  }

  public void setNotified(boolean notified) {
    this.notified = notified;
  }

  @Override
  public int getId() {
    return id;
  }

  public long getDate() {
    return date;
  }

  public boolean isRead() {
    return read;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null || !(obj instanceof NewsItemDb)) return false;
    NewsItemDb that = (NewsItemDb) obj;
    // Only the ID is compared, so an item loaded before and one loaded after a flag change still
    // match.
    return id == that.id;
  }

  public boolean isNotified() {
    return notified;
  }

  @Override
  public int hashCode() {
    // Returns the ID, which keeps the hash consistent with equals.
    return id;
  }
}
