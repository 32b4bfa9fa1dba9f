/*
 * Installs itself as the default uncaught exception handler: it saves a short crash report to
 * preferences, then passes the crash to the handler that was installed before it. On a later
 * start, sendErrorReportIfExists clears the saved report and posts it on a background thread.
 * onCreate skips the app setup in LeakCanary's analyzer process.
 */
package com.dalvavan.android.app;

import android.app.Application;
import android.content.Context;

import com.dalvavan.android.util.Api;
import com.dalvavan.android.util.FirebaseConfig;
import com.dalvavan.android.util.Misc;
import com.dalvavan.android.util.Prefs;
import com.dalvavan.android.util.Strings;
import com.dalvavan.android.util.Twitter;
import com.squareup.leakcanary.LeakCanary;

public class BarzApplication extends Application implements Thread.UncaughtExceptionHandler {

    public static final boolean DEBUG = false;
    private static final String ERROR_KEY = "errorloggingkey";

    /**
     * Captured in the constructor, before onCreate replaces the default handler, so it holds the
     * previous handler.
     */
    final Thread.UncaughtExceptionHandler ueh;

    public BarzApplication() {
        this.ueh = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the analyzer-process check, so it applies in both processes.
        Thread.setDefaultUncaughtExceptionHandler(this);

        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }
        LeakCanary.install(this);

        Prefs.initPrefs(this);
        FirebaseConfig.config(this);
        Twitter.initTwitter(this);
    }

    /**
     * ONLY call with application context, so this class never leaks
     */
    public static void sendErrorReportIfExists(final Context c) {
        final String errorText = Prefs.getString(ERROR_KEY);
        if(Strings.isNotEmpty(errorText)){
            // The preference is removed before the post, so a report is sent at most once even if
            // the post fails.
            Prefs.removePref(ERROR_KEY);

            // Send it
            Thread t = new Thread() {
                public void run() {
                    Api.postException(c, errorText);
                }
            };
            t.start();
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        StackTraceElement arr[] = e.getStackTrace();
        // The class, method and line come from the topmost frame of the thrown exception.
        StackTraceElement el = arr[0];
        String report = "Unhandled exception: \n" +
                "Classname: " + el.getClassName() + "\n" +
                "Method name: " + el.getMethodName() + "\n" +
                "Line number: " + el.getLineNumber() + "\n\n" +
                " Stack trace:\n\n" + Misc.getStackTrace();

        // The report is stored for sendErrorReportIfExists on the next start.
        Prefs.setPref(ERROR_KEY, report, true);
        // Delegating keeps the platform's normal crash handling after the report is saved.
        ueh.uncaughtException(t, e);
    }
}
