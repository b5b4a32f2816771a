/*
 * Draws a centered row of page-indicator dots, one per page, with the dot at the current index
 * drawn from a second, highlighted bitmap. Callers set the page count and the current index, and
 * each setter triggers a redraw. The nested PageChangeListener connects the indicator to a
 * ViewPager by passing the pager's current item to setCurrentPage when scrolling starts to settle.
 * Both dot bitmaps are decoded in the constructor, and decoded again on regaining window focus if
 * they are null or have been recycled.
 */
package jp.co.solnevan.mtl.camerancollage.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.widget.gesture.TouchListener;

public class CCPageDots extends CCView {
    private Bitmap dotBitmap;
    private Bitmap currentDotBitmap;
    /**
     * Number of dots drawn; zero skips drawing entirely.
     */
    private int maxPage;
    /**
     * Index of the highlighted dot. A value outside 0..maxPage-1 matches no dot, so every dot is
     * drawn plain.
     */
    private int currentPage;

    public CCPageDots(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CCPageDots(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadBitmaps();
        setOnTouchListener(new TouchListener());
    }

    private void loadBitmaps() {
        if (dotBitmap == null || dotBitmap.isRecycled()) {
            dotBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.page_dot);
        }
        if (currentDotBitmap == null || currentDotBitmap.isRecycled()) {
            currentDotBitmap = BitmapFactory.decodeResource(getResources(),
                    R.drawable.page_dot_current);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (maxPage != 0) {
            canvas.save();
            canvas.scale(scale, scale);

            final int space = 4;
            // Positions are in unscaled units because the canvas is scaled first. The row is
            // centered using the plain dot's width plus a 4-unit gap per dot: targetWidth 200, dot
            // width 10 and 5 pages give px = (200 - 70) / 2 = 65, with dots at 65, 79, 93, 107 and
            // 121.
            float px = (targetWidth - maxPage * (dotBitmap.getWidth() + space)) * 0.5f;
            float py = (targetHeight - dotBitmap.getHeight()) * 0.5f;
            for (int i = 0; i < maxPage; i++) {
                if (i != currentPage) {
                    canvas.drawBitmap(dotBitmap, px + (dotBitmap.getWidth() + space) * i, py, null);
                } else {
                    // The highlighted dot uses the same slot offset as a plain dot, stepped by the
                    // plain dot's width.
                    canvas.drawBitmap(currentDotBitmap, px + (dotBitmap.getWidth() + space) * i, py, null);
                }
            }

            canvas.restore();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            loadBitmaps();
        }
    }

    public void setCurrentPage(int position) {
        currentPage = position;

        invalidate();
    }

    public void setMaxPage(int max) {
        maxPage = max;

        invalidate();
    }

    public static class PageChangeListener implements ViewPager.OnPageChangeListener {
        private ViewPager pager;
        private CCPageDots dots;

        public PageChangeListener(ViewPager pager, CCPageDots dots) {
            this.pager = pager;
            this.dots = dots;
        }

        @Override
        public void onPageScrolled(int i, float v, int i2) {
        }

        @Override
        public void onPageSelected(int i) {
        }

        @Override
        public void onPageScrollStateChanged(int i) {
            switch (i) {
                case ViewPager.SCROLL_STATE_IDLE:
                case ViewPager.SCROLL_STATE_DRAGGING:
                    break;
                // Only the settling state updates the dots, reading the pager's current item at
                // that moment; idle and dragging states change nothing.
                case ViewPager.SCROLL_STATE_SETTLING: {
                    int index = pager.getCurrentItem();
                    dots.setCurrentPage(index);
                    break;
                }
            }
        }
    }
}
