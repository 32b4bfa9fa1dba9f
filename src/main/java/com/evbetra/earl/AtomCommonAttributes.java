/*
 * Holds the xml:lang and xml:base attributes of an Atom element, read from the parser's current
 * start tag or copied from another instance.
 */
package com.evbetra.earl;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.net.URI;

import org.xmlpull.v1.XmlPullParser;

/**
 * Represents <a href="https://tools.ietf.org/html/rfc4287#section-2">atomCommonAttributes</a>
 */
public class AtomCommonAttributes {
  /** xml:lang attribute */
  @Nullable
  public final String lang;

  /** xml:base attribute */
  @Nullable
  public final URI base;


  static final String XML_NAMESPACE = "http://www.w3.org/XML/1998/namespace";

  /** Reads the attributes of the start tag the parser is on. */
  public AtomCommonAttributes(@NonNull XmlPullParser parser) {
    lang = parser.getAttributeValue(XML_NAMESPACE, "lang");
    String base = parser.getAttributeValue(XML_NAMESPACE, "base");
    // An xml:base that is not a valid URI leaves base null, just as a missing attribute does.
    this.base = base == null ? null : Utils.tryParseUri(base);
  }

  protected AtomCommonAttributes(@Nullable AtomCommonAttributes common) {
    // A null source leaves both fields null.
    lang = common == null ? null : common.lang;
    base = common == null ? null : common.base;
  }
}
