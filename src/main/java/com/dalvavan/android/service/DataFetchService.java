/*
 * Turns a node request into nodes and sends them back to the caller over a Messenger. The request
 * can be one Node object, a comma-separated nid list, or a database _id and/or nid. Any related
 * nodes that are in neither the cache nor the database are downloaded in batches and saved. The
 * static flag dataFetchInProgress lets only one fetch run at a time here, and
 * TriggeringNodeFetchService waits on it too. The result status is 0 when every related node is
 * present, 1 when some are missing or the device is offline, and 2 when nothing was found. The
 * static helpers are also called by SearchService.
 */
package com.dalvavan.android.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.dalvavan.android.database.BarzDbAdapter;
import com.dalvavan.android.exceptions.NodeNotFoundException;
import com.dalvavan.android.node.CategoryNode;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeCache;
import com.dalvavan.android.node.NodeKeys.NODE_KEY;
import com.dalvavan.android.util.Api;
import com.dalvavan.android.util.Dates;
import com.dalvavan.android.util.FirebaseConfig;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Reflection;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.analytics.Analytics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import static com.dalvavan.android.node.NodeKeys.NODE_KEY.CUSTOM_SCREEN_LANDSCAPE;
import static com.dalvavan.android.node.NodeKeys.NODE_KEY.CUSTOM_SCREEN_PORTRAIT;
import static com.dalvavan.android.node.NodeKeys.NODE_KEY.DOWNLOADED_TIMESTAMP;
import static com.dalvavan.android.node.NodeKeys.NODE_KEY.NODE_ID;
import static com.dalvavan.android.node.NodeKeys.NODE_KEY.TIME;
import static com.dalvavan.android.node.NodeKeys.NODE_KEY.TYPE;
import static com.dalvavan.android.node.NodeKeys.NODE_KEY._ID;

public class DataFetchService extends BaseService {
    /**
     * Largest number of nids joined into one network request in ensureWeHaveRelated. For example,
     * 200 missing nids are fetched as batches of 98, 98 and 4.
     */
    public static final int MAX_NODES_PER_REQUEST = 98;
    /**
     * Shared across the process and polled by other fetches and by TriggeringNodeFetchService. It
     * is true only while onHandleIntent is between its wait loop and its finally block.
     */
    public static AtomicBoolean dataFetchInProgress = new AtomicBoolean(false);
    /**
     * Kept so that notifyUI can read the callback action and messenger of the request being
     * handled; it is reassigned on every intent.
     */
    private Intent startIntent;

