/*
 * Holds one news item from the server: its ID, its date and its texts, keyed by lower-cased
 * language code. getText picks the text for a language and falls back first to English and then to
 * any stored text. It returns null only when no text was added.
 */
package com.torvibex.tcplugins_ntfs_ro.news;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * News item with its localized texts.
 */
public class NewsGroup {
  private final Locale defaultLocale = Locale.ENGLISH;

  private int id;
  private Date date;
  private Map<String, LocalizedText> localizedTexts = new HashMap<>();

  int getId() {
    return id;
  }

  /**
   * For "EN" the lookup key is "en". If that is missing, "en" is tried as the default. If that is
   * missing too, the first HashMap value is used, and which one comes first is not fixed.
   */
  LocalizedText getText(String locale) {
    String language = locale.toLowerCase(Locale.ENGLISH);
    LocalizedText text = localizedTexts.get(language);
    if (text == null) {
      text = localizedTexts.get(defaultLocale.getLanguage());
    }
    if (text == null && !localizedTexts.isEmpty()) {
      text = localizedTexts.values().iterator().next();
    }
    return text;
  }

  void setId(int id) {
    this.id = id;
  }

  void addText(LocalizedText localizedText) {
    // Keys are lower-cased the same way as in getText, so lookups ignore case. The locale field is
    // read directly, so it must be set before adding. A second text for the same language replaces
    // the first.
    localizedTexts.put(localizedText.locale.toLowerCase(Locale.ENGLISH), localizedText);
  }

  void setDate(Date date) {
    this.date = date;
  }
  
  Date getDate() {
    return date;
  }

  Collection<String> getLocales() {
    return localizedTexts.keySet();
  }

  /**
   * Localized text of a news item.
   */
  static class LocalizedText {
    private String link = "";
    private String locale = "";
    private String title = "";
    private String body = "";

    String getLink() {
      return link;
    }

    void setLink(String link) {
      this.link = link;
    }

    String getLocale() {
      return locale;
    }

    void setLocale(String locale) {
      this.locale = locale;
    }

    String getTitle() {
      return title;
    }

    void setTitle(String title) {
      this.title = title;
    }

    String getBody() {
      return body;
    }

    void setBody(String body) {
      this.body = body;
    }
  }
}
