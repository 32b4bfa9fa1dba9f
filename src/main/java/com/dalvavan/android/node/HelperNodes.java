package com.dalvavan.android.node;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.service.WeatherService;
import com.dalvavan.android.util.Intents;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;

import im.delight.android.webview.AdvancedWebView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Nodes the app makes itself: section titles, weather rows, twitter feeds and feed items.
 */
public final class HelperNodes {

  /**
   * Negative ids from -2 down: never -1 (not cached) and never a real nid or row id.
   */
  private static final AtomicInteger nextHelperId = new AtomicInteger(-2);

  private HelperNodes() {
  }

  /**
   * A new id on each call, used as both _id and nid so NodeCache finds the helper node.
   */
  public static int getIdForHelperNode() {
    // The first call gives -2, then -3 and so on. The atomic decrement gives distinct ids even
    // across threads.
    return nextHelperId.getAndDecrement();
  }

  /**
   * A section header row in sorted lists; it can't be selected.
   */
  public static class TitleNode extends Node {

    public TitleNode(Context context, int titleStringRes) {
      setValue(NodeKeys.NODE_KEY.TITLE, context.getString(titleStringRes));
    }

    @Override
    public ViewGroup getListViewView(Context context, boolean showBorder) {
      // This is a plain bold text row in the app colour; it has no border and ignores showBorder.
      LinearLayout row = UI.getLinearLayoutVertical(context);
      TextView title = new TextView(context);
      int padding = UI.convertDpToPixel(context, 10);
      title.setPadding(padding, padding, padding, padding);
      title.setTypeface(Typeface.DEFAULT_BOLD);
      title.setTextColor(UI.getMainAppColor());
      title.setText(getValue(NodeKeys.NODE_KEY.TITLE));
      row.addView(title);
      return row;
    }

    @Override
    public ViewGroup getGridView(Context context, boolean isListCurrentlyGrid) {
      // In a grid the title uses its list row. requiresItsOwnRowInListviews keeps it out of the
      // two-cell rows.
      return getListViewView(context, false);
    }

    @Override
    public boolean requiresItsOwnRowInListviews() {
      return true;
    }

    @Override
    public Runnable doWhenSelected(Context context) {
      // With no Runnable the title does nothing when tapped.
      return null;
    }
  }

  /**
   * The row of a weather link: its title, and today's forecast once WeatherService has it.
   */
  public static class WeatherNode extends Node {

    public WeatherNode() {
    }

    @Override
    public ViewGroup getListViewView(Context context, boolean showBorder) {
      ViewGroup row = super.getListViewView(context, showBorder);
      WeatherService.WeatherFetchData data = WeatherService.getWeatherData(this);
      // The subtitle stays as the base row left it until a summary is stored. High and low are
      // shown as stored, for example "Sunny 21° / 12°".
      if (data != null && data.weatherData.containsKey(WeatherService.WEATHER_NOW_SUMMARY)) {
        TextView subtitle = (TextView) row.findViewById(R.id.node_base_listview_style_one_subtitle);
        subtitle.setText(data.weatherData.get(WeatherService.WEATHER_NOW_SUMMARY) + " "
            + data.weatherData.get(WeatherService.WEATHER_NOW_HIGH) + "° / " + data.weatherData.get(WeatherService.WEATHER_NOW_LOW) + "°");
        subtitle.setVisibility(View.VISIBLE);
      }
      return row;
    }

    @Override
    public boolean requiresItsOwnRowInListviews() {
      // A weather row always takes a full row in a grid.
      return true;
    }
  }

  /**
   * A twitter feed screen (TwitterfeedFragment) for a twitter reference.
   */
  public static class TwitterFeedNode extends Node {

    public TwitterFeedNode(String title, String nid, String twitterId) {
      setValue(NodeKeys.NODE_KEY.TYPE, "twitterfeed");
      setValue(NodeKeys.NODE_KEY.TITLE, title);
      setValue(NodeKeys.NODE_KEY.NODE_ID, nid);
      setValue(NodeKeys.NODE_KEY.TWITTER_ID, twitterId);
    }

    /**
     * "@handle", "handle/list" (or "handle/lists/list") give twitterhandle and twitterlist; a
     * twitter.com address gives twitterurl. Never null.
     */
    public static HashMap<String, String> getTwitterParts(String twitterId) {
      HashMap<String, String> parts = new HashMap<>();
      // A null or empty id gives an empty map, so callers check the keys rather than null.
      if (Strings.isEmpty(twitterId)) {
        return parts;
      }
      String id = twitterId.trim();
      if (id.startsWith("http") || id.contains("twitter.com")) {
        parts.put("twitterurl", id);
        return parts;
      }
      // "@news/lists/local" gives handle "news" and list "local", and "news" alone gives only the
      // handle. The last segment is always taken as the list.
      String[] segments = id.replaceFirst("^@", "").split("/");
      parts.put("twitterhandle", segments[0]);
      if (segments.length > 1) {
        parts.put("twitterlist", segments[segments.length - 1]);
      }
      return parts;
    }

    @Override
    public View getDetailView(Context ctx, Fragment frag, ViewGroup vg, View.OnClickListener ocl) {
      getTitleHeader(ctx, vg, ocl, true);
      Map<String, String> parts = getTwitterParts(getValue(NodeKeys.NODE_KEY.TWITTER_ID));
      // The label is null when the id gave neither a handle nor an address.
      String label = parts.containsKey("twitterhandle") ? "@" + parts.get("twitterhandle") : parts.get("twitterurl");
      addSection(ctx, vg, getTitleDataView(ctx, ctx.getString(R.string.node_base_twitter), label, true, ocl,
          Intents.getOpenInTwitterRunnable(ctx, this, false), null), false);
      // The feed itself: the page Intents opens in the Twitter app, in the app's web view.
      String url = Intents.getTwitterUrl(getValue(NodeKeys.NODE_KEY.TWITTER_ID));
      // An id with no URL adds no feed view, and only the header and link row show.
      if (Strings.isNotEmpty(url)) {
        AdvancedWebView feed = new AdvancedWebView(ctx);
        feed.getSettings().setJavaScriptEnabled(true);
        feed.loadUrl(url);
        vg.addView(feed);
      }
      return vg;
    }
  }

  /**
   * An RSS feed item; cached under its helper id, so selecting it opens its own screen.
   */
  public static class RssItemNode extends Node {
  }
}
