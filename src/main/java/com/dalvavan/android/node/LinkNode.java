/*
 * Turns a content node whose link_type value names one of the LINK_TYPES into an action, and draws
 * weather links in a layout of their own. doWhenSelected compares that value case-insensitively.
 * It returns a Runnable that logs a screen, opens a URL, starts a fragment or a node screen, or
 * starts one of two AsyncTasks. BookmarksFetcher and FeedDownloader both show a loading dialog,
 * build a CategoryNode off the main thread and hand it to BaseActivity when done; FeedDownloader
 * also stores each parsed RSS item in NodeCache. Weather links are drawn through a
 * HelperNodes.WeatherNode filled from this node's title and coordinates.
 */
package com.dalvavan.android.node;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.view.ViewGroup;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.activity.ConfigActivity;
import com.dalvavan.android.database.BarzDbAdapter;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.service.WeatherService;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.Intents;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.analytics.Analytics;
import com.evbetra.earl.EarlParser;
import com.evbetra.earl.Feed;
import com.evbetra.earl.Item;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.DataFormatException;

import org.xmlpull.v1.XmlPullParserException;

public class LinkNode extends Node {

  public static final String TYPE_STRING = "link";
  public LinkNode(Cursor cursor){
    super(cursor);
  }
  public LinkNode(HashMap<String, Object> hashMap){
    super(hashMap);
  }

  public LinkNode(String JSONObj){
    super(JSONObj);
  }


  /**
   * Each constant carries a display label, and matching against a node's link_type value uses the
   * label, not the constant name: "rss feeds" matches RSS_FEEDS, while "RSS_FEEDS" matches nothing
   * because of the underscore.
   */
  public enum LINK_TYPES {
    EXTERNAL_URL("External URL"),
    RSS_FEEDS("RSS Feeds"),
    TWITTER_FEED("Twitter"),
    POSTCARD("Postcard"),
    SETTINGS("Settings"),
    INFO("Info"),
    WEATHER("Weather"),
    BOOKMARKS("Bookmarks"),
    SEARCH("Search");

    private String type;
    /**
     * This overloads equals(Object) rather than overriding it; a null typeStr gives false, because
     * String.equalsIgnoreCase returns false for null.
     */
    protected boolean equals(String typeStr){
      return type.equalsIgnoreCase(typeStr);
    }

    LINK_TYPES(String name){
      type = name;
    }
  }

  @Override
  public void moreToDosWithContext(Context c) {
    super.moreToDosWithContext(c);
    // Weather links start WeatherService whenever the node is given a context, which
    // NodeCache.saveNode does for every non-null node it saves.
    String link_type = getValue(NodeKeys.NODE_KEY.LINK_TYPE);
    if(LINK_TYPES.WEATHER.equals(link_type)){
      WeatherService.start(c, this);
    }
  }

  @Override
  public boolean requiresItsOwnRowInListviews() {
    String link_type = getValue(NodeKeys.NODE_KEY.LINK_TYPE);
    // Weather links always take a full row; for every other type, Node decides.
    if(LINK_TYPES.WEATHER.equals(link_type)){ return true; }
    return super.requiresItsOwnRowInListviews();
  }

  @Override
  public ViewGroup getGridView(final Context context, boolean isListCurrentlyGrid) {
    String link_type = getValue(NodeKeys.NODE_KEY.LINK_TYPE);
    // In grid mode a weather link still returns its list-row view, so it looks the same in grids
    // and lists.
    if(LINK_TYPES.WEATHER.equals(link_type)){
      return getListViewView(context);
    } else {
      return super.getGridView(context, isListCurrentlyGrid);
    }
  }

