package com.torvibex.tcplugins_ntfs_ro.news;

import android.content.Context;
import android.database.Cursor;

/**
 * News store over the news database.
 */
class DatabaseNewsStore implements NewsStore {
  private final NewsDatabase database;

  DatabaseNewsStore(Context context, NewsDatabase database) {
    this.database = database;
  }

  /** {@inheritDoc} */
  @Override
  public int getCount() {
    Cursor cursor = database.queryAll();
    try {
      return cursor.getCount();
    } finally {
      cursor.close();
    }
  }

  /** {@inheritDoc} */
  @Override
  public NewsEntry getItem(int position) {
    Cursor cursor = database.queryAll();
    try {
      if (!cursor.moveToPosition(position)) {
        throw new IllegalArgumentException("Index out of bounds: " + position);
      }
      return NewsItemDb.fromCursor(cursor);
    } finally {
      cursor.close();
    }
  }
}
