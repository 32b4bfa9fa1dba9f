/*
 * Calls processNewStamp directly on a card whose code CAFE-1 names location nid 12. It walks
 * through each result code, with the user's location set on TriggeringService. A saved second card
 * owns PARK-9, so the card can tell a foreign code from an unknown one. Once the frequency rule is
 * cleared the card fills, and its progress text and reward view are checked.
 */
package com.dalvavan.android.node;

import android.app.Application;
import android.location.Location;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvavan.android.database.BarzDbAdapter;
import com.dalvavan.android.node.NodeKeys.NODE_KEY;
import com.dalvavan.android.service.TriggeringService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.concurrent.Callable;

import static com.dalvavan.android.node.NodeTest.inBackground;
import static com.dalvavan.android.node.NodeTest.node;
import static com.dalvavan.android.node.NodeTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoyaltyCardNodeTest {

  private Application app;

  @Before
  public void setUp() {
    // Clearing the cache and database keeps nodes from other tests from matching the scanned
    // codes.
    app = RuntimeEnvironment.getApplication();
    NodeCache.clear();
    BarzDbAdapter.clear(app);
  }

  @After
  public void tearDown() {
    // The last known location is static, so it is reset for the tests that follow.
    TriggeringService.setLastKnownUserLocation(null);
  }

  /**
   * Runs on a background thread through NodeTest.inBackground. The returned map carries the result
   * code and, on success, the stamp count, the reward flag and the location node.
   */
  private HashMap<String, Object> scan(final LoyaltyCardNode card, final String code) throws Exception {
    return inBackground(new Callable<HashMap<String, Object>>() {
      public HashMap<String, Object> call() {
        return card.processNewStamp(app, code);
      }
    });
  }

  /**
   * Sets the location TriggeringService holds directly, with no location manager involved.
   */
  private static void standAt(double latitude, double longitude) {
    Location location = new Location("test");
    location.setLatitude(latitude);
    location.setLongitude(longitude);
    TriggeringService.setLastKnownUserLocation(location);
  }

  @Test
  public void aScanStampsTheCardOnlyWhereAndAsOftenAsItsRulesAllow() throws Exception {
    final Node cafe = node(NodeTest.LOCATION);
    // With a row id, the cache returns the cafe by nid 12, the value CAFE-1 maps to.
    cafe.setId(12);
    NodeCache.saveNode(app, cafe);
    // _id -1 makes save() insert a new row for this card, which owns PARK-9.
    final Node otherCard = node("{'nid':'17','_id':-1,'type':'loyalty card','loyalty_codes':{'PARK-9':'16'}}");
    inBackground(new Callable<Void>() {
      public Void call() {
        otherCard.save(app);
        return null;
      }
    });
    LoyaltyCardNode card = (LoyaltyCardNode) node("{'nid':'14','type':'loyalty card','required_stamps':'2','frequency':'1',"
        + "'frequency_per':'day','reward_description':'Free coffee','loyalty_codes':{'CAFE-1':'12'}}");

    // No location has been set yet.
    assertEquals(LoyaltyCardNode.NO_GPS_FIX, scan(card, "CAFE-1").get("hc_hash_key_res"));
    standAt(45.6, -73.5);
    // 45.6 is 0.1° of latitude, about 11 km, north of the cafe at 45.5.
    assertEquals(LoyaltyCardNode.NOT_AT_LOCATION, scan(card, "CAFE-1").get("hc_hash_key_res"));
    // Still about 11 km away, yet the answer is about the code: a code owned by another card is
    // reported ahead of distance.
    assertEquals(LoyaltyCardNode.CODE_FOR_ANOTHER_CARD, scan(card, "PARK-9").get("hc_hash_key_res"));
    // A code no card owns gives INVALID_LOCATION.
    assertEquals(LoyaltyCardNode.INVALID_LOCATION, scan(card, "NOPE").get("hc_hash_key_res"));

    // 0.0002° of latitude, about 22 m from the cafe.
    standAt(45.5002, -73.5);
    // The spaces around the code don't stop the match.
    HashMap<String, Object> stamped = scan(card, " CAFE-1 ");
    assertEquals(LoyaltyCardNode.STAMPED, stamped.get("hc_hash_key_res"));
    assertEquals(1, stamped.get("hc_hash_key_stamps"));
    assertEquals(false, stamped.get("lc_hash_key_won_reward"));
    assertEquals(cafe, stamped.get("hc_hash_key_location_node"));
    // With a frequency of 1 per day, a second scan right away is refused.
    assertEquals(LoyaltyCardNode.TOO_FREQUENT, scan(card, "CAFE-1").get("hc_hash_key_res"));

    // An empty frequency lifts the limit, so the next scan gives the second of 2 required stamps
    // and wins the reward.
    card.setValue(NODE_KEY.FREQUENCY, "");
    HashMap<String, Object> completed = scan(card, "CAFE-1");
    assertEquals(2, completed.get("hc_hash_key_stamps"));
    assertEquals(true, completed.get("lc_hash_key_won_reward"));

    TextView progress = new TextView(app);
    card.populateProgressText(app, progress);
    assertEquals("2 of 2 stamps", progress.getText().toString());
    LinearLayout vg = new LinearLayout(app);
    card.getAvailableRewardsView(app, vg, null, true);
    // Building the view twice into the same group still leaves one reward row.
    card.getAvailableRewardsView(app, vg, null, true);
    assertEquals(1, vg.getChildCount());
    assertTrue(texts(vg).contains("Free coffee"));
  }
}
