// Stand-in for Google Analytics' Tracker: keeps the hits it is sent, with the screen name set then.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final String trackingId;
    private String screenName;
    public final List<Map<String, String>> sent = new ArrayList<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    /** There is no advertising ID here to add to the hits. */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /**
     * Only stores the hit in sent; the real Tracker dispatches hits to Google Analytics.
     */
    public void send(Map<String, String> hit) {
        Map<String, String> h = new HashMap<>(hit);
        h.put("tid", trackingId);
        if (screenName != null) h.put("cd", screenName);
        sent.add(h);
    }
}
