package com.evbetra.earl;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.net.URI;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents <a href="https://tools.ietf.org/html/rfc4287#section-4.2.2">Atom Category Construct</a>
 */
public class AtomCategory extends AtomCommonAttributes {
  /** Term is used to identify the category */
  @NonNull
  public final String term;

  /** Scheme may be used to specify the categorization scheme via a URI */
  @Nullable
  public final URI scheme;

  /** Label provides a human readable label */
  @Nullable
  public final String label;


  static final String XML_TAG = "category";

  /**
   * Attributes are read while the parser is still on the start tag, because they can no longer be
   * read after nextTag.
   */
  @NonNull
  static AtomCategory read(XmlPullParser parser) throws XmlPullParserException, IOException {
    parser.require(XmlPullParser.START_TAG, null, XML_TAG);
    AtomCommonAttributes common = new AtomCommonAttributes(parser);
    // A missing term is turned into a non-null string, so term is never null.
    String term = Utils.nonNullString(parser.getAttributeValue("", "term"));
    String scheme = parser.getAttributeValue("", "scheme");
    AtomCategory result = new AtomCategory(common, term, scheme == null ? null : Utils
        .tryParseUri(scheme), parser.getAttributeValue("", "label"));
    // Leaves the parser on the next tag. For an empty category element, that is its own end tag.
    parser.nextTag();
    return result;
  }

  public AtomCategory(@Nullable AtomCommonAttributes common, @NonNull String term, @Nullable URI scheme,
               @Nullable String label) {
    super(common);
    this.term = term;
    this.scheme = scheme;
    this.label = label;
  }
}
