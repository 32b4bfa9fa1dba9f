/*
 * Starts the Twitter SDK with the consumer key and secret stored in Prefs from the CMS config.
 */
package com.dalvavan.android.util;

import android.app.Application;

import com.dalvavan.android.service.ConfigDumpService;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

public class Twitter {

    public static void initTwitter(Application application) {
        String consumerKey = Prefs.getString(ConfigDumpService.CMS_CONFIG.TWITTER_CONSUMER_KEY);
        String consumerSecret = Prefs.getString(ConfigDumpService.CMS_CONFIG.TWITTER_CONSUMER_SECRET);

        // Both values must be non-empty; if either is missing, the SDK is left uninitialized and
        // the call does nothing.
        if (Strings.isNotEmpty(consumerKey) && Strings.isNotEmpty(consumerSecret)) {
            TwitterConfig config = new TwitterConfig.Builder(application)
                .twitterAuthConfig(new TwitterAuthConfig(consumerKey, consumerSecret))
                .build();
            com.twitter.sdk.android.core.Twitter.initialize(config);
        }
    }
}
