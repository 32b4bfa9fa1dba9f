/*
 * Holds one content node as a map from known key strings to text values, filled from a database
 * cursor row, a JSON string or a Gson-parsed map, after which afterNodeCreated normalizes the date
 * fields. Id accessors turn missing or malformed numbers into -1, and content and related lists
 * come from nid strings split on pipes or commas, then resolved through NodeCache. Persistence
 * builds raw SQL text against the nodes table and hands saves to BarzDbAdapter. The view half
 * inflates list cells and a detail screen section by section, where clickable views carry a
 * Runnable in their tag and share the caller's OnClickListener. Sections with no data return null
 * and add nothing.
 */
package com.dalvavan.android.node;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.activity.BaseActivity;
import com.dalvavan.android.database.BarzDbAdapter;
import com.dalvavan.android.fragment.GalleryFragment;
import com.dalvavan.android.node.NodeKeys.NODE_KEY;
import com.dalvavan.android.service.ConfigDumpService;
import com.dalvavan.android.service.TriggeringService;
import com.dalvavan.android.util.Dates;
import com.dalvavan.android.util.Favorites;
import com.dalvavan.android.util.Images;
import com.dalvavan.android.util.Intents;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.UI.UI;
import com.google.gson.GsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A CMS node: its values live in nodeData under the NODE_KEY strings, which are also the columns of
 * the nodes table. Types without their own class are plain Nodes.
 */
public class Node implements Serializable {

  /**
   * List and grid cell styles, as the backend sends them in cell_default_display.
   */
  public enum CELL_DISPLAY_TYPES {
    /**
     * Each constant's backend string is what toString returns and what equals(String) matches.
     */
    STANDARD("standard"),
    SHORT("short"),
    LARGE("large");

    private final String backendName;

    CELL_DISPLAY_TYPES(String backendName) {
      this.backendName = backendName;
    }

    @Override
    public String toString() {
      return backendName;
    }

    /**
     * This overloads equals rather than overriding equals(Object), and the match ignores case, so
     * LARGE.equals("Large") is true. A String passed as a plain Object reaches the inherited
     * identity check instead.
     */
    public boolean equals(String otherName) {
      return backendName.equalsIgnoreCase(otherName);
    }
  }

  /**
   * Stands in when CELL_DEFAULT_DISPLAY is missing or empty, so such nodes get the thumbnail cell
   * in getListViewView.
   */
  protected static final CELL_DISPLAY_TYPES DEFAULT_CELL_DISPLAY_TYPE = CELL_DISPLAY_TYPES.STANDARD;

  /**
   * Lists of nids ("12|40") may also come comma-separated, as DataFetchService's nid lists do.
   */
  private static final String NID_SEPARATOR = "[|,]";

  /**
   * Keys whose nids must be in the cache before this node can be shown.
   */
  private static final NODE_KEY[] RELATED_NID_KEYS = {NODE_KEY.CONTENTS, NODE_KEY.RELATIONSHIPS,
      NODE_KEY.HOME_TEAM, NODE_KEY.VISITING_TEAM, NODE_KEY.LOYALTY_CARDS, NODE_KEY.LOCATIONS,
      NODE_KEY.BANNER_AD_NODE_ID, NODE_KEY.INTERSTITIAL_AD_NODE_ID};

  /**
   * The constructors store only keys that NodeKeys.keyExists accepts and never store nulls, but
   * setValue checks neither. A null value stored there is written as SQL NULL by quote.
   */
  protected HashMap<String, String> nodeData = new HashMap<>();
  protected Boolean hasLocations = null;
  /**
   * Nodes added in memory through addToContentNodes, which getAllContentNodes puts ahead of the
   * cached CONTENTS nodes.
   */
  private ArrayList<Node> contentNodes = new ArrayList<>();
  /**
   * Extra nids from addToRelatedNodeIds, listed before the key-derived ones in
   * getAllRelatedNodeNidsToDownload.
   */
  private ArrayList<Integer> relatedNodeIds = new ArrayList<>();
  /**
   * Starts true and is set true again whenever related ids are added.
   */
  private boolean shouldFetchRelatedNodes = true;
  private boolean allowAds = true;
  /**
   * Holds the sentinel until calculateAndReturnDistanceFromUser or setDistanceKmFromUser sets a
   * real value.
   */
  private double distanceKmFromUser = TriggeringService.INVALID_DISTANCE_FROM_USER;

  /**
   * Every other constructor chains here first, so per-type defaults are set before any data is
   * read.
   */
  public Node() {
    setupThisNodesVars();
  }

  /**
   * Reads the row the cursor stands on; the cursor is neither moved nor closed.
   */
  public Node(Cursor c) {
    this();
    for (int i = 0; i < c.getColumnCount(); i++) {
      String key = c.getColumnName(i);
      // Unknown columns and SQL NULLs are skipped, so getValue returns null for them rather than
      // an empty string.
      if (NodeKeys.keyExists(key) && !c.isNull(i)) {
        nodeData.put(key, c.getString(i));
      }
    }
    // Runs only after every column is loaded, because the date split and timezone shift read
    // values across several keys.
    afterNodeCreated();
  }

