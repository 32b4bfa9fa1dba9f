/*
 * Tests how CMS maps become Node subclasses and how nodes are saved, cached, listed, shown and
 * split. The static helpers are shared with LoyaltyCardNodeTest. fromCms parses single-quoted JSON
 * into Gson maps and node() builds one node from them. inBackground runs database work on another
 * thread and waits for it. texts and findByText walk a view tree depth-first.
 */
package com.dalvavan.android.node;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvavan.android.database.BarzDbAdapter;
import com.dalvavan.android.node.NodeKeys.NODE_KEY;
import com.dalvavan.android.service.DataFetchService;
import com.dalvavan.android.util.Reflection;
import com.dalvavan.android.util.webforms.FormElement;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NodeTest {

  /**
   * A location at 45.5, -73.5 with nid 12 and a phone containing a dash and a space.
   * LoyaltyCardNodeTest caches it as its card's location.
   */
  static final String LOCATION = "{'nid':'12','type':'location','title':'Harbour Cafe','body':'<p>Fresh coffee by the water.</p>',"
      + "'phone':'555-12 34','email':'cafe@example.com','latitude':'45.5','longitude':'-73.5','trigger_radius':'100'}";

  private Application app;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    NodeCache.clear();
    BarzDbAdapter.clear(app);
  }

  /** The app reads the database off the main thread only (UI.warnIfOnUiThread). */
  static <T> T inBackground(Callable<T> job) throws Exception {
    // get() blocks until the job ends and rethrows a failure wrapped in ExecutionException.
    return Executors.newSingleThreadExecutor().submit(job).get();
  }

  /** CMS nodes as Api hands them over: Gson maps, numbers as Double, objects as maps. */
  static ArrayList<HashMap<String, Object>> fromCms(String... json) {
    // The strings are joined with commas inside brackets, so one call parses several nodes as one
    // array, in order.
    return new Gson().fromJson("[" + String.join(",", json) + "]", new TypeToken<ArrayList<HashMap<String, Object>>>() { }.getType());
  }

  static Node node(String json) {
    // The same map is passed as both arguments of getNode.
    HashMap<String, Object> map = fromCms(json).get(0);
    return Reflection.getNode(map, map);
  }

  /**
   * Collects the trimmed texts of visible TextViews, parents before children. Only each view's own
   * visibility is checked, so the children of a hidden ViewGroup are still visited.
   */
  static ArrayList<String> texts(View view) {
    ArrayList<String> texts = new ArrayList<>();
    if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
      texts.add(((TextView) view).getText().toString().trim());
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
      }
    }
    return texts;
  }

  /**
   * Matches the untrimmed text exactly, whatever the visibility, and returns the first match
   * depth-first, or null.
   */
  static View findByText(View view, String text) {
    if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
      return view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = findByText(((ViewGroup) view).getChildAt(i), text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  @Test
  public void cmsDataPicksTheNodeClassByTypeAndKeepsItsValues() throws Exception {
    ArrayList<HashMap<String, Object>> maps = fromCms(LOCATION,
        "{'nid':'13','type':'webform','webform_fields':[{'type':'textfield','form_key':'name','required':'1','name':'Name','value':'','weight':'2'},"
            + "{'type':'email','form_key':'mail','required':'0','name':'Mail','value':'','weight':'1'}]}",
        "{'nid':'14','type':'loyalty card','loyalty_codes':{'Q=1':'12'}}",
        "{'nid':15,'type':'voting category','contents':'12|13'}");

    Node location = Reflection.getNode(maps.get(0), maps.get(0));
    assertTrue(location instanceof LocationNode);
    assertEquals("Harbour Cafe", location.getValue(NODE_KEY.TITLE));
    // The nid string '12' reads back as the int 12, and an unsaved node has id -1.
    assertEquals(12, location.getNodeId());
    assertEquals(-1, location.getId());

    WebformNode form = (WebformNode) Reflection.getNode(maps.get(1), maps.get(1));
    ArrayList<FormElement> elements = form.getAllFormElements();
    assertEquals(2, elements.size());
    // Elements are ordered by weight, so mail (1) comes before name (2) against their JSON order.
    assertEquals("mail", elements.get(0).getBackendname());
    assertEquals("name", elements.get(1).getBackendname());
    // Repeated calls return the same element objects.
    assertSame(elements.get(0), form.getAllFormElements().get(0));
    // Nodes travel as Serializable extras and saved state: the elements go with the form.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new ObjectOutputStream(bytes).writeObject(form);
    WebformNode copy = (WebformNode) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    assertEquals("name", copy.getAllFormElements().get(1).getBackendname());
    assertEquals(13, copy.getNodeId());

    Node card = Reflection.getNode(maps.get(2), maps.get(2));
    assertTrue(card instanceof LoyaltyCardNode);
    // The codes object is kept as a JSON string.
    assertEquals("{\"Q=1\":\"12\"}", card.getValue(NODE_KEY.LOYALTY_CODES));

    Node voting = Reflection.getNode(maps.get(3), maps.get(3));
    // 'voting category' maps to a plain Node. Its numeric nid, a Double 15.0 from Gson, reads back
    // as "15".
    assertEquals(Node.class, voting.getClass());
    assertEquals("15", voting.getValue(NODE_KEY.NODE_ID));

    // A map without a type gives a plain node.
    HashMap<String, Object> untyped = fromCms("{'nid':'16','title':'Untyped'}").get(0);
    Node plain = Reflection.getNode(untyped, untyped);
    assertEquals(Node.class, plain.getClass());
    assertEquals("Untyped", plain.getValue(NODE_KEY.TITLE));
  }

  @Test
  public void savedNodeComesBackByNidAndByIdAndItsUpdateReplacesTheRow() throws Exception {
    final Node node = node(LOCATION);
    // _ID -1 makes save() insert and assign a row id.
    node.setValue(NODE_KEY._ID, -1);
    final int id = inBackground(new Callable<Integer>() {
      public Integer call() {
        node.save(app);
        return node.getId();
      }
    });
    assertNotEquals(-1, id);

    Node byId = inBackground(new Callable<Node>() {
      public Node call() {
        return BarzDbAdapter.getNode(app, id);
      }
    });
    assertTrue(byId instanceof LocationNode);
    assertEquals("555-12 34", byId.getValue(NODE_KEY.PHONE));

    // The second save must update the same row: one row for nid 12, the same id, and the new title
    // with & and ' intact.
    node.setValue(NODE_KEY.TITLE, "Harbour Cafe & Bar's");
    ArrayList<Node> byNid = inBackground(new Callable<ArrayList<Node>>() {
      public ArrayList<Node> call() {
        node.save(app);
        return BarzDbAdapter.getNodeUsingNodeId(app, 12);
      }
    });
    assertEquals(1, byNid.size());
    assertEquals(id, byNid.get(0).getId());
    assertEquals("Harbour Cafe & Bar's", byNid.get(0).getValue(NODE_KEY.TITLE));
  }

  @Test
  public void nodeCacheKeepsAndDropsNodesByNid() {
    Node cached = node(LOCATION);
    // The location has row id 7. The event has no _id, and the cache doesn't return it by nid.
    cached.setId(7);
    Node uncached = node("{'nid':'20','type':'event'}");
    NodeCache.saveNode(app, cached);
    NodeCache.saveNode(app, uncached);

    // Both a String nid and an int nid find the node.
    assertSame(cached, NodeCache.getNodesUsingNid("12").get(0));
    assertSame(cached, NodeCache.getNodeUsingId(7));
    assertTrue(NodeCache.getNodesUsingNid(20).isEmpty());

    NodeCache.removeNode(cached);
    assertTrue(NodeCache.getNodesUsingNid(12).isEmpty());
  }

  @Test
  public void categoryContentsGiveTheCachedContentNodesInOrder() {
    for (int nid : new int[]{31, 32, 33}) {
      // Each child gets a row id equal to its nid, so the cache returns it.
      Node child = node("{'nid':'" + nid + "','_id':'" + nid + "','type':'feature','title':'n" + nid + "'}");
      NodeCache.saveNode(app, child);
    }
    // Contents list nids in display order, and 34 is not cached.
    Node category = node("{'nid':'30','type':'category','contents':'33|31|34|32'}");
    assertTrue(category instanceof CategoryNode);

    ArrayList<String> titles = new ArrayList<>();
    for (Node child : category.getAllContentNodes()) {
      titles.add(child.getValue(NODE_KEY.TITLE));
    }
    // The uncached 34 is skipped and the rest keep the contents order, while 34 is still listed
    // for download.
    assertEquals("[n33, n31, n32]", titles.toString());
    assertTrue(category.getAllRelatedNodeNidsToDownload().contains(34));
  }

  @Test
  public void locationDetailViewShowsTitleBodyAndTheActionsItsDataAllows() {
    // Actions in the detail view are expected to carry a Runnable as their tag, and this listener
    // runs it.
    View.OnClickListener runTag = new View.OnClickListener() {
      public void onClick(View v) {
        ((Runnable) v.getTag()).run();
      }
    };
    // A created activity lets the shadow record the dial intent that the call action starts.
    Activity activity = Robolectric.buildActivity(Activity.class).create().get();
    LinearLayout vg = new LinearLayout(activity);
    node(LOCATION).getDetailView(activity, null, vg, runTag);
    ArrayList<String> texts = texts(vg);
    assertTrue(texts.contains("Harbour Cafe"));
    assertTrue(texts.contains("Fresh coffee by the water."));
    assertTrue(texts.contains(app.getString(com.dalvavan.android.R.string.node_base_action_email)));

    findByText(vg, app.getString(com.dalvavan.android.R.string.node_base_action_call)).performClick();
    Intent dial = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    // "555-12 34" is dialed without the dash and the space.
    assertEquals("tel:5551234", dial.getDataString());

    LinearLayout noPhone = new LinearLayout(activity);
    // With no phone there is no call action.
    node("{'nid':'16','type':'location','title':'Quiet Park'}").getDetailView(activity, null, noPhone, runTag);
    assertTrue(texts(noPhone).contains("Quiet Park"));
    assertFalse(texts(noPhone).contains(app.getString(com.dalvavan.android.R.string.node_base_action_call)));
  }

  @Test
  public void occurrencesAreSplitIntoRowsOfTheirOwnAndPastOnesDropped() throws Exception {
    // Three occurrences are separated by '|'. The first lies in the past and the other two lie far
    // ahead; the last has only a start.
    final Node event = node("{'nid':'40','type':'event','title':'Concert','_id':-1,"
        + "'time':'2000-01-01T20:00:00 to 2000-01-01T22:00:00|2090-01-01T20:00:00 to 2090-01-01T22:00:00|2091-06-01T20:00:00'}");
    // The incoming node is not yet an occurrence row.
    assertFalse(event.isOccurrable());
    ArrayList<Node> stored = inBackground(new Callable<ArrayList<Node>>() {
      public ArrayList<Node> call() {
        DataFetchService.processAndSaveIncomingNode(app, event);
        return BarzDbAdapter.getNodeUsingNodeId(app, 40);
      }
    });
    // The past occurrence is dropped, and each kept one gets its own row and id.
    assertEquals(2, stored.size());
    assertNotEquals(stored.get(0).getId(), stored.get(1).getId());
    for (Node occurrence : stored) {
      assertTrue(occurrence instanceof EventNode);
      assertTrue(occurrence.isOccurrable());
      assertTrue(occurrence.getValue(NODE_KEY.ONE_TIME_START).startsWith("209"));
      // Both rows are also in the cache under nid 40.
      assertEquals(2, NodeCache.getNodesUsingNid(40).size());
    }
  }

  @Test
  public void stickyTakesOnlyATruthyValue() {
    // Only "1" counts; "0", "false" and a missing value all give false.
    assertTrue(node("{'type':'event','sticky':'1'}").isSticky());
    assertFalse(node("{'type':'event','sticky':'0'}").isSticky());
    assertFalse(node("{'type':'event','sticky':'false'}").isSticky());
    assertFalse(node("{'type':'event'}").isSticky());
  }
}
