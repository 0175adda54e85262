// Stand-in for Google Analytics' tracker (Play services are not served here): it keeps every hit
// it is sent, in order, and the screen name that goes with later hits.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
    private String screenName;

    /** Sends one hit; the current screen name, if any, is added under "screen". */
    public synchronized void send(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<String, String>(hit);
        if (screenName != null)
            copy.put("screen", screenName);
        // The real tracker dispatches hits to Analytics; this stub only keeps them for getHits.
        hits.add(copy);
    }

    /** Sets the screen name for the hits that follow; null clears it. */
    public synchronized void setScreenName(String name) {
        screenName = name;
    }

    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<Map<String, String>>(hits);
    }
}
