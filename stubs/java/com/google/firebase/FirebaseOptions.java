// Stand-in for Firebase (a Google push service that can't be had here): the app's Firebase
// settings; build() rejects options without an application id.
package com.google.firebase;

/**
 * Holds just the api key, application id and sender id, without getters; the real Firebase class
 * also has project id, storage bucket and getters.
 */
public final class FirebaseOptions {
    private final String apiKey;
    private final String applicationId;
    private final String gcmSenderId;

    private FirebaseOptions(Builder b) {
        apiKey = b.apiKey;
        applicationId = b.applicationId;
        gcmSenderId = b.gcmSenderId;
    }

    @Override
    public String toString() {
        return "FirebaseOptions{applicationId=" + applicationId + ", apiKey=" + apiKey + ", gcmSenderId=" + gcmSenderId + "}";
    }

    public static final class Builder {
        private String apiKey;
        private String applicationId;
        private String gcmSenderId;

        public Builder setApiKey(String apiKey) {
            this.apiKey = apiKey;
            return this;
        }

        public Builder setApplicationId(String applicationId) {
            this.applicationId = applicationId;
            return this;
        }

        public Builder setGcmSenderId(String gcmSenderId) {
            this.gcmSenderId = gcmSenderId;
            return this;
        }

        public FirebaseOptions build() {
            if (applicationId == null || applicationId.isEmpty()) throw new IllegalStateException("ApplicationId must be set.");
            return new FirebaseOptions(this);
        }
    }
}
