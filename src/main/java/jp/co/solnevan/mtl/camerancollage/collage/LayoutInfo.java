/*
 * Keeps the photos placed in a collage layout and matches each one to a slot rectangle of the
 * current layout, shrunk to leave room for a frame border. Slot rectangles come from PhotoLayout
 * by layout id, and getClipRect scales them into the framed area, which nextPosition,
 * replacePhotoObject and updateFrame hand to each PhotoObject. Photos pair with slots by list
 * index, so a null entry leaves a slot empty and reordering moves photos between slots. A second,
 * temporary list can be compared with the main list and copied into it. With an empty layout id
 * nothing is drawn, hit tests fail and nextPosition disables every photo.
 */
package jp.co.solnevan.mtl.camerancollage.collage;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import jp.co.solnevan.mtl.camerancollage.task.CollectionUtils;

public class LayoutInfo {

    public static final int INVALID_LAYOUT_INDEX = -1;

    private static final int LAYOUT_LINE_COLOR = 0xFFCFD0CA;
    private static final float LAYOUT_LINE_WIDTH = 2f;
    private static final float[] LAYOUT_LINE_INTERVAL = new float[]{14, 14};

    private String mLayoutId = "";
    private float mFrameWidthRatio = 0.28f;

    /**
     * Entry i belongs to layout slot i; entries may be null to keep a slot empty.
     */
    private List<PhotoObject> mPhotoObjects = new ArrayList<PhotoObject>();
    private List<PhotoObject> mTempPhotoObjects = new ArrayList<PhotoObject>();
    private Paint mLayoutLinePaint;

    /**
     * Layout bounds used as the denominators of the shrink scale in getClipRect; they are
     * refreshed whenever setLayoutId runs.
     */
    private int mLayoutRectMaxWidth;
    private int mLayoutRectMaxHeight;

    /**
     * Set by setLayoutId when the id changes; while set, nextPosition skips rotating the photo
     * order.
     */
    private boolean mIsFirst;

    /**
     * Prepares a 2-pixel dashed stroke, 14 on and 14 off, for the slot outlines.
     */
    public LayoutInfo() {

        // レイアウト線の初期化
        mLayoutLinePaint = new Paint();
        mLayoutLinePaint.setColor(LAYOUT_LINE_COLOR);
        mLayoutLinePaint.setStyle(Paint.Style.STROKE);
        mLayoutLinePaint.setStrokeWidth(LAYOUT_LINE_WIDTH);
        mLayoutLinePaint.setPathEffect(new DashPathEffect(LAYOUT_LINE_INTERVAL, 0));

        mLayoutRectMaxWidth = PhotoLayout.getLayoutMaxWidth("");
        mLayoutRectMaxHeight = PhotoLayout.getLayoutMaxHeight("");
    }

    public void addPhotoObject(PhotoObject photoObject) {
        mPhotoObjects.add(photoObject);
    }

    public void addTempPhotoObject(PhotoObject photoObject) {
        mTempPhotoObjects.add(photoObject);
    }

    /**
     * Walks backwards so each removal does not shift entries not yet visited; later photos move up
     * into the freed slots.
     */
    public void clearNullPosition() {
        for (int i = mPhotoObjects.size() - 1; i >= 0; i--) {

            if (mPhotoObjects.get(i) == null) {
                mPhotoObjects.remove(i);
            }
        }
    }

    /**
     * Disables each photo's layout before dropping it, so no photo keeps a slot after the list is
     * emptied.
     */
    public void clearPhotoObject() {

        for (PhotoObject photoObject : mPhotoObjects) {
            if (photoObject != null) {
                photoObject.disableLayout();
            }
        }

        mPhotoObjects.clear();
    }

    public void clearTempPhotoObject() {
        mTempPhotoObjects.clear();
    }

    /**
     * Outlines every slot of the current layout with the dashed paint.
     */
    public void draw(Canvas canvas) {

        if (!"".equals(mLayoutId)) {

            List<Rect> layoutRects = PhotoLayout.getLayoutRect(mLayoutId);

            if (!CollectionUtils.isNullOrEmpty(layoutRects)) {

                int size = layoutRects.size();

                for (int i = 0; i < size; i++) {

                    Rect rect = layoutRects.get(i);

                    RectF clipRect = getClipRect(rect);

                    // Insets by the stroke width so the 2-pixel line lies inside the framed area;
                    // the hit test uses the same inset so taps match what is drawn.
                    clipRect.left  += LAYOUT_LINE_WIDTH;
                    clipRect.top += LAYOUT_LINE_WIDTH;
                    clipRect.right -= LAYOUT_LINE_WIDTH;
                    clipRect.bottom -= LAYOUT_LINE_WIDTH;

                    canvas.drawRect(clipRect, mLayoutLinePaint);
                }
            }
        }
    }

