/*
 * Holds an ordered list of Pos2d points and applies each rotate, translate or scale call to every
 * point in turn, so the set is moved as one shape. toRectF then reports the axis-aligned bounds of
 * the points as they stand.
 */
package jp.co.solnevan.mtl.camerancollage.collage;

import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

public class Pos2dSet {
    List<Pos2d> mPosList = new ArrayList<Pos2d>();

    public void addPos(Pos2d pos) {
        mPosList.add(pos);
    }

    public Pos2d get(int i) {
        // Uses ArrayList indexing, so an index outside 0..size-1 throws IndexOutOfBoundsException.
        return mPosList.get(i);
    }

    public void rotate(float degree) {
        for (Pos2d p : mPosList) {
            p.rotate(degree);
        }
    }

    public void translate(float dx, float dy) {
        for (Pos2d p : mPosList) {
            p.translate(dx, dy);
        }
    }

    /**
     * 各座標をx軸方向にscalex倍、y軸方向にscaley倍する
     * 
     * @param scalex
     * @param scaley
     */
    public void scale(float scalex, float scaley) {
        for (Pos2d p : mPosList) {
            p.scale(scalex, scaley);
        }
    }

    /**
     * 座標群に外接するRectFを生成する。
     * 
     * @return RectF 座標が3点未満の場合は(0, 0)-(0, 0)
     */
    public RectF toRectF() {
        RectF result = new RectF();

        // With fewer than three points the empty RectF (0,0)-(0,0) is returned. Otherwise the
        // bounds start inverted at the float extremes, so the first point sets all four edges. For
        // example, (1,5), (4,2) and (3,9) give left 1, top 2, right 4 and bottom 9.
        if (mPosList.size() >= 3) {
            result.left = Float.MAX_VALUE;
            result.right = -Float.MAX_VALUE;
            result.top = Float.MAX_VALUE;
            result.bottom = -Float.MAX_VALUE;

            for (Pos2d pos : mPosList) {
                float x = pos.getX();
                float y = pos.getY();

                if (result.left > x) {
                    result.left = x;
                }
                if (result.right < x) {
                    result.right = x;
                }
                if (result.top > y) {
                    result.top = y;
                }
                if (result.bottom < y) {
                    result.bottom = y;
                }
            }
            
        }

        return result;
    }
}
