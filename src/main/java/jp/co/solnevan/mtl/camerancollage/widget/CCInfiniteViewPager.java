/*
 * Presents a ViewPager whose size and position are given for a 720-pixel-wide layout and scaled to
 * the device width, and which can show an InfinitePagerAdapter as a loop. The constructor reads
 * the target size and position from styled attributes and precomputes the scaled position returned
 * by the ScaledPosition getters, while onMeasure scales the size. With an InfinitePagerAdapter,
 * setCurrentItem shifts each requested page by a large multiple of the real page count, and
 * getCurrentItem folds the raw position back with a modulo, so callers work in real-page indices.
 */
package jp.co.solnevan.mtl.camerancollage.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import jp.co.solnevan.mtl.camerancollage.ResourceIds;

public class CCInfiniteViewPager extends ViewPager implements ScaledPosition {
    
    /**
     * Kept in step with targetPosX and targetPosY by the constructor and the position setters.
     */
    private float scaledPosX;
    private float scaledPosY;
    
    protected float scaleFactor = 1F;
    /**
     * A value of -1 read from the attributes means no fixed size, and onMeasure then falls back to
     * other sizes.
     */
    protected int targetWidth = 0;
    protected int targetHeight = 0;

    private int targetPosX = 0;

    private int targetPosY = 0;

    public CCInfiniteViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Sizes and positions are given for a 720px wide layout
        scaleFactor = dm.widthPixels/720.0F;
        
        // Indices 0 to 3 hold width, height, x and y in that order; the array is recycled once
        // they are read.
        TypedArray ta = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.CCWidget);
        
        targetWidth = ta.getInteger(0, -1);
        targetHeight = ta.getInteger(1, -1);
        targetPosX = ta.getInteger(2, 0);
        targetPosY = ta.getInteger(3, 0);
        
        // For example, on a 1080px wide screen scaleFactor is 1.5, so a targetPosX of 100 becomes
        // 150.
        scaledPosX = targetPosX*scaleFactor;
        scaledPosY = targetPosY*scaleFactor;
        
        ta.recycle();
    }
    
    private int getOffsetAmount() {
        // For example, 5 real pages give an offset of 500, leaving 500 pages to scroll back before
        // reaching the first one.
        if (getAdapter() instanceof InfinitePagerAdapter) {
            InfinitePagerAdapter infiniteAdapter = (InfinitePagerAdapter) getAdapter();
            // An arbitrary size for provide looping affect
            return infiniteAdapter.getRealCount() * 100;
        } else {
            return 0;
        }
    }
    
    /**
     * setCurrentItemで変更されるページを指定したページ数相対に変更します.
     * ViewPagerのページを進みたい場合はこちら.
     * @param offset
     * @param smoothScroll
     */
    public void shiftCurrentItem(int offset, boolean smoothScroll) {
        // Uses the raw superclass position so the loop offset is not added again; moving from raw
        // 503 by +1 gives 504.
        super.setCurrentItem(super.getCurrentItem() + offset, smoothScroll);
    }

    @Override
    public int getCurrentItem() {
        int position = super.getCurrentItem();
        // For example, raw 503 with 5 real pages returns 3; a real count of 0 skips the modulo to
        // avoid dividing by zero.
        if (getAdapter() instanceof InfinitePagerAdapter && ((InfinitePagerAdapter) getAdapter()).getRealCount() > 0) {
            // Return the position in terms of the  given PagerAdapter
            int adaptedPosition = position % ((InfinitePagerAdapter) getAdapter()).getRealCount();
            return adaptedPosition;
        } else {
            return super.getCurrentItem();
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
        // Sizes are scaled at measure time, so changes made through setTargetWidth and
        // setTargetHeight apply on the next measure.
        int width;
        if(targetWidth > -1) {
            width = (int)(targetWidth*scaleFactor);
        } else {
            width = MeasureSpec.getSize(widthMeasureSpec);
        }
        int height;
        if(targetHeight > -1) {
            height = (int)(targetHeight*scaleFactor);
        } else {
            // Without a target height the full screen height is used, not the size from the
            // parent's spec.
            height = getResources().getDisplayMetrics().heightPixels;
        }

        // The parent's modes are kept and only the sizes are replaced.
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(width, widthMode),
                MeasureSpec.makeMeasureSpec(height, heightMode));
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        // Set offset when an PagerAdapter is set
        super.setAdapter(adapter);
        // Goes through the overridden setter so the loop offset is applied as soon as the adapter
        // changes.
        setCurrentItem(0);
    }

    @Override
    public void setCurrentItem(int item) {
        // The two-argument form adds the loop offset, so the user can scroll both directions.
        setCurrentItem(item, false);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (getAdapter() == null || getAdapter().getCount() == 0) {
            // No pages to loop over (or the adapter was cleared): nothing to offset.
            super.setCurrentItem(item, smoothScroll);
            return;
        }
        // The item is reduced modulo the adapter's count before the offset is added; with a plain
        // adapter the offset is 0, so item 7 of 5 pages selects page 2.
        super.setCurrentItem(getOffsetAmount() + (item % getAdapter().getCount()), smoothScroll);
    }

    /**
     * Only stores the value; scaling happens in onMeasure.
     */
    public void setTargetHeight(int targetHeight) {
        this.targetHeight = targetHeight;
    }

    public void setTargetPosX(int targetPosX) {
        this.targetPosX = targetPosX;
        scaledPosX = this.targetPosX * scaleFactor;
    }

    public void setTargetPosY(int targetPosY) {
        this.targetPosY = targetPosY;
        scaledPosY = this.targetPosY * scaleFactor;
    }

    public void setTargetWidth(int targetWidth) {
        this.targetWidth = targetWidth;
    }

}
