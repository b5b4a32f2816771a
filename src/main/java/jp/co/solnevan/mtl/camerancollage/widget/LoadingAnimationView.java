/*
 * Shows a looping loading animation by drawing one cell at a time from a sprite sheet four cells
 * wide. A Runnable ticker posted on the view's message queue moves the source rectangle to the
 * next cell and invalidates. onDraw then stretches that cell onto a destination sized from the
 * inherited target size and scale. start and stop control the ticker, and the sheet is decoded
 * again on regaining window focus if it is missing or recycled.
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
import jp.co.solnevan.mtl.camerancollage.bitmap.ScreenInfo;

/**
 * LoadingAnimationViewクラス
 *
 */
public class LoadingAnimationView extends CCView {
	static final String TAG = LoadingAnimationView.class.getSimpleName();
	private Bitmap bitmap;
	private float frameSize;

	private Rect srcRect;
	private RectF dstRect;

	private AnimationTicker animator = new AnimationTicker();

	/**
	 * コンストラクタ
	 * @param context Context
	 * @param attrs AttributeSet
	 */
	public LoadingAnimationView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * コンストラクタ
	 * @param context Context
	 * @param attrs AttributeSet
	 * @param defStyleAttr Style
	 */
	public LoadingAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// Must run before srcRect is built, since it sets frameSize from the decoded sheet.
		loadBitmap();

		srcRect = new Rect(0, 0, (int) frameSize, (int) frameSize);
		dstRect = new RectF();
		// The destination is the scaled target size: 200 x 200 at scale 1.5 draws each cell into a
		// 300 x 300 px area.
		dstRect.set(0, 0, targetWidth * scale, targetHeight * scale);
	}

	/**
	 * 画像をロードする
	 */
	private void loadBitmap() {
		// Decodes only when there is no sheet or it was recycled, but frameSize is recomputed
		// either way.
		if (bitmap == null || bitmap.isRecycled()) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			ScreenInfo info = ScreenInfo.getInstance();
			options.inPurgeable = true;
			options.inSampleSize = info.getLayoutMode();
			options.inPreferredConfig = info.getConfig(true);
			bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loading4x5, options);
		}

		// Integer division of the width into 4 cells, so a 400 px wide sheet gives 100 px cells.
		frameSize = bitmap.getWidth() / 4;
	}

	/**
	 * アニメーションを開始する
	 */
	public void start() {
		animator.start();
	}

	/**
	 * アニメーションを終了する
	 */
	public void stop() {
		animator.stop();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(bitmap, srcRect, dstRect, null);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (hasWindowFocus) {
			loadBitmap();
		}
	}

	/**
	 * アニメーションクラス
	 */
	private class AnimationTicker implements Runnable {
		boolean running;
		private int frame;

		public void start() {
			// Stops a second start from posting another copy of the runnable; each real start
			// resumes from frame 0.
			if (!running) {
				running = true;
				frame = 0;
				post(this);
			}
		}

		public void stop() {
			running = false;
			// Removes a tick that is already queued, so no further frame is scheduled after stop.
			removeCallbacks(this);
		}

		@Override
		public void run() {
			final int frameNum = 20;
			final long offset = 60;
			final long delay = offset;

			if (frame >= frameNum) {
				frame = 0;
			}

			long adjustmentDelay = delay;

			// Frames run left to right, then down a row: frame 6 is column 2, row 1, so with 100
			// px cells srcRect spans 200,100 to 300,200.
			int xFrame = frame % 4;
			int yFrame = frame / 4;

			srcRect.left = (int) (frameSize * xFrame);
			srcRect.top = (int) (frameSize * yFrame);
			srcRect.right = (int) (frameSize * xFrame + frameSize);
			srcRect.bottom = (int) (frameSize * yFrame + frameSize);

			invalidate();

			// Frame 0 is held for 120 ms and frame 19 for 180 ms, while the other frames show for
			// 60 ms.
			if (frame == 0) {
				adjustmentDelay += offset;
			}

			if (frame == frameNum - 1) {
				adjustmentDelay += offset * 2;
			}

			frame++;

			if (running) {
				postDelayed(this, adjustmentDelay);
			}
		}
	}
}
