// Stand-in for Google Analytics' hit builders: d.a builds a screen-view hit, d.b an event hit.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class d {
    public static class a {
        public Map<String, String> a() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("type", "screenview");
            return hit;
        }
    }

    public static class b {
        private final Map<String, String> hit = new HashMap<String, String>();

        public b() {
            hit.put("type", "event");
        }

        /** The first string is the event's action, a second one its label. */
        public b a(String text) {
            hit.put(hit.containsKey("action") ? "label" : "action", text);
            return this;
        }

        public b a(long value) {
            hit.put("value", Long.toString(value));
            return this;
        }

        public Map<String, String> a() {
            return new HashMap<String, String>(hit);
        }
    }
}