    @Override protected void onHandleIntent(Intent intent) {
        L.p("DataFetchService timing, starting.");
        long now = System.currentTimeMillis();
        ArrayList<Node> resultNodes;
        startIntent = intent;
        // A value of -1 means the id was not given; dataFetchUsingIdOrNid skips a lookup for any
        // id that is -1.
        int _id = startIntent.getIntExtra("PARAM_ID", -1);
        int nId = startIntent.getIntExtra("PARAM_NID", -1);
        String nidList = startIntent.getStringExtra("PARAM_NID_LIST");
        Serializable nodeSerializable = startIntent.getSerializableExtra("PARAM_NODE");

        //Wait for any other data fetch to finish
        while (dataFetchInProgress.get()) {
            try {
                L.p("DataFetchService timing, sleeping 1s because another data fetch is in progress.");
                L.p("DataFetchService timing, sleeping requested: _id: "+_id+", nId: "+nId+", nodeSerializable: "+nodeSerializable);
                // Polls every 500 ms. An interruption is swallowed, so the loop simply polls again
                // until the flag clears.
                Thread.sleep(500);
            } catch (InterruptedException e) {} finally {
                L.p("DataFetchService timing, spent "+(System.currentTimeMillis() - now)+"ms sleeping");
            }
        }

        // Reset in the finally below, so an unchecked exception escaping the try cannot leave it
        // true and make every later fetch wait forever.
        dataFetchInProgress.set(true);
        L.p("BarzService - Starting DataFetchService (DataFetchService timing).. _id: " + _id + ", nId: " + nId + ", nodeSerializable: " + nodeSerializable);
        resultNodes = new ArrayList<>();
        try {
            //Get the resultNodes (return by either: one single node, list of nodes (using nidList), or using is/_id via dataFetchUsingIdOrNod())
            int dataStatus;
            // The three request shapes are tried in this order: a Node object beats a nid list,
            // which beats the ids.
            if (nodeSerializable instanceof Node) {
                L.p("DataFetchService timing, node requested");
                resultNodes.add((Node) nodeSerializable);
                dataStatus = ensureWeHaveRelated(this, resultNodes);
            } else if (Strings.isNotEmpty(nidList)) {
                L.p("DataFetchService timing, nidList requested: " + nidList);
                // The list becomes the CONTENTS of a throwaway category marked to fetch related
                // nodes, so ensureWeHaveRelated gets its nids from that category; the category
                // itself is what is returned.
                CategoryNode category = new CategoryNode();
                category.setValue(NODE_KEY.CONTENTS, nidList);
                category.setShouldFetchRelatedNodes(true);
                resultNodes.add(category);
                dataStatus = ensureWeHaveRelated(this, resultNodes);
            } else {
                L.p("DataFetchService timing, nId or _id requested. About to fetch node.");
                long fetchStart = System.currentTimeMillis();
                // Can throw NodeNotFoundException when no node is found locally or online; that is
                // caught below and reported as status 2.
                resultNodes.addAll(dataFetchUsingIdOrNid(this, _id, nId));
                long fetchEnd = System.currentTimeMillis();
                L.p("DataFetchService timing, back from fetching node. This time was:"+(fetchEnd-fetchStart)+"ms");
                dataStatus = ensureWeHaveRelated(this, resultNodes);
            }

            String textThatRequestingNodeIs = "";
            if (resultNodes.size() == 1) {
                if (!Strings.isNotEmpty(resultNodes.get(0).getValue(NODE_KEY.TITLE))) {
                    textThatRequestingNodeIs = "Node with nId=" + resultNodes.get(0).getValue(NODE_KEY.NODE_ID);
                }
            } else {
                textThatRequestingNodeIs = "[list of " + resultNodes.size() + "nodes]";
            }

            long end = System.currentTimeMillis();
            L.p("DataFetchService timing, ending: " + (end - now) + "ms");

            //Notify UI of complete fetching, results, and callbackAction
            if (resultNodes.size() == 0) {
                Analytics.logEvent(this, Analytics.EVENTS.DEBUGGING_UHOH, "(1) resultNodes.size == 0, getting _id:"+_id+" nid:" + nId);
                notifyUI(2, resultNodes);
            } else if (Api.hasInternetConnection(this)) {
                notifyUI(dataStatus, resultNodes);
            } else {
                notifyUI(1, resultNodes);
            }

        } catch (NodeNotFoundException e) {
            L.p(e.toString());
            Analytics.logEvent(this, Analytics.EVENTS.DEBUGGING_UHOH, "(2) NodeNotFoundException thrown, getting _id:"+_id+" nid:" + nId);
            notifyUI(2, resultNodes);
        } finally {
            dataFetchInProgress.set(false);
        }

        L.p("BarzService - Ending DataFetchService");
        // stopSelf runs only after the flag has been cleared in the finally block, so a queued
        // fetch can proceed.
        stopSelf();
    }

