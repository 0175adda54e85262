// Stand-in for Google Analytics' exception reporter: it sends an "exception" hit for an uncaught
// exception to the tracker, then hands the exception on to the handler it wraps.
package com.google.android.gms.analytics;

import android.content.Context;

public class b implements Thread.UncaughtExceptionHandler {
    private final g tracker;
    private final Thread.UncaughtExceptionHandler next;

    public b(g tracker, Thread.UncaughtExceptionHandler next, Context context) {
        this.tracker = tracker;
        this.next = next;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        tracker.a(new d.b().a("exception").a(String.valueOf(ex)).a());
        if (next != null)
            next.uncaughtException(thread, ex);
    }
}
