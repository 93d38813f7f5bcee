package com.torvibex.tcplugins_ntfs_ro.news;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.torvibex.tcplugins_ntfs_ro.Logger;
import com.torvibex.tcplugins_ntfs_ro.notifications.ServiceFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * API for the server.
 */
public class NewsApi {
  private final OkHttpClient client;
  private final int catalogId;
  
  /**
   * Constructor.
   * @param catalogId catalog ID
   */
  public NewsApi(int catalogId) {
    this.catalogId = catalogId;
    this.client = new OkHttpClient.Builder().connectTimeout(5L, TimeUnit.SECONDS).readTimeout(10L, TimeUnit.SECONDS).build();
  }

  // The news server; runs and tests point it elsewhere with -Dnews.host=http://host:port
  private static String newsHost() {
    return System.getProperty("news.host", "http://ads.vendor.example");
  }


  private List<NewsGroup> parseNews(Response response) throws IOException, ParseException {
    if (response.isSuccessful()) {
      return new NewsParser(response.body().string()).parse();
    } else {
      if (response.code() == HttpURLConnection.HTTP_BAD_REQUEST) {
        throw new IOException("Not correct request" + response.body().string());
      } else {
        response.close();
        throw new IOException(response.message());
      }
    }
  }
  

  // Wrapper for the requests, which just checks if the an unsuccessful request
  // is made. Exceptions are mapped to the false boolean status
  private boolean isRequestSuccessful(Request request) {
    boolean isSuccessful = false;
    Response response = null;
    try {
      response = client.newCall(request).execute();

      isSuccessful = response.isSuccessful();

    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (response != null) {
        response.close();
      }
    }

    return isSuccessful;
  }


  /**
   * Build a comma separated string of the sorted catalog IDs.
   *
   * @param productIds catalog IDs. Can be null
   * @return catalog IDs, null if there are none
   */
  private static String joinCatalogIds(int[] productIds) {
    String productIdsStr = null;
    if (productIds != null && productIds.length != 0) {
      Arrays.sort(productIds);
      StringBuilder prcs = new StringBuilder();
      prcs.append(productIds[0]);
      for (int i = 1; i < productIds.length; i++) {
        prcs.append(',').append(productIds[i]);
      }
      productIdsStr = prcs.toString();
    }
    return productIdsStr;
  }

  /**
   * Loads news from the server.
   *
   * @param query request query
   * @return list of news, empty if they couldn't be loaded or parsed
   */
  public List<NewsGroup> fetchNews(NewsQuery query) {
    HttpUrl newsUrl = query.buildRequest(newsHost(), catalogId);

    Request request = new Request.Builder().url(newsUrl).build();

    try {
      return parseNews(client.newCall(request).execute());
    } catch (IOException e) {
      Logger.debug("Fail to load news", e);
    } catch (ParseException e) {
      new ServiceFactory().createService(null).recordException(e);
      Logger.debug("Fail to parse news", e);
    }

    return Collections.emptyList();
  }

  /**
   * Sign in for news push notifications on the server.
   *
   * @param pushServiceId push notifications token
   * @param catalogIds    catalog IDs
   * @param devel         whether to run in developer only mode
   * @return the login result
   */
  public boolean signIn(String pushServiceId, int[] catalogIds, boolean devel) {
    if (pushServiceId == null) return false;

    FormBody.Builder formBuilder = new FormBody.Builder()
        .add("gcm", "1")
        .add("catalog_id", Integer.toString(catalogId))
        .add("registration_id", pushServiceId);

    if (devel) {
      formBuilder.add("devel", "1");
    }

    String prcs = joinCatalogIds(catalogIds);
    if (!TextUtils.isEmpty(prcs)) {
      formBuilder.add("prcs", prcs);
    }

    Request request = new Request.Builder()
        .url(newsHost() + "/sign")
        .post(formBuilder.build())
        .build();

    return isRequestSuccessful(request);
  }
  
  /**
   * Signs out the news push notifications.
   *
   * @param pushServiceId push notifications token
   * @return whether signed out successfully
   */
  public boolean signOut(String pushServiceId) {
    if (pushServiceId == null) return false;

    FormBody.Builder formBuilder = new FormBody.Builder()
        .add("gcm", "1")
        .add("registration_id", pushServiceId);

    Request request = new Request.Builder()
        .url(newsHost() + "/sign_out")
        .post(formBuilder.build())
        .build();

    return isRequestSuccessful(request);
  }

  /**
   * Query for news.
   */
  public static class NewsQuery {
    private static final SimpleDateFormat dfmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    final Locale locale;
    final Date date;
    final int[] productIds;
    final String pushId;
    final boolean develMode;

    /**
     * Constructor.
     *
     * @param date       last synchronization date
     * @param locale     locale
     * @param pushId     push notifications token
     * @param productIds signed up products
     * @param develMode  whether should run in developer mode only
     */
    public NewsQuery(
        Locale locale, Date date, String pushId, int[] productIds, boolean develMode) {
      this.locale = locale;
      this.date = date;
      this.pushId = pushId;
      this.productIds = productIds;
      this.develMode = develMode;
    }


    // Returns the given date, but not earlier than one week ago.
    private static Date clampDate(Date from) {
      Date to = new Date();
      to.setTime(to.getTime() - DateUtils.WEEK_IN_MILLIS);
      if (from != null && from.compareTo(to) > 0) {
        to = from;
      }
      return to;
    }

    /**
     * Build the request for the given news server.
     * @param newsHost news server URL
     * @param catalogId topic collection ID
     * @return news request
     */
    HttpUrl buildRequest(String newsHost, int catalogId) {

      final HttpUrl.Builder sb =
          HttpUrl.parse(newsHost)
              .newBuilder()
              .addQueryParameter("catalog_id", Integer.toString(catalogId))
              .addQueryParameter("protocol", "2")
              .addQueryParameter("imei", "0")
              .addQueryParameter("locale", locale.getLanguage());

      Date from = clampDate(date);
      sb.addQueryParameter("from", dfmt.format(from));

      if (develMode) {
        sb.addQueryParameter("devel", "1");
      }

      // The push ID may be empty, then the server is queried without it.
      if (!TextUtils.isEmpty(pushId)) {
        sb.addQueryParameter("push_id", pushId);
      }

      String prcs = joinCatalogIds(productIds);
      if (!TextUtils.isEmpty(prcs)) {
        sb.addQueryParameter("prcs", prcs);
      }

      return sb.build();
    }
  }
}