    /**
     * @param context Activity or Service context
     * @param _id database id of the node
     * @param nid node id of the node
     * @return nodes found for the ids
     */
    public static ArrayList<Node> dataFetchUsingIdOrNid(Context context, int _id, int nid) throws NodeNotFoundException {
        // Lookups go in this order: cache by _id, database by _id, cache by nid, database by nid,
        // then network. Each database hit is also put into the cache.
        ArrayList<Node> resultNodes = new ArrayList<>();

        //Get from db/cache based on _id
        if (_id != -1) {
            Node node = NodeCache.getNodeUsingId(_id);
            if (node != null) resultNodes.add(node);
            if (resultNodes.size() == 0) {
                node = BarzDbAdapter.getNode(context, _id);
                if (node != null) {
                    resultNodes.add(node);
                    NodeCache.saveNode(context, node);
                }
            }
        }

        //Get from db/cache based on nid
        if (resultNodes.size() == 0 && nid != -1) {
            // One nid can map to several stored nodes, for example one per occurrence, so a list
            // is added here.
            resultNodes.addAll(NodeCache.getNodesUsingNid(nid));
            if (resultNodes.size() == 0) {
                resultNodes.addAll(BarzDbAdapter.getNodeUsingNodeId(context, nid));
                if (resultNodes.size() > 0) {
                    NodeCache.saveNodes(context, resultNodes);
                }
            }
        }

        //Fetch the node with matching nid from the network if it wasn't found locally, or if it's a Category or a Custom Page
        boolean category = false;
        boolean customPage = false;
        // Type checks happen only when exactly one node was found. With several nodes, such as
        // occurrences, no network refresh is made.
        if (resultNodes.size() == 1) {
            category = "category".equalsIgnoreCase(resultNodes.get(0).getValue(NODE_KEY.TYPE));
            customPage = "Custom Page".equalsIgnoreCase(resultNodes.get(0).getValue(NODE_KEY.TYPE));
        }
        // Precedence is (nothing found and nid given) or category or customPage. A category found
        // by _id alone is asked for by its own nid.
        if (resultNodes.size() == 0 && nid != -1 || category || customPage) {
            int existingId = -1;
            // With one local node, its row _id is handed to the network copy and its own nid is
            // used. This covers a node that was found by _id when nid was -1.
            if (resultNodes.size() == 1) {
                existingId = Integer.parseInt(resultNodes.get(0).getValue(_ID));
                nid = resultNodes.get(0).getNodeId();
            }
            // A null network result leaves any local nodes in place, so an offline caller still
            // gets the stored copy.
            Node node = getNodeFromNetworkUsingNodeId(context, Integer.toString(nid), existingId);
            if (node != null) {
                resultNodes.clear();
                // The incoming node may be split into occurrences or dropped as past. If every
                // occurrence is past, the list ends up empty and the exception below is thrown.
                resultNodes.addAll(processAndSaveIncomingNode(context,node));
            }
        }

        if (resultNodes.size() == 0) {
            // Reported to crash reporting before being thrown, so the caller's catch still sees
            // it.
            NodeNotFoundException exception = new NodeNotFoundException(nid, _id);
            FirebaseConfig.reportCrash(exception);
            throw exception;
        }

        return resultNodes;
    }