  public Node(String json) {
    this();
    try {
      JSONObject jsonObject = new JSONObject(json);
      Iterator<String> keys = jsonObject.keys();
      while (keys.hasNext()) {
        String key = keys.next();
        Object value = jsonObject.get(key);
        // JSON null is the JSONObject.NULL sentinel, so the check is by identity. Nested objects
        // and arrays are kept as their JSON text through toString.
        if (NodeKeys.keyExists(key) && value != JSONObject.NULL) {
          nodeData.put(key, value.toString());
        }
      }
    } catch (JSONException e) {
      // A string that fails to parse leaves nodeData empty, and afterNodeCreated still runs on the
      // empty node.
      L.p("Could not parse node json: " + json);
    }
    afterNodeCreated();
  }

  /**
   * Takes a node as Gson hands it over: known keys only, nulls dropped, nested objects and lists
   * kept as JSON text, whole numbers without ".0".
   */
  public Node(HashMap<String, Object> ns) {
    this();
    for (Map.Entry<String, Object> entry : ns.entrySet()) {
      Object value = entry.getValue();
      if (NodeKeys.keyExists(entry.getKey()) && value != null) {
        nodeData.put(entry.getKey(), toText(value));
      }
    }
    afterNodeCreated();
  }

  private static String toText(Object value) {
    if (value instanceof Map || value instanceof List) {
      return new GsonBuilder().disableHtmlEscaping().create().toJson(value);
    }
    // Gson hands numbers over as Double. So 42.0 becomes "42", while 2.5 fails the rint test and
    // stays "2.5".
    if (value instanceof Double && (Double) value == Math.rint((Double) value)) {
      return String.valueOf(((Double) value).longValue());
    }
    return value.toString();
  }

  /**
   * Per-type default flags; runs on every construction path.
   */
  protected void setupThisNodesVars() {
  }

  /**
   * Moves a single TIME range into ONE_TIME_START/END and shifts them from GMT to local time.
   */
  protected void afterNodeCreated() {
    // The split comes first so that the timezone shift also covers the start and end it just
    // produced.
    Dates.splitTimeIntoStartAndEnd(this);
    Dates.updateNodeDatesForTimezone(this);
  }

  /**
   * A no-op hook for types that need a Context after construction.
   */
  public void moreToDosWithContext(Context appContext) {
  }

  /* ------------------------------ data ------------------------------ */

  public String getValue(NODE_KEY key) {
    // Returns null when the key was never stored.
    return nodeData.get(key.getKey());
  }

  /**
   * The default also stands in for an empty value.
   */
  public String getValue(NODE_KEY key, String defaultValue) {
    String value = getValue(key);
    // An empty stored value counts as missing, so "" with default "x" yields "x".
    return Strings.isEmpty(value) ? defaultValue : value;
  }

  public String getValue(NODE_KEY key, int defaultValue) {
    return getValue(key, String.valueOf(defaultValue));
  }

  public void setValue(NODE_KEY key, String value) {
    nodeData.put(key.getKey(), value);
  }

  public void setValue(NODE_KEY key, int value) {
    setValue(key, String.valueOf(value));
  }

  public HashMap<String, Object> getAllData() {
    // A fresh map, so callers that add or remove entries do not change nodeData.
    return new HashMap<String, Object>(nodeData);
  }

  /**
   * -1 when the text is missing or not a number; "12.0" reads as 12.
   */
  private static int parseId(String id) {
    if (Strings.isEmpty(id)) {
      return -1;
    }
    try {
      // Trimming lets " 12 " parse as 12.
      return Integer.parseInt(id.trim());
    } catch (NumberFormatException e) {
      try {
        // A decimal such as "12.0" gives 12, and "12.9" truncates to 12. Text such as "abc" fails
        // both parses and gives -1. A stored "-1" is indistinguishable from a missing id.
        return (int) Double.parseDouble(id);
      } catch (NumberFormatException e2) {
        return -1;
      }
    }
  }

  public int getId() {
    // -1 means there is no local row, which getUpdateString, getInsertString and doWhenSelected
    // all branch on.
    return parseId(getValue(NODE_KEY._ID));
  }

  public int getNodeId() {
    return parseId(getValue(NODE_KEY.NODE_ID));
  }

  public void setId(int id) {
    setValue(NODE_KEY._ID, id);
  }

  public void setNodeId(int nid) {
    setValue(NODE_KEY.NODE_ID, nid);
  }

  public void setType(String type) {
    setValue(NODE_KEY.TYPE, type);
  }

  public ArrayList<String> getImages() {
    ArrayList<String> images = new ArrayList<>();
    // IMAGES splits on pipes only, unlike nid lists, and blank parts are dropped. So "a.jpg|
    // |b.jpg" gives [a.jpg, b.jpg].
    for (String image : getValue(NODE_KEY.IMAGES, "").split("\\|")) {
      if (Strings.isNotEmpty(image.trim())) {
        images.add(image.trim());
      }
    }
    return images;
  }

  public String getMainImage() {
    ArrayList<String> images = getImages();
    // Falls back to the single IMAGE value, which can be null.
    return images.isEmpty() ? getValue(NODE_KEY.IMAGE) : images.get(0);
  }

