/*
 * Sets the position each step to the linear blend of the two points, with no hold; ratio 0.5 from
 * (0, 0) to (100, 40) sets (50, 20).
 */
package jp.co.solnevan.mtl.camerancollage.collage.modifier;

import jp.co.solnevan.mtl.camerancollage.collage.CollageObject;

/**
 * 位置を (fromX, fromY) から (toX, toY) へ動かす.
 */
public class TranslateModifier extends CollageModifier {
    private final float mFromX, mFromY, mToX, mToY;

    public TranslateModifier(long duration, float fromX, float fromY, float toX, float toY) {
        super(duration, 0);
        mFromX = fromX;
        mFromY = fromY;
        mToX = toX;
        mToY = toY;
    }

    @Override
    protected void apply(CollageObject object, float ratio) {
        object.setPos(lerp(mFromX, mToX, ratio), lerp(mFromY, mToY, ratio));
    }
}
