/*
 * Fetches the remote config on IntentService's worker thread and writes every returned entry into
 * Prefs. It records the dumped key names and sets APP_HAS_REMOTE_CONFIG, so clearConfig can later
 * remove exactly those keys and the flag. When started through the callback overload, it also
 * reports back through a Messenger. The reply's arg1 is 0 on success and 1 when no config came
 * back, and the caller's action code is echoed so one Handler.Callback can serve several requests.
 * The CMS_CONFIG enum holds the backend names of the keys written here.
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

import com.dalvavan.android.util.Api;
import com.dalvavan.android.util.Favorites;
import com.dalvavan.android.util.L;
import com.dalvavan.android.util.Prefs;

import java.util.HashMap;
import java.util.Map;

/**
 * Downloads the app's config from the CMS and stores each value in the prefs under its backend
 * name, then marks the config as present so the next start can use the cached copy.
 */
public class ConfigDumpService extends BaseService {
    /** The comma-separated keys of the last dump, so clearConfig can remove them. */
    private static final String DUMPED_KEYS = "ConfigDumpKeys";

    /**
     * The config keys the app reads. toString() gives the backend name too, as callers use both.
     */
    public enum CMS_CONFIG {
        APP_COLOR("barzapp_app_color"),
        APP_LOGO("barzapp_app_logo"),
        APP_RATING_ENABLED("barzapp_app_rating_enabled"),
        BASE_SHARING_URL("barzapp_base_sharing_url"),
        CONFIG_SERVER("barzapp_config_server"),
        CONTENT_BUCKET("barzapp_content_bucket"),
        CONTENT_SERVER("barzapp_content_server"),
        DISTANCE_UNIT("barzapp_distance_unit"),
        FAVORITE_NODE_TYPES("barzapp_favorite_node_types"),
        FAV_ICON_SELECTED("barzapp_fav_icon_selected"),
        FAV_ICON_DESELECTED("barzapp_fav_icon_deselected"),
        FEEDBACK_WEBFORM_NID("barzapp_feedback_webform_nid"),
        FIREBASE_API_KEY("barzapp_firebase_api_key"),
        FIREBASE_GOOGLE_APP_ID("barzapp_firebase_google_app_id"),
        FIREBASE_GCM_SENDER_ID("barzapp_firebase_gcm_sender_id"),
        FIREBASE_TRACKING_ID("barzapp_firebase_tracking_id"),
        FIREBASE_BUNDLE_ID("barzapp_firebase_bundle_id"),
        FIREBASE_CLIENT_ID("barzapp_firebase_client_id"),
        GOOGLE_MAPS_API_KEY("barzapp_google_maps_api_key"),
        HOME_NODE_ID("barzapp_home_node_id"),
        HOME_TEAM_FIRST("barzapp_home_team_first"),
        INFO_NODE_ID("barzapp_info_node_id"),
        OPEN_IN_BROWSER_OR_APP("barzapp_open_in_browser_or_app"),
        PUSH_BY_SUBJECT("barzapp_push_by_subject"),
        REGFORM_NODE_ID("barzapp_regform_node_id"),
        SHOW_DEBUG_OUTPUT("barzapp_show_debug_output"),
        SHOW_PUBLICATION_DATE("barzapp_show_publication_date"),
        SIDE_MENU_NODE_ID("barzapp_side_menu_node_id"),
        SPLASH_SCREEN_DURATION("barzapp_splash_screen_duration"),
        SPLASH_SCREEN_IMAGE("barzapp_splash_screen_image"),
        TWITTER_CONSUMER_KEY("barzapp_twitter_consumer_key"),
        TWITTER_CONSUMER_SECRET("barzapp_twitter_consumer_secret"),
        WEATHER_API_KEY("barzapp_weather_api_key"),
        WEATHER_SERVER("barzapp_weather_server"),
        ;

        private final String backendName;

        CMS_CONFIG(String backendName) {
            this.backendName = backendName;
        }

        public String backendName() {
            return backendName;
        }

        @Override
        public String toString() {
            return backendName;
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        L.p("BarzService - Starting ConfigDumpService");
        // Null means the download failed: nothing is written, and values from an earlier dump stay
        // in the prefs.
        HashMap<String, Object> config = Api.getConfigData(this);
        if (config != null) {
            // Strings and booleans keep their type; Prefs saves JSON numbers (Doubles) as Longs,
            // which getInt and getLong both read back.
            for (Map.Entry<String, Object> entry : config.entrySet()) {
                // Keys are stored under the names the server sends, which match CMS_CONFIG backend
                // names for the keys the app reads.
                Prefs.setPref(entry.getKey(), entry.getValue());
            }
            // Stored as one comma-joined string, for example keys color and logo become
            // "color,logo". It replaces any list from an earlier dump.
            Prefs.setPref(DUMPED_KEYS, TextUtils.join(",", config.keySet()));
            // Set only after every value has been written, so the flag is never present while the
            // prefs still lack this dump's values.
            Prefs.setPref(Prefs.KEYS.APP_HAS_REMOTE_CONFIG, true);
            // Runs after the new values are in the prefs, so it works against the freshly dumped
            // config.
            Favorites.clearFavoritesForUnlistedTypes(this);
        }
        // Present only when started through the overload that takes a Handler.Callback; the plain
        // start sends no reply.
        Messenger messenger = intent.getParcelableExtra("PARAM_MESSENGER");
        if (messenger != null) {
            Message msg = Message.obtain();
            // 0 reports success and 1 reports a failed download, matching the null check above.
            msg.arg1 = config != null ? 0 : 1;
            Bundle bundle = new Bundle();
            // Echoes the caller's action code back; 1 is used when the intent carries none.
            bundle.putInt("RESULT_CALLBACK_ACTION", intent.getIntExtra("PARAM_CALLBACK_ACTION", 1));
            msg.setData(bundle);
            try {
                messenger.send(msg);
            } catch (RemoteException e) {
                // A failed send is only logged; the service still reaches the end and stops.
                L.p("In ConfigDumpService's onHandleIntent RemoteException");
            }
        }
        L.p("BarzService - Ending ConfigDumpService");
        stopSelf();
    }

    /**
     * Removes the values of the last config dump and the mark that a config is present.
     */
    public static void clearConfig() {
        String keys = Prefs.getString(DUMPED_KEYS, "");
        // Splits the recorded list back into keys, for example "color,logo" removes both of those
        // prefs.
        for (String key : keys.split(",")) {
            Prefs.removePref(key);
        }
        Prefs.removePref(DUMPED_KEYS);
        // Removing the flag together with the values means the next start does not treat a cached
        // config as present.
        Prefs.removePref(Prefs.KEYS.APP_HAS_REMOTE_CONFIG);
    }

    public static void start(Context context) {
        context.startService(new Intent(context, ConfigDumpService.class));
    }

    /**
     * The Handler is created on the calling thread, so the callback runs there. That thread needs
     * a Looper, or the Handler constructor throws.
     */
    public static void start(Context context, Handler.Callback callback, int callbackAction) {
        Intent intent = new Intent(context, ConfigDumpService.class);
        intent.putExtra("PARAM_MESSENGER", new Messenger(new Handler(callback)));
        // The caller's own code, returned in the reply bundle under RESULT_CALLBACK_ACTION.
        intent.putExtra("PARAM_CALLBACK_ACTION", callbackAction);
        context.startService(intent);
    }
}
