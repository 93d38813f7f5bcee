package com.torvibex.tcplugins_ntfs_ro.news;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;

import com.torvibex.tcplugins_ntfs_ro.notifications.ServiceFactory;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Responsible for loading news.
 */
public class NewsLoader {
  private final NewsApi api;
  private final NewsDatabase database;

  /**
   * Constructor.
   * @param context context
   */
  public NewsLoader(Context context) {
    this.database = new NewsDatabase(context);
    api = new NewsApi(1180);
  }
  
  /**
   * Whether the test news distribution is enabled.
   * @param context context
   * @return whether is enabled
   */
  public static boolean isTestDistributionEnabled(Context context) {
    return PreferenceManager
        .getDefaultSharedPreferences(context)
        .getBoolean("test_news_distribution", false);
  }

  /**
   * Load news since the given date and return the latest of them.
   * @param context context
   * @param from the oldest date to query
   * @return latest news, null if there are none
   */
  public NewsEntry getLatestNews(ContextWrapper context, Date from) {
    List<NewsGroup> news = fetchNews(context, from);
    return news.isEmpty() ? null : new SelectedNews(max(news), context.getResources().getConfiguration().locale);
  }

  /**
   * Loads news without a start date.
   *
   * @param context context
   * @return list of news
   */
  public List<NewsGroup> getAllNews(ContextWrapper context) {
    return fetchNews(context, null);
  }
  
  /**
   * Load news from the server and store them in the database.
   * @param context context
   * @param from the oldest date to query, may be null
   * @return list of news, empty if they couldn't be loaded or stored
   */
  public List<NewsGroup> fetchNews(ContextWrapper context, Date from) {
    NewsApi.NewsQuery query =
    new NewsApi.NewsQuery(
          context.getResources().getConfiguration().locale,
          from,
          new ServiceFactory().createService(context).getToken(),
          getPreferredCatalogIds(context),
          isTestDistributionEnabled(context));

    List<NewsGroup> groups = api.fetchNews(query);
    
    if (!groups.isEmpty()) {
      try {
        database.save(groups);
      } catch (SQLiteException e) {
        new ServiceFactory().createService(null).recordException(e);
        groups = Collections.emptyList();
      }
    }
    
    return groups;
  }

  /**
   * Get the catalog IDs of the products the user wants to receive news for.
   *
   * @param context context
   * @return ID's of the catalogs, currently always empty
   */
  public static int[] getPreferredCatalogIds(ContextWrapper context) {
    return new int[]{};
  }

  // Latest news by date, then by ID.
  private NewsGroup max(List<NewsGroup> list) {
    return Collections.max(list, new Comparator<NewsGroup>() {
      @Override
      public int compare(NewsGroup lhs, NewsGroup rhs) {
        int result = lhs.getDate().compareTo(rhs.getDate());
        if (result == 0) {
          result = Integer.valueOf(lhs.getId()).compareTo(rhs.getId());
        }
        return result;
      }
    });
  }

  /**
   * Selected news.
   */
  private static class SelectedNews implements NewsEntry {
    private final int mId;
    private final String mBody;
    private final String mTitle;

    private SelectedNews(NewsGroup group, Locale locale) {
      mId = group.getId();
      NewsGroup.LocalizedText localizedText = group.getText(locale.getLanguage());
      mBody = localizedText.getBody();
      mTitle = localizedText.getTitle();
    }

    @Override
    public String getTitle() {
      return mTitle;
    }

    @Override
    public String getBody() {
      return mBody;
    }

    @Override
    public int getId() {
      return mId;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) return true;
      if (obj == null || !(obj instanceof SelectedNews)) return false;
      SelectedNews that = (SelectedNews) obj;
      return this.mId == that.mId;
    }

    @Override
    public int hashCode() {
      return mId;
    }
  }
}
