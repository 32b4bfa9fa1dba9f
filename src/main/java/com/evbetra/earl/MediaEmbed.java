/*
 * Reads a media embed element, its url, width and height attributes plus nested param children,
 * into an immutable value. read reads the attributes first and then walks the children. The
 * constructor wraps the collected parameters in a read-only map.
 */
package com.evbetra.earl;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Walk around for rarely used media:player/media:embed tag
 */
public class MediaEmbed {
  /** Contents of "url" attribute */
  @Nullable
  public final URL url;

  /** Contents of "width" attribute */
  @Nullable
  public final Integer width;

  /** Contents of "height" attribute */
  @Nullable
  public final Integer height;

  /** Name:value pairs of param tags inside media:player tag */
  @NonNull
  public final Map<String, String> values;


  static final String XML_TAG = "embed";

  @NonNull
  static MediaEmbed read(XmlPullParser parser) throws XmlPullParserException, IOException {
    parser.require(XmlPullParser.START_TAG, null, XML_TAG);
    // All attributes are taken before the loop, because nextTag moves the parser off the start
    // tag.
    String width = parser.getAttributeValue("", "width");
    String height = parser.getAttributeValue("", "height");
    String url = parser.getAttributeValue("", "url");
    Map<String, String> values = new HashMap<>();
    // Each param's nextText leaves the parser on that param's end tag. The next nextTag then
    // reaches either another param or this element's end tag, which ends the loop.
    while (parser.nextTag() == XmlPullParser.START_TAG) {
      // A child with any tag name other than param makes require throw.
      parser.require(XmlPullParser.START_TAG, null, "param");
      // A repeated name keeps only the last value, because the map's put replaces the earlier one.
      values.put(Utils.nonNullString(parser.getAttributeValue("", "name")), parser.nextText());
    }
    // A missing attribute becomes null without calling the parse helpers.
    return new MediaEmbed(url == null ? null : Utils.tryParseUrl(url),
        width == null ? null : Utils.tryParseInt(width), height == null ? null : Utils.tryParseInt(height), values);
  }

  public MediaEmbed(@Nullable URL url, @Nullable Integer width, @Nullable Integer height, @NonNull Map<String, String> values) {
    this.url = url;
    this.width = width;
    this.height = height;
    this.values = Collections.unmodifiableMap(values);
  }
}
