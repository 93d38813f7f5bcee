package com.torvibex.tcplugins_ntfs_ro.news;

/**
 * News entry.
 */
public interface NewsEntry {
  /**
   * Returns the title of the news.
   * @return title
   */
  String getTitle();

  /**
   * Returns the body of the news.
   * @return body
   */
  String getBody();
  
  /**
   * Returns news' ID.
   * @return news ID
   */
  int getId();
}
