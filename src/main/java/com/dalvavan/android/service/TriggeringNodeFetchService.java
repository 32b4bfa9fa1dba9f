/*
 * Looks for nodes whose trigger area matches and hands their nids to DataFetchService as the
 * related ids of a category, with callback action 5. Runs start at most once a minute, tracked by
 * the static lastUpdateMs, and back off while a DataFetchService fetch holds its shared flag. Each
 * area is tested with TriggeringService.triggersAt.
 */
package com.dalvavan.android.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Messenger;

import com.dalvavan.android.node.CategoryNode;
import com.dalvavan.android.node.NodeKeys;
import com.dalvavan.android.util.Api;
import com.dalvavan.android.util.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class TriggeringNodeFetchService extends BaseService {
    private final String NID_KEY = "nid";
    private final String LAT_KEY = "latitude";
    private final String LON_KEY = "longitude";
    private final String RADIUS_KEY = "trigger_radius";
    private final long UPDATE_FREQUENCY_MS = 60000;
    /**
     * Static, so the one-minute throttle holds across service instances within the process; it
     * starts at 0, so the first run always passes.
     */
    private static long lastUpdateMs = 0;
    private static AtomicBoolean processIsRunning = new AtomicBoolean(false);

    @Override
    protected void onHandleIntent(Intent intent) {
        long now = System.currentTimeMillis();

        // The timestamp is updated before waiting, so a run that gives up below still blocks new
        // runs for the next 60 seconds.
        if (lastUpdateMs + UPDATE_FREQUENCY_MS > now) {
            L.p("BarzService - NOT starting TriggeringNodeFetchService. Is too soon.");
            stopSelf();
            return;
        } else {
            lastUpdateMs = System.currentTimeMillis();
        }

        //Wait for a running DataFetchService, with a longer delay each try, and give up after a few tries
        int retries = 1;
        // Sleeps 5 s, then 10 s, then 15 s. After the third sleep retries reaches 4 and the run
        // gives up, even if the fetch ended during that sleep, so the wait is at most about 30 s.
        while (DataFetchService.dataFetchInProgress.get()) {
            try {
                L.p("BarzService - Delaying start of TriggeringNodeFetchService because a data fetch is in progress.");
                Thread.sleep(5000 * retries);
            } catch (InterruptedException e) {

            }
            if (++retries == 4) {
                L.p("BarzService - Unable to complete TriggeringNodeFetchService because of background data fetch.");
                stopSelf();
                return;
            }
        }

        if (processIsRunning.get()) {
            L.p("BarzService - Not starting TriggeringNodeFetchService because another one is running...");
            stopSelf();
            return;
        }

        L.p("BarzService - Starting TriggeringNodeFetchService");
        ArrayList<HashMap<String, String>> triggeringNodes = Api.getTriggeringNodes(this);
        // A null API result ends the run; an empty list simply produces no triggering nodes.
        if (triggeringNodes == null) {
            L.p("BarzService - TriggeringNodeFetchService no data from API, exiting");
            stopSelf();
            return;
        }
        L.p("BarzService - TriggeringNodeFetchService back from API call, returned "+triggeringNodes.size());
        final CategoryNode category = new CategoryNode();
        category.setValue(NodeKeys.NODE_KEY.TITLE, "Triggering Category");
        ArrayList<Integer> nodeIds = new ArrayList<>();
        for (HashMap<String, String> node : triggeringNodes) {
            String lat = node.get(LAT_KEY);
            String lon = node.get(LON_KEY);
            String radius = node.get(RADIUS_KEY);
            if (TriggeringService.triggersAt(lat, lon, radius)) {
                // Only nodes whose latitude, longitude and radius trigger are kept; their nid
                // strings are parsed as ints.
                int nodeId = Integer.parseInt((node.get(NID_KEY)));
                nodeIds.add(nodeId);
            }
        }
        L.p("BarzService - TriggeringNodeFetchService triggering nodes: "+nodeIds.size());
        if (nodeIds.size() > 0) {
            // The nids are given as related ids, so DataFetchService's ensureWeHaveRelated
            // downloads any that are not stored yet.
            category.addToRelatedNodeIds(nodeIds);
            TriggeringService.setForceTriggeringNodeCalc(true);
            try {
                Messenger messenger = intent.getParcelableExtra("PARAM_MESSENGER");
                DataFetchService.start(getApplicationContext(), messenger, category, 5);
            } catch (Exception e) {
                // If reading the messenger or starting with it throws, the fetch is started again
                // with no callback.
                DataFetchService.start(getApplicationContext(), (Handler.Callback) null, category, 5);
            }
        }

        L.p("BarzService - Ending TriggeringNodeFetchService");
        stopSelf();
    }

    public static void start(Handler.Callback callback, Context context) {
        Intent intent = new Intent(context, TriggeringNodeFetchService.class);
        // The reply Handler runs on the caller's thread; callback action 5 is stored but is not
        // read by onHandleIntent here.
        Messenger messenger = new Messenger(new Handler(callback));
        intent.putExtra("PARAM_CALLBACK_ACTION", 5);
        intent.putExtra("PARAM_MESSENGER", messenger);
        context.startService(intent);
    }
}
