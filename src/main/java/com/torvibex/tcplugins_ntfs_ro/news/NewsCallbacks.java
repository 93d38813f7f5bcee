package com.torvibex.tcplugins_ntfs_ro.news;

public interface NewsCallbacks {
  /**
   * Receives the result of a news check.
   */
  interface ResultListener {
    /**
     * @param result whether news are available
     */
    void onResult(boolean result);
  }
  
}
