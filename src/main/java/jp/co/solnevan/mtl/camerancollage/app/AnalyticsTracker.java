/*
 * Keeps one lazily created com.c.a.d instance and the last non-null Context handed in, and sends
 * events to that instance as a map of strings. sendEvent goes through getTracker, which passes no
 * context, so nothing is sent until getOrInitTracker has been called with a context at least once.
 * One shared map is cleared, filled and cleared again under its own lock for each event.
 */
package jp.co.solnevan.mtl.camerancollage.app;

import android.content.Context;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AnalyticsTracker {

    private static com.c.a.d            tracker;
    private static Context              context;
    private static final Map<String, String> eventParams = new ConcurrentHashMap<String, String>();

    public static com.c.a.d getTracker() {

        return getOrInitTracker(null);
    }

    /**
     * A non-null context replaces the stored one. The instance is built only once, and only after
     * some context has been stored, so later contexts never rebuild it.
     */
    public static com.c.a.d getOrInitTracker(Context context) {

        if (context != null) {
            AnalyticsTracker.context = context;
        }
        tracker = tracker == null ? AnalyticsTracker.context == null ? null : new com.c.a.d(
                context) : tracker;
        return tracker;
    }

    public static void sendEvent(String category, String action, String label, Long value) {
        if (getTracker() != null) {
            // Empty or null parts become the literal text "null" and a null value becomes 0, e.g.
            // (cat, "", null, null) sends action "null", label "null" and value "0" under category
            // cat.
            category = TextUtils.isEmpty(category) ? "null" : category;
            action = TextUtils.isEmpty(action) ? "null" : action;
            label = TextUtils.isEmpty(label) ? "null" : label;
            long pv = value == null ? 0 : value;
            synchronized (eventParams) {
                eventParams.clear();
                eventParams.put("action", action);
                eventParams.put("label", label);
                eventParams.put("value", String.valueOf(pv));
                getTracker().a(category, eventParams);
                eventParams.clear();
            }
        }
    }
}