  public String getLogString() {
    // String concatenation prints missing type or title as "null", and a missing nid as -1.
    return getValue(NODE_KEY.TYPE) + ": " + getValue(NODE_KEY.TITLE) + " (" + getNodeId() + ")";
  }

  @Override
  public String toString() {
    // String.valueOf turns a missing title into "null" rather than throwing.
    return String.valueOf(getValue(NODE_KEY.TITLE));
  }

  /* ------------------------ content and related ------------------------ */

  /**
   * Nodes added in memory, then every cached occurrence of each CONTENTS nid, in order.
   */
  public ArrayList<Node> getAllContentNodes() {
    // Copies contentNodes so that the ad filter below never removes from the stored list.
    ArrayList<Node> nodes = new ArrayList<>(contentNodes);
    // "12|40" or "12,40" looks up "12" and then "40", adding every node the cache returns for
    // each. A missing CONTENTS still splits into one empty lookup string.
    for (String nid : getValue(NODE_KEY.CONTENTS, "").split(NID_SEPARATOR)) {
      nodes.addAll(NodeCache.getNodesUsingNid(nid.trim()));
    }
    // The filter covers both the in-memory and the cached nodes.
    if (!allowAds) {
      // Removal goes through the iterator so the loop does not throw
      // ConcurrentModificationException.
      Iterator<Node> iterator = nodes.iterator();
      while (iterator.hasNext()) {
        if (iterator.next() instanceof AdNode) {
          iterator.remove();
        }
      }
    }
    return nodes;
  }

  public void addToContentNodes(ArrayList<Node> nodes) {
    contentNodes.addAll(nodes);
  }

  public void addToRelatedNodeIds(ArrayList<Integer> nids) {
    relatedNodeIds.addAll(nids);
    // New ids turn fetching back on even if an earlier fetch had cleared the flag.
    setShouldFetchRelatedNodes(true);
  }

  public ArrayList<Integer> getAllRelatedNodeNidsToDownload() {
    // Example: relatedNodeIds [5], CONTENTS "12|40" and HOME_TEAM "7" give [5, 12, 40, 7]. Key
    // order follows RELATED_NID_KEYS, duplicates are kept, and blanks or non-numbers are dropped
    // because parseId returns -1.
    ArrayList<Integer> nids = new ArrayList<>(relatedNodeIds);
    for (NODE_KEY key : RELATED_NID_KEYS) {
      for (String nid : getValue(key, "").split(NID_SEPARATOR)) {
        int id = parseId(nid);
        if (id != -1) {
          nids.add(id);
        }
      }
    }
    return nids;
  }

  public boolean shouldFetchRelatedNodes() {
    return shouldFetchRelatedNodes;
  }

  public void setShouldFetchRelatedNodes(boolean shouldFetch) {
    shouldFetchRelatedNodes = shouldFetch;
  }

  /**
   * Without ads, getAllContentNodes leaves out ad nodes.
   */
  public void setAllowAds(boolean allow) {
    allowAds = allow;
  }

  public ArrayList<Node> getNodesToShowOnMap(Context con) {
    ArrayList<Node> nodes = new ArrayList<>();
    // The plain node maps only itself, and only when both coordinates are set.
    if (hasLocation()) {
      nodes.add(this);
    }
    return nodes;
  }

  /* ------------------------------ predicates ------------------------------ */

  /**
   * "1", "yes" and the like are true; empty, "0" and "false" are not.
   */
  protected static boolean isTrue(String value) {
    // "0" is compared case-sensitively and the STICKY_FALSE text without regard to case. Any other
    // non-empty text, such as "2" or " 0" with a space, counts as true.
    return Strings.isNotEmpty(value) && !"0".equals(value) && !NodeKeys.STICKY_FALSE.equalsIgnoreCase(value);
  }

  public boolean hasLocation() {
    // Both coordinates must be non-empty text. They are not checked to be numbers.
    return Strings.isNotEmpty(getValue(NODE_KEY.LATITUDE)) && Strings.isNotEmpty(getValue(NODE_KEY.LONGITUDE));
  }

  public boolean isOccurrable() {
    // ONE_TIME_START may have been filled from TIME by afterNodeCreated, so a node with only TIME
    // still counts.
    return Strings.isNotEmpty(getValue(NODE_KEY.ONE_TIME_START));
  }

  public boolean isSticky() {
    return isTrue(getValue(NODE_KEY.STICKY));
  }

  public boolean isShareable() {
    return Strings.isNotEmpty(getValue(NODE_KEY.SHARING_URL));
  }

  public double getDistanceKmFromUser() {
    return distanceKmFromUser;
  }

  public void setDistanceKmFromUser(double km) {
    distanceKmFromUser = km;
  }

  public double calculateAndReturnDistanceFromUser() {
    Location location = TriggeringService.getLastKnownUserLocation();
    // With no known user location the distance resets to the sentinel instead of keeping an old
    // value.
    setDistanceKmFromUser(location == null ? TriggeringService.INVALID_DISTANCE_FROM_USER : TriggeringService.kmDistanceBetween(location, this));
    return distanceKmFromUser;
  }

  /* ------------------------------ persistence ------------------------------ */

