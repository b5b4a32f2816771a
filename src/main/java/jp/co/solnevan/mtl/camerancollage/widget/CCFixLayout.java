/*
 * A ViewGroup that sizes itself and places its children from design values laid out for a
 * 720-pixel-wide screen, multiplied by scale = screen width / 720. The constructor reads target
 * size, position, background and pressed colour from styled attributes. onMeasure uses the scaled
 * target size, or falls back to the parent width and the screen height, and measures every child
 * unconstrained with that size. onLayout places each child that is not GONE at its own scaled
 * position plus its margins, at its measured size. While the view is touched, onTouchEvent tints
 * the background with the pressed colour.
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
import android.view.ViewGroup;

import jp.co.solnevan.mtl.camerancollage.ResourceIds;

/**
 * LayoutParamsによって位置・サイズを固定できるViewGroup。
 */
public class CCFixLayout extends ViewGroup implements ScaledPosition {
	/** スケール */
	private float scale = 1.0f;
	/** 対応するxmlで指定されている幅 */
	private int targetWidth = 0;
	/** 対応するxmlで指定されている高さ */
	private int targetHeight = 0;
	/** 対応するxmlで指定されている位置X */
	private int targetPosX = 0;
	/** 対応するxmlで指定されている位置Y */
	private int targetPosY = 0;
	/** 倍率を掛けたPosX */
	private float scaledPosX;
	/** 倍率を掛けたPosY */
	private float scaledPosY;
	/** フィルター */
	private PorterDuffColorFilter pressedFilter;
	/** 押下中かどうか */
	private boolean pressed;

	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 */
	public CCFixLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public CCFixLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		int width = getResources().getDisplayMetrics().widthPixels;
		// For example, a 1080-pixel-wide screen gives scale 1.5, so a target X of 100 becomes 150
		// pixels.
		scale = width / 720.0f;

