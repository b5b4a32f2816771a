/*
 * A plain View that sizes itself and reports a position from custom layout attributes scaled by
 * display width over 720, and tints its background while it is enabled and held down. The
 * constructor reads every attribute once, precomputes the scaled position and chooses how to load
 * the background. onMeasure, the touch handler and the getters only read that state. Subclasses
 * reuse the protected scale and target size to lay out their own drawing.
 */
package jp.co.solnevan.mtl.camerancollage.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import jp.co.solnevan.mtl.camerancollage.R;

/**
 * カスタム属性(targetHeight/targetWidth/targetPosX/targetPosY/bgResource/その他)<br>
 * を追加したColorButtonライククラス
 */
public class CCView extends View implements ScaledPosition {
	 /**
	  * Protected so that subclasses such as LoadingAnimationView can size their drawing as
	  * targetWidth * scale; at a display width of 540 this is 0.75.
	  */
	 protected float scale = 1;

	 protected int targetWidth = 0;
	 protected int targetHeight = 0;

	private PorterDuffColorFilter colorFilter;
	/**
	 * Tracks the held state across events, so a repeated DOWN or an UP without a DOWN does not
	 * touch the filter.
	 */
	private boolean pressed;

	private int targetPosX = 0;
	private int targetPosY = 0;
	private float scaledPosX;
	private float scaledPosY;

	public CCView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CCView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		int displayWidth = getResources().getDisplayMetrics().widthPixels;
		scale = displayWidth / 720.0F;

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CCWidget);
		// A missing size attribute becomes -1, which onMeasure turns into the full display width
		// or height.
		targetWidth = a.getInteger(R.styleable.CCWidget_targetWidth, -1);
		targetHeight = a.getInteger(R.styleable.CCWidget_targetHeight, -1);
		targetPosX = a.getInteger(R.styleable.CCWidget_targetPosX, 0);
		targetPosY = a.getInteger(R.styleable.CCWidget_targetPosY, 0);
		scaledPosX = targetPosX * scale;
		scaledPosY = targetPosY * scale;
		int bgResourceId = a.getResourceId(R.styleable.CCWidget_bgResource, 0);
		int tintColor = a.getColor(R.styleable.CCWidget_tintColor, 0);
		a.recycle();

		if (bgResourceId > 0) {
	        // Displays at least 720 px wide use the resource directly; narrower ones decode it
	        // with inSampleSize 2, so a 400 x 200 image becomes 200 x 100.
	        if(displayWidth >= 720.0F){
	            setBackgroundResource(bgResourceId);
	        }else{
	            BitmapFactory.Options options = new BitmapFactory.Options();
	            options.inSampleSize = 2;
	            Bitmap bg = BitmapFactory.decodeResource(getResources(), bgResourceId,
	                    options);
	            // A failed decode returns null, and the view then keeps whatever background it had
	            // from the superclass attributes.
	            if(bg != null){
	                setBg(bg);
	            }
	        }
		}

		colorFilter = null;
		if (tintColor != 0) {
			// The tint colour replaces the background's opaque pixels while pressed; a colour of 0
			// means no attribute was given, and no filter is made.
			colorFilter = new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
		}
	}

    @SuppressLint("NewApi")
    @SuppressWarnings("deprecation")
    private void setBg(Bitmap bMap) {
        // On API levels below 16 only the deprecated setter exists, so the branch picks the call
        // that is available.
        if (Build.VERSION.SDK_INT < 16) {
            setBackgroundDrawable(new BitmapDrawable(bMap));
        } else {
            setBackground(new BitmapDrawable(getResources(), bMap));
        }
    }

    @Override
	public float getScaledPosX() {
		return scaledPosX;
	}

	@Override
	public float getScaledPosY() {
		return scaledPosY;
	}

	public int getTargetHeight() {
		return targetHeight;
	}

	public int getTargetPosX() {
		return targetPosX;
	}

	public int getTargetPosY() {
		return targetPosY;
	}

	public int getTargetWidth() {
		return targetWidth;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int displayWidth = getResources().getDisplayMetrics().widthPixels;
		int displayHeight = getResources().getDisplayMetrics().heightPixels;
		// A targetHeight of 100 at scale 0.75 measures 75 px; the sizes the parent offers play no
		// part.
		int width = targetWidth > -1 ? (int) (targetWidth * scale) : displayWidth;
		int height = targetHeight > -1 ? (int) (targetHeight * scale) : displayHeight;
		setMeasuredDimension(width, height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Unlike the text variant, a disabled view gets no tint change, though the event still
		// reaches View.onTouchEvent below.
		if (isEnabled() && colorFilter != null && getVisibility() == View.VISIBLE) {
			boolean newPressed = false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// DOWN reports a change only if the view was not already pressed; the release
				// actions report one only if it was.
				newPressed = !pressed;
				pressed = true;
				break;
			case MotionEvent.ACTION_OUTSIDE:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				newPressed = pressed;
				pressed = false;
				break;
			default:
				break;
			}

			if (newPressed) {
				if (pressed) {
					getBackground().setColorFilter(colorFilter);
				} else {
					getBackground().setColorFilter(null);
				}
				// Redraws so the added or removed filter shows at once.
				invalidate();
			}
		}

		return super.onTouchEvent(event);
	}

	public void setTargetHeight(int targetHeight) {
		this.targetHeight = targetHeight;
	}

	/**
	 * xを設定する
	 * @param targetPosX x座標
	 */
	public void setTargetPosX(int targetPosX) {
		this.targetPosX = targetPosX;
		scaledPosX = this.targetPosX * scale;
	}

	/**
	 * yを設定する
	 * @param targetPosY y座標
	 */
	public void setTargetPosY(int targetPosY) {
		this.targetPosY = targetPosY;
		scaledPosY = this.targetPosY * scale;
	}

	public void setTargetWidth(int targetWidth) {
		// Like setTargetHeight, this takes effect when the next measure pass reads it.
		this.targetWidth = targetWidth;
	}

}
