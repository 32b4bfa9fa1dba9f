// Stand-in for Twitter Kit (a sign-in service that can't be had here): the settings
// Twitter.initialize keeps.
package com.twitter.sdk.android.core;

import android.content.Context;

public final class TwitterConfig {
    private final Context context;
    private final TwitterAuthConfig authConfig;

    private TwitterConfig(Context context, TwitterAuthConfig authConfig) {
        this.context = context;
        this.authConfig = authConfig;
    }

    /**
     * Sets only the auth config; the library's Builder also sets logger, executor and debug.
     */
    public static final class Builder {
        private final Context context;
        private TwitterAuthConfig authConfig;

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder twitterAuthConfig(TwitterAuthConfig authConfig) {
            this.authConfig = authConfig;
            return this;
        }

        public TwitterConfig build() {
            return new TwitterConfig(context, authConfig);
        }
    }
}