    /**
     * Returns the index of the first slot whose inset rectangle contains the point, or
     * INVALID_LAYOUT_INDEX when none does or there is no layout.
     */
    public int getContainLayoutRectIndex(final float x, final float y) {

        if (!"".equals(mLayoutId)) {

            List<Rect> layoutRects = PhotoLayout.getLayoutRect(mLayoutId);

            for (int i = 0; CollectionUtils.isIndexValid(layoutRects, i); i++) {

                Rect rect = layoutRects.get(i);

                RectF clipRect = getClipRect(rect);

                clipRect.left  += LAYOUT_LINE_WIDTH;
                clipRect.top += LAYOUT_LINE_WIDTH;
                clipRect.right -= LAYOUT_LINE_WIDTH;
                clipRect.bottom -= LAYOUT_LINE_WIDTH;

                if (clipRect.contains(x, y)) {
                    return i;
                }
            }

            return INVALID_LAYOUT_INDEX;

        } else {
            return INVALID_LAYOUT_INDEX;
        }
    }

    public float getFrameWidthRatio() {
        return this.mFrameWidthRatio;
    }

    public String getLayoutId() {
        return this.mLayoutId;
    }

    public PhotoObject getPhotoObjectAt(final int index) {
        return mPhotoObjects.get(index);
    }

    public int getPhotoObjectsCount() {
        return mPhotoObjects.size();
    }

    public PhotoObject getTempPhotoObjectAt(final int index) {
        return mTempPhotoObjects.get(index);
    }

    public int getTempPhotoObjectsCount() {
        return mTempPhotoObjects.size();
    }

    /**
     * True only when the temporary list holds some entry missing from the main list; order and
     * extra main entries are ignored, so main [A, B, C] against temp [B, A] gives false.
     */
    public boolean isPhotoObjectsChanged() {
        return !mPhotoObjects.containsAll(mTempPhotoObjects);
    }

