package com.evbetra.earl;

import android.support.annotation.Nullable;

/**
 * One item of a feed: RSS item or Atom entry
 */
public interface Item {
  @Nullable
  String getTitle();

  @Nullable
  String getLink();

  @Nullable
  String getDescription();

  /** Link to an image of the item (image enclosure or media thumbnail), if any */
  @Nullable
  String getImageLink();
}
