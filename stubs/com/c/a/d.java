package com.c.a;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the analytics SDK's tracker (com.c.a.d) behind app/AnalyticsTracker: sends
 * nothing; holds only the members the app calls.
 */
public class d {

    public d(Context context) {
    }

    /** Records an event of the given category with its parameters. */
    public void a(String category, Map<String, String> params) {
    }

    public d getTracker() {
        return this;
    }

    public void dispatch() {
    }

    public void pauseSession() {
    }
}
