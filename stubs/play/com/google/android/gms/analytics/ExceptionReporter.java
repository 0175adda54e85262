// Stand-in for Google Analytics' exception reporter: it sends an "exception" hit for an uncaught
// exception to the tracker, then hands the exception on to the handler it wraps.
package com.google.android.gms.analytics;

import android.content.Context;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler next;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler next, Context context) {
        this.tracker = tracker;
        this.next = next;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The real reporter sends an exception hit with a description; this stub sends a bare
        // event.
        tracker.send(new HitBuilders.EventBuilder().setCategory("exception").build());
        if (next != null)
            next.uncaughtException(thread, ex);
    }
}
