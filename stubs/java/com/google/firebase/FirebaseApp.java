// Stand-in for Firebase (a Google push service that can't be had here): keeps the one default app
// and the options it was started with. No options come from resources here, so initializeApp
// without options only returns the app already started (or null).
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private static FirebaseApp defaultApp;

    private final FirebaseOptions options;

    private FirebaseApp(FirebaseOptions options) {
        this.options = options;
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        return defaultApp;
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        if (defaultApp != null) throw new IllegalStateException("FirebaseApp [DEFAULT] already exists");
        defaultApp = new FirebaseApp(options);
        return defaultApp;
    }
}
