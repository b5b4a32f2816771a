/*
 * A draggable slider for a frame-width ratio from 0 to 1. onDraw works in unscaled units: it draws
 * the background shifted right by 8 plus half the knob width, then, when progress is above 0.01, a
 * two-slice fill whose right slice stretches to progress times 336, then the knob at background
 * width times progress. onTouchEvent converts touches to the same units, starts a drag only when
 * the press lands on the knob, updates progress while moving, and reports progress to the listener
 * after each handled event.
 */
package jp.co.solnevan.mtl.camerancollage.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import jp.co.solnevan.mtl.camerancollage.R;

/**
 * フレームの幅を変更するシークバー
 */
public class CCFrameWidthIndicator extends CCView {
	static final String TAG = CCFrameWidthIndicator.class.getSimpleName();
	private Bitmap bgBitmap, barBitmap, knobBitmap;
	/** 進捗 */
	private float progress = 0;
	private Rect  barLeftSrcRect;
	private Rect  barRightSrcRect;
	private RectF barLeftDstRect;
	private RectF barRightDstRect;
	private float knobHalfWidth;
	private boolean dragging;
	private WidthUpdateListener widthUpdateListener;

	public CCFrameWidthIndicator(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}

	public CCFrameWidthIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadBitmaps();
		// Slices of the bar image, both 12 rows tall: x 0 to 5 is a fixed left piece and x 5 to 7
		// is the piece stretched to the fill length.
		barLeftSrcRect = new Rect(0, 0, 5, 12);
		barRightSrcRect = new Rect(5, 0, 7, 12);
		barLeftDstRect = new RectF();
		barRightDstRect = new RectF();
		// The knob bitmap must already be decoded here, which is why loadBitmaps runs first in the
		// constructor.
		knobHalfWidth = knobBitmap.getWidth() * 0.5f;
	}

    private void loadBitmaps() {
    	if (barBitmap == null || barBitmap.isRecycled()) {
    		barBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.frame_width_indicator_bar);
    	}
    	if (bgBitmap == null || bgBitmap.isRecycled()) {
    		bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_frame_width_indicator);
    	}
    	if (knobBitmap == null || knobBitmap.isRecycled()) {
    		knobBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.frame_width_knob);
    	}
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    	canvas.save();
    	canvas.scale(scale, scale);
    	
	    float halfKnobWidth = knobHalfWidth;
	    // Fixed offsets and the 336 maximum fill length are in unscaled design units, applied
	    // after canvas.scale.
	    float barOffsetX = 8;
	    float barOffsetY = 20;
	    float maxBarWidth = 336;
	    float barThickness = 7;
	    
	    float bgX = barOffsetX + halfKnobWidth;
	    float bgY = barOffsetY;
        canvas.drawBitmap(bgBitmap, bgX, bgY, null);

        if (progress > 0.01f) {
        	float leftW = barLeftSrcRect.right;
        	float leftH = barLeftSrcRect.bottom;
        	
        	float leftX = halfKnobWidth + 4 + barOffsetX;
        	float leftY = barOffsetY + barThickness;
        	// The fill length depends only on progress and 336, not on the background bitmap's
        	// width.
        	float w = progress * maxBarWidth; // バーの長さ
        	barLeftDstRect.left = leftX;
        	barLeftDstRect.top = leftY;
        	barLeftDstRect.right = leftX + leftW;
        	barLeftDstRect.bottom = leftY + leftH;
        	canvas.drawBitmap(barBitmap, barLeftSrcRect, barLeftDstRect, null);

        	float rightX = leftX + leftW;
        	barRightDstRect.left = rightX;
        	barRightDstRect.top = leftY;
        	barRightDstRect.right = leftX + leftW + w;
        	barRightDstRect.bottom = leftY + leftH;
        	canvas.drawBitmap(barBitmap, barRightSrcRect, barRightDstRect, null);
        }
        
        // The knob's left edge sits at background width times progress, so its centre is that
        // value plus half the knob width. This matches activeX in onTouchEvent.
        float knobX = bgBitmap.getWidth() * progress;
        float knobY = 0;
    	canvas.drawBitmap(knobBitmap, knobX, knobY, null);
        
    	canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float bgW = bgBitmap.getWidth();

        // Dividing by scale puts the touch in the same unscaled units used for drawing.
        final float x = event.getX() / scale;

        final float width = bgW;

        // インジケータ幅を考慮した最小/最大値座標
        final float miX = knobHalfWidth;
        final float maX = width + knobHalfWidth;

        // 座標の有効値化
        float validX = Math.max(miX, Math.min(x, maX));

        float activeX = progress * bgW + knobHalfWidth;
        boolean consumed = false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	// A drag starts only if the press is within half a knob width of the knob centre.
            	// For example, at progress 0.5 the centre is 165, so a press at 175 is 10 away,
            	// within 15, and starts a drag.
            	dragging = Math.abs(activeX - validX) < knobHalfWidth;
                consumed = true;
                break;
            case MotionEvent.ACTION_MOVE:
	            if (dragging) {
	            	// Maps the clamped x back to a ratio. For example, 175 - 15 = 160 and 160 /
	            	// 300 ≈ 0.533, clamped to 0..1.
	            	float w = validX - knobHalfWidth;
	            	w = Math.max(0, Math.min(1, w / bgW));
	                setProgress(w);
	            }
                consumed = true;
                break;
            case MotionEvent.ACTION_UP:
                dragging = false;
                consumed = true;
                break;
        }
        // The listener is called on every down, move and up, including moves without a drag, so it
        // can receive an unchanged value.
        if (consumed) {
        	if (widthUpdateListener != null) {
        		widthUpdateListener.onWidthChanged(progress);
        	}
        }
        // Only actions other than down, move and up fall through to super.
        return consumed || super.onTouchEvent(event);
    }

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (hasWindowFocus) {
			loadBitmaps();
		}
	}

	/**
	 * Values set here are not clamped to 0..1, unlike those produced by the touch path.
	 */
	public void setProgress(float progress) {
		this.progress = progress;
		invalidate();
	}

	public void setWidthUpdateListener(WidthUpdateListener updateWidthRatioListener) {
		this.widthUpdateListener = updateWidthRatioListener;
	}

	public interface WidthUpdateListener {
		void onWidthChanged(float widthRatio);
	}
}
