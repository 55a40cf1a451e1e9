// Stand-in for Google Analytics, a tracking service that is not rebuilt here: it hands out
// trackers that send nothing. Only what BaseActivity.trackView calls.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static final GoogleAnalytics INSTANCE = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker();
    }
}
