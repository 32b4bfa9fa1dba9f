/*
 * Reads an iTunes category element and its nested categories into an immutable tree. read calls
 * itself for each child start tag, and each recursive call returns with the parser on that child's
 * end tag.
 */
package com.evbetra.earl;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Itunes Category aka "itunes:category"
 */
public class ItunesCategory {
  /** Content of "text" attribute */
  @NonNull
  public final String text;

  /** List of sub categories, if any */
  @NonNull
  public final List<ItunesCategory> subCategories;


  static final String XML_TAG = "category";

  @NonNull
  static ItunesCategory read(@NonNull XmlPullParser parser) throws IOException,
      XmlPullParserException {
    parser.require(XmlPullParser.START_TAG, null, XML_TAG);
    String text = parser.getAttributeValue("", "text");
    List<ItunesCategory> subCategories = new LinkedList<>();
    // Loops until this element's own end tag. An element with no children gives an empty list, and
    // a child with any other tag name makes require throw.
    while (parser.nextTag() != XmlPullParser.END_TAG) {
      subCategories.add(read(parser));
    }
    return new ItunesCategory(Utils.nonNullString(text), subCategories);
  }

  public ItunesCategory(@NonNull String text, @NonNull List<ItunesCategory> subCategories) {
    this.text = text;
    // The list is wrapped read-only, so callers cannot change the tree through this field.
    this.subCategories = Collections.unmodifiableList(subCategories);
  }
}
