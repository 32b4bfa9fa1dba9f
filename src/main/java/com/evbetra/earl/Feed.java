/*
 * Immutable result of a parse: a nullable feed title and the list of items.
 */
package com.evbetra.earl;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collections;
import java.util.List;

/**
 * A parsed feed, RSS or Atom alike
 */
public class Feed {
  @Nullable
  private final String title;

  @NonNull
  private final List<Item> items;

  public Feed(@Nullable String title, @NonNull List<Item> items) {
    this.title = title;
    // The unmodifiable wrapper rejects changes made through getItems, but it is a view, so later
    // changes to the passed list still show.
    this.items = Collections.unmodifiableList(items);
  }

  @Nullable
  public String getTitle() {
    return title;
  }

  /** Items in document order */
  @NonNull
  public List<Item> getItems() {
    return items;
  }
}
