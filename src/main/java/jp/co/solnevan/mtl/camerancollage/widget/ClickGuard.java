package jp.co.solnevan.mtl.camerancollage.widget;

import android.os.SystemClock;
import android.view.View;

/**
 * One app-wide gate against double taps: a click is allowed only when the previous allowed one
 * is at least CLICK_INTERVAL_MS old.
 */
public class ClickGuard {
    private static final long CLICK_INTERVAL_MS = 500;

    private static long lastClickTime = -CLICK_INTERVAL_MS;

    public static synchronized boolean canClick() {
        long now = SystemClock.uptimeMillis();
        if (now - lastClickTime < CLICK_INTERVAL_MS) {
            return false;
        }
        lastClickTime = now;
        return true;
    }

    /**
     * Called when a screen's views go away: the gate opens again, so the next screen takes its
     * first tap at once. The root may be null.
     */
    public static synchronized void release(View root) {
        lastClickTime = -CLICK_INTERVAL_MS;
    }
}
