// Stand-in for the tracker of the old Google Analytics SDK, which cannot be had here.
// It records what it is told, in order, in calls, and sends nothing.
package com.google.android.apps.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public final class GoogleAnalyticsTracker {

    private static GoogleAnalyticsTracker instance;

    /** What the tracker was told: "start <account>", "page <page>", "section <name>", "dispatch", "stop". */
    public final List<String> calls = new ArrayList<String>();

    private GoogleAnalyticsTracker() {
    }

    public static synchronized GoogleAnalyticsTracker getInstance() {
        if (instance == null) {
            instance = new GoogleAnalyticsTracker();
        }
        return instance;
    }

    /** Starts a session for the account. */
    public synchronized void start(String accountId, Context context) {
        calls.add("start " + accountId);
    }

    /** Records a page view. */
    public synchronized void a(String page) {
        calls.add("page " + page);
    }

    /** Sets the section of the following page views. */
    public synchronized void b(String section) {
        calls.add("section " + section);
    }

    /** Dispatches the recorded hits: here nothing is sent. */
    public synchronized void b() {
        calls.add("dispatch");
    }

    /** Stops the session. */
    public synchronized void d() {
        calls.add("stop");
    }
}
