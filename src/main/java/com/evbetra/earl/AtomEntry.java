/*
 * Reads one Atom entry into an Item, from its start tag to its end tag, keeping the title, link,
 * description and image link. Every other child is consumed, so the loop ends on the entry's own
 * end tag. Media RSS children or an image enclosure link can set the image link.
 */
package com.evbetra.earl;

import android.support.annotation.NonNull;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents <a href="https://tools.ietf.org/html/rfc4287#section-4.1.2">Atom Entry</a>
 */
final class AtomEntry {
  static final String XML_TAG = "entry";

  @NonNull
  static Item read(@NonNull XmlPullParser parser) throws XmlPullParserException, IOException {
    parser.require(XmlPullParser.START_TAG, EarlParser.ATOM_NAMESPACE, XML_TAG);
    String title = null;
    String link = null;
    String summary = null;
    String content = null;
    String imageLink = null;
    // Each branch leaves the parser on its child's end tag, so nextTag returns END_TAG only at the
    // entry's end.
    while (parser.nextTag() == XmlPullParser.START_TAG) {
      String namespace = parser.getNamespace();
      String name = parser.getName();
      if (EarlParser.MEDIA_NAMESPACE.equals(namespace)) {
        imageLink = EarlParser.readMedia(parser, imageLink);
      } else if (!EarlParser.ATOM_NAMESPACE.equals(namespace)) {
        EarlParser.readText(parser);
      } else if ("title".equals(name)) {
        title = EarlParser.readText(parser);
      } else if ("summary".equals(name)) {
        summary = EarlParser.readText(parser);
      } else if ("content".equals(name)) {
        content = EarlParser.readText(parser);
      } else if (AtomCategory.XML_TAG.equals(name)) {
        // Read by its own reader; nothing shows it, so it is not kept.
        AtomCategory.read(parser);
      } else {
        if ("link".equals(name)) {
          // A link without rel is an alternate one (RFC 4287 4.2.7.2).
          String rel = parser.getAttributeValue("", "rel");
          String href = parser.getAttributeValue("", "href");
          // Only the first alternate link is kept. An image enclosure counts only if no link set
          // the image earlier, whether a media element or an earlier enclosure.
          if (link == null && (rel == null || "alternate".equals(rel))) {
            link = href;
          } else if (imageLink == null && "enclosure".equals(rel)
              && EarlParser.isImage(parser.getAttributeValue("", "type"))) {
            imageLink = href;
          }
        }
        // Link elements are empty, but readText is still needed to move the parser onto their end
        // tag.
        EarlParser.readText(parser);
      }
    }
    // The description is the summary, or the content when there is no summary.
    return new Item(title, link, summary != null ? summary : content, imageLink);
  }
}
