/*
 * An ImageView whose size and position come from design values for a 720-pixel-wide screen,
 * multiplied by scale = screen width / 720. It exposes its scaled position through ScaledPosition
 * so that a parent such as CCFixLayout can place it. As a LoaderCallbacks, it creates a
 * BitmapLoader from the "url" and "cache_file_path" entries in the loader arguments and shows the
 * loaded bitmap through showBitmap. While enabled and pressed, it tints its drawable with the
 * configured pressed colour.
 */
package jp.co.solnevan.mtl.camerancollage.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import jp.co.solnevan.mtl.camerancollage.ResourceIds;
import jp.co.solnevan.mtl.camerancollage.async.BitmapLoader;

/**
 * サイズがフレキシブルに変わるImageView
 * @see LoaderManager.LoaderCallbacks
 * @see ScaledPosition
 */
public class CCImageView extends ImageView implements LoaderManager.LoaderCallbacks, ScaledPosition {
    /** スケール */
	protected float scale = 1.0f;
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
	public CCImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public CCImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

    	// 倍率を設定
    	float width = getResources().getDisplayMetrics().widthPixels;
    	// For example, a 1080-pixel-wide screen gives scale 1.5; subclasses such as
    	// CCCheckableImageView reuse this protected value for their own drawing.
    	scale = width / 720.0f;

        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.CCWidget);
        int pressedColor = 0;
        // A width or height of -1 means the attribute is absent. Index 4, the background used by
        // CCFixLayout, is not read by this view.
        targetWidth = a.getInteger(0, -1);
        targetHeight = a.getInteger(1, -1);
        targetPosX = a.getInteger(2, 0);
        targetPosY = a.getInteger(3, 0);
        scaledPosX = targetPosX * scale;
        scaledPosY = targetPosY * scale;
        pressedColor = a.getColor(5, 0);
        a.recycle();

        // ボタン押下時の色を設定
    	pressedFilter = null;
        if (pressedColor != 0) {
        	pressedFilter = new PorterDuffColorFilter(pressedColor, PorterDuff.Mode.SRC_ATOP);
        }
	}

	/**
	 * Bitmapをロードしたときの処理
	 * @param loader
	 * @param bitmap
	 */
	public void showBitmap(Loader<Bitmap> loader, Bitmap bitmap) {
        // onLoadFinished routes loaded bitmaps through this method, so it is the single place
        // where a result reaches the view.
        setImageBitmap(bitmap);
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
	public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
		// args must carry both keys; a missing key yields null, which is passed on to BitmapLoader
		// as is.
		String url = args.getString("url");
		String cacheFilePath = args.getString("cache_file_path");
		return new BitmapLoader(getContext(), url, cacheFilePath);
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		// The loader's result is cast to Bitmap, so the loader must deliver a Bitmap or null.
		showBitmap(loader, (Bitmap) data);
	}

	@Override
	public void onLoaderReset(Loader loader) {
		// 何もしない
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored completely. Without a target, each dimension falls back to
        // the full screen size in pixels.
        int widthSize = getResources().getDisplayMetrics().widthPixels;
        int heightSize = getResources().getDisplayMetrics().heightPixels;

        if (targetWidth > -1) {
        	widthSize = (int) (targetWidth * scale);
        }
        if (targetHeight > -1) {
        	heightSize = (int) (targetHeight * scale);
        }

        // For example, a target width of 200 at scale 1.5 measures 300 pixels, whatever the parent
        // offered.
        setMeasuredDimension(widthSize, heightSize);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Unlike CCFixLayout, tinting is also skipped when the view is disabled.
		if (isEnabled() && pressedFilter != null && getVisibility() == View.VISIBLE) {
	        boolean redraw= false;
			switch (event.getAction()) {
	            case MotionEvent.ACTION_CANCEL:
	            case MotionEvent.ACTION_UP:
	            case MotionEvent.ACTION_OUTSIDE:
	                redraw = pressed;
	                pressed = false;
	                break;
	            case MotionEvent.ACTION_DOWN:
	                redraw = !pressed;
	                pressed = true;
	                break;
	        }
			if (redraw) {
				// With no drawable, the pressed state still changes but nothing is tinted or
				// redrawn.
				if (getDrawable() != null) {
			        if (pressed) {
			        	getDrawable().setColorFilter(pressedFilter);
			        } else {
			        	getDrawable().setColorFilter(null);
			        }
			        invalidate();
				}
			}
		}
		// super still handles every event, so clicks and long-presses behave as in a plain
		// ImageView.
		return super.onTouchEvent(event);
	}

	public void setTargetHeight(int targetHeight) {
		this.targetHeight = targetHeight;
	}

	public void setTargetPosX(int targetPosX) {
		// Recomputed with the scale fixed at construction, so later position changes use the same
		// screen-width ratio.
		this.targetPosX = targetPosX;
		scaledPosX = this.targetPosX * scale;
	}

	public void setTargetPosY(int targetPosY) {
		this.targetPosY = targetPosY;
		scaledPosY = this.targetPosY * scale;
	}

	public void setTargetWidth(int targetWidth) {
		// Only stored; the new size is used the next time onMeasure runs.
		this.targetWidth = targetWidth;
	}
}