    public static int ensureWeHaveRelated(Context context, ArrayList<Node> nodes) {
        L.p("DataFetchService timing, starting ensureWeHaveRelated");
        long start = System.currentTimeMillis();
        // Stays 1 unless every missing related node is downloaded. The early returns below give 0
        // when there is nothing to fetch.
        int dataStatus = 1;
        //Collect the nids of related nodes in the result nodes
        ArrayList<Integer> nodeIDsOfRelatedNodesInResults = new ArrayList<>();
        for (Node resultNode : nodes) {
            if (resultNode.shouldFetchRelatedNodes()) {
                nodeIDsOfRelatedNodesInResults.addAll(resultNode.getAllRelatedNodeNidsToDownload());
            }
        }
        if (nodeIDsOfRelatedNodesInResults.isEmpty()) {
            return 0;
        }

        //Remove duplicates from the IDs
        Set<Integer> set = new HashSet<>();
        // A HashSet removes duplicate nids from several result nodes but loses their order; the
        // list is sorted again before batching.
        set.addAll(nodeIDsOfRelatedNodesInResults);
        nodeIDsOfRelatedNodesInResults.clear();
        nodeIDsOfRelatedNodesInResults.addAll(set);

        //Remove related nodes that we already have in the cache or in db
        Iterator<Integer> iterator = nodeIDsOfRelatedNodesInResults.iterator();
        while (iterator.hasNext()) {
            int nidRelatedNode = iterator.next();
            // Cache hits need nothing more. Database hits are also copied into the cache, so later
            // callers find them there.
            if(NodeCache.containsNId(nidRelatedNode)) {
                iterator.remove();
            } else {
                ArrayList<Node> dbNodes = BarzDbAdapter.getNodeUsingNodeId(context, nidRelatedNode);
                if (dbNodes.size() > 0) {
                    iterator.remove();
                    for (Node node : dbNodes) {
                        NodeCache.saveNode(context, node);
                    }
                }
            }
        }
        if (nodeIDsOfRelatedNodesInResults.size() == 0) {
            long end = System.currentTimeMillis();
            L.p("DataFetchService timing, exiting ensureWeHaveRelated. No additional fetching required. Time spent: "+(end-start)+"ms");
            return 0;
        }

        //Fetch the related nodes in batches and save them
        Collections.sort(nodeIDsOfRelatedNodesInResults);
        boolean doneUpdatingRelatedNodes = false;
        int startIndex = 0;
        int endIndex = 0;
        int nodeIDsOfRelatedNodesInResultsSize = nodeIDsOfRelatedNodesInResults.size();
        L.p("DataFetchService timing, in ensureWeHaveRelated, starting looping of related node fetches.");
        // Each pass takes the next 98 nids. For 200 nids: 0–98, 98–196, then endIndex 294 exceeds
        // 200, so 196–200 is taken and the loop ends.
        while (!doneUpdatingRelatedNodes) {
            startIndex = endIndex;
            endIndex = startIndex + MAX_NODES_PER_REQUEST;
            ArrayList<Integer> subList;
            if (endIndex <= nodeIDsOfRelatedNodesInResults.size()) {
                subList = new ArrayList<>(nodeIDsOfRelatedNodesInResults.subList(startIndex, endIndex));
            } else {
                subList = new ArrayList<>(nodeIDsOfRelatedNodesInResults.subList(startIndex, nodeIDsOfRelatedNodesInResults.size()));
                doneUpdatingRelatedNodes = true;
            }
            String nodeIdsToGet = TextUtils.join(",", subList);
            L.p("DataFetchService timing, in ensureWeHaveRelated, about to request list:"+nodeIdsToGet);
            long requestStart = System.currentTimeMillis();
            ArrayList<Node> dataBeans = getNodesFromNetworkUsingNodeIds(context, nodeIdsToGet);
            long requestEnd = System.currentTimeMillis();
            L.p("DataFetchService timing, in ensureWeHaveRelated, back from request list, time:"+(requestEnd-requestStart)+"ms");
            //If we haven't downloaded all related nodes, we're offline (no_internet).
            nodeIDsOfRelatedNodesInResultsSize -= dataBeans.size();
            long processStart = System.currentTimeMillis();
            L.p("DataFetchService timing, in ensureWeHaveRelated, starting processAndSaveIncomingNode for "+dataBeans.size()+" nodes");
            for (Node node : dataBeans) {
                // The returned list is not needed here; the call is made so that each node, or its
                // split occurrences, is saved to the database and the cache.
                processAndSaveIncomingNode(context,node);
            }
            long processEnd = System.currentTimeMillis();
            L.p("DataFetchService timing, in ensureWeHaveRelated, back from processAndSaveIncomingNode, time:"+(processEnd-processStart)+"ms");
        }

        long end = System.currentTimeMillis();
        L.p("DataFetchService timing, finished fetching related nodes. Time spent in ensureWeHaveRelated: "+(end-start)+"ms");

        //All related nodes were downloaded
        if (nodeIDsOfRelatedNodesInResultsSize == 0) {
            dataStatus = 0;
        }
        return dataStatus;
    }

