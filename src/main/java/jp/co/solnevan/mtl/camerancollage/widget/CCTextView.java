/*
 * A TextView that takes its size and position from custom layout attributes multiplied by a scale
 * of display width over 720, and tints its background while it is held down. The constructor reads
 * the attributes once, stores the scaled position and prepares the background and the tint filter.
 * onMeasure and the scaled-position getters then read those fields, and the position setters keep
 * the scaled values in step with the raw ones.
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
import android.widget.TextView;

import jp.co.solnevan.mtl.camerancollage.R;

/**
 * カスタム属性(targetHeight/targetWidth/targetPosX/targetPosY/bgResource/その他)<br>
 * を追加したColorButtonライククラス
 */
public class CCTextView extends TextView implements ScaledPosition {
	/**
	 * True from a DOWN until the next UP, CANCEL or OUTSIDE, so the filter is set or cleared only
	 * when this state flips.
	 */
	private boolean pressed;

	/**
	 * Null when no tintColor attribute is given, which turns the touch highlight off.
	 */
	private PorterDuffColorFilter colorFilter;
	/**
	 * Display width divided by 720: a 1080 px wide display gives 1.5, so an attribute value of 100
	 * becomes 150 px.
	 */
	private float scale = 1;

	private int targetWidth = 0;
	private int targetHeight = 0;
	private int targetPosX = 0;
	private int targetPosY = 0;
	private float scaledPosX;
	private float scaledPosY;

	public CCTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CCTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		int displayWidth = getResources().getDisplayMetrics().widthPixels;
		scale = displayWidth / 720.0F;

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CCWidget);
		// -1 marks an absent size, and onMeasure then falls back to the full display dimension.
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
			// At 720 px wide or more the resource is used as it is; narrower displays decode it at
			// half width and height, a quarter of the pixels.
			if (displayWidth >= 720.0F) {
				setBackgroundResource(bgResourceId);
			} else {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize = 2;
				Bitmap bg = BitmapFactory.decodeResource(getResources(), bgResourceId, options);
				if (bg != null) {
					setBg(bg);
				}
			}
		}

		colorFilter = null;
		if (tintColor != 0) {
			colorFilter = new PorterDuffColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
		}
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void setBg(Bitmap bMap) {
		// setBackground exists only from API 16, so older releases use the deprecated
		// setBackgroundDrawable with the BitmapDrawable constructor that takes no Resources.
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
		// The parent's measure specs are ignored: targetWidth 360 at scale 1.5 measures 540 px
		// wide, and -1 gives the display width.
		int displayWidth = getResources().getDisplayMetrics().widthPixels;
		int displayHeight = getResources().getDisplayMetrics().heightPixels;
		int width = targetWidth > -1 ? (int) (targetWidth * scale) : displayWidth;
		int height = targetHeight > -1 ? (int) (targetHeight * scale) : displayHeight;
		setMeasuredDimension(width, height);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (colorFilter != null && getVisibility() == View.VISIBLE) {
			boolean newPressed = false;
			// newPressed ends up true only when the state changes, that is a DOWN while not
			// pressed, or an UP, CANCEL or OUTSIDE while pressed; MOVE and other actions leave it
			// false.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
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
					// SRC_ATOP paints the tint colour only over the opaque pixels of the
					// background and keeps its transparent areas.
					getBackground().setColorFilter(colorFilter);
				} else {
					getBackground().setColorFilter(null);
				}

				invalidate();
			}
		}

		// The event is always passed on, so TextView's own click handling still runs whether or
		// not a tint was applied.
		return super.onTouchEvent(event);
	}

	/**
	 * The new size is read on the next onMeasure, and this setter does not request one itself.
	 */
	public void setTargetHeight(int targetHeight) {
		this.targetHeight = targetHeight;
	}

	public void setTargetPosX(int targetPosX) {
		this.targetPosX = targetPosX;
		// Recomputed here so that getScaledPosX stays equal to targetPosX times scale.
		scaledPosX = this.targetPosX * scale;
	}

	public void setTargetPosY(int targetPosY) {
		this.targetPosY = targetPosY;
		scaledPosY = this.targetPosY * scale;
	}

	public void setTargetWidth(int targetWidth) {
		this.targetWidth = targetWidth;
	}
}