    /**
     * Assigns photos to slots in list order, first rotating the list unless the layout id just
     * changed.
     */
    public void nextPosition(final boolean keepPosition) {

        if (!CollectionUtils.isNullOrEmpty(mPhotoObjects)) {

            if ("".equals(mLayoutId)) {

                for (PhotoObject photoObject : mPhotoObjects) {
                    if (photoObject != null) {
                        photoObject.disableLayout();
                    }
                }

            } else {

                // Moves the head to the end, so [A, B, C] becomes [B, C, A] and every photo shifts
                // one slot earlier.
                if (!mIsFirst) {

                    // 先頭をリサイクルして最後の要素にする
                    PhotoObject topObject = mPhotoObjects.get(0);
                    mPhotoObjects.remove(0);
                    mPhotoObjects.add(topObject);
                }

                List<Rect> layoutRects = PhotoLayout.getLayoutRect(mLayoutId);

                // Stops at the shorter list, so photos beyond the slot count keep whatever layout
                // they had.
                for (int i = 0; CollectionUtils.isIndexValid(layoutRects, i) && CollectionUtils.isIndexValid(mPhotoObjects, i); i++) {

                    Rect rect = layoutRects.get(i);

                    RectF clipRect = getClipRect(rect);

                    PhotoObject photoObject = mPhotoObjects.get(i);

                    if (photoObject != null) {

                        // Saved before setLayout and updateLayout so they can be written back
                        // afterwards.
                        float posX = photoObject.getX();
                        float posY = photoObject.getY();
                        float angle = photoObject.getRotation();
                        float scaleX = photoObject.getScaleX();
                        float scaleY = photoObject.getScaleY();

                        photoObject.setLayout(clipRect);

                        photoObject.updateLayout(clipRect);

                        // When keepPosition is false, the position, rotation and scale saved above
                        // replace whatever the layout calls set.
                        if (!keepPosition) {
                            photoObject.setPos(posX, posY);
                            photoObject.setRotation(angle);
                            photoObject.setScale(scaleX, scaleY);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removing shifts every later photo one slot earlier; a photo not in the list is left
     * untouched.
     */
    public void removePhotoObject(PhotoObject photoObject) {

        if (mPhotoObjects.contains(photoObject)) {
            mPhotoObjects.remove(photoObject);
            photoObject.disableLayout();
        }
    }

    /**
     * position must be a valid index in the photo list, otherwise get throws
     * IndexOutOfBoundsException.
     */
    public void replacePhotoObject(final int position, PhotoObject photoObject) {

        // 前にフレーム内に存在していたオブジェクトは無効化する
        PhotoObject preObject = mPhotoObjects.get(position);
        if (preObject != null) {
            preObject.disableLayout();
        }

        mPhotoObjects.remove(position);
        mPhotoObjects.add(position, photoObject);

        List<Rect> layoutRects = PhotoLayout.getLayoutRect(mLayoutId);

        // If the layout has no slot at this index, the new photo stays in the list with no layout
        // set.
        if (CollectionUtils.isIndexValid(layoutRects, position)) {

            Rect rect = layoutRects.get(position);

            RectF clipRect = getClipRect(rect);

            photoObject.setLayout(clipRect, true);
        }
    }

    /**
     * Puts null in the photo's place instead of removing it, so the other photos keep their slots;
     * only the first occurrence is replaced.
     */
    public void replacePhotoObjectToNull(PhotoObject photoObject) {

        if (mPhotoObjects.contains(photoObject)) {

            int photoObjectPos = mPhotoObjects.indexOf(photoObject);

            mPhotoObjects.remove(photoObjectPos);
            mPhotoObjects.add(photoObjectPos, null);

            photoObject.disableLayout();
        }
    }

    public void setFrameWidthRatio(float ratio) {
        this.mFrameWidthRatio = ratio;
    }

    public void setLayoutId(String layoutId) {

        // Compared before assigning, so mIsFirst tells whether this call changed the id.
        mIsFirst = (mLayoutId == null) || (!mLayoutId.equals(layoutId));

        this.mLayoutId = layoutId;

        mLayoutRectMaxWidth = PhotoLayout.getLayoutMaxWidth(mLayoutId);
        mLayoutRectMaxHeight = PhotoLayout.getLayoutMaxHeight(mLayoutId);
    }

    /**
     * Reapplies each slot's framed area to its photo in place, picking up the current
     * mFrameWidthRatio, without reordering or restoring transforms.
     */
    public void updateFrame() {

        int size = mPhotoObjects.size();

        if (!"".equals(mLayoutId) && (size > 0)) {

            List<Rect> layoutRects = PhotoLayout.getLayoutRect(mLayoutId);

            for (int i = 0; CollectionUtils.isIndexValid(layoutRects, i) && (i < size); i++) {

                Rect rect = layoutRects.get(i);

                RectF clipRect = getClipRect(rect);

                PhotoObject photoObject = mPhotoObjects.get(i);

                if (photoObject != null) {
                    photoObject.updateLayout(clipRect);
                }
            }
        }
    }

    /**
     * The main list takes the temporary list's entries in the same order; the temporary list is
     * left as it is.
     */
    public void updatePhotoOjbectsFromTempObjects() {

        mPhotoObjects.clear();

        for (PhotoObject photoObejct : mTempPhotoObjects) {
            mPhotoObjects.add(photoObejct);
        }
    }

    /**
     * Example with ratio 0.28 and 1000 by 1000 bounds: frameWidth is 6.72 and the scale 0.98656,
     * so slots 0 to 500 and 500 to 1000 end at 13.44 to 493.28 and 506.72 to 986.56, leaving 13.44
     * at every edge and between slots.
     */
    private RectF getClipRect(Rect rect) {

        RectF clipRect = new RectF(rect);

        // Shrinking by twice frameWidth across the full bounds makes room for a frame border at
        // each outer edge.
        float frameWidth = mFrameWidthRatio * 24.0f;

        // 幅のスケールを求める
        float xScale = (float)(mLayoutRectMaxWidth - (frameWidth * 2)) / (float)(mLayoutRectMaxWidth);

        // 高さのスケールを求める
        float yScale = (float)(mLayoutRectMaxHeight - (frameWidth * 2)) / (float)(mLayoutRectMaxHeight);

        // 矩形を縮小する場合の座標設定
        clipRect.left *= xScale;
        clipRect.right *= xScale;

        clipRect.top *= yScale;
        clipRect.bottom *= yScale;

        // 縮小した矩形の横位置を微調整
        clipRect.left += frameWidth;
        // Shifts the shrunk rectangle by one frame width so the outer margins come out equal.
        clipRect.right += frameWidth;

        // 縮小した矩形の縦位置を微調整
        clipRect.top += frameWidth;
        clipRect.bottom += frameWidth;

        // 矩形の開始位置を調整
        clipRect.left += frameWidth;
        // Pulls both edges in by one more frame width, which opens the gap between neighbouring
        // slots.
        clipRect.top += frameWidth;

        // 矩形の終了位置を調整
        clipRect.right -= frameWidth;
        clipRect.bottom -= frameWidth;

        // A new RectF each call, so callers may change it freely.
        return clipRect;
    }
}