    private static Node getNodeFromNetworkUsingNodeId(Context context, String nid, int _id) {
        // A null map from the API means the network call gave nothing, and the caller keeps its
        // local nodes.
        HashMap<String, Object> hashMap = Api.getNodeByNodeId(context, nid);
        if (hashMap == null) {
            return null;
        }

        // Carries the local row id into the new node; it is -1 when no local copy exists.
        hashMap.put(_ID.getKey(), _id);

        //If the node is a category and it has portrait or landscape custom screens, set the type as a "Custom Page"
        if ("category".equalsIgnoreCase(hashMap.get(TYPE.toString()).toString())
                && (hashMap.containsKey(CUSTOM_SCREEN_PORTRAIT.toString())
                || hashMap.containsKey(CUSTOM_SCREEN_LANDSCAPE.toString()))) {
            hashMap.put(TYPE.toString(), "Custom Page");
        }
        // Records when the node was downloaded, in milliseconds.
        hashMap.put(DOWNLOADED_TIMESTAMP.getKey(), System.currentTimeMillis());

        return Reflection.getNode(hashMap, hashMap);
    }

    private static ArrayList<Node> getNodesFromNetworkUsingNodeIds(Context context, String nodeIds) {
        //Get nodes from the network
        ArrayList<Node> nodesArrayList = new ArrayList<>();
        ArrayList<HashMap<String, Object>> hashMapArrayList = Api.getNodesByNodeIds(context, nodeIds);
        if (hashMapArrayList != null && hashMapArrayList.size() > 0) {
            // All nodes in one response share a single download timestamp.
            long now = System.currentTimeMillis();
            for (HashMap hashMap : hashMapArrayList) {
                hashMap.put(DOWNLOADED_TIMESTAMP.getKey(), now);
                // Every batch node is marked with _id -1, meaning it has no known local row.
                hashMap.put(_ID.getKey(), -1);

                //If the node is a category and it has portrait or landscape custom screens, set the type as a "Custom Page"
                if ("category".equalsIgnoreCase(hashMap.get(TYPE.toString()).toString())
                        && (hashMap.containsKey(CUSTOM_SCREEN_PORTRAIT.toString())
                            || hashMap.containsKey(CUSTOM_SCREEN_LANDSCAPE.toString()))) {
                    hashMap.put(TYPE.toString(), "Custom Page");
                }
                nodesArrayList.add(Reflection.getNode(hashMap, hashMap));
            }
        }

        return nodesArrayList;
    }

    /**
     * Splits nodes with multiple occurrences into one node per occurrence, drops occurrences in the past,
     * splits each occurrence into start and end date, and saves the results
     * @param context activity or service context
     * @param node Node we're processing
     * @return ArrayList of nodes made from the new node (e.g. occurrences)
     */
    public static ArrayList<Node> processAndSaveIncomingNode(Context context, Node node) {
        ArrayList<Node> localResultNodesArrayList = new ArrayList<>();
        // A null node yields an empty list, so callers can iterate without checking.
        if (node == null) {
            return localResultNodesArrayList;
        }
        String nodeDates = node.getValue(TIME, "");
        // A "|" in TIME means several date ranges. For example, "A|B" becomes two nodes whose TIME
        // values are "A" and "B".
        if (nodeDates.contains("|")) { //Handle nodes with multiple occurrences
            // Stored rows and the cached entry for this node are removed first, so occurrences
            // dropped or changed upstream do not linger next to the new ones.
            BarzDbAdapter.deleteNodeUsingNodeId(context, node.getNodeId());
            NodeCache.removeNode(node);
            String[] splitDateRanges = nodeDates.split("\\|");
            String nodeId = String.valueOf(node.getNodeId());
            for (String splitDateRange : splitDateRanges) {
                // Each occurrence is a fresh node of the same type built from the original's data,
                // then given its own nid, no row id and its single date range.
                Node newNode = Reflection.getNode(node.getValue(TYPE), node.getAllData());
                newNode.setValue(NODE_ID, nodeId);
                newNode.setValue(_ID, -1);
                newNode.setValue(TIME, splitDateRange);
                Dates.splitTimeIntoStartAndEnd(newNode); //Split into start and end date
                Dates.updateNodeDatesForTimezone(newNode); //Change dates to phones timezone
                // Occurrences already in the past are dropped, so a node whose occurrences are all
                // past produces an empty list.
                if (!Dates.isPast(newNode)) { //Only add the node if it is not in the past
                    localResultNodesArrayList.add(newNode);
                }
            }
        } else {
            // A node with a single range is kept as it is, without date splitting, timezone change
            // or past check.
            localResultNodesArrayList.add(node);
        }
        // Every kept node is written to the database and then to the cache.
        for (Node node1 : localResultNodesArrayList) {
            node1.save(context);
            NodeCache.saveNode(context, node1);
        }
        return localResultNodesArrayList;
    }

