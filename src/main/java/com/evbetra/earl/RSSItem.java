/*
 * Reads one RSS item into an Item: its title, link and description, plus an image link taken from
 * Media RSS elements or an image enclosure. Other children are consumed unread.
 */
package com.evbetra.earl;

import android.support.annotation.NonNull;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents <a href="https://www.rssboard.org/rss-specification#hrelementsOfLtitemgt">RSS 2.0
 * item</a>
 */
final class RSSItem {

  static final String XML_TAG = "item";

  @NonNull
  static Item read(@NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
    parser.require(XmlPullParser.START_TAG, "", XML_TAG);
    String title = null;
    String link = null;
    String description = null;
    String imageLink = null;
    while (parser.nextTag() == XmlPullParser.START_TAG) {
      String namespace = parser.getNamespace();
      String name = parser.getName();
      // Media elements are tested first, so the other-namespace branch below does not skip them
      // before they can set the image.
      if (EarlParser.MEDIA_NAMESPACE.equals(namespace)) {
        imageLink = EarlParser.readMedia(parser, imageLink);
      } else if (!namespace.isEmpty()) {
        EarlParser.readText(parser);
      } else if ("title".equals(name)) {
        title = EarlParser.readText(parser);
      } else if ("link".equals(name)) {
        // In RSS the link is the element's text, whereas in Atom it is the href attribute.
        link = EarlParser.readText(parser);
      } else if ("description".equals(name)) {
        description = EarlParser.readText(parser);
      } else {
        // The first image enclosure gives the image, unless a media element gave one before.
        if ("enclosure".equals(name) && imageLink == null
            && EarlParser.isImage(parser.getAttributeValue("", "type"))) {
          imageLink = parser.getAttributeValue("", "url");
        }
        // Also needed for the empty enclosure element, to move the parser onto its end tag.
        EarlParser.readText(parser);
      }
    }
    return new Item(title, link, description, imageLink);
  }
}