  private static String getTableName() {
    return BarzDbAdapter.BarzDatabaseHelper.NODES_TABLE_NAME;
  }

  private static String quote(String value) {
    // sqlEscapeString wraps the value in single quotes and doubles inner quotes, so O'Neil becomes
    // 'O''Neil'. Null becomes the bare NULL keyword.
    return value == null ? "NULL" : DatabaseUtils.sqlEscapeString(value);
  }

  public void save(Context ctx) {
    // The ordinary save forces neither an update nor an insert.
    save(ctx, false, false);
  }

  public void save(Context ctx, boolean forceUpdate, boolean forceInsert) {
    BarzDbAdapter.saveNode(ctx, this, forceUpdate, forceInsert);
  }

  /**
   * By the local row id; a node without one is matched by its nid.
   */
  public String getUpdateString() {
    // Example: a node with nid 7 and no _id builds "... WHERE node_id-column = '7'".
    return getUpdateString(getId() == -1);
  }

  public String getUpdateString(boolean byNodeId) {
    StringBuilder sb = new StringBuilder("UPDATE ").append(getTableName()).append(" SET ");
    for (Map.Entry<String, String> entry : nodeData.entrySet()) {
      // _id is never in the SET list, so the row key is not rewritten. Column order follows
      // HashMap iteration.
      if (!NODE_KEY._ID.getKey().equals(entry.getKey())) {
        sb.append(entry.getKey()).append(" = ").append(quote(entry.getValue())).append(", ");
      }
    }
    // Drops the trailing ", " left by the last column.
    sb.setLength(sb.length() - 2);
    if (byNodeId) {
      // The nid is compared as quoted text, matching how the select and delete strings write it.
      return sb.append(" WHERE ").append(NODE_KEY.NODE_ID.getKey()).append(" = '").append(getNodeId()).append("'").toString();
    }
    return sb.append(" WHERE _id = ").append(getId()).toString();
  }

  /**
   * A forced insert keeps the node's own row id, so a refetched node takes its old row back;
   * otherwise the database assigns one.
   */
  public String getInsertString(boolean forceInsert) {
    StringBuilder columns = new StringBuilder();
    StringBuilder values = new StringBuilder();
    for (Map.Entry<String, String> entry : nodeData.entrySet()) {
      // _id is written only on a forced insert with a valid id. For example, forceInsert with _id
      // "3" reuses row 3, while an unforced insert omits _id and the database assigns one.
      if (NODE_KEY._ID.getKey().equals(entry.getKey()) && (!forceInsert || getId() == -1)) {
        continue;
      }
      columns.append(", ").append(entry.getKey());
      values.append(", ").append(quote(entry.getValue()));
    }
    // With no columns there is no valid statement, so callers get null and must handle it.
    if (columns.length() == 0) {
      return null;
    }
    // substring(2) removes the leading ", " that each append put in front.
    return "INSERT INTO " + getTableName() + " (" + columns.substring(2) + ") VALUES (" + values.substring(2) + ")";
  }

  public static String getSelectString(int _id) {
    return "SELECT * FROM " + getTableName() + " WHERE _id = " + _id;
  }

  public static String getSelectStringUsingNodeId(int nid) {
    return "SELECT * FROM " + getTableName() + " WHERE " + NODE_KEY.NODE_ID.getKey() + " = '" + nid + "'";
  }

  public static String getSelectStringUsingNodeIdList(ArrayList<String> nids) {
    StringBuilder sb = new StringBuilder();
    for (String nid : nids) {
      // Each nid is escaped and quoted, and the list is comma-joined: ["12", "40"] gives
      // '12','40'.
      sb.append(sb.length() == 0 ? "" : ",").append(quote(nid));
    }
    return "SELECT * FROM " + getTableName() + " WHERE " + NODE_KEY.NODE_ID.getKey() + " IN (" + sb + ")";
  }

  public static String getDeleteStringUsingNodeId(int nid) {
    return "DELETE FROM " + getTableName() + " WHERE " + NODE_KEY.NODE_ID.getKey() + " = '" + nid + "'";
  }

  public static void deleteNodeFromDBUsingNodeId(Context ctx, String nid) {
    // Integer.valueOf throws NumberFormatException on a non-integer nid before the database is
    // touched.
    BarzDbAdapter.deleteNodeUsingNodeId(ctx, Integer.valueOf(nid));
  }

  /**
   * The server deleted the node: drops its rows and every cached occurrence.
   */
  public static void deleteNodeAndDataUsingNodeId(Context ctx, String nid) {
    // The rows go first, then each cached occurrence found under the same nid string.
    deleteNodeFromDBUsingNodeId(ctx, nid);
    for (Node node : NodeCache.getNodesUsingNid(nid)) {
      NodeCache.removeNode(node);
    }
  }

  /* ------------------------------ selection and cells ------------------------------ */

  /**
   * Opens this node's screen: by its ids when it has any, else the in-memory node itself.
   */
  public Runnable doWhenSelected(final Context context) {
    return new Runnable() {
      @Override
      public void run() {
        // A node with neither id exists only in memory, so the node object itself is handed over.
        if (getId() == -1 && getNodeId() == -1) {
          BaseActivity.startWithNode(context, Node.this, false);
        } else {
          BaseActivity.startWithIdOrNodeId(context, getId(), getNodeId(), false);
        }
      }
    };
  }

