/*
 * Runs a search term against the API and resolves each returned nid through DataFetchService's
 * lookup chain. Related nodes are fetched for the growing results, and everything is wrapped in a
 * search category sent back over the caller's Messenger. Any exception on the way turns the whole
 * reply into an error message with arg1 set to 1.
 */
package com.dalvavan.android.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.dalvavan.android.R;
import com.dalvavan.android.node.CategoryNode;
import com.dalvavan.android.node.Node;
import com.dalvavan.android.node.NodeKeys.NODE_KEY;
import com.dalvavan.android.util.Api;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Sort;

import java.util.ArrayList;

public class SearchService extends BaseService {
    @Override protected void onHandleIntent(Intent intent) {
        int resultCallBackAction = intent.getIntExtra("PARAM_CALLBACK_ACTION", 1);
        String searchTerm = intent.getStringExtra("PARAM_SEARCH_TERM");
        boolean noError = true;
        ArrayList<Node> resultNodesArrayList = new ArrayList<>();
        final SearchResultCategoryNode searchCategoryDummyNode = new SearchResultCategoryNode(searchTerm);
        try {
            // ensureWeHaveRelated runs after each id on the list built so far. Related nodes
            // fetched on earlier passes are then found in the cache and not requested again.
            ArrayList<Integer> arrayListNodeIDs = Api.search(this, searchTerm);
            for (int id : arrayListNodeIDs) {
                // If the lookup fails for any one nid, it throws, and the whole search ends in the
                // error branch below.
                ArrayList<Node> nodesForNodeId = DataFetchService.dataFetchUsingIdOrNid(this, -1, id);
                resultNodesArrayList.addAll(nodesForNodeId);
                DataFetchService.ensureWeHaveRelated(this, resultNodesArrayList);
            }
        } catch (Exception e) {
            noError = false;
        }

        Bundle bundle = new Bundle();
        Message msg = Message.obtain();
        // On success, arg1 is 0, and the bundle carries the category with the results as its
        // contents plus the callback action. On error, the bundle stays empty.
        if (noError) {
            searchCategoryDummyNode.setValue(NODE_KEY.SORT_DEFAULT_DISPLAY, Sort.SORT_ORDER.SUGGESTED.getJsonKey());
            searchCategoryDummyNode.setAllowAds(false);
            searchCategoryDummyNode.setValue(NODE_KEY.TITLE, getString(R.string.search_activity_title));
            searchCategoryDummyNode.addToContentNodes(resultNodesArrayList);
            bundle.putSerializable("RESULT_NODE", searchCategoryDummyNode);
            bundle.putInt("RESULT_CALLBACK_ACTION", resultCallBackAction);
            msg.arg1 = 0;
        } else {
            msg.arg1 = 1;
        }
        msg.setData(bundle);
        Messenger messenger;
        try {
            messenger = intent.getParcelableExtra("PARAM_MESSENGER");
            messenger.send(msg);
        } catch (RemoteException e1) {
            L.p("In SearchService's onHandleIntent RemoteException");
            e1.printStackTrace();
        }
        stopSelf();
    }

    public static void start(Context context, Handler.Callback callback, String searchTerm, int callbackAction) {
        Messenger messenger = new Messenger(new Handler(callback));
        Intent intent = new Intent(context, SearchService.class);
        intent.putExtra("PARAM_MESSENGER", messenger);
        intent.putExtra("PARAM_SEARCH_TERM", searchTerm);
        intent.putExtra("PARAM_CALLBACK_ACTION", callbackAction);
        context.startService(intent);
    }

    public static class SearchResultCategoryNode extends CategoryNode {
        /**
         * Used only for the log string, so log lines name the search they came from.
         */
        private final String searchTerm;

        SearchResultCategoryNode(String searchTerm) {
            this.searchTerm = searchTerm;
        }

        @Override
        public String getLogString() {
            return "Search (term:" + searchTerm + ")";
        }
    }
}
