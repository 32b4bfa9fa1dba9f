package com.dalvavan.android.service;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dalvavan.android.app.BarzApplication;
import com.dalvavan.android.database.BarzDbAdapter;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeCache;
import com.dalvavan.android.node.NodeKeys.NODE_KEY;
import com.dalvavan.android.service.ConfigDumpService.CMS_CONFIG;
import com.dalvavan.android.util.Api;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.PrefsTest;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import stubs.cms.CmsServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's jobs against the CMS stand-in: config download, node fetch, search, update sync and
 * crash reports, each through the app's own services as Android would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class CmsJobsTest {
    private Application app;
    private CmsServer cms;
    /**
     * Holds a copy of each message the callback receives, in arrival order. The Looper recycles a
     * message after dispatch, so copies keep arg1, arg2 and the data readable after idle returns.
     */
    private final List<Message> replies = new ArrayList<>();
    /**
     * Passed to every service start call below; the tests read results only through replies.
     */
    private final Handler.Callback callback = msg -> replies.add(Message.obtain(msg));

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new process: the app's static state starts empty.
        reset(Prefs.class, "mInstance");
        // Cleared so that no interface built for an earlier test's server URL survives into this
        // test.
        reset(Api.class, "mBarzApiInterfaceContent", "mBarzApiInterfaceConfig");
        // Drops the adapter's cached instance, helper and database, as a fresh process would have
        // none.
        reset(BarzDbAdapter.class, "dbAdapter", "mDbHelper", "mDb");
        // Clears the values Prefs holds in memory, so reads in this test come from this test's
        // storage.
        PrefsTest.restart();
        Prefs.initPrefs(app);
        // A node cached by an earlier test would make containsNId pass without any fetch.
        NodeCache.clear();
        cms = new CmsServer(0);
        // What the hidden config screen does with the server URL entered.
        Prefs.setPref(CMS_CONFIG.CONTENT_SERVER, cms.getUrl());
        Prefs.setPref(CMS_CONFIG.CONFIG_SERVER, cms.getUrl());
    }

    @After
    public void tearDown() {
        cms.stop();
    }

    /**
     * Sets each named static field to null, or to 0L for a long field, because Field.set cannot
     * store null in a primitive. The fields must be static and either reference-typed or long.
     */
    private static void reset(Class<?> c, String... fields) throws Exception {
        for (String name : fields) {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, f.getType() == long.class ? (Object) 0L : null);
        }
    }

    /** Runs the service the app asked for, as Android would: off the main thread, then its replies. */
    private void runStartedService() throws Exception {
        // Robolectric only records started services. This takes the intent that the app's start
        // call recorded.
        Intent intent = shadowOf(app).getNextStartedService();
        // The intent's component names the class to build; asSubclass throws if that class does
        // not extend BaseService.
        Class<? extends BaseService> type = Class.forName(intent.getComponent().getClassName()).asSubclass(BaseService.class);
        // create() runs the service's onCreate before onHandleIntent is invoked on it.
        BaseService service = Robolectric.buildService(type, intent).create().get();
        // getDeclaredMethod looks only at the service class itself, so that class must declare
        // onHandleIntent; an inherited one throws NoSuchMethodException.
        Method onHandleIntent = type.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        // Blocks until the call returns. An exception thrown by onHandleIntent comes back wrapped
        // in ExecutionException, which aFetchThatFailsLetsTheNextOneRun catches.
        inBackground(() -> onHandleIntent.invoke(service, intent));
        // Work queued on the main looper runs only here, so the callback sees replies only after
        // this step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> T inBackground(Callable<T> job) throws Exception {
        // get() waits for the job to finish, and rethrows any failure it hit as an
        // ExecutionException.
        return Executors.newSingleThreadExecutor().submit(job).get();
    }

    private ArrayList<Node> dbNodes(int nid) throws Exception {
        return inBackground(() -> BarzDbAdapter.getNodeUsingNodeId(app, nid));
    }

    @Test
    public void configDownloadStoresEachValueWithItsTypeAndMarksTheConfigPresent() throws Exception {
        ConfigDumpService.start(app, callback, 2);
        runStartedService();

        // The download answers once. In these tests every job that succeeds answers with arg1 0.
        assertEquals(1, replies.size());
        assertEquals(0, replies.get(0).arg1);
        // After a restart the asserts read what reached storage, not the values kept in memory.
        PrefsTest.restart();
        assertTrue(Prefs.hasRemoteConfig());
        assertEquals(Integer.valueOf(1), Prefs.getInt(CMS_CONFIG.HOME_NODE_ID));
        // The Integer.MIN_VALUE default makes a missing value fail here instead of matching by
        // chance.
        assertEquals(9, (int) Prefs.getInt(CMS_CONFIG.SIDE_MENU_NODE_ID.backendName(), Integer.MIN_VALUE));
        assertEquals(Long.valueOf(2), Prefs.getLong(CMS_CONFIG.SPLASH_SCREEN_DURATION, 0L));
        assertEquals("#00695C", Prefs.getString(CMS_CONFIG.APP_COLOR.backendName()));
        // With "miles" as the default, reading "km" shows the value came from the server.
        assertEquals("km", Prefs.getString(CMS_CONFIG.DISTANCE_UNIT.backendName(), "miles"));
        assertEquals(1, (int) Prefs.getInt("barzapp_version_android", -1));

        // clearConfig removes the downloaded values and the presence flag, but keeps
        // CONTENT_SERVER, which the test set by hand.
        ConfigDumpService.clearConfig();
        PrefsTest.restart();
        assertFalse(Prefs.hasRemoteConfig());
        assertNull(Prefs.getInt(CMS_CONFIG.HOME_NODE_ID));
        assertEquals(-1, (int) Prefs.getInt("barzapp_version_android", -1));
        assertEquals(cms.getUrl(), Prefs.getString(CMS_CONFIG.CONTENT_SERVER));
    }

    @Test
    public void configComesFromTheConfigServerWhenTheContentServerIsAnother() throws Exception {
        // A server that is started and then stopped gives a URL nothing answers, so only
        // CONFIG_SERVER can supply the config.
        CmsServer gone = new CmsServer(0);
        gone.stop();
        Prefs.setPref(CMS_CONFIG.CONTENT_SERVER, gone.getUrl());
        ConfigDumpService.start(app, callback, 2);
        runStartedService();
        assertEquals(0, replies.get(0).arg1);
        assertEquals(Integer.valueOf(1), Prefs.getInt(CMS_CONFIG.HOME_NODE_ID));
    }

    @Test
    public void fetchingANodeByNidSavesItAndItsRelatedNodes() throws Exception {
        DataFetchService.start(app, callback, null, 10, 0);
        runStartedService();

        assertEquals(0, replies.get(0).arg1);
        // arg2 is also 0 when the fetch succeeds.
        assertEquals(0, replies.get(0).arg2);
        ArrayList<?> result = (ArrayList<?>) replies.get(0).getData().getSerializable("RESULT_NODE");
        assertEquals("Harbour Cafe", ((Node) result.get(0)).getValue(NODE_KEY.TITLE));
        // Fetching nid 10 also stores nodes 11 and 15 in the database, and places all three in
        // NodeCache.
        for (int nid : new int[]{10, 11, 15}) {
            assertEquals("nid " + nid, 1, dbNodes(nid).size());
            assertTrue(NodeCache.containsNId(nid));
        }
        // The node's CMS type string picks its Node subclass; StringsTest shows that loyalty_card
        // maps to LoyaltyCard.
        assertEquals("LoyaltyCardNode", dbNodes(15).get(0).getClass().getSimpleName());

        // An event's past occurrence is dropped; each coming one is saved as its own node.
        DataFetchService.start(app, callback, null, 12, 0);
        runStartedService();
        // replies is not cleared between the two fetches, so index 1 holds the reply to the fetch
        // of nid 12.
        assertEquals(2, ((ArrayList<?>) replies.get(1).getData().getSerializable("RESULT_NODE")).size());
        assertEquals(2, dbNodes(12).size());
    }

    private List<Node> search(String words) throws Exception {
        // Clearing first makes index 0 the reply to this search.
        replies.clear();
        SearchService.start(app, callback, words, 3);
        runStartedService();
        assertEquals(0, replies.get(0).arg1);
        SearchService.SearchResultCategoryNode result =
                (SearchService.SearchResultCategoryNode) replies.get(0).getData().getSerializable("RESULT_NODE");
        return result.getAllContentNodes();
    }

    @Test
    public void searchReturnsTheMatchingNodesAndNoneForNoWordsOrNoMatch() throws Exception {
        List<Node> found = search("museum");
        assertEquals(1, found.size());
        assertEquals(11, found.get(0).getNodeId());
        assertEquals(2, search("harbour coffee").size());
        // An empty query still answers with arg1 0 and an empty list, rather than failing.
        assertEquals(0, search("").size());
        assertEquals(0, search("zeppelin").size());
    }

    private void runUpdateSync() throws Exception {
        // The static lastUpdateMs is zeroed before each run, so back-to-back runs start from the
        // same value.
        reset(UpdatedNodeService.class, "lastUpdateMs");
        UpdatedNodeService.start(app);
        runStartedService();
    }

    @Test
    public void updateSyncReplacesChangedAndDeletesDeletedNodesFromTheSecondRun() throws Exception {
        // An id of -1 fetches by nid alone, storing nodes 11 and 13 locally before any sync runs.
        inBackground(() -> DataFetchService.dataFetchUsingIdOrNid(app, -1, 11));
        inBackground(() -> DataFetchService.dataFetchUsingIdOrNid(app, -1, 13));
        // The first run happens before any change, so only the second run has changes and
        // deletions to apply.
        runUpdateSync();
        cms.changeNode(11, "title", "Port museum");
        cms.deleteNode(13);
        runUpdateSync();

        ArrayList<Node> museum = dbNodes(11);
        assertEquals(1, museum.size());
        assertEquals("Port museum", museum.get(0).getValue(NODE_KEY.TITLE));
        // The cache must also carry the new title; a stale cache entry would show the old one.
        assertEquals("Port museum", NodeCache.getNodesUsingNid(11).get(0).getValue(NODE_KEY.TITLE));
        assertEquals(0, dbNodes(13).size());
        assertFalse(NodeCache.containsNId(13));
    }

    /** A server in front of the stand-in: answers the paths in answers itself ("" as a server error), the rest from the stand-in. */
    private HttpServer front(Map<String, String> answers) throws IOException {
        // Port 0 lets the OS pick a free port; callers read it back from getAddress().
        HttpServer front = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        front.createContext("/", ex -> {
            // The map is keyed by path only, so a query string does not change the lookup.
            String answer = answers.get(ex.getRequestURI().getPath());
            byte[] body;
            if (answer == null) {
                try (InputStream in = new URL(cms.getUrl() + ex.getRequestURI()).openStream()) {
                    body = in.readAllBytes();
                }
            } else {
                body = answer.getBytes(StandardCharsets.UTF_8);
            }
            // An empty string answers 500. A length of -1 tells HttpExchange that no body follows.
            ex.sendResponseHeaders(answer != null && answer.isEmpty() ? 500 : 200, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        front.start();
        return front;
    }

    /** What the hidden config screen does with another content server. */
    private void useContentServer(String url) throws Exception {
        Prefs.setPref(CMS_CONFIG.CONTENT_SERVER, url);
        // The Api interfaces are dropped after the pref changes, so the next request is built
        // against url.
        reset(Api.class, "mBarzApiInterfaceContent", "mBarzApiInterfaceConfig");
    }

    /** One update sync with front's answers, then back to the stand-in. */
    private void syncThrough(Map<String, String> answers) throws Exception {
        HttpServer through = front(answers);
        try {
            useContentServer("http://localhost:" + through.getAddress().getPort());
            runUpdateSync();
        } finally {
            through.stop(0);
            useContentServer(cms.getUrl());
        }
    }

    @Test
    public void whenTheChangedNodesCannotBeFetchedTheLocalOnesStayAndTheNextSyncBringsThem() throws Exception {
        inBackground(() -> DataFetchService.dataFetchUsingIdOrNid(app, -1, 11));
        runUpdateSync();
        cms.changeNode(11, "title", "Port museum");
        // Every /api/barz_node fetch in this run gets a 500, so the changed node cannot be fetched
        // and the stored "Old Town Museum" stays.
        syncThrough(Map.of("/api/barz_node", ""));
        assertEquals("Old Town Museum", dbNodes(11).get(0).getValue(NODE_KEY.TITLE));
        runUpdateSync();
        assertEquals("Port museum", dbNodes(11).get(0).getValue(NODE_KEY.TITLE));
    }

    @Test
    public void aListingThatBreaksPartWayLeavesTheRestForTheNextSync() throws Exception {
        inBackground(() -> DataFetchService.dataFetchUsingIdOrNid(app, -1, 13));
        runUpdateSync();
        cms.changeNode(13, "title", "Night market and fair");
        // Newest first: node 11, then an entry without a usable id; node 13 would come after them.
        long later = System.currentTimeMillis() / 1000 + 1000;
        syncThrough(Map.of("/api/barz_node_updated",
                ("{'nodes_updated':[{'nid':'11','changed':'" + later + "'},{'nid':'x','changed':'1'}]}").replace('\'', '"')));
        // The next normal sync lists node 13 again and applies its new title.
        runUpdateSync();
        assertEquals("Night market and fair", dbNodes(13).get(0).getValue(NODE_KEY.TITLE));
    }

    @Test
    public void aFetchThatFailsLetsTheNextOneRun() throws Exception {
        // The node has no type, so the fetch of nid 55 fails inside onHandleIntent.
        HttpServer typeless = front(Map.of("/api/barz_node", "[{\"nid\":\"55\",\"title\":\"No type\"}]"));
        try {
            useContentServer("http://localhost:" + typeless.getAddress().getPort());
            DataFetchService.start(app, callback, null, 55, 0);
            try {
                runStartedService();
            } catch (ExecutionException expected) {
                // the node has no type
            }
        } finally {
            typeless.stop(0);
        }
        // The in-progress flag has to be false again after a failure, or the next fetch would be
        // held back.
        assertFalse(DataFetchService.dataFetchInProgress.get());
    }

    @Test
    public void aStoredCrashReportReachesTheServerOnTheNextStart() throws Exception {
        Prefs.setPref("errorloggingkey", "Unhandled exception: test");
        // The report is sent asynchronously, so the loop below waits for it.
        BarzApplication.sendErrorReportIfExists(app);

        // Polls at most 100 times, 50 ms apart, giving the report about 5 s to arrive.
        for (int i = 0; i < 100 && cms.getErrorReports().isEmpty(); i++) {
            Thread.sleep(50);
        }
        JsonObject report = cms.getErrorReports().get(0);
        assertEquals("Unhandled exception: test", report.get("message").getAsString());
        PrefsTest.restart();
        // Once sent, the report is removed from storage, not only from memory.
        assertNull(Prefs.getString("errorloggingkey"));
    }
}
