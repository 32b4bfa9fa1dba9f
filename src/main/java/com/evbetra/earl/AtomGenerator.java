/*
 * Reads an Atom generator element into an immutable value. The static read method starts on the
 * start tag, takes the common attributes, uri and version, then the element text, and passes them
 * to the constructor.
 */
package com.evbetra.earl;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.net.URI;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents <a href="https://tools.ietf.org/html/rfc4287#section-4.2.4">Atom Generator</a>
 */
public class AtomGenerator extends AtomCommonAttributes {
  /** Generator value */
  @NonNull
  public final String value;

  /** uri attribute */
  @Nullable
  public final URI uri;

  /** version attribute */
  @Nullable
  public final String version;


  static final String XML_TAG = "generator";

  @NonNull
  static AtomGenerator read(XmlPullParser parser) throws XmlPullParserException, IOException {
    parser.require(XmlPullParser.START_TAG, null, XML_TAG);
    // Attributes must be read while the parser is still on the start tag.
    AtomCommonAttributes common = new AtomCommonAttributes(parser);
    String uri = parser.getAttributeValue("", "uri");
    // Arguments are evaluated left to right, so the version attribute is read before nextText
    // moves the parser past the element's text to its end tag.
    return new AtomGenerator(common, uri == null ? null : Utils.tryParseUri(uri),
        parser.getAttributeValue("", "version"),
        parser.nextText());

  }

  public AtomGenerator(@Nullable AtomCommonAttributes common, @Nullable URI uri, @Nullable
      String version, @NonNull String value) {
    super(common);
    this.uri = uri;
    this.version = version;
    this.value = value;
  }
}
