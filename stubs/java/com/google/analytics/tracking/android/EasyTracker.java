/*
 * Stand-in for the Google Analytics Android SDK v2 (EasyTracker), which no registry serves.
 * It hands out one Tracker that records every hit.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

public class EasyTracker {
    private static final EasyTracker INSTANCE = new EasyTracker();
    private static final Tracker TRACKER = new Tracker();

    public static EasyTracker getInstance() {
        return INSTANCE;
    }

    public static Tracker getTracker() {
        return TRACKER;
    }

    /** The recording Tracker needs no context. */
    public void setContext(Context context) {
    }
}
