package com.dalvavan.android.interfaces;

import android.content.Context;

/**
 * Callbacks that can be used to abstract out Analytics implementation (like Firebase, Google Analytics, etc)
 */
public interface AnalyticsProvider {
    /**
     * Reports a screen view; the application context is passed so implementations do not hold on
     * to an activity.
     */
    void logScreen(Context applicationContext, String screenName);

    void logEvent(Context applicationContext, String category, String action);
}
