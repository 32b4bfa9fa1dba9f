package com.evbetra.earl;

import android.support.annotation.Nullable;

/**
 * One item of a feed: RSS item or Atom entry
 */
public class Item {
  @Nullable
  private final String title;

  @Nullable
  private final String link;

  @Nullable
  private final String description;

  @Nullable
  private final String imageLink;

  /**
   * Every value may be null, as a feed can leave any out; an Atom description may come from its
   * content.
   */
  public Item(@Nullable String title, @Nullable String link, @Nullable String description,
              @Nullable String imageLink) {
    this.title = title;
    this.link = link;
    this.description = description;
    this.imageLink = imageLink;
  }

  @Nullable
  public String getTitle() {
    return title;
  }

  @Nullable
  public String getLink() {
    return link;
  }

  @Nullable
  public String getDescription() {
    return description;
  }

  /** Link to an image of the item (image enclosure or media thumbnail), if any */
  @Nullable
  public String getImageLink() {
    return imageLink;
  }
}
