// Stand-in for com.google.firebase.analytics.FirebaseAnalytics (firebase-analytics SDK, not obtainable):
// only the members GA calls; it accepts the calls and sends nothing.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics sInstance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    /**
     * Drops events, which Firebase itself would record.
     */
    public void logEvent(String name, Bundle params) {
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
    }

    public void setUserId(String id) {
    }
}
