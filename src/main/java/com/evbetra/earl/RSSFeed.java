/*
 * Reads an RSS 2.0 document into a Feed, from the rss start tag through its channel. It keeps the
 * channel title and up to maxItems items and consumes every other child.
 */
package com.evbetra.earl;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents <a href="https://www.rssboard.org/rss-specification">RSS 2.0</a> channel
 */
final class RSSFeed {

  static final String XML_TAG = "rss";

  @NonNull
  static Feed read(@NonNull XmlPullParser parser, int maxItems) throws XmlPullParserException,
      IOException {
    parser.require(XmlPullParser.START_TAG, "", XML_TAG);
    // The channel is the only child of rss.
    parser.nextTag();
    parser.require(XmlPullParser.START_TAG, "", "channel");
    String title = null;
    List<Item> items = new ArrayList<>();
    while (parser.nextTag() == XmlPullParser.START_TAG) {
      String namespace = parser.getNamespace();
      String name = parser.getName();
      // The empty-namespace check stops a namespaced title, for example an itunes one, from
      // replacing the channel title.
      if (namespace.isEmpty() && "title".equals(name)) {
        title = EarlParser.readText(parser);
      } else if (namespace.isEmpty() && RSSItem.XML_TAG.equals(name)
          && (maxItems == 0 || items.size() < maxItems)) {
        items.add(RSSItem.read(parser));
      } else if (EarlParser.ITUNES_NAMESPACE.equals(namespace)
          && ItunesCategory.XML_TAG.equals(name)) {
        // Read by its own reader; nothing shows it, so it is not kept.
        ItunesCategory.read(parser);
      } else {
        EarlParser.readText(parser);
      }
    }
    return new Feed(title, items);
  }
}
