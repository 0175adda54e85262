// Stand-in for Google Analytics' public Tracker type; the app uses it and g as one tracker.
package com.google.android.gms.analytics;

public class Tracker extends g {
}
