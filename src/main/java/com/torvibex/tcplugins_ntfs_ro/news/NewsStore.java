package com.torvibex.tcplugins_ntfs_ro.news;

/**
 * The news a list shows.
 */
public interface NewsStore {
  /**
   * @return the number of news items
   */
  int getCount();

  /**
   * @param position position index (0-based), newest first
   * @return the news item at the position
   */
  NewsEntry getItem(int position);
}