  @Override
  public ViewGroup getListViewView(final Context context) {
    return getListViewView(context, false);
  }
  @Override
  public ViewGroup getListViewView(final Context context, boolean showBorder) {
    String link_type = getValue(NodeKeys.NODE_KEY.LINK_TYPE);
    if(LINK_TYPES.WEATHER.equals(link_type)){
      // A new WeatherNode is built on each call and is given only the title, latitude and
      // longitude; no other values of this node are copied.
      final HelperNodes.WeatherNode wn = new HelperNodes.WeatherNode();
      wn.setValue(NodeKeys.NODE_KEY.TITLE, getValue(NodeKeys.NODE_KEY.TITLE));
      wn.setValue(NodeKeys.NODE_KEY.LATITUDE, getValue(NodeKeys.NODE_KEY.LATITUDE));
      wn.setValue(NodeKeys.NODE_KEY.LONGITUDE, getValue(NodeKeys.NODE_KEY.LONGITUDE));
      return wn.getListViewView(context, showBorder);
    } else {
      return super.getListViewView(context, showBorder);
    }
  }
  /**
   * link_type and external_url are read once, when the Runnable is built, so later changes to them
   * do not reach it. Null is returned only for an RSS link with an empty URL; every other case,
   * including an unknown or null type, gets a Runnable.
   */
  @Override public Runnable doWhenSelected(final Context context) {
    final String type = getValue(NodeKeys.NODE_KEY.LINK_TYPE);
    final String url = getValue(NodeKeys.NODE_KEY.EXTERNAL_URL);
    Runnable r = null;
    if(LINK_TYPES.EXTERNAL_URL.equals(type)){
      r = new Runnable() {
        @Override
        public void run() {
          Analytics.logScreen(context, getLogString());
          Intents.openUrlRunnable(context, url, null, null, false).run();
        }
      };
    } else if(LINK_TYPES.RSS_FEEDS.equals(type)){
      if(Strings.isNotEmpty(url)){
        r = new Runnable() {
          @Override
          public void run() {
            // The node id passed here becomes the id of the CategoryNode that the download
            // produces.
            new FeedDownloader(context, url, LinkNode.this.getNodeId()).execute();
          }
        };
      }
    } else if(LINK_TYPES.TWITTER_FEED.equals(type)){
      r = new Runnable() {
        @Override public void run() {
          // external_url is handed to the TwitterFeedNode; the title and node id are read from
          // this node only when the Runnable runs.
          final HelperNodes.TwitterFeedNode tfn = new HelperNodes.TwitterFeedNode(
              LinkNode.this.getValue(NodeKeys.NODE_KEY.TITLE),
              LinkNode.this.getValue(NodeKeys.NODE_KEY.NODE_ID),
              url
          );
          BaseActivity.startWithNode(context, tfn, false);
        }
      };
    } else if(LINK_TYPES.BOOKMARKS.equals(type)){
      r = new Runnable() {
        @Override public void run() {
          // Passing false makes BookmarksFetcher open a new screen instead of reloading the
          // current one.
          new BookmarksFetcher(context, false).execute();
        }
      };
    } else if(LINK_TYPES.SETTINGS.equals(type)){
      r = new Runnable() {
        @Override public void run() {
          Analytics.logScreen(context, getLogString());
          ConfigActivity.showConfigDialog(context, true);
        }
      };
    } else if(LINK_TYPES.INFO.equals(type)) {
      r = new Runnable() {
        @Override public void run() {
          openInfoNode(context);
        }
      };
    } else if(LINK_TYPES.SEARCH.equals(type)) {
      r = new Runnable() {
        @Override public void run() {
          Analytics.logScreen(context, getLogString());
          BaseActivity.startWithFragment(context, Strings.getClassName(type));
        }
      };
    } else {
      // POSTCARD, WEATHER and any unmatched or null type end up here and are handled like SEARCH,
      // with the raw link_type value passed to Strings.getClassName to pick the fragment.
      r = new Runnable() {
        @Override public void run() {
          Analytics.logScreen(context, getLogString());
          BaseActivity.startWithFragment(context, Strings.getClassName(type));
        }
      };
    }


    return r;
  }

  /**
   * Looks up the info node id stored in Prefs under the CMS config key; when none is stored, it
   * shows an OK dialog instead of navigating.
   */
  public static void openInfoNode(Context context) {
    Integer infoNodeId = Prefs.getInt(ConfigDumpService.CMS_CONFIG.INFO_NODE_ID);
    if(infoNodeId == null){
      DialogManager.showOkDialog(context, R.string.could_not_load_info_node, true, (Runnable)null, true);
    } else {
      BaseActivity.startWithNodeId(context, infoNodeId, false, false);
    }
  }

  /**
   * Builds a category of the favourite nodes from BarzDbAdapter on a background thread, titled
   * with the favorites string resource.
   */
  public static class BookmarksFetcher extends AsyncTask<Void, Void, Node> {
    final Context context;
    final boolean justReloadNode;
    public BookmarksFetcher(Context c, boolean reload) {
      context = c;
      justReloadNode = reload;
    }

    @Override
    protected void onPreExecute() {
      DialogManager.showLoadingDialog(context);
    }

