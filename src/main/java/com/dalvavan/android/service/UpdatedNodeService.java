/*
 * Pulls updated and then deleted nodes from the server through Api, at most once per minute as
 * checked by checkServiceMaxRunFrequency. It waits while DataFetchService reports a fetch in
 * progress and gives up after three waits. The processIsRunning flag makes an overlapping run log
 * and skip the work.
 */
package com.dalvavan.android.service;

import android.content.Context;
import android.content.Intent;

import com.dalvavan.android.util.Api;
import com.dalvavan.android.util.L;

import java.util.concurrent.atomic.AtomicBoolean;

public class UpdatedNodeService extends BaseService {
    private static AtomicBoolean processIsRunning = new AtomicBoolean(false);
    private static long lastUpdateMs;

    private final long UPDATE_FREQUENCY_MS = 60000;

    @Override
    protected void onHandleIntent(Intent intent) {

        if (!checkServiceMaxRunFrequency("UpdatedNodeService", lastUpdateMs, UPDATE_FREQUENCY_MS)) {
            stopSelf();
            return;
        }
        // Recorded before the waiting below, so a run that gives up still counts toward the
        // one-minute limit.
        lastUpdateMs = System.currentTimeMillis();

        // Sleeps 5 s, 10 s and then 15 s, and after the third sleep stops without rechecking,
        // about 30 s in all.
        for (int i = 1; DataFetchService.dataFetchInProgress.get(); i++) {
            try {
                L.p("BarzService - Delaying start of UpdatedNodeService because a data fetch is in progress.");
                Thread.sleep(i * 5000);
            } catch (InterruptedException e) {
                // nothing to do
            }
            if (i == 3) {
                L.p("BarzService - Unable to complete UpdatedNodeService because of background data fetch.");
                stopSelf();
                return;
            }
        }

        if (processIsRunning.get()) {
            L.p("BarzService - Not starting UpdatedNodeService because another one is running...");
        } else {
            L.p("BarzService - Starting UpdatedNodeService (updated)");
            processIsRunning.set(true);
            // Per the log lines, true fetches updated nodes and false fetches deleted ones.
            Api.getUpdatedAndDeletedNodes(getApplicationContext(), true);
            L.p("BarzService - UpdatedNodeService (deleted)");
            Api.getUpdatedAndDeletedNodes(getApplicationContext(), false);
            processIsRunning.set(false);
        }
        L.p("BarzService - Ending UpdatedNodeService");
        stopSelf();
    }

    public static void start(Context context) {
        context.startService(new Intent(context, UpdatedNodeService.class));
    }
}
