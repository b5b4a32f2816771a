/*
 * Wraps an Android GestureDetector so that touches passed to handleTouch become three callbacks: a
 * confirmed single tap, a double tap and a long press. The detector drives the anonymous
 * SimpleOnGestureListener, which forwards to the GestureListener when it is non-null. A shared
 * doubleTapPending flag is set on the second tap's down and cleared by show-press, single-tap-up
 * or long-press, so a double tap reports only if none of those came first.
 */
package jp.co.solnevan.mtl.camerancollage.widget.gesture;

import android.content.Context;
import android.support.v4.view.MotionEventCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureHandler {

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent event) {
            switch (MotionEventCompat.getActionMasked(event)) {
                case MotionEvent.ACTION_DOWN:
                    // Arms the double tap on the second tap's down event, but it reports nothing
                    // until that tap is released.
                    doubleTapPending = true;
                    break;
                case MotionEvent.ACTION_UP:
                    // Fires once, on release of the second tap, and only if no press or long-press
                    // callback cleared the flag in between.
                    if (doubleTapPending && listener != null)
                        listener.onDoubleTapped(event);
            }
            return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true here makes handleTouch report the down event as handled, so the
            // detector keeps receiving the rest of the gesture.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent event) {
            // Cancels any armed double tap, so a held second tap reports only as a long press.
            doubleTapPending = false;

            if (listener != null)
                listener.onLongPressed(event);
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            doubleTapPending = false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (listener != null)
                listener.onSingleTap(e);
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            doubleTapPending = false;
            return true;
        }
    };

    private GestureDetector gestureDetector;

    private GestureListener listener;

    private boolean doubleTapPending;

    public GestureHandler(Context context, GestureListener listener) {
        gestureDetector = new GestureDetector(context, gestureListener);
        this.listener = listener;
        doubleTapPending = false;
    }

    public boolean handleTouch(MotionEvent event) {
        // Each event must pass through here for the detector to track timing and produce any
        // callback.
        return gestureDetector.onTouchEvent(event);
    }

    public static interface GestureListener {
        void onSingleTap(MotionEvent event);

        void onDoubleTapped(MotionEvent event);

        void onLongPressed(MotionEvent event);
    }
}
