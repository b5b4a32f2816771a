/*
 * Each instance counts its own elapsed time, which is never reset, so an instance runs once;
 * subclasses supply apply, and ModifierSet replaces step.
 */
package jp.co.solnevan.mtl.camerancollage.collage.modifier;

import jp.co.solnevan.mtl.camerancollage.collage.CollageObject;

/**
 * CollageObjectの値を時間をかけて変化させる. CollageObject.update(dt) が先頭の modifier を進め、
 * 終わった modifier は onModifierFisnish の後に object から外れる.
 */
public abstract class CollageModifier {
    /** 変化にかける時間(ms) */
    protected final long mDuration;
    /** 変化の後に留まる時間(ms) */
    protected final long mWait;
    private long mElapsed;

    public CollageModifier(long duration, long wait) {
        mDuration = duration;
        mWait = wait;
    }

    public void update(CollageObject object, long dt) {
        if (step(object, dt)) {
            // Removed before the finish hook runs, so the hook sees the object without this
            // modifier.
            object.removeModifier(this);
            onModifierFisnish(object);
        }
    }

    /**
     * 時間を進めて値を反映する. 終わったら true.
     */
    protected boolean step(CollageObject object, long dt) {
        mElapsed += dt;
        // A duration of 0 or less applies the end value at once; with duration 200, 50 ms elapsed
        // gives 0.25 and 260 ms gives 1.
        apply(object, mDuration <= 0 ? 1f : Math.min(1f, (float) mElapsed / mDuration));
        return isFinished();
    }

    protected boolean isFinished() {
        // Duration 200 with wait 100 finishes once 300 ms have elapsed.
        return mElapsed >= mDuration + mWait;
    }

    /**
     * @param ratio 0 から 1 までの進み具合
     */
    protected abstract void apply(CollageObject object, float ratio);

    public void onModifierFisnish(CollageObject object) {
    }

    protected static float lerp(float from, float to, float ratio) {
        return from + (to - from) * ratio;
    }
}
