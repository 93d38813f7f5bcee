package com.torvibex.tcplugins_ntfs_ro.news;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Parser of the server's answer: a JSON array of
 * {"id": 1, "date": "yyyy-MM-dd", "texts": [{"locale", "title", "body", "link"}]}.
 */
public class NewsParser {
  private final String text;

  public NewsParser(String text) {
    this.text = text;
  }

  /**
   * @return the news
   * @throws ParseException if the answer is malformed
   */
  public List<NewsGroup> parse() throws ParseException {
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    dateFormat.setLenient(false);
    try {
      JSONArray items = new JSONArray(text);
      List<NewsGroup> groups = new ArrayList<>();
      for (int i = 0; i < items.length(); i++) {
        JSONObject item = items.getJSONObject(i);
        NewsGroup group = new NewsGroup();
        group.setId(item.getInt("id"));
        group.setDate(dateFormat.parse(item.getString("date")));
        JSONArray texts = item.getJSONArray("texts");
        for (int j = 0; j < texts.length(); j++) {
          JSONObject t = texts.getJSONObject(j);
          NewsGroup.LocalizedText localizedText = new NewsGroup.LocalizedText();
          localizedText.setLocale(t.getString("locale"));
          localizedText.setTitle(t.getString("title"));
          localizedText.setBody(t.getString("body"));
          localizedText.setLink(t.optString("link", ""));
          group.addText(localizedText);
        }
        groups.add(group);
      }
      return groups;
    } catch (JSONException e) {
      ParseException parseException = new ParseException(e.getMessage(), 0);
      parseException.initCause(e);
      throw parseException;
    }
  }
}
