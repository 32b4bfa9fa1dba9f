package com.evbetra.earl;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.List;

/**
 * A parsed feed, RSS or Atom alike
 */
public interface Feed {
  @Nullable
  String getTitle();

  /** Items in document order */
  @NonNull
  List<? extends Item> getItems();
}
