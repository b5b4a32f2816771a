/*
 * An image view that, when checked, tints the whole view with an optional colour and draws a check
 * bitmap in the bottom-right corner. The overlay bitmap and tint colour come from styled
 * attributes at construction. setChecked stores the state and redraws only on a real change;
 * toggle flips the state through setChecked.
 */
package jp.co.solnevan.mtl.camerancollage.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import jp.co.solnevan.mtl.camerancollage.ResourceIds;

/**
 * 選択中のチェックが入るImageView
 * @see Checkable
 */
public class CCCheckableImageView extends CCImageView implements Checkable {
	/** チェックorアンチェックの状態*/
    private boolean checked;
    /** 参照ビットマップ */
    private Bitmap checkBitmap;
	/** ビットマップ選択色 */
    private int checkColor;
    /** src位置 */
	private Rect srcRect;
	/** dst位置 */
	private Rect dstRect;

	/**
     *
     * @param context
     * @param attrs
     */
    public CCCheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // 属性値の取得
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.CCCheckableImageView);
        // Attribute index 0 is the check image and index 1 the tint. A resource id of 0 means none
        // was given, so no bitmap is decoded.
        int resId = a.getResourceId(0, 0);
        checkColor = a.getColor(1, 0);
        a.recycle();

        if (resId != 0) {
        	checkBitmap = BitmapFactory.decodeResource(getResources(), resId);
        }
        srcRect = new Rect();
        dstRect = new Rect();
    }

    @Override
    public boolean isChecked() {
    	return checked;
    }

    /**
     * 再描画
     */
    @Override
	protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    	// The overlay is drawn on top of the image that super.onDraw already drew, and only while
    	// the view is visible.
    	if (checked && getVisibility() == View.VISIBLE) {
    		// A colour of 0 means no tint was set, so the fill is skipped.
    		if (checkColor != 0) {
    			canvas.drawColor(checkColor);
    		}

    		// The check is sized by the inherited scale (screen width / 720). For example, a
    		// 40-pixel check on a 1080-pixel-wide screen gets scale 1.5 and is drawn 60 pixels
    		// wide.
    		int w = (int) (checkBitmap.getWidth() * scale);
    		int h = (int) (checkBitmap.getHeight() * scale);
    		srcRect.set(0, 0, checkBitmap.getWidth(), checkBitmap.getHeight());
    		// Anchors the check's bottom-right corner to the view's bottom-right corner.
    		dstRect.set(getWidth() - w, getHeight() - h, getWidth(), getHeight());
        	canvas.drawBitmap(checkBitmap, srcRect, dstRect, null);
    	}
    }

    @Override
    public void setChecked(boolean isChecked) {
    	// Skips invalidate when the state does not change, so repeated calls with the same value
    	// cause no redraw.
    	if (checked != isChecked) {
    		checked = isChecked;
    		invalidate();
    	}
    }

    @Override
    public void toggle() {
    	setChecked(!checked);
    }
}
