package com.dalvavan.android.util.analytics;

import android.content.Context;

import com.dalvavan.android.interfaces.AnalyticsProvider;
import com.dalvavan.android.util.Prefs;

/**
 * Hands screens and events to the analytics providers, unless the user switched analytics off
 * (Prefs.KEYS.ENABLE_ANALYTICS, on by default). Providers get the application context.
 */
public class Analytics {

	public enum EVENTS {
		AD_INLINE_CLICKED, AD_BANNER_CLICKED, AD_INTERSTITIAL_CLICKED, IMPRESSION,
		CALENDAR,
		EMAIL, AUDIO, VIDEO, TWITTER, FB, INSTAGRAM, YELP, WEB, CALL, SHOW_DRIVING, SHOW_MAP,
		SEARCH, PASSPORT_STAMPED, PASSPORT_COMPLETE, DEAL_REDEEMED,
		DEBUGGING_UHOH,
	}

	/**
	 * Each call goes to every provider here, in this order.
	 */
	private static final AnalyticsProvider[] providers = { new LogAnalyticsProvider() };

	public static void logScreen(Context context, String screenName) {
		Context appContext = getEnabledAppContext(context);
		if (appContext == null) return;
		for (AnalyticsProvider provider : providers) {
			provider.logScreen(appContext, screenName);
		}
	}

	/** The event's name is the category, the label the action. */
	public static void logEvent(Context context, EVENTS event, String label) {
		Context appContext = getEnabledAppContext(context);
		if (appContext == null) return;
		for (AnalyticsProvider provider : providers) {
			// String.valueOf gives the constant's name, such as "IMPRESSION", as the category.
			provider.logEvent(appContext, String.valueOf(event), label);
		}
	}

	/** Null when there is no context (e.g. a detached fragment) or analytics is off. */
	private static Context getEnabledAppContext(Context context) {
		// The pref is read on every call, so switching analytics off takes effect at once.
		if (context == null || !Prefs.getBoolean(Prefs.KEYS.ENABLE_ANALYTICS, true)) return null;
		Context appContext = context.getApplicationContext();
		// Falls back to the given context when it has no application context.
		return appContext != null ? appContext : context;
	}
}
