/*
 * Draws a download progress bar at the inherited scale. It first draws the background bitmap. When
 * progress is above 0.01, it then draws a three-piece fill cut from the loading-bar bitmap: a left
 * cap, a stretched middle and a right cap, inset 4 units from the top-left corner. setProgress
 * stores the value and invalidates the view. Bitmaps are decoded at construction and decoded again
 * on window focus if they were recycled.
 */
package jp.co.solnevan.mtl.camerancollage.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;

import jp.co.solnevan.mtl.camerancollage.R;

/**
 * ブランド更新専用 ロードバー
 */
public class CCBrandDownloadIndicator extends CCView {
	/** 参照ビットマップ */
	private Bitmap loadingBar;
	private Bitmap loadingBarBg;
	/** 進捗0.0-1.0 */
	private float progress = 0;
	private Rect startRect;
	private Rect endRect;
	private Rect middleRect;

	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 */
	public CCBrandDownloadIndicator(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}

	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public CCBrandDownloadIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadBitmaps();
		// Fixed slices of the loading-bar image, all rows 0 to 16: x 0 to 7 is the left cap, 22 to
		// 29 the right cap and 8 to 21 the middle. The caps are 7 wide, and that width is reused
		// as the cap size in onDraw.
		startRect = new Rect(0, 0, 7, 16);
		endRect = new Rect(22, 0, 29, 16);
		middleRect = new Rect(8, 0, 21, 16);
	}

    /**
     * bitmapを読み込み
     */
    private void loadBitmaps() {
    	if (loadingBar == null || loadingBar.isRecycled()) {
    		loadingBar = BitmapFactory.decodeResource(getResources(), R.drawable.brand_loading_bar);
    	}
    	if (loadingBarBg == null || loadingBarBg.isRecycled()) {
    		loadingBarBg = BitmapFactory.decodeResource(getResources(), R.drawable.brand_loading_bar_bg);
    	}
    }

    /**
     * 描画
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    	canvas.save();
    	canvas.scale(scale, scale);
        canvas.drawBitmap(loadingBarBg, 0, 0, null);
        // At or below 0.01 only the empty background is drawn.
        if (progress > 0.01f) {
        	float leftW = startRect.right;
        	float leftH = startRect.bottom;

        	// 左端
        	RectF dst0 = new RectF(4.0f, 4.0f, 4.0f + leftW, 4.0f + leftH);
        	canvas.drawBitmap(loadingBar, startRect, dst0, null);

        	// The middle length is the background width times progress (with progress raised to at
        	// least 0.06), less the two 4-unit insets and the two 7-unit caps. For example, a
        	// 300-wide background at progress 0.5 gives 150 - 8 - 14 = 128.
        	float delta = Math.max(progress, 0.06f) * loadingBarBg.getWidth() - 4.0f * 2 - leftW * 2;

        	// 右端
        	RectF dst1 = new RectF(4.0f + leftW + delta, 4.0f, 4.0f + leftW + leftW + delta, 4.0f + leftH);
        	canvas.drawBitmap(loadingBar, endRect, dst1, null);

        	// 間
        	RectF destM = new RectF(4.0f + leftW, 4.0f, 4.0f + leftW + delta, 4.0f + leftH);
        	canvas.drawBitmap(loadingBar, middleRect, destM, null);
        }
    	canvas.restore();
    }

    /**
     * ウインドウフォーカス変化時に再描画。
     *
     * @param hasWindowFocus
     *            ウインドウがフォーカスを持つかどうか
     */
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		// Decodes again only the bitmaps that are null or recycled, so returning to the window
		// restores anything released while away.
		if (hasWindowFocus) {
			// ビットマップをロード
			loadBitmaps();
		}
	}

	/**
	 * 進捗を変化
	 * @param progress
	 */
	public void setProgress(float progress) {
		// The value is stored as given; the only floor applied is the 0.06 minimum at draw time.
		this.progress = progress;
		invalidate();
	}
}