    @Override
    protected Node doInBackground(Void... params) {
      CategoryNode cn = new CategoryNode();
      cn.setShouldRefreshOnResume(true);
      cn.setValue(NodeKeys.NODE_KEY.TITLE, context.getString(R.string.favorites));
      cn.addToContentNodes(BarzDbAdapter.getFavoriteNodes(context));
      return cn;
    }
    @Override
    protected void onPostExecute(Node node) {
      // With reload set, the node reaches reloadWithNode only if context is a BaseActivity, and
      // removeAllDialogs runs only in the other branch.
      if(justReloadNode){
        if(context instanceof BaseActivity){
          ((BaseActivity)context).reloadWithNode(node);
        }
      } else {
        DialogManager.removeAllDialogs();
        BaseActivity.startWithNode(context, node, false);
      }
    }
  }

  /**
   * The class is not static, so doInBackground can read the enclosing LinkNode's title for the
   * category it builds.
   */
  private class FeedDownloader extends AsyncTask<Void, Void, Node> {
    final Context context;
    final String feedUrl;
    final int nid;

    FeedDownloader(Context c, String url, int nid){
      context = c;
      this.nid = nid;

      // Appends a timestamp query parameter so that each download uses a different URL: a URL with
      // no query gets "?robtm=" plus the current millis, and one that has a query gets "&robtm="
      // plus the millis. A malformed URL is kept as it is, and the fetch in doInBackground then
      // fails.
      String faker = "";
      try {
        URL obj = new URL(url);
        String query = obj.getQuery();
        if(Strings.isEmpty(query)){
          faker += "?robtm=";
        } else {
          faker += "&robtm=";
        }
        faker += System.currentTimeMillis();
        url += faker;
      } catch (MalformedURLException ignored) { }

      feedUrl = url;
    }
    @Override
    protected void onPreExecute() {
      DialogManager.showLoadingDialog(context);
    }

    @Override
    protected Node doInBackground(Void... params) {
      // The category takes the LinkNode's title and the nid given to the constructor. It is
      // returned even when the fetch fails, and then holds no items.
      CategoryNode cn = new CategoryNode();
      cn.setValue(NodeKeys.NODE_KEY.TITLE, getValue(NodeKeys.NODE_KEY.TITLE));
      cn.setNodeId(nid);
      ArrayList<Node> rssItems = new ArrayList<Node>();

      try {
        // Passing false allows the fetch to retry once through the Location header.
        Feed feed = getFeedWhileCatchingHttpsRedirect(feedUrl, false);
        if(feed != null){
          L.p("Processing feed: " + feed.getTitle());
          for (Item item : feed.getItems()) {

            HelperNodes.RssItemNode rin = new HelperNodes.RssItemNode();
            rin.setValue(NodeKeys.NODE_KEY.TITLE,item.getTitle());
            rin.setValue(NodeKeys.NODE_KEY.IMAGES,item.getImageLink());
            rin.setValue(NodeKeys.NODE_KEY.URL, item.getLink());
            rin.setValue(NodeKeys.NODE_KEY.BODY, item.getDescription());

            // Each item gets a new helper id, stored under both NODE_ID and _ID before saveNode,
            // which keys its two maps by getId and getNodeId.
            int rinId = HelperNodes.getIdForHelperNode();
            rin.setValue(NodeKeys.NODE_KEY.NODE_ID, rinId);
            rin.setValue(NodeKeys.NODE_KEY._ID, rinId);

            NodeCache.saveNode(context, rin);
            rssItems.add(rin);
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      cn.addToContentNodes(rssItems);
      return cn;
    }
    @Override
    protected void onPostExecute(Node node) {
      DialogManager.removeAllDialogs();
      BaseActivity.startWithNode(context, node, false);
    }
  }

  /**
   * Parses the feed from a plain openConnection stream. Only on the first attempt, and only when
   * the parser fails with the DOCDECL quoted-string message, does it recurse with the Location
   * target and alreadyTried set. That caps parse attempts at two. Any other parse error, or the
   * same error on the retry, returns null, while IOException propagates to the caller.
   */
  private Feed getFeedWhileCatchingHttpsRedirect(String url, boolean alreadyTried)
      throws IOException, DataFormatException {
    Feed feed = null;
    URL obj = new URL(url);
    try (InputStream in = obj.openConnection().getInputStream()) {
      feed = EarlParser.parseOrThrow(in, 0);
    } catch (XmlPullParserException e) {

      // on this parse error, retry once with the target of the Location header
      String message = e.getMessage();
      if(!alreadyTried && message.contains("Expected a quoted string (position:DOCDECL")){
        final HttpURLConnection conn = (HttpURLConnection) obj.openConnection();
        // With redirect following off, the headers read are those of the first response, which
        // carry the Location target.
        conn.setInstanceFollowRedirects(false);
        url = conn.getHeaderField("Location");
        conn.disconnect();
        return getFeedWhileCatchingHttpsRedirect(url, true);
      }
    }
    return feed;
  }

}
