/*
 * Supplies only apply; timing, the hold and removal come from CollageModifier, and the
 * five-argument constructor holds for 0 ms.
 */
package jp.co.solnevan.mtl.camerancollage.collage.modifier;

import jp.co.solnevan.mtl.camerancollage.collage.CollageObject;

/**
 * 表示だけの拡大率(AnimationScale)を (fromX, fromY) から (toX, toY) へ変え、wait ms 留まってから終わる.
 */
public class AnimationScaleModifier extends CollageModifier {
    private final float mFromX, mFromY, mToX, mToY;

    public AnimationScaleModifier(long duration, float fromX, float fromY, float toX, float toY) {
        this(duration, fromX, fromY, toX, toY, 0);
    }

    public AnimationScaleModifier(long duration, float fromX, float fromY, float toX, float toY, long wait) {
        super(duration, wait);
        mFromX = fromX;
        mFromY = fromY;
        mToX = toX;
        mToY = toY;
    }

    @Override
    protected void apply(CollageObject object, float ratio) {
        // Ratio 0.5 from 1 to 1.2 sets 1.1; during the hold the ratio stays 1, so the object keeps
        // the target scale until the modifier ends.
        object.setAnimationScaleX(lerp(mFromX, mToX, ratio));
        object.setAnimationScaleY(lerp(mFromY, mToY, ratio));
    }
}
