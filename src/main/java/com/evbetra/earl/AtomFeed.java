/*
 * Reads an Atom feed element into a Feed: the title and up to maxItems entries in document order.
 * Every other child is consumed unread.
 */
package com.evbetra.earl;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents <a href="https://tools.ietf.org/html/rfc4287#section-4.1.1">Atom Feed</a>
 */
final class AtomFeed {

  static final String XML_TAG = "feed";

  @NonNull
  static Feed read(@NonNull XmlPullParser parser, int maxItems) throws XmlPullParserException,
      IOException {
    parser.require(XmlPullParser.START_TAG, EarlParser.ATOM_NAMESPACE, XML_TAG);
    String title = null;
    List<Item> entries = new ArrayList<>();
    while (parser.nextTag() == XmlPullParser.START_TAG) {
      String name = parser.getName();
      // Children in other namespaces are skipped whole, even one named title or entry.
      if (!EarlParser.ATOM_NAMESPACE.equals(parser.getNamespace())) {
        EarlParser.readText(parser);
      } else if ("title".equals(name)) {
        title = EarlParser.readText(parser);
      } else if (AtomEntry.XML_TAG.equals(name) && (maxItems == 0 || entries.size() < maxItems)) {
        entries.add(AtomEntry.read(parser));
      } else if (AtomCategory.XML_TAG.equals(name)) {
        // Categories and the generator are read by their own readers; nothing shows them, so they
        // are not kept.
        AtomCategory.read(parser);
      } else if (AtomGenerator.XML_TAG.equals(name)) {
        AtomGenerator.read(parser);
      } else {
        EarlParser.readText(parser);
      }
    }
    return new Feed(title, entries);
  }
}
