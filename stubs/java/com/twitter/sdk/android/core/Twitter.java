// Stand-in for Twitter Kit (a sign-in service that can't be had here): initialize keeps the
// config; nothing signs in.
package com.twitter.sdk.android.core;

public final class Twitter {
    private static TwitterConfig config;

    private Twitter() {
    }

    public static synchronized void initialize(TwitterConfig twitterConfig) {
        config = twitterConfig;
    }
}
