package com.dalvavan.android.util.analytics;

import android.content.Context;

import com.dalvavan.android.interfaces.AnalyticsProvider;
import com.dalvavan.android.util.L;

/**
 * The app's own provider: no analytics service is part of the app, so screens and events go to
 * its log.
 */
public class LogAnalyticsProvider implements AnalyticsProvider {

	@Override
	public void logScreen(Context applicationContext, String screenName) {
		// The context goes unused; the log line is the whole record.
		L.p("Analytics screen: " + screenName);
	}

	@Override
	public void logEvent(Context applicationContext, String category, String action) {
		// AdsVotingAndLinksTest matches this exact text, so the format must stay.
		L.p("Analytics event: " + category + " - " + action);
	}
}
