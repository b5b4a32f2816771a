/*
 * Base activity that ties analytics to the screen lifecycle through the tracker from
 * getOrInitTracker. Creating or resuming fetches the tracker. Pausing ends its session and calls
 * dispatch before the framework's own pause runs.
 */
package jp.co.solnevan.mtl.camerancollage;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import jp.co.solnevan.mtl.camerancollage.app.AnalyticsTracker;

public class BaseActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsTracker.getOrInitTracker(this).getTracker();
        AnalyticsTracker.getOrInitTracker(this).dispatch();
    }

    @Override
    protected void onPause() {
        AnalyticsTracker.getOrInitTracker(this).pauseSession();
        AnalyticsTracker.getOrInitTracker(this).dispatch();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AnalyticsTracker.getOrInitTracker(this).getTracker();
    }

}
