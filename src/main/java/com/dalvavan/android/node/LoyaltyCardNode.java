/*
 * Records loyalty stamps and rewards in two SQLite tables and builds the card's detail screen from
 * them. processNewStamp maps a scanned code to a location node, runs its checks in a fixed order,
 * inserts a stamp row and, when the current card fills up, a reward row, then returns a map
 * holding a result code and, on success, the location, the stamp count and whether a reward was
 * won. The detail view reads the same tables for the stamp boxes, the progress text and the reward
 * sections. Redeeming a reward updates its row and rebuilds both reward sections in place.
 */
package com.dalvavan.android.node;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.location.Location;
import android.text.format.DateUtils;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvavan.android.R;
import com.dalvavan.android.database.BarzDbAdapter;
import com.dalvavan.android.node.NodeKeys.NODE_KEY;
import com.dalvavan.android.service.TriggeringService;
import com.dalvavan.android.util.Dates;
import com.dalvavan.android.util.DialogManager;
import com.dalvavan.android.util.Images;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.UI.UI;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A loyalty card: scanning a location's QR code stamps it, and a full card earns a reward. Stamps
 * and rewards are kept in the DB tables below.
 */
public class LoyaltyCardNode extends Node {

  /**
   * Keys of the map processNewStamp returns; only KEY_RESULT is set on every path, and the other
   * three only on STAMPED.
   */
  public static final String KEY_RESULT = "hc_hash_key_res";
  public static final String KEY_LOCATION_NODE = "hc_hash_key_location_node";
  public static final String KEY_STAMPS = "hc_hash_key_stamps";
  public static final String KEY_WON_REWARD = "lc_hash_key_won_reward";

  /** processNewStamp results, one dialog each in LoyaltyCardFragment. */
  public static final int STAMPED = 0;
  public static final int ERROR = 1;
  public static final int INVALID_LOCATION = 2;
  public static final int CODE_FOR_ANOTHER_CARD = 3;
  public static final int NO_GPS_FIX = 4;
  public static final int NOT_AT_LOCATION = 5;
  public static final int STAMPING_DISABLED = 6;
  public static final int TOO_FREQUENT = 7;

  public LoyaltyCardNode(Cursor c) {
    super(c);
  }

  public LoyaltyCardNode(String json) {
    super(json);
  }

  public LoyaltyCardNode(HashMap<String, Object> ns) {
    super(ns);
  }

  /**
   * The loyalty tables: one row per stamp (card, location, time) and one per earned reward, with
   * its redemption time once redeemed.
   */
  public static class DB {
    static final String STAMPS_TABLE = "loyalty_stamps";
    static final String REWARDS_TABLE = "loyalty_rewards";