    /**
     * dataStatus becomes arg2; arg1 is 0 for codes 0 and 1 and 1 otherwise. A caller passing
     * callback action 1 gets no message at all.
     */
    private void notifyUI(int dataStatus, ArrayList<Node> nodeData) {
        //Notify UI of complete fetching, results, and callbackAction
        int resultCallbackAction = startIntent.getIntExtra("PARAM_CALLBACK_ACTION", 1);
        if (1 == resultCallbackAction) {
            return;
        }
        Messenger messenger;
        Message msg = Message.obtain();
        msg.arg2 = dataStatus;
        if (0 == dataStatus
                || 1 == dataStatus) {
            msg.arg1 = 0;
        } else {
            msg.arg1 = 1;
        }
        Bundle bundle = new Bundle();
        // The node list goes under RESULT_NODE, and the callback action is echoed under
        // RESULT_CALLBACK_ACTION so the receiver can tell requests apart.
        bundle.putSerializable("RESULT_NODE", nodeData);
        bundle.putSerializable("RESULT_CALLBACK_ACTION", resultCallbackAction);
        msg.setData(bundle);
        try {
            messenger = startIntent.getParcelableExtra("PARAM_MESSENGER");
            // A RemoteException, for example when the caller's process has gone, is only logged;
            // the fetch still counts as finished.
            messenger.send(msg);
        } catch (RemoteException e1) {
            L.p("In DataFetchService's onHandleIntent RemoteException");
            e1.printStackTrace();
        }
    }

    private static void start(Context context, Handler.Callback callback, Integer _id, Integer nid, Node node, int callbackAction) {
        // The Handler is tied to the calling thread's Looper, so replies are delivered on the
        // thread that called start.
        Messenger messenger = new Messenger(new Handler(callback));
        start(context, messenger, _id, nid, node, null, callbackAction);
    }

    /**
     * Every request field is written, with null or -1 for those not used. onHandleIntent picks the
     * request shape from whichever field is present.
     */
    private static void start(Context context, Messenger messenger, Integer _id, Integer nid, Node node, String nidList, int callbackAction) {
         Intent intent = new Intent(context, DataFetchService.class);
        intent.putExtra("PARAM_MESSENGER", messenger);
        intent.putExtra("PARAM_ID", _id);
        intent.putExtra("PARAM_NID", nid);
        intent.putExtra("PARAM_NODE", node);
        intent.putExtra("PARAM_NID_LIST", nidList);
        intent.putExtra("PARAM_CALLBACK_ACTION", callbackAction);
        context.startService(intent);
    }

    public static void start(Context context, Handler.Callback callback, Integer _id, Integer nid, int callbackAction) {
        start(context, callback, _id, nid, null, callbackAction);
    }

    public static void start(Context context, Handler.Callback callback, Node node, int callbackAction) {
        // Both ids are -1, so onHandleIntent takes the Node path.
        start(context, callback, -1, -1, node, callbackAction);
    }

    public static void start(Context context, Messenger messenger, Node node, int callbackAction) {
        start(context, messenger, -1, -1, node, null, callbackAction);
    }

    public static void start(Context context, Handler.Callback callback, String nidList) {
        Messenger messenger = new Messenger(new Handler(callback));
        // The ids and node are null, so onHandleIntent takes the nid-list path, with callback
        // action 6.
        start(context, messenger, null, null, null, nidList, 6);
    }
}
