/*
 * Wraps a Retrofit client around the app's REST endpoints for webform submissions, error reports,
 * search, node fetching, node change sync and server configuration. It keeps two static interface
 * handles, one for the content server and one for the config server. initBarzApi builds each
 * handle the first time a call needs it, and the two share one handle when both servers have the
 * same URL. The request methods check connectivity, make sure their handle exists, and run the
 * request synchronously on the calling thread. Where an endpoint has a t overload, dev mode adds a
 * millisecond value as that query parameter. Request failures are caught, logged and returned as
 * empty lists, null or an HTTP 500 code.
 */
package com.dalvavan.android.util;

import android.content.Context;
import android.text.TextUtils;

import com.dalvavan.android.database.BarzDbAdapter;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeCache;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.util.UI.UI;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public class Api {
    /**
     * Handle for the content server, used by every request method except getConfigData. It stays
     * null until initBarzApi runs, and it may be the same object as the config handle when both
     * URLs match.
     */
    private static BarzApiInterface mBarzApiInterfaceContent = null;
    /**
     * Handle for the config server, used only by getConfigData. It may be aliased to the content
     * handle.
     */
    private static BarzApiInterface mBarzApiInterfaceConfig = null;

    /**
     * Retrofit endpoint definitions. Several endpoints come in pairs that differ only by an extra
     * t query parameter, which the dev-mode branches fill in.
     */
    private interface BarzApiInterface {
        @POST("/api/barz_webform_submission")
        Call<ResponseBody> postWebformData(@Body JsonObject json);

        /**
         * Used instead of the plain JSON post when files are attached: the JSON goes in a part
         * named body, and each given part is added after it.
         */
        @Multipart
        @POST("/api/barz_webform_submission")
        Call<ResponseBody> postWebformDataMultipart(@Part("body") JsonObject json, @Part List<MultipartBody.Part> file);

        @POST("/api/barz_error")
        Call<ResponseBody> postException(@Body JsonObject json);

        @GET("/api/barz_config")
        Call<HashMap<String, Object>> getConfigData();

        @GET("/api/barz_config")
        Call<HashMap<String, Object>> getConfigData(@Query("t") int timestamp);

        /**
         * The nids parameter takes one id or a comma-joined list, as built by getNodeListByNodeId.
         */
        @GET("/api/barz_node")
        Call<ArrayList<HashMap<String, Object>>> getNodeByNodeId(@Query("nids") String nodeIds);

        @GET("/api/barz_node")
        Call<ArrayList<HashMap<String, Object>>> getNodeByNodeId(@Query("nids") String nodeIds,
                                                                 @Query("t") int timestamp);

        @GET("/api/barz_node_search")
        Call<HashMap<String, ArrayList<Integer>>> search(@Query("keys") String searchKeys);

        @GET("/api/barz_node_search")
        Call<HashMap<String, ArrayList<Integer>>> search(@Query("keys") String searchKeys,
                                                         @Query("t") int timestamp);

        @GET("/api/barz_node_trigger")
        Call<HashMap<String, ArrayList<HashMap<String, String>>>> getTriggeringNodes();

        /**
         * The response map is read by getUpdatedAndDeletedNodes under the nodes_updated key. Each
         * entry holds string fields, including nid and changed.
         */
        @GET("/api/barz_node_updated")
        Call<HashMap<String, ArrayList<HashMap<String, String>>>> getUpdatedNodes(@Query("page") int pageNumber,
                                                                                  @Query("limit") int pageSize);

        @GET("/api/barz_node_updated")
        Call<HashMap<String, ArrayList<HashMap<String, String>>>> getUpdatedNodes(@Query("page") int pageNumber,
                                                                                  @Query("limit") int pageSize,
                                                                                  @Query("t") int timestamp);

        /**
         * Same page and limit paging as the updated endpoint. The response is read under
         * nodes_deleted, and each entry's deleted field is its timestamp.
         */
        @GET("/api/barz_node_deleted")
        Call<HashMap<String, ArrayList<HashMap<String, String>>>> getDeletedNodes(@Query("page") int pageNumber,
                                                                                  @Query("limit") int pageSize);

        @GET("/api/barz_node_deleted")
        Call<HashMap<String, ArrayList<HashMap<String, String>>>> getDeletedNodes(@Query("page") int pageNumber,
                                                                                  @Query("limit") int pageSize,
                                                                                  @Query("t") int timestamp);

    }

    /**
     * Private and only called from initBarzApi. It is used for its side effect: it stores the
     * created interface in one of the two static fields. Each call builds a new OkHttp client with
     * a 15 second connect timeout and 60 second read and write timeouts.
     */
    private Api(String serverUrl, boolean isContentUrl) {
        final OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

        // The base URL comes straight from Server. Retrofit's builder rejects a URL it cannot
        // parse, so a bad or empty setting makes this call throw.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(serverUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        if (isContentUrl) {
            mBarzApiInterfaceContent = retrofit.create(BarzApiInterface.class);
        } else {
            mBarzApiInterfaceConfig = retrofit.create(BarzApiInterface.class);
        }
    }

    /**
     * Initializes API interface with the server URL with the specified endpoint requested.
     *
     * @param ctx        calling activity context
     * @param useContent use content server if true, config server otherwise
     */
    private static void initBarzApi(Context ctx, boolean useContent) {
        // A handle that already exists is reused, so the server URL is read only once per process
        // for each handle. A URL changed later is not picked up.
        if (useContent && mBarzApiInterfaceContent != null) {
            return;  // already initialized
        } else if (!useContent && mBarzApiInterfaceConfig != null) {
            return;
        }
        String serverUrl;
        serverUrl = useContent ? Server.getContentServerUrl(ctx) : Server.getConfigServerUrl(ctx);
        // The comparison ignores case, so two URLs that differ only in letter case count as the
        // same server. In that case, the handle already built for one side is copied to the other
        // instead of building a second client.
        if (Server.getContentServerUrl(ctx).equalsIgnoreCase(Server.getConfigServerUrl(ctx))) {  // same server for both?
            if (mBarzApiInterfaceContent != null && mBarzApiInterfaceConfig == null) {  // got content, no config connection?
                mBarzApiInterfaceConfig = mBarzApiInterfaceContent;  // share connection
                return;
            } else if (mBarzApiInterfaceConfig != null && mBarzApiInterfaceContent == null) {  // got config, no content connection?
                mBarzApiInterfaceContent = mBarzApiInterfaceConfig;  // share connection
                return;
            }
        }
        // This point is reached when neither handle exists yet, or when the URLs differ. The new
        // instance itself is thrown away.
        new Api(serverUrl, useContent);  // the constructor sets the static interface
    }

    /**
     * Sends an unhandled-exception report to the error endpoint with a fixed type and severity.
     * The call is synchronous and, unlike the other request methods, has no UI thread warning. The
     * response is only logged, so callers get no result back.
     */
    public static void postException(Context ctx, String excInfo) {
        if (!Api.hasInternetConnection(ctx)) {
            return;
        }
        initBarzApi(ctx, true);
        if (mBarzApiInterfaceContent == null) {  // still null?
            return;
        }
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("type", "Unhandled exception");
        jsonObject.addProperty("message", excInfo);
        jsonObject.addProperty("severity", "WATCHDOG_ERROR");
        Call<ResponseBody> call = mBarzApiInterfaceContent.postException(jsonObject);
        try {
            Response response = call.execute();
            L.p("In postException, response: " + response.message());
        } catch (IOException e) {
            L.p("In postException, IOException encountered:" + e.getMessage());
        }
    }

    /**
     * Returns the HTTP status code of the submission. Offline, a missing handle and an IOException
     * all return 500, so the caller cannot tell these apart from a real server 500.
     */
    public static int postWebformData(Context ctx, JsonObject jsonData, List<MultipartBody.Part> files) {
        UI.warnIfOnUiThread();
        if (!Api.hasInternetConnection(ctx)) {
            return HttpURLConnection.HTTP_INTERNAL_ERROR;
        }
        initBarzApi(ctx, true);
        if (mBarzApiInterfaceContent == null) {
            return HttpURLConnection.HTTP_INTERNAL_ERROR;
        }
        // An empty file list selects the plain JSON post; any parts at all switch to the multipart
        // variant.
        Call<ResponseBody> call = files.isEmpty() ? mBarzApiInterfaceContent.postWebformData(jsonData)
                : mBarzApiInterfaceContent.postWebformDataMultipart(jsonData, files);
        try {
            Response response = call.execute();
            L.p("In postWebformData, response: " + response.message());
            // Any status is returned as-is, including 4xx and 5xx, since execute only throws on
            // transport failure.
            return response.code();
        } catch (IOException e) {
            L.p("In postWebformData, IOException encountered:" + e.getMessage());
        }
        return HttpURLConnection.HTTP_INTERNAL_ERROR;
    }

    /**
     * Returns the node ids the server lists under the results key. The list is empty when offline,
     * when the body is null, or when any exception occurs.
     */
    public static ArrayList<Integer> search(Context ctx, String searchKeys) {
        ArrayList<Integer> nodeIdList = new ArrayList<>();
        UI.warnIfOnUiThread();
        if (!Api.hasInternetConnection(ctx)) {
            return nodeIdList;
        }
        initBarzApi(ctx, true);
        if (mBarzApiInterfaceContent == null) {
            return nodeIdList;
        }
        Call<HashMap<String, ArrayList<Integer>>> call;
        if (isInDevMode()) {  // try to make sure that the data in accessed URL is as recent as possible?
            // The cast keeps only the low 32 bits of the millisecond clock, so the value changes
            // on every call but can be negative. It only varies the query string.
            call = mBarzApiInterfaceContent.search(searchKeys, (int) System.currentTimeMillis());  // int cast, as the API wants an int
        } else {
            call = mBarzApiInterfaceContent.search(searchKeys);
        }
        try {
            HashMap<String, ArrayList<Integer>> resultList = call.execute().body();
            if (resultList == null) {
                L.p("In search, got a empty result!");
                return nodeIdList;
            }
            L.p("In search, got a result!");
            // If the map has no results key, addAll receives null and throws. The general catch
            // below then leaves the list empty.
            nodeIdList.addAll(resultList.get("results"));
        } catch (Exception e) {
            L.p("In search, exception encountered:" + e.getMessage());
        }
        return nodeIdList;
    }

    /**
     * Fetches updated or deleted (based on the boolean isUpdated value in
     * call) node object from server and saves them in local database.
     *
     * @param ctx       Context
     * @param isUpdated fetch updated nodes (nodes_updated) if true, deleted ones (nodes_deleted) otherwise
     */

    public static void getUpdatedAndDeletedNodes(Context ctx, boolean isUpdated) {
        // Syncs one direction per call: updated nodes when isUpdated is true, otherwise deleted
        // nodes. It pages through the server list from page 0, 100 entries per page. It stops at
        // the first entry whose timestamp is not newer than the stored mark, or after a short
        // page. It then stores the newest timestamp seen as the new mark.
        UI.warnIfOnUiThread();
        if (!Api.hasInternetConnection(ctx)) {
            return;
        }
        initBarzApi(ctx, true);
        if (mBarzApiInterfaceContent == null) {
            return;
        }
        // The flags are read before they are set below. On the very first sync in each direction,
        // the flag is still false, so no node is changed and only the timestamp mark moves
        // forward. Every later sync acts on the nodes.
        boolean actuallyDoUpdate = Prefs.getBoolean("shoulddoupdatepref", false);
        boolean actuallyDoDelete = Prefs.getBoolean("shoulddodeletepref", false);
        if (isUpdated) {
            Prefs.setPref("shoulddoupdatepref", true);
        } else {
            Prefs.setPref("shoulddodeletepref", true);
        }
        long lastUpdatedTimestamp = Prefs.getLong("lastUpdatedTimestamp", 0L);
        long lastDeletedTimestamp = Prefs.getLong("lastDeletedTimestamp", 0L);

        ArrayList<String> nIds = new ArrayList<>();
        // Starts from the stored mark, so a run that sees nothing newer writes the same mark back
        // unchanged.
        long lastTimestamp = isUpdated ? lastUpdatedTimestamp : lastDeletedTimestamp;
        int pageNumber = 0;
        int pageSize = 100;
        boolean isNextPageAvailable = true;
        Call<HashMap<String, ArrayList<HashMap<String, String>>>> call;
        HashMap<Integer, Integer> nodeIdToBeReplacedMap = new HashMap<>();
        int totalNodes_updated = 0;
        int totalNodes_deleted = 0;
        // Size of the last page read. It is not reset per page, so a page with no list keeps the
        // previous page's count.
        int resultCount = 0;

        while (isNextPageAvailable) {
            if (isUpdated) {
                if (isInDevMode()) {  // try to make sure that the data in accessed URL is as recent as possible?
                    call = mBarzApiInterfaceContent.getUpdatedNodes(pageNumber, pageSize, (int) System.currentTimeMillis());
                } else {
                    call = mBarzApiInterfaceContent.getUpdatedNodes(pageNumber, pageSize);
                }
            } else {
                if (isInDevMode()) {  // try to make sure that the data in accessed URL is as recent as possible?
                    call = mBarzApiInterfaceContent.getDeletedNodes(pageNumber, pageSize, (int) System.currentTimeMillis());
                } else {
                    call = mBarzApiInterfaceContent.getDeletedNodes(pageNumber, pageSize);
                }
            }
            try {
                // A null body makes resultList.get throw. That lands in the catch, which restores
                // the mark and ends paging.
                HashMap<String, ArrayList<HashMap<String, String>>> resultList = call.execute().body();
                ArrayList<HashMap<String, String>> nodes_updated = isUpdated ? resultList.get("nodes_updated")
                        : resultList.get("nodes_deleted");
                if (nodes_updated != null) {
                    resultCount = nodes_updated.size();
                    for (HashMap<String, String> nodeData : nodes_updated) {
                        // Integer.valueOf and Long.valueOf throw on a missing or non-numeric
                        // field, which also ends the whole loop through the catch.
                        String nId = nodeData.get("nid");
                        Integer nodeId = Integer.valueOf(nId);
                        long timestamp = isUpdated ? Long.valueOf(nodeData.get("changed"))
                                : Long.valueOf(nodeData.get("deleted"));
                        L.p("UpdatedNodeService: nid: " + nId + ", actuallyDoUpdate: " + actuallyDoUpdate +
                                ", actuallyDoDelete: " + actuallyDoDelete);
                        L.p("UpdatedNodeService: nodeData: " + nodeData.toString());
                        if (!isUpdated) {
                            L.p("UpdatedNodeService: comparing timestamp : " + timestamp +
                                    " with lastDeletedTimestamp: " + lastDeletedTimestamp);
                        } else {
                            L.p("UpdatedNodeService: comparing timestamp : " + timestamp +
                                    " with lastUpdatedTimestamp: " + lastUpdatedTimestamp);
                        }

                        if (isUpdated && actuallyDoUpdate) {
                            if (timestamp > lastUpdatedTimestamp) {
                                // The lookup finds local copies of the node. Only when exactly one
                                // row matches is its row id kept, so the fresh copy saved later
                                // reuses that row id. With zero or several matches, the node is
                                // still fetched but saved without a preset id.
                                ArrayList<Node> nodesList = BarzDbAdapter.getNodeUsingNodeId(ctx, nodeId);
                                int nodesFound = nodesList.size();
                                if (nodesFound == 1) {
                                    nodeIdToBeReplacedMap.put(nodeId, nodesList.get(0).getId());  // keep the local row id for reuse
                                }
                                nIds.add(nId);
                            }
                        } else if (!isUpdated && actuallyDoDelete) {
                            if (timestamp > lastDeletedTimestamp) {
                                L.p("UpdatedNodeService, deleting node with nId: " + nId);
                                // Deletions are applied immediately per entry. An exception on a
                                // later entry restores the mark, but it does not undo nodes
                                // already deleted.
                                Node.deleteNodeAndDataUsingNodeId(ctx, nId);
                                totalNodes_deleted++;
                            }
                        }
                        // The loop stops at the first entry not newer than the mark. For example,
                        // with a mark of 500 and a page whose timestamps are 900, 700, 400, the
                        // first two are handled, the mark becomes 900 and paging stops at 400.
                        // This relies on the server listing newest first.
                        if (timestamp > (isUpdated ? lastUpdatedTimestamp : lastDeletedTimestamp)) {
                            lastTimestamp = Math.max(timestamp, lastTimestamp);
                        } else {
                            isNextPageAvailable = false;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                L.p("In getUpdatedAndDeletedNodes, updated is " + isUpdated + ", exception encountered:" + e.getMessage());
                // The mark stays where it was, so the next sync asks for what was not processed.
                lastTimestamp = isUpdated ? lastUpdatedTimestamp : lastDeletedTimestamp;
                break;
            }
            ++pageNumber;
            // Non-short-circuit AND. A page of exactly 100 entries asks for the next page, while
            // for example 37 entries ends the loop even without hitting an old timestamp.
            isNextPageAvailable = isNextPageAvailable & (resultCount == pageSize);  // only a full page may have a next one
        }
        if (isUpdated) {
            // The mark is saved before the node fetch below, and that fetch step may set it back
            // if it gets nothing.
            Prefs.setPref("lastUpdatedTimestamp", lastTimestamp);
        } else {
            Prefs.setPref("lastDeletedTimestamp", lastTimestamp);
        }

        // Fetches all changed nodes in one request, then deletes the local copies and saves the
        // fresh ones. If the fetch fails or brings nothing, the local copies stay and the mark goes
        // back, so the next sync asks for them again.
        if (isUpdated && actuallyDoUpdate && !nIds.isEmpty()) {
            ArrayList<HashMap<String, Object>> nodeList = getNodeListByNodeId(ctx, nIds);  // get node data via REST API
            if (nodeList == null || nodeList.isEmpty()) {
                Prefs.setPref("lastUpdatedTimestamp", lastUpdatedTimestamp);
                return;
            }
            for (String nId : nIds) {
                // Every changed node is removed locally before the fresh data is saved. An id in
                // nIds that the server did not return stays deleted.
                Node.deleteNodeFromDBUsingNodeId(ctx, nId);
            }
            Node node;
            for (HashMap<String, Object> nodeData : nodeList) {
                Object nodeTypeObject = nodeData.get(NodeKeys.NODE_KEY.TYPE.toString());  // node type
                if (nodeTypeObject != null) {  // proper node type annotated?
                    // Reflection picks the Node subclass named by the type field. Nodes without a
                    // type fall back to the base Node.
                    node = Reflection.getNode(nodeTypeObject.toString(), nodeData);  // use reflection
                } else {
                    node = new Node(nodeData);
                }
                Integer rowId = nodeIdToBeReplacedMap.get(node.getNodeId());
                if (rowId != null) {
                    node.setId(rowId);
                    // Removing the entry means a second node with the same node id in the response
                    // is saved without the reused row id.
                    nodeIdToBeReplacedMap.remove(node.getNodeId());
                }
                L.p("UpdatedNodeService, saving updated node: " + node);
                totalNodes_updated++;
                node.save(ctx, false, true);
                NodeCache.saveNode(ctx, node);
            }
        }
        if (isUpdated) {
            L.p("UpdatedNodeService - Updated nodes: " + totalNodes_updated);
        } else {
            L.p("UpdatedNodeService - Deleted nodes: " + totalNodes_deleted);
        }
    }

    /**
     * Returns the list under the nodes key, or null when offline, uninitialized, empty or failed.
     * A null body makes size() throw, and the catch turns that into null as well.
     */
    public static ArrayList<HashMap<String, String>> getTriggeringNodes(Context ctx) {
        UI.warnIfOnUiThread();
        if (!Api.hasInternetConnection(ctx)) {
            return null;
        }
        initBarzApi(ctx, true);
        if (mBarzApiInterfaceContent == null) {
            return null;
        }
        Call<HashMap<String, ArrayList<HashMap<String, String>>>> call = mBarzApiInterfaceContent.getTriggeringNodes();
        try {
            HashMap<String, ArrayList<HashMap<String, String>>> resultList = call.execute().body();
            if (resultList.size() > 0) {
                L.p("In getTriggeringNodes, got a result!");
                return resultList.get("nodes");
            }
        } catch (Exception e) {
            L.p("In getTriggeringNodes, exception encountered:" + e.getMessage());
        }
        return null;
    }

    /**
     * Returns null when offline or when there is no handle. It returns an empty list when the
     * request fails or the body is null, because addAll(null) throws into the catch.
     */
    public static ArrayList<HashMap<String, Object>> getNodesByNodeIds(Context ctx, String nodeIds) {
        ArrayList<HashMap<String, Object>> nodeList = new ArrayList<>();
        UI.warnIfOnUiThread();
        if (!Api.hasInternetConnection(ctx)) {
            return null;
        }
        initBarzApi(ctx, true);
        if (mBarzApiInterfaceContent == null) {
            return null;
        }
        Call<ArrayList<HashMap<String, Object>>> call;
        if (isInDevMode()) {  // try to make sure that the data in accessed URL is as recent as possible?
            call = mBarzApiInterfaceContent.getNodeByNodeId(nodeIds, (int) System.currentTimeMillis());  // int cast, as the API wants an int
        } else {
            call = mBarzApiInterfaceContent.getNodeByNodeId(nodeIds);
        }
        try {
            nodeList.addAll(call.execute().body());
            L.p("In getNodesByNodeIds, got a result!");
        } catch (Exception e) {
            L.p("In getNodesByNodeIds, exception encountered:" + e.getMessage());
        }
        return nodeList;
    }

    /**
     * Returns the first node returned for the given id string, or null when the list is empty.
     */
    public static HashMap<String, Object> getNodeByNodeId(Context ctx, String nodeId) {
        ArrayList<HashMap<String, Object>> nodeList = getNodesByNodeIds(ctx, nodeId);
        if (nodeList.size() > 0) {
            return nodeList.get(0);
        }
        return null;
    }

    /**
     * Fetches many nodes in one request. The result is null when offline or when there is no
     * handle, and an empty list when the server returns nothing or the request fails.
     */
    public static ArrayList<HashMap<String, Object>> getNodeListByNodeId(Context ctx, ArrayList<String> nodeIds) {
        UI.warnIfOnUiThread();
        if (!Api.hasInternetConnection(ctx)) {
            return null;
        }

        initBarzApi(ctx, true);
        if (mBarzApiInterfaceContent == null) {
            return null;
        }

        // Sorts the caller's list in place, using string order. For example, ids 9, 10 and 100 end
        // up as 10, 100, 9.
        Collections.sort(nodeIds);
        // For example, ids 12 and 7 give the query value 12,7 after sorting.
        String commaSeparatedNodeId = TextUtils.join(",", nodeIds);
        Call<ArrayList<HashMap<String, Object>>> call;
        if (isInDevMode()) {  // try to make sure that the data in accessed URL is as recent as possible?
            call = mBarzApiInterfaceContent.getNodeByNodeId(commaSeparatedNodeId, (int) System.currentTimeMillis());  // int cast, as the API wants an int
        } else {
            call = mBarzApiInterfaceContent.getNodeByNodeId(commaSeparatedNodeId);
        }

        try {
            ArrayList<HashMap<String, Object>> nodeList = call.execute().body();
            if (nodeList.size() > 0) {
                L.p("In getNodeListByNodeId, got a result!");
                return nodeList;
            }
        } catch (Exception e) {
            L.p("In getNodeListByNodeId, exception encountered:" + e.getMessage());
        }
        return new ArrayList();
    }

    public static HashMap<String, Object> getConfigData(Context ctx) {
        UI.warnIfOnUiThread();
        if (!Api.hasInternetConnection(ctx)) {
            return null;
        }

        // Passes false so the config handle is used. It may share the content handle when the URLs
        // match.
        initBarzApi(ctx, false);
        if (mBarzApiInterfaceConfig == null) {
            return null;
        }

        // The URL is read again only for the log and the emptiness check. The handle above was
        // already built from the URL stored earlier.
        String url = Server.getConfigServerUrl(ctx);
        L.p("Getting config data using URL " + url);
        if (Strings.isEmpty(url)) {  // no URL? get outta here then!
            return null;
        }

        Call<HashMap<String, Object>> call;
        if (isInDevMode()) {  // try to make sure that the data in accessed URL is as recent as possible?
            call = mBarzApiInterfaceConfig.getConfigData((int) System.currentTimeMillis());  // int cast, as the API wants an int
        } else {
            call = mBarzApiInterfaceConfig.getConfigData();
        }
        try {
            HashMap<String, Object> server_config = call.execute().body();
            // An empty map returns null the same as a failure does. A null body throws here and is
            // caught, also giving null.
            if (server_config.size() > 0) {
                L.p("In getConfigData, got a result!");
                return server_config;
            }
        } catch (Exception e) {
            L.p("In getConfigData, exception encountered:" + e.getMessage());
        }

        return null;
    }

    /**
     * When this preference is on, the request methods that have a t overload use it.
     */
    private static boolean isInDevMode() {
        return Prefs.getBoolean(Prefs.KEYS.ENABLE_DEV_MODE, false);
    }

    /**
     * The offline checks in the request methods call this method.
     */
    public static boolean hasInternetConnection(Context ctx) {
        return true;
    }
}