    /**
     * Returns two CREATE statements joined by the caller's delimiter, so the caller can split and
     * run them one at a time.
     */
    public static String getCreateTableSQL(String delimiter) {
      return "CREATE TABLE " + STAMPS_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, card_nid INTEGER, location_nid INTEGER, stamped_at INTEGER)"
          + delimiter + "CREATE TABLE " + REWARDS_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, card_nid INTEGER, earned_at INTEGER, redeemed_at INTEGER)";
    }

    public static void dropLoyaltyCardTables(SQLiteDatabase db) {
      db.execSQL("DROP TABLE IF EXISTS " + STAMPS_TABLE);
      db.execSQL("DROP TABLE IF EXISTS " + REWARDS_TABLE);
    }

    /**
     * Empties both tables but keeps them.
     */
    public static String[] getClearTableSQL() {
      return new String[]{"DELETE FROM " + STAMPS_TABLE, "DELETE FROM " + REWARDS_TABLE};
    }
  }

  /**
   * Returns the first column of the first row, or 0 when the query returns no row.
   */
  private static int queryInt(Context ctx, String sql, String[] args, boolean allowUiThread) {
    Cursor c = BarzDbAdapter.runSqlForResult(ctx, sql, args, allowUiThread);
    int result = c.moveToFirst() ? c.getInt(0) : 0;
    c.close();
    return result;
  }

  /**
   * A missing or non-numeric REQUIRED_STAMPS gives 0, which makes getEarnedStamps return the raw
   * total and means no stamp count can equal it, so no reward is ever recorded.
   */
  private int getRequiredStamps() {
    try {
      return Integer.parseInt(getValue(NODE_KEY.REQUIRED_STAMPS, "0"));
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  /**
   * Stamps on the current card: a full card stays full until the next stamp starts a new one.
   */
  private int getEarnedStamps(Context ctx, boolean allowUiThread) {
    int total = queryInt(ctx, "SELECT COUNT(*) FROM " + DB.STAMPS_TABLE + " WHERE card_nid = ?",
        new String[]{String.valueOf(getNodeId())}, allowUiThread);
    int required = getRequiredStamps();
    // With 5 required: total 0 gives 0, total 5 gives (4 % 5) + 1 = 5 (the full card still shows),
    // and total 6 gives (5 % 5) + 1 = 1, the first stamp of the next card.
    return total == 0 || required <= 0 ? total : (total - 1) % required + 1;
  }

  private static long getPeriodMs(String per) {
    // String.valueOf turns null into "null", which lands in the default, so a missing
    // FREQUENCY_PER gives 0.
    switch (String.valueOf(per).toLowerCase()) {
      case "hour": return DateUtils.HOUR_IN_MILLIS;
      case "day": return DateUtils.DAY_IN_MILLIS;
      case "week": return DateUtils.WEEK_IN_MILLIS;
      // Months and years are fixed lengths here (30 and 365 days), not calendar ones.
      case "month": return 30 * DateUtils.DAY_IN_MILLIS;
      case "year": return 365 * DateUtils.DAY_IN_MILLIS;
      // A period of 0 turns the frequency limit off in processNewStamp.
      default: return 0;
    }
  }

  /**
   * Looks up the scanned code in LOYALTY_CODES (code to location nid), checks the card, the user's
   * position and the stamp frequency, then records the stamp. Runs off the UI thread.
   */
  public HashMap<String, Object> processNewStamp(Context ctx, String qrString) {
    HashMap<String, Object> result = new HashMap<>();
    // Stays ERROR if anything below throws, for example a malformed LOYALTY_CODES JSON or a
    // non-numeric FREQUENCY.
    int code = ERROR;
    try {
      String qr = qrString.trim();
      // optString gives "" for a code this card doesn't list, which the locationNid.isEmpty()
      // branch below relies on.
      String locationNid = new JSONObject(getValue(NODE_KEY.LOYALTY_CODES, "{}")).optString(qr);
      ArrayList<Node> locations = NodeCache.getNodesUsingNid(locationNid);
      // The DB is asked only when the cache has nothing and the nid is all digits.
      if (locations.isEmpty() && locationNid.matches("\\d+")) {
        locations = BarzDbAdapter.getNodeUsingNodeId(ctx, locationNid);
      }
      Location userLocation = TriggeringService.getLastKnownUserLocation();
      // The checks run in this order and the first that applies decides the code, so an occurring
      // card outside its time reports STAMPING_DISABLED even for a wrong code.
      if (isOccurrable() && !Dates.isHappeningNow(this)) {
        code = STAMPING_DISABLED;
      } else if (locationNid.isEmpty()) {
        // A code this card doesn't know is looked up among the other cards, so the user hears it
        // belongs elsewhere rather than that it is invalid.
        code = isCodeOfAnotherCard(ctx, qr) ? CODE_FOR_ANOTHER_CARD : INVALID_LOCATION;
      } else if (locations.isEmpty()) {
        code = INVALID_LOCATION;
      } else if (userLocation == null) {
        code = NO_GPS_FIX;
      } else {
        Node location = locations.get(0);
        location.calculateAndReturnDistanceFromUser();
        int frequency = Integer.parseInt(getValue(NODE_KEY.FREQUENCY, "0"));
        long period = getPeriodMs(getValue(NODE_KEY.FREQUENCY_PER));
        // The frequency window ends now: with FREQUENCY 2 and "day", two stamps from this location
        // within the last 24 hours give TOO_FREQUENT.
        long since = System.currentTimeMillis() - period;
        String stampsHere = "SELECT COUNT(*) FROM " + DB.STAMPS_TABLE + " WHERE card_nid = ? AND location_nid = ? AND stamped_at > ?";
        String[] stampsHereArgs = {String.valueOf(getNodeId()), String.valueOf(location.getNodeId()), String.valueOf(since)};
        if (!TriggeringService.triggersAt(location, userLocation)) {
          code = NOT_AT_LOCATION;
        } else if (frequency > 0 && period > 0 && queryInt(ctx, stampsHere, stampsHereArgs, false) >= frequency) {
          code = TOO_FREQUENT;
        } else {
          // One timestamp serves the stamp row and the reward row, so a reward's earned_at equals
          // the stamp that filled the card.
          long now = System.currentTimeMillis();
          BarzDbAdapter.runSql(ctx, "INSERT INTO " + DB.STAMPS_TABLE + " (card_nid, location_nid, stamped_at) VALUES (?, ?, ?)",
              new Object[]{getNodeId(), location.getNodeId(), now});
          // Counted after the insert, so the new stamp is included; a count equal to the required
          // number means this stamp filled the card.
          int stamps = getEarnedStamps(ctx, false);
          boolean wonReward = stamps == getRequiredStamps();
          if (wonReward) {
            BarzDbAdapter.runSql(ctx, "INSERT INTO " + DB.REWARDS_TABLE + " (card_nid, earned_at) VALUES (?, ?)", new Object[]{getNodeId(), now});
          }
          result.put(KEY_LOCATION_NODE, location);
          result.put(KEY_STAMPS, stamps);
          result.put(KEY_WON_REWARD, wonReward);
          code = STAMPED;
        }
      }
    } catch (Exception e) {
      L.p("Could not process loyalty card scan: " + e);
      code = ERROR;
    }
    result.put(KEY_RESULT, code);
    return result;
  }

  private boolean isCodeOfAnotherCard(Context ctx, String qr) throws Exception {
    // The search uses the JSON-quoted code to find candidates of the same type; each is re-parsed
    // so only an exact key in another card's LOYALTY_CODES counts, and this card is skipped.
    for (Node card : BarzDbAdapter.searchForNodes(ctx, false, NODE_KEY.LOYALTY_CODES, JSONObject.quote(qr), NODE_KEY.TYPE, getValue(NODE_KEY.TYPE), null)) {
      if (card.getNodeId() != getNodeId() && new JSONObject(card.getValue(NODE_KEY.LOYALTY_CODES, "{}")).has(qr)) {
        return true;
      }
    }
    return false;
  }

  /**
   * REQUIRED_STAMPS boxes: the earned ones in the app colour with STAMP_IMAGE, the rest grey with
   * STAMP_IMAGE_MISSING.
   */
  public void populateEarnedStamps(Context ctx, LinearLayout stampsContainer) {
    stampsContainer.removeAllViews();
    // allowUiThread is true here because the detail view is built on the UI thread, unlike
    // processNewStamp.
    int earned = getEarnedStamps(ctx, true);
    int size = UI.convertDpToPixel(ctx, 40);
    int margin = UI.convertDpToPixel(ctx, 4);
    for (int i = 0; i < getRequiredStamps(); i++) {
      ImageView stamp = new ImageView(ctx);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
      params.setMargins(margin, margin, margin, margin);
      stamp.setLayoutParams(params);
      // Boxes below the earned count are filled, so with 3 earned of 5 the first three get the app
      // colour and the last two grey.
      stamp.setBackgroundColor(i < earned ? UI.getMainAppColor() : Color.LTGRAY);
      Images.loadCmsImage(ctx, stamp, getValue(i < earned ? NODE_KEY.STAMP_IMAGE : NODE_KEY.STAMP_IMAGE_MISSING), true);
      stampsContainer.addView(stamp);
    }
  }

  public void populateProgressText(Context ctx, TextView progress) {
    progress.setText(ctx.getString(R.string.loyalty_card_progress, getEarnedStamps(ctx, true), getRequiredStamps()));
  }

  public View getAvailableRewardsView(Context ctx, ViewGroup vg, View.OnClickListener ocl, boolean addRules) {
    return getRewardsView(ctx, vg, ocl, addRules, false);
  }

  public View getAlreadyRedeemedRewardsView(Context ctx, ViewGroup vg, View.OnClickListener ocl, boolean addRules) {
    return getRewardsView(ctx, vg, ocl, addRules, true);
  }

  /**
   * Fills the section with this id in vg, adding it the first time, so a refresh after a stamp
   * or a redemption replaces its rows. It is hidden while there is no reward; an available
   * reward is redeemed on tap, after a confirmation.
   */
  private View getRewardsView(final Context ctx, final ViewGroup vg, final View.OnClickListener ocl, final boolean addRules, boolean redeemed) {
    int sectionId = redeemed ? R.id.loyalty_card_redeemed_rewards : R.id.loyalty_card_available_rewards;
    // Reusing the section found by id lets a refresh replace its rows instead of adding a second
    // section.
    LinearLayout section = vg == null ? null : (LinearLayout) vg.findViewById(sectionId);
    if (section == null) {
      section = UI.getLinearLayoutVertical(ctx);
      section.setId(sectionId);
      addSection(ctx, vg, section, false);
    }
    section.removeAllViews();
    section.addView(getTitleDataView(ctx, ctx.getString(redeemed ? R.string.loyalty_card_redeemed_rewards : R.string.loyalty_card_available_rewards), null, false, null, null, null));
    // The IS NULL / IS NOT NULL test splits rewards into available and redeemed, oldest earned
    // first.
    Cursor c = BarzDbAdapter.runSqlForResult(ctx, "SELECT _id, redeemed_at FROM " + DB.REWARDS_TABLE + " WHERE card_nid = ?"
        + " AND redeemed_at IS " + (redeemed ? "NOT NULL" : "NULL") + " ORDER BY earned_at", new String[]{String.valueOf(getNodeId())}, true);
    while (c.moveToNext()) {
      // Final copy so the redeem Runnable built in this iteration updates this row's reward.
      final int rewardId = c.getInt(0);
      Runnable redeem = new Runnable() {
        @Override
        public void run() {
          DialogManager.showTwoOptionDialog(ctx, getValue(NODE_KEY.REWARD_DESCRIPTION), ctx.getString(R.string.loyalty_card_redeem_confirm), true,
              ctx.getString(android.R.string.ok), ctx.getString(android.R.string.cancel), new Runnable() {
                @Override
                public void run() {
                  BarzDbAdapter.runSql(ctx, "UPDATE " + DB.REWARDS_TABLE + " SET redeemed_at = ? WHERE _id = ?",
                      new Object[]{System.currentTimeMillis(), rewardId});
                  // Both sections are rebuilt so the redeemed reward leaves the available list and
                  // shows in the redeemed one.
                  getAvailableRewardsView(ctx, vg, ocl, addRules);
                  getAlreadyRedeemedRewardsView(ctx, vg, ocl, addRules);
                }
              }, null, true);
        }
      };
      // Redeemed rows show their redemption date and can't be tapped; available rows carry the
      // redeem Runnable and the instructions.
      section.addView(redeemed
          ? getTitleDataView(ctx, getValue(NODE_KEY.REWARD_DESCRIPTION), Dates.getDateFromTimestamp(c.getLong(1)), false, null, null, null)
          : getTitleDataView(ctx, getValue(NODE_KEY.REWARD_DESCRIPTION), getValue(NODE_KEY.REDEMPTION_INSTRUCTIONS), true, ocl, redeem, null));
    }
    c.close();
    if (addRules) {
      section.addView(getHorizontalRule(ctx));
    }
    // The title row, plus the rule when addRules is set, are always present, so only a count above
    // those means at least one reward row.
    boolean hasRewards = section.getChildCount() > (addRules ? 2 : 1);
    section.setVisibility(hasRewards ? View.VISIBLE : View.GONE);
    return hasRewards ? section : null;
  }

  /**
   * The stamp button, the stamps and the progress, then the rewards.
   */
  @Override
  public View getDetailView(Context ctx, Fragment frag, ViewGroup vg, View.OnClickListener ocl) {
    // The order of these calls is the order of the sections on screen, since each adds to vg.
    getDetailViewHeader(ctx, vg, ocl, true);
    getTitleHeader(ctx, vg, ocl, true);
    View card = addSection(ctx, vg, View.inflate(ctx, R.layout.node_loyalty_card, null), true);
    populateEarnedStamps(ctx, (LinearLayout) card.findViewById(R.id.loyalty_card_stamps));
    populateProgressText(ctx, (TextView) card.findViewById(R.id.loyalty_card_stamp_progress));
    getAvailableRewardsView(ctx, vg, ocl, true);
    getAlreadyRedeemedRewardsView(ctx, vg, ocl, true);
    getTimeView(ctx, vg, true);
    getBodyView(ctx, vg, true);
    getRawJsonView(ctx, vg);
    if (vg != null) {
      vg.setBackgroundColor(Color.WHITE);
    }
    return vg;
  }
}
