package com.evbetra.earl;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses RSS 2.0 and Atom feeds
 */
public class EarlParser {
  /**
   * Namespaces are matched as exact strings.
   */
  static final String ATOM_NAMESPACE = "http://www.w3.org/2005/Atom";
  static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";
  static final String MEDIA_NAMESPACE = "http://search.yahoo.com/mrss/";

  /**
   * Picks the format by the root element. maxItems caps the number of items read, 0 means no
   * limit. Errors of the pull parser are thrown as they come, a document of another kind gives
   * DataFormatException.
   */
  @NonNull
  public static Feed parseOrThrow(@NonNull InputStream input, int maxItems)
      throws XmlPullParserException, IOException, DataFormatException {
    XmlPullParser parser = Xml.newPullParser();
    // A null encoding lets the parser take it from the XML declaration.
    parser.setInput(input, null);
    // Moves to the root element's start tag.
    parser.nextTag();
    String namespace = parser.getNamespace();
    // RSS 2.0 has no namespace; getNamespace gives an empty string, not null, for that.
    if (RSSFeed.XML_TAG.equals(parser.getName()) && namespace.isEmpty()) {
      return RSSFeed.read(parser, maxItems);
    }
    if (AtomFeed.XML_TAG.equals(parser.getName()) && ATOM_NAMESPACE.equals(namespace)) {
      return AtomFeed.read(parser, maxItems);
    }
    throw new DataFormatException("Neither RSS nor Atom: " + parser.getName());
  }

  /**
   * Returns the trimmed text inside the element the parser is on, leaving out the markup of child
   * elements, and leaves the parser on its end tag. Also skips the elements nobody reads.
   */
  @NonNull
  static String readText(@NonNull XmlPullParser parser) throws XmlPullParserException,
      IOException {
    // Null namespace and name accept any start tag.
    parser.require(XmlPullParser.START_TAG, null, null);
    int depth = parser.getDepth();
    StringBuilder text = new StringBuilder();
    // End tags of children are deeper than the start tag, this element's own end tag is not.
    while (parser.next() != XmlPullParser.END_TAG || parser.getDepth() > depth) {
      if (parser.getEventType() == XmlPullParser.TEXT) {
        // Text of nested children is appended without separators: <a>x<b>y</b></a> gives "xy".
        text.append(parser.getText());
      }
    }
    // Whitespace-only or empty content gives "", never null.
    return text.toString().trim();
  }

  /**
   * Reads a Media RSS element (media:group, media:content, media:thumbnail, media:embed...) and
   * returns imageLink, or, when that is null, the first image link found in the element.
   */
  @Nullable
  static String readMedia(@NonNull XmlPullParser parser, @Nullable String imageLink)
      throws XmlPullParserException, IOException {
    String name = parser.getName();
    if (MediaEmbed.XML_TAG.equals(name)) {
      // An embedded player gives no image, and nothing reads its values.
      MediaEmbed.read(parser);
      return imageLink;
    }
    // && binds tighter than ||: a thumbnail always counts, a content only when its type or medium
    // says image.
    if (imageLink == null && ("thumbnail".equals(name) || "content".equals(name)
        && (isImage(parser.getAttributeValue("", "type"))
        || "image".equals(parser.getAttributeValue("", "medium"))))) {
      // A missing url gives null, so a later element can still set the image.
      imageLink = parser.getAttributeValue("", "url");
    }
    if ("group".equals(name) || "content".equals(name)) {
      // Groups and contents hold further media elements, thumbnails among them.
      while (parser.nextTag() == XmlPullParser.START_TAG) {
        imageLink = readMedia(parser, imageLink);
      }
    } else {
      readText(parser);
    }
    return imageLink;
  }

  /** Tells whether a MIME type names an image */
  static boolean isImage(@Nullable String type) {
    // Case sensitive: "IMAGE/png" does not count.
    return type != null && type.startsWith("image/");
  }
}
