/*
 * Sets the object's scale through setScale each step to the linear blend, with no hold; ratio 0.25
 * from (1, 1) to (2, 3) sets (1.25, 1.5).
 */
package jp.co.solnevan.mtl.camerancollage.collage.modifier;

import jp.co.solnevan.mtl.camerancollage.collage.CollageObject;

/**
 * 拡大率を (fromX, fromY) から (toX, toY) へ変える.
 */
public class ScaleModifier extends CollageModifier {
    private final float mFromX, mFromY, mToX, mToY;

    public ScaleModifier(long duration, float fromX, float fromY, float toX, float toY) {
        super(duration, 0);
        mFromX = fromX;
        mFromY = fromY;
        mToX = toX;
        mToY = toY;
    }

    @Override
    protected void apply(CollageObject object, float ratio) {
        object.setScale(lerp(mFromX, mToX, ratio), lerp(mFromY, mToY, ratio));
    }
}
