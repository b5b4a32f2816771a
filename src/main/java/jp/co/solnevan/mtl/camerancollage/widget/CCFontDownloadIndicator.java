/*
 * Draws a font download progress bar at the inherited scale. It first draws the background. When
 * progress is above 0.01, it then draws the left half of the ball bitmap as a left cap, the bar
 * bitmap stretched to the progress length, and the right half of the ball as a right cap, all
 * inset 4 units. The constructor decodes the bitmaps before deriving the cap slices from the ball
 * image, so that order matters. setProgress stores the value and redraws, and regaining window
 * focus decodes any recycled bitmap again.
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
 * フォント専用 ロードバー
 */
public class CCFontDownloadIndicator extends CCView {
	/** 参照ビットマップ */
	private Bitmap ballBitmap, barBitmap, bgBitmap;
	/** 進捗 */
	private float progress = 0;
	private Rect ballLeftRect;
	private Rect ballRightRect;
	private Rect barRect;

	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 */
	public CCFontDownloadIndicator(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}

	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public CCFontDownloadIndicator(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		loadBitmaps();
		// Splits the ball image at half its width using integer division. For example, a 21-wide
		// ball gives a left slice of 0 to 10 and a right slice of 10 to 21.
		ballLeftRect = new Rect(0, 0, ballBitmap.getWidth() / 2, ballBitmap.getHeight());
		ballRightRect = new Rect(ballBitmap.getWidth() / 2, 0, ballBitmap.getWidth(), ballBitmap.getHeight());
		barRect = new Rect(0, 0, barBitmap.getWidth(), barBitmap.getHeight());
	}

    /**
     * bitmapを読み込み
     */
    private void loadBitmaps() {
    	if (ballBitmap == null || ballBitmap.isRecycled()) {
    		ballBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.indicator_ball);
    	}
    	if (barBitmap == null || barBitmap.isRecycled()) {
    		barBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.indicator_bar);
    	}
    	if (bgBitmap == null || bgBitmap.isRecycled()) {
    		bgBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_font_download_indicator);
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
        canvas.drawBitmap(bgBitmap, 0, 0, null);
        if (progress > 0.01f) {
        	// The cap drawn size equals the left slice's width and height, so both caps are drawn
        	// at the same size.
        	float ballW = ballLeftRect.right;
        	float ballH = ballLeftRect.bottom;
        	RectF ballLeftRect1 = new RectF(4.0f, 4.0f, 4.0f + ballW, 4.0f + ballH);
        	canvas.drawBitmap(ballBitmap, ballLeftRect, ballLeftRect1, null);
        	// The bar length is the background width times progress, less the two 4-unit insets
        	// and the two caps, floored at 0 so the caps meet rather than overlap. For example, a
        	// 300-wide background at progress 0.5 with 10-wide caps gives 150 - 8 - 20 = 122.
        	float w = Math.max(0, progress * bgBitmap.getWidth() - 4.0f * 2 - ballW * 2);
        	RectF ballRightRect1 = new RectF(4.0f + ballW + w, 4.0f, 4.0f + ballW + w + ballW, 4.0f + ballH);
        	canvas.drawBitmap(ballBitmap, ballRightRect, ballRightRect1, null);
        	// The bar fills exactly the gap between the left cap's right edge and the right cap's
        	// left edge.
        	RectF barRect1 = new RectF(4.0f + ballW, 4.0f, 4.0f + ballW + w, 4.0f + ballH);
        	canvas.drawBitmap(barBitmap, barRect, barRect1, null);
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
		// Decodes again only the bitmaps that are null or recycled when the window regains focus.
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
		// The value is stored without clamping; only values above 0.01 draw a fill.
		this.progress = progress;
		invalidate();
	}
}
