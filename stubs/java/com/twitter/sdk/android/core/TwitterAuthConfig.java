// Stand-in for Twitter Kit (a sign-in service that can't be had here): the app's consumer key and
// secret.
package com.twitter.sdk.android.core;

public final class TwitterAuthConfig {
    private final String consumerKey;
    private final String consumerSecret;

    /**
     * Nulls are kept here; Twitter Kit throws on a null key or secret.
     */
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
    }
}
