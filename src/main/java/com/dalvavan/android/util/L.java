/*
 * Writes debug messages to Logcat under a fixed tag, only when the config's debug output setting
 * is above zero; that setting is read on first use and cached.
 */
package com.dalvavan.android.util;

import android.util.Log;

import com.dalvavan.android.service.ConfigDumpService;

public class L {

    private static Boolean enabled = null;

    private static final int NO_DEBUG = 0;

    public static void p(String message) {
        if (enabled == null) {
            enabled = Prefs.getInt(ConfigDumpService.CMS_CONFIG.SHOW_DEBUG_OUTPUT.backendName(), NO_DEBUG) > NO_DEBUG;
        }
        if (enabled) {
            Log.d("BAR-Z", message);
        }
    }
}