  public ViewGroup getListViewView(Context context) {
    return getListViewView(context, false);
  }

  public ViewGroup getListViewView(Context context, boolean showBorder) {
    // Only a LARGE display type, matched ignoring case, selects the gallery cell. A missing value
    // falls back to "standard" and gets the thumbnail cell.
    return getCellView(context, CELL_DISPLAY_TYPES.LARGE.equals(getValue(NODE_KEY.CELL_DEFAULT_DISPLAY, DEFAULT_CELL_DISPLAY_TYPE.toString())));
  }

  public ViewGroup getGridView(Context context, boolean isListCurrentlyGrid) {
    // Grids get the same cell as lists.
    return getListViewView(context, false);
  }

  /**
   * Title, subtitle and a thumbnail, or the image pager above the title for large cells. The cell
   * carries doWhenSelected in its tag for the list's click listener; its pager passes taps on.
   */
  private ViewGroup getCellView(Context context, boolean showGallery) {
    ViewGroup cell = (ViewGroup) View.inflate(context, R.layout.node_base_listview_style_one, null);
    ((TextView) cell.findViewById(R.id.node_base_listview_style_one_title)).setText(getValue(NODE_KEY.TITLE));
    setTextOrHide(cell.findViewById(R.id.node_base_listview_style_one_subtitle), getValue(NODE_KEY.NODE_SUBTITLE));
    ImageView thumbnail = (ImageView) cell.findViewById(R.id.node_base_listview_style_one_image);
    ArrayList<String> images = getImages();
    // The thumbnail is hidden when there is nothing to show, or when the pager below takes its
    // place.
    if (images.isEmpty() || showGallery) {
      thumbnail.setVisibility(View.GONE);
    } else {
      Images.loadSmallCmsImage(context, thumbnail, images.get(0), true);
    }
    // A large cell without images shows only the text, with neither thumbnail nor pager.
    if (showGallery && !images.isEmpty()) {
      cell.findViewById(R.id.node_base_listview_style_one_gallery).setVisibility(View.VISIBLE);
      GalleryFragment.setupGallery(context, cell, this, false, false, false, false, true);
    }
    // The tag holds the Runnable for whoever handles the list click.
    cell.setTag(doWhenSelected(context));
    return cell;
  }

  public boolean requiresItsOwnRowInListviews() {
    // Base nodes share rows in lists.
    return false;
  }

  public View getVoteListview(Context context, View oldView) {
    // Reuses a recycled view when one is given. All three fields are reset, so the reused row
    // shows nothing from its previous node.
    View view = oldView != null ? oldView : View.inflate(context, R.layout.node_base_vote_listview, null);
    ((TextView) view.findViewById(R.id.node_base_vote_title)).setText(getValue(NODE_KEY.TITLE));
    ((TextView) view.findViewById(R.id.node_base_vote_subtitle)).setText("");
    ((ImageView) view.findViewById(R.id.node_base_vote_checkmark)).setImageResource(R.drawable.ic_check_unchecked);
    return view;
  }

  /* ------------------------------ detail view ------------------------------ */

  public View getDetailView(Context ctx, Fragment frag, ViewGroup vg, OnClickListener ocl) {
    // Call order is screen order, since each builder appends its own section to vg. The twitter
    // and might-also-like sections pass false and get no rule under them.
    getDetailViewHeader(ctx, vg, ocl, true);
    getTitleHeader(ctx, vg, ocl, true);
    getSmallActionButtons(ctx, vg, ocl, true);
    getTimeView(ctx, vg, true);
    getStaticMapView(ctx, vg, ocl, true);
    getBodyView(ctx, vg, true);
    getPriceView(ctx, vg, true);
    getOpeningHoursView(ctx, vg, true);
    getAudioView(ctx, vg, ocl, true);
    getVideoView(ctx, vg, ocl, true);
    getSocialButtonsView(ctx, ocl, vg, true);
    getTwitterView(ctx, ocl, vg, false);
    getMightAlsoLike(ctx, ocl, vg, false);
    getRawJsonView(ctx, vg);
    // With a null vg, every section is built but none is attached, and null is returned.
    if (vg != null) {
      vg.setBackgroundColor(Color.WHITE);
    }
    return vg;
  }

  /**
   * Adds a built section (and a rule under it) to vg; a null section adds nothing.
   */
  protected View addSection(Context ctx, ViewGroup vg, View section, boolean addRules) {
    // The section is returned even when it is not added, so callers with a null vg still receive
    // it.
    if (vg != null && section != null) {
      vg.addView(section);
      if (addRules) {
        vg.addView(getHorizontalRule(ctx));
      }
    }
    return section;
  }

