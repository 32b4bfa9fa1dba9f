/*
 * Builds Firebase options from values the CMS config dump stored in Prefs and initializes the
 * default FirebaseApp at most once per process. The static isSetup flag is set only after
 * initialization returns without throwing. A failed attempt can therefore be retried by a later
 * call, and a call made before remote config exists simply returns.
 */
package com.dalvavan.android.util;

import android.content.Context;

import com.dalvavan.android.service.ConfigDumpService;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

public class FirebaseConfig
{
   /**
    * True once initializeApp has returned normally; it blocks a second initialization.
    */
   private static boolean isSetup = false;

   public static void config(Context context) {

      if (!Prefs.hasRemoteConfig() || isSetup) {
         return;
      }
      String google_crash_reporting_api_key = "";
      String google_app_id = "";
      String gcm_defaultSenderId = "";
      String ga_trackingId = "";
      String bundle_id = "";
      String client_id = "";

      google_crash_reporting_api_key = Prefs.getString(ConfigDumpService.CMS_CONFIG.FIREBASE_API_KEY.backendName());
      google_app_id = Prefs.getString(ConfigDumpService.CMS_CONFIG.FIREBASE_GOOGLE_APP_ID.backendName());
      gcm_defaultSenderId = Prefs.getString(ConfigDumpService.CMS_CONFIG.FIREBASE_GCM_SENDER_ID.backendName());
      ga_trackingId = Prefs.getString(ConfigDumpService.CMS_CONFIG.FIREBASE_TRACKING_ID.backendName());
      bundle_id = Prefs.getString(ConfigDumpService.CMS_CONFIG.FIREBASE_BUNDLE_ID.backendName());
      client_id = Prefs.getString(ConfigDumpService.CMS_CONFIG.FIREBASE_CLIENT_ID.backendName());

      FirebaseOptions.Builder builder = new FirebaseOptions.Builder();
      // Only non-empty values are set on the builder; if a required one is missing, build may
      // throw, and the catch below handles that.
      if (Strings.isNotEmpty(google_crash_reporting_api_key)) {
         L.p("In FirebaseConfig, setting API key: " + google_crash_reporting_api_key);
         builder.setApiKey(google_crash_reporting_api_key);
      }
      if (Strings.isNotEmpty(google_app_id)) {
         L.p("In FirebaseConfig, setting application ID: " + google_app_id);
         builder.setApplicationId(google_app_id);
      }
      if (Strings.isNotEmpty(gcm_defaultSenderId)) {
         L.p("In FirebaseConfig, setting gcm sender ID: " + gcm_defaultSenderId);
         builder.setGcmSenderId(gcm_defaultSenderId);
      }
      // A RuntimeException from build or initializeApp (for example, when a default app already
      // exists) is logged and leaves isSetup false.
      try {
         FirebaseOptions opt = builder.build();
         L.p("In FirebaseConfig, " + opt.toString());
         FirebaseApp.initializeApp(context, opt);
         isSetup = true;
      }
      catch (RuntimeException ex) {
         L.p("In FirebaseConfig, could not set up Firebase: " + ex);
      }
   }

   public static void reportCrash(Throwable ex) {

      if (isSetup) {
      }
   }

   public static void reportCrash(String message) {

      if (isSetup) {
         reportCrash(new Throwable(message));
      }
   }
}