		// 属性値の取得
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.CCWidget);
        int backgroundResId = 0;
        int pressedColor = 0;
        // A width or height of -1 means the attribute is absent; onMeasure then falls back to the
        // measure spec width or the screen height.
        targetWidth = a.getInteger(0, -1);
        targetHeight = a.getInteger(1, -1);
        targetPosX = a.getInteger(2, 0);
        targetPosY = a.getInteger(3, 0);
        scaledPosX = targetPosX * scale;
        scaledPosY = targetPosY * scale;
        backgroundResId = a.getResourceId(4, 0);
        pressedColor = a.getColor(5, 0);
        a.recycle();

        // 背景の取得
        if (backgroundResId > 0) {
        	// On screens at least 720 pixels wide the resource is used as is. Narrower screens
        	// decode it with inSampleSize 2, which halves each dimension, and wrap the result in a
        	// BitmapDrawable.
        	if (width >= 720.0f) {
        		// 描画方法を変更
        		setBackgroundResource(backgroundResId);
        	} else {
        		// 画像を読み込み
	            BitmapFactory.Options options = new BitmapFactory.Options();
	            options.inSampleSize = 2;
	            Bitmap bg = BitmapFactory.decodeResource(getResources(), backgroundResId, options);
	            if (bg != null) {
	            	// 背景に設定
	            	setBg(bg);
	            }
        	}
        }

        // ボタン押下時の色を設定
    	pressedFilter = null;
        if (pressedColor != 0) {
        	pressedFilter = new PorterDuffColorFilter(pressedColor, PorterDuff.Mode.SRC_ATOP);
        }
	}

    /**
     * 背景画像を設定します。
     * @param bg 背景のBitmap
     */
    @SuppressLint("NewApi")
    private void setBg(Bitmap bg) {
        // setBackground exists only from API 16 onward, so older versions use
        // setBackgroundDrawable; the SuppressLint annotation covers the newer call.
        if (Build.VERSION.SDK_INT < 16) {
            setBackgroundDrawable(new BitmapDrawable(bg));
        } else {
            setBackground(new BitmapDrawable(getResources(), bg));
        }
    }

    protected LayoutParams createLayoutParams() {
    	// Children added without params get wrap_content with zero margins; their position then
    	// comes from their own ScaledPosition values.
    	return new CCFixLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

	@Override
    protected boolean checkLayoutParams(android.view.ViewGroup.LayoutParams p) {
        // Only this class's LayoutParams pass the check. Any other params are rebuilt through
        // generateLayoutParams, so the cast in onLayout holds.
        return p instanceof LayoutParams;
    }

    @Override
    protected android.view.ViewGroup.LayoutParams generateDefaultLayoutParams() {
    	return createLayoutParams();
    }

    @Override
    protected android.view.ViewGroup.LayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams p) {
        return new CCFixLayout.LayoutParams(new MarginLayoutParams(p));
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
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The l and t bounds are ignored; child coordinates are relative to this view. For
		// example, a child with scaled X 150 and leftMargin 10 gets left 160 and right 160 plus
		// its measured width.
		int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                int width = child.getMeasuredWidth();
                int height = child.getMeasuredHeight();

                CCFixLayout.LayoutParams lp = (CCFixLayout.LayoutParams) child.getLayoutParams();

                int childLeft = 0;
                int childTop = 0;

                // A child that does not implement ScaledPosition starts at 0,0 and is placed by
                // its margins alone.
                if (child instanceof ScaledPosition) {
                	ScaledPosition scaledPosition = (ScaledPosition) child;
                    childLeft += (int) scaledPosition.getScaledPosX();
                    childTop += (int) scaledPosition.getScaledPosY();
                }

                childLeft += lp.leftMargin;
                childTop += lp.topMargin;

                int childRight = childLeft + width;
                int childBottom = childTop + height;

                child.layout(childLeft, childTop, childRight, childBottom);
            }
        }
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // The height falls back to the full screen height, not the measure spec, when no target
        // height is set.
        int heightSize = getResources().getDisplayMetrics().heightPixels;

        if (targetWidth > -1) {
        	widthSize = (int) (targetWidth * scale);
        }
        if (targetHeight > -1) {
        	heightSize = (int) (targetHeight * scale);
        }

        setMeasuredDimension(widthSize, heightSize);

        // Children get UNSPECIFIED specs sized to this view, so each child chooses its own size;
        // CCImageView, for example, ignores the specs entirely.
        int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.UNSPECIFIED);
        int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.UNSPECIFIED);

        for (int i = 0, s = getChildCount(); i < s; i++) {
            View child = getChildAt(i);
            child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Tinting happens only when a pressed colour was configured and the view is visible; in
		// every case the event is still passed to super.
		if (pressedFilter != null && getVisibility() == View.VISIBLE) {
	        boolean redraw= false;
			switch (event.getAction()) {
	            case MotionEvent.ACTION_CANCEL:
	            case MotionEvent.ACTION_UP:
	            case MotionEvent.ACTION_OUTSIDE:
	                // redraw is true only when the pressed state actually changes, so repeated UP
	                // or DOWN events do not invalidate again.
	                redraw = pressed;
	                pressed = false;
	                break;
	            case MotionEvent.ACTION_DOWN:
	                redraw = !pressed;
	                pressed = true;
	                break;
	        }
			if (redraw) {
	            if (pressed) {
	            	getBackground().setColorFilter(pressedFilter);
	            } else {
	            	getBackground().setColorFilter(null);
	            }
	            invalidate();
			}
		}
		return super.onTouchEvent(event);
	}

	public void setTargetHeight(int targetHeight) {
		this.targetHeight = targetHeight;
	}

	public void setTargetPosX(int targetPosX) {
		// The scaled position is recomputed right away with the constructor's scale. The width and
		// height setters only store their values, which onMeasure picks up the next time it runs.
		this.targetPosX = targetPosX;
		scaledPosX = this.targetPosX * scale;
	}

	public void setTargetPosY(int targetPosY) {
		this.targetPosY = targetPosY;
		scaledPosY = this.targetPosY * scale;
	}

	public void setTargetWidth(int targetWidth) {
		this.targetWidth = targetWidth;
	}

	/**
	 * Holds only margins; position and size come from the child's ScaledPosition values and its
	 * measured size.
	 */
	public static class LayoutParams extends MarginLayoutParams {
		public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
