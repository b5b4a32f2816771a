/*
 * As a view's OnTouchListener it consumes all touches without examining the view or event.
 */
package jp.co.solnevan.mtl.camerancollage.widget.gesture;

import android.view.MotionEvent;
import android.view.View;

public class TouchListener implements View.OnTouchListener {
    /**
     * Touch動作が他のViewに流れるのを抑制する。
     *
     * @return true
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }
}