  protected View getHorizontalRule(Context ctx) {
    View rule = new View(ctx);
    // The rule is full width and 1dp tall, converted to pixels for the screen density.
    rule.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UI.convertDpToPixel(ctx, 1)));
    rule.setBackgroundColor(Color.LTGRAY);
    return rule;
  }

  private static void setTextOrHide(View textView, CharSequence text) {
    ((TextView) textView).setText(text);
    // A null or empty text hides the view, so an absent subtitle leaves no blank line.
    textView.setVisibility(Strings.isEmpty(text == null ? null : text.toString()) ? View.GONE : View.VISIBLE);
  }

  private static void setClick(View view, Runnable runnable, OnClickListener ocl) {
    // The tag carries the action and ocl is the shared listener, so one listener serves every
    // clickable view on the screen.
    view.setTag(runnable);
    view.setOnClickListener(ocl);
  }

  protected boolean shouldShowFavoriteStar() {
    return Favorites.canNodeBeMarkedAsFavorite(this);
  }

  /**
   * The image pager (a tap opens the full gallery) with the favourite star over it.
   */
  protected View getDetailViewHeader(Context ctx, ViewGroup vg, OnClickListener ocl, boolean addRules) {
    ArrayList<String> images = getImages();
    boolean showStar = shouldShowFavoriteStar();
    // With neither images nor a star there is no header and therefore no rule.
    if (images.isEmpty() && !showStar) {
      return null;
    }
    ViewGroup header = (ViewGroup) View.inflate(ctx, R.layout.node_base_detail_header, null);
    if (images.isEmpty()) {
      header.findViewById(R.id.node_base_detail_gallery).setVisibility(View.GONE);
    } else {
      GalleryFragment.setupGallery(ctx, header, this, true, false, false, images.size() > 1, false);
    }
    ViewGroup starFrame = (ViewGroup) header.findViewById(R.id.favoriteframelayout);
    if (showStar) {
      Favorites.setupFavoriteButton(ctx, this, starFrame, ocl);
    } else {
      // The star frame is hidden rather than removed.
      starFrame.setVisibility(View.GONE);
    }
    return addSection(ctx, vg, header, addRules);
  }

  /**
   * Title, subtitle and, for nodes with a location, the distance row BaseFragment.updateDistances
   * keeps current.
   */
  protected View getTitleHeader(Context ctx, ViewGroup vg, OnClickListener ocl, boolean addRules) {
    ViewGroup header = (ViewGroup) View.inflate(ctx, R.layout.node_base_title_header, null);
    setTextOrHide(header.findViewById(R.id.node_base_title), getValue(NODE_KEY.TITLE));
    setTextOrHide(header.findViewById(R.id.node_base_subtitle), getValue(NODE_KEY.NODE_SUBTITLE));
    View distanceWrapper = header.findViewById(R.id.node_base_distance_wrapper);
    // Without coordinates the distance row is removed from the header. With coordinates but no
    // user fix it stays as the layout declares it.
    if (!hasLocation()) {
      header.removeView(distanceWrapper);
    } else if (TriggeringService.getLastKnownUserLocation() != null) {
      ((TextView) distanceWrapper.findViewById(R.id.node_base_distance_text)).setText(TriggeringService.getDistanceInUserFriendlyString(ctx, this));
      distanceWrapper.setVisibility(View.VISIBLE);
    }
    return addSection(ctx, vg, header, addRules);
  }

  /**
   * A row of buttons, one for each runnable that isn't null; null when there is none.
   */
  private ViewGroup getButtonRow(Context ctx, OnClickListener ocl, int[] labels, Runnable[] runnables) {
    LinearLayout row = UI.getLinearLayoutHorizontal(ctx, 0);
    for (int i = 0; i < labels.length; i++) {
      // labels and runnables are parallel arrays indexed together. A null runnable leaves out that
      // button.
      if (runnables[i] != null) {
        Button button = new Button(ctx);
        button.setText(labels[i]);
        // Zero width with weight 1 makes the buttons share the row equally.
        button.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        setClick(button, runnables[i], ocl);
        row.addView(button);
      }
    }
    // Returning null for an empty row keeps addSection from adding an empty row and a rule.
    return row.getChildCount() == 0 ? null : row;
  }

  protected View getSmallActionButtons(Context ctx, ViewGroup vg, OnClickListener ocl, boolean addRules) {
    String address = getValue(NODE_KEY.ADDRESS);
    // Directions prefer "lat,lng" over the address. When both are empty, route is empty and the
    // directions button is left out.
    String route = hasLocation() ? getValue(NODE_KEY.LATITUDE) + "," + getValue(NODE_KEY.LONGITUDE) : address;
    int[] labels = {R.string.node_base_action_call, R.string.node_base_action_email, R.string.node_base_action_web,
        R.string.node_base_action_directions, R.string.add_to_calendar_menu, R.string.share};
    // Directions and calendar are nulled here when they do not apply. Whether the other calls
    // return null is decided inside Intents.
    Runnable[] runnables = {Intents.getCallPhoneRunnable(ctx, this, false), Intents.getEmailRunnable(ctx, this, false),
        Intents.openUrlRunnable(ctx, this, false),
        Strings.isEmpty(route) ? null : Intents.showMapRunnable(ctx, this, route, false),
        isOccurrable() ? Intents.getAddToCalendarRunnable(ctx, this) : null,
        Intents.getShareNodeRunnable(ctx, this, false)};
    return addSection(ctx, vg, getButtonRow(ctx, ocl, labels, runnables), addRules);
  }

  protected View getTimeView(Context ctx, ViewGroup vg, boolean addRules) {
    // Without a start time there is nothing to format.
    if (!isOccurrable()) {
      return null;
    }
    String time = Dates.getUserFriendlyStartAndEndForDetailView(ctx, this);
    // A start that formats to empty text also drops the section.
    if (Strings.isEmpty(time)) {
      return null;
    }
    return addSection(ctx, vg, getTitleDataView(ctx, ctx.getString(R.string.node_base_time), time, false, null, null, null), addRules);
  }

  /**
   * A static map of the location (or the address); a tap opens the in-app map, or routes to an
   * address that has no coordinates.
   */
  protected View getStaticMapView(Context ctx, ViewGroup vg, OnClickListener ocl, boolean addRules) {
    String address = getValue(NODE_KEY.ADDRESS);
    if (!hasLocation() && Strings.isEmpty(address)) {
      return null;
    }
    // Coordinates go into the URL as they are, while a free-text address is URL-encoded.
    String center = hasLocation() ? getValue(NODE_KEY.LATITUDE) + "," + getValue(NODE_KEY.LONGITUDE) : Uri.encode(address);
    // Width is capped at 640 and the height is a third of it by integer division. For example, 900
    // available pixels give 640x213, and 480 give 480x160.
    int width = Math.min(640, UI.getScreenWidthWithPadding(ctx, 2));
    // A missing API key in preferences yields an empty key parameter.
    String url = "http://maps.googleapis.com/maps/api/staticmap?key=" + Prefs.getString(ConfigDumpService.CMS_CONFIG.GOOGLE_MAPS_API_KEY.backendName(), "")
        + "&zoom=14&markers=color:blue|" + center + "&center=" + center + "&size=" + width + "x" + (width / 3);
    ViewGroup map = (ViewGroup) View.inflate(ctx, R.layout.node_base_static_map, null);
    Images.loadCmsImage(ctx, (ImageView) map.findViewById(R.id.node_base_static_map_image), url, true);
    setTextOrHide(map.findViewById(R.id.node_base_static_map_address), address);
    // Passing a null address when coordinates exist opens the in-app map. Otherwise the address is
    // routed to.
    setClick(map, Intents.showMapRunnable(ctx, this, hasLocation() ? null : address, false), ocl);
    return addSection(ctx, vg, map, addRules);
  }

  protected View getBodyView(Context ctx, ViewGroup vg, boolean addRules) {
    String body = getValue(NODE_KEY.BODY);
    if (Strings.isEmpty(body)) {
      return null;
    }
    TextView tv = new TextView(ctx);
    int padding = UI.convertDpToPixel(ctx, 15);
    tv.setPadding(padding, padding, padding, padding);
    // BODY is HTML, and LinkMovementMethod makes its links tappable inside the TextView.
    tv.setText(Html.fromHtml(body));
    tv.setMovementMethod(LinkMovementMethod.getInstance());
    return addSection(ctx, vg, tv, addRules);
  }

  protected View getPriceView(Context ctx, ViewGroup vg, boolean addRules) {
    String price = getValue(NODE_KEY.PRICE);
    if (Strings.isEmpty(price)) {
      return null;
    }
    return addSection(ctx, vg, getTitleDataView(ctx, ctx.getString(R.string.node_base_price), price, false, null, null, null), addRules);
  }

  /**
   * One row per day, starting today; OPENING_HOURS is a JSON object keyed by Dates' day keys.
   */
  protected View getOpeningHoursView(Context ctx, ViewGroup vg, boolean addRules) {
    // The flag is checked before parsing. A missing or malformed OPENING_HOURS value drops the
    // section silently.
    if (!isTrue(getValue(NODE_KEY.HAS_OPENING_HOURS))) {
      return null;
    }
    JSONObject hours;
    try {
      hours = new JSONObject(getValue(NODE_KEY.OPENING_HOURS, ""));
    } catch (JSONException e) {
      return null;
    }
    LinearLayout section = UI.getLinearLayoutVertical(ctx);
    section.addView(getTitleDataView(ctx, ctx.getString(R.string.node_base_opening_hours), null, false, null, null, null));
    String[] dayKeys = Dates.getDaysOfWeekKeyArray();
    Calendar calendar = Calendar.getInstance();
    // The offset can be negative. Where the week starts on Monday (2), a Sunday (1) gives -1,
    // which is why the index below adds 7. For example, today -1 with i 0 picks key 6.
    int today = calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek();
    for (int i = 0; i < 7; i++) {
      String value = hours.optString(dayKeys[(today + i + 7) % 7]);
      // optString gives "" for absent days, so days without hours get no row.
      if (Strings.isNotEmpty(value)) {
        section.addView(getTitleDataView(ctx, Dates.getWeekDaysStartingToday(ctx, i), value, false, null, null, null));
      }
    }
    return addSection(ctx, vg, section, addRules);
  }

  protected View getAudioView(Context ctx, ViewGroup vg, OnClickListener ocl, boolean addRules) {
    if (Strings.isEmpty(getValue(NODE_KEY.AUDIO))) {
      return null;
    }
    // A clickable row with only a label; the runnable plays the audio.
    return addSection(ctx, vg, getTitleDataView(ctx, ctx.getString(R.string.node_base_audio), null, true, ocl, Intents.getPlayAudioRunnable(ctx, this), null), addRules);
  }

  protected View getVideoView(Context ctx, ViewGroup vg, OnClickListener ocl, boolean addRules) {
    if (Strings.isEmpty(getValue(NODE_KEY.VIDEO))) {
      return null;
    }
    return addSection(ctx, vg, getTitleDataView(ctx, ctx.getString(R.string.node_base_video), null, true, ocl, Intents.getPlayVideoRunnable(ctx, this), null), addRules);
  }

  protected View getSocialButtonsView(Context ctx, OnClickListener ocl, ViewGroup vg, boolean addRules) {
    int[] labels = {R.string.node_base_facebook, R.string.node_base_instagram, R.string.node_base_yelp, R.string.node_base_twitter};
    Runnable[] runnables = {Intents.getOpenInFacebookRunnable(ctx, this, false), Intents.getOpenInInstagramRunnable(ctx, this, false),
        Intents.getOpenInYelpRunnable(ctx, this, false),
        Strings.isEmpty(getValue(NODE_KEY.TWITTER_ID)) ? null : Intents.getOpenInTwitterRunnable(ctx, this, false)};
    return addSection(ctx, vg, getButtonRow(ctx, ocl, labels, runnables), addRules);
  }

  /**
   * A row that opens the node's twitter feed in the app.
   */
  protected View getTwitterView(final Context ctx, OnClickListener ocl, ViewGroup vg, boolean addRules) {
    final String twitterId = getValue(NODE_KEY.TWITTER_ID);
    if (Strings.isEmpty(twitterId)) {
      return null;
    }
    Runnable openFeed = new Runnable() {
      @Override
      public void run() {
        // The title and nid are read when the row is tapped, while twitterId was captured when the
        // view was built.
        BaseActivity.startWithNode(ctx, new HelperNodes.TwitterFeedNode(getValue(NODE_KEY.TITLE), getValue(NODE_KEY.NODE_ID), twitterId), false);
      }
    };
    return addSection(ctx, vg, getTitleDataView(ctx, ctx.getString(R.string.node_base_twitter_feed), twitterId, true, ocl, openFeed, null), addRules);
  }

  /**
   * The RELATIONSHIPS nodes found in the cache (views are built on the UI thread, which may not
   * read the database).
   */
  protected View getMightAlsoLike(Context ctx, OnClickListener ocl, ViewGroup vg, boolean addRules) {
    LinearLayout section = UI.getLinearLayoutVertical(ctx);
    section.addView(getTitleDataView(ctx, ctx.getString(R.string.node_base_might_also_like), null, false, null, null, null));
    // Only the first cached node for each nid is listed. Nids missing from the cache are skipped.
    for (String nid : getValue(NODE_KEY.RELATIONSHIPS, "").split(NID_SEPARATOR)) {
      ArrayList<Node> nodes = NodeCache.getNodesUsingNid(nid.trim());
      if (nodes.size() > 0) {
        section.addView(getTitleDataView(ctx, "", nodes.get(0).getValue(NODE_KEY.TITLE), true, ocl, nodes.get(0).doWhenSelected(ctx), null));
      }
    }
    // The heading is child 0, so with no related nodes the count is 1 and nothing is added.
    return addSection(ctx, vg, section.getChildCount() > 1 ? section : null, addRules);
  }

  /**
   * All of the node's values, in dev mode only.
   */
  protected View getRawJsonView(Context ctx, ViewGroup vg) {
    // Shown only when the dev-mode preference is on.
    if (!Prefs.getBoolean(Prefs.KEYS.ENABLE_DEV_MODE)) {
      return null;
    }
    TextView tv = new TextView(ctx);
    try {
      // Indented by 2 spaces. If JSONObject cannot render the map, the map's own toString is shown
      // instead.
      tv.setText(new JSONObject(getAllData()).toString(2));
    } catch (JSONException e) {
      tv.setText(nodeData.toString());
    }
    // Selectable so the values can be copied.
    tv.setTextIsSelectable(true);
    // This section never gets a rule under it.
    return addSection(ctx, vg, tv, false);
  }

  /**
   * A label and a value in the single-item layout; a clickable row carries onClick in its tag and
   * gets ocl.
   */
  protected View getTitleDataView(Context ctx, String title, String data, boolean clickable, OnClickListener ocl, Runnable onClick, Integer iconRes) {
    View row = View.inflate(ctx, R.layout.node_base_single_item, null);
    TextView titleView = (TextView) row.findViewById(R.id.title);
    // Headings pass null data, which hides the value view. The might-also-like rows pass "" as
    // title, which hides the label.
    setTextOrHide(titleView, title);
    setTextOrHide(row.findViewById(R.id.time), data);
    if (iconRes != null) {
      // The icon sits to the left of the title.
      titleView.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
    }
    if (clickable) {
      // Only clickable rows get the tag, the listener and the click animation.
      setClick(row, onClick, ocl);
      UI.setClickableAnimation(ctx, row);
    }
    return row;
  }
}
