/*
 * Stand-in for FirebaseAnalytics of firebase-analytics 17.2.0 (com.google.firebase.analytics), an
 * analytics service that is not rebuilt here: a plain stand-in written from this app's callers. It
 * sends nothing anywhere; each event is written to the log (tag FirebaseAnalytics) instead.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics();
        return instance;
    }

    /** Logs the event name and its parameters as "name key=value ...". */
    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder(name);
        if (params != null) {
            for (String key : params.keySet()) text.append(' ').append(key).append('=').append(params.get(key));
        }
        Log.i("FirebaseAnalytics", text.toString());
    }
}
