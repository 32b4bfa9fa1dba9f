package com.dalvavan.android.service;

import android.app.IntentService;

import com.dalvavan.android.util.L;

/**
 * Base of the app's background services. Each request runs onHandleIntent on the worker thread,
 * off the main thread, as Api and BarzDbAdapter require.
 */
public abstract class BaseService extends IntentService {

    public BaseService() {
        // Name of the worker thread; every subclass uses it.
        super("BarzService");
    }

    /**
     * Returns false, and logs it, when the service last ran less than minIntervalMs ago. The
     * caller keeps and updates lastRunMs.
     */
    protected boolean checkServiceMaxRunFrequency(String serviceName, long lastRunMs, long minIntervalMs) {
        // Example: lastRunMs 1,000 and minIntervalMs 60,000 refuse every run until the clock
        // passes 61,000.
        if (lastRunMs + minIntervalMs > System.currentTimeMillis()) {
            L.p("BarzService - NOT starting " + serviceName + ". Is too soon.");
            return false;
        }
        return true;
    }
}
