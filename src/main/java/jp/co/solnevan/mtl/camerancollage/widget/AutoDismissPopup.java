/*
 * A popup window sized to its content that closes when its content view is clicked and can also
 * close itself on a timer. The constructor stores an x and y offset, which showAtLocation adds to
 * every position, and an autoDismissMs value. When that value is positive, showAtLocation posts
 * this Runnable to a Handler, and run dismisses the popup if it is still showing. onDismiss
 * removes any pending post, so a popup closed early is not dismissed again later.
 */
package jp.co.solnevan.mtl.camerancollage.widget;

import android.annotation.SuppressLint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import jp.co.solnevan.mtl.camerancollage.R;

@SuppressLint("ViewConstructor")
public class AutoDismissPopup extends PopupWindow implements View.OnClickListener, PopupWindow.OnDismissListener,
        Runnable {
	private int offsetX;
	private int offsetY;
	private int autoDismissMs;
	/**
	 * Created with no Looper argument, so it posts to the Looper of the thread that constructs the
	 * popup.
	 */
	private Handler handler = new Handler();

	public AutoDismissPopup(View rootView, int x, int y, int offset_v) {
		super(rootView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); 

		setAnimationStyle(R.style.PopupWindowAnimation); 
        setTouchable(true);		
        setOutsideTouchable(true);
        setBackgroundDrawable(new BitmapDrawable());
        
        rootView.setOnClickListener(this);
        setOnDismissListener(this);
        this.offsetX = x;
        this.offsetY = y;
        this.autoDismissMs = offset_v;
	}
    
	@Override
	public void onClick(View v) {
		dismiss();
	}
	@Override
	public void onDismiss() {
		handler.removeCallbacks(this);
	}
	@Override
	public void run() {
	    if(isShowing()){
	        try {
	            dismiss();
	        } catch (Exception e) {
	            // ignored
	        }
	    }
	}
    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        if(autoDismissMs > 0){
            // The delay is always 3000 ms; autoDismissMs only decides whether the timer is posted.
            handler.postDelayed(this, 3000l);
        }
    	// The constructor's offsets are added to the caller's x and y.
    	super.showAtLocation(parent, gravity, offsetX + x, offsetY + y);
    }
}
