/*
 * Small helpers that turn strings into a URI, URL or Integer and give null instead of throwing on
 * bad input, plus a null-to-empty string helper.
 */
package com.evbetra.earl;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Lenient conversions of attribute values: a value that can't be parsed gives null.
 */
class Utils {
  @NonNull
  static String nonNullString(@Nullable String string) {
    return string == null ? "" : string;
  }

  @Nullable
  static URI tryParseUri(@NonNull String uri) {
    try {
      return new URI(uri);
    } catch (URISyntaxException e) {
      return null;
    }
  }

  @Nullable
  static URL tryParseUrl(@NonNull String url) {
    try {
      return new URL(url);
    } catch (MalformedURLException e) {
      return null;
    }
  }

  @Nullable
  static Integer tryParseInt(@NonNull String integer) {
    try {
      // The value is trimmed first: " 42 " gives 42, while "4.2" or a value outside the int range
      // gives null.
      return Integer.valueOf(integer.trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
