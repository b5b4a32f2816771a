package jp.co.solnevan.mtl.camerancollage.widget.animation;

import android.view.animation.Animation;

/**
 * An animation listener for callers that only need the end of an animation.
 */
public abstract class AnimationEndListener implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public abstract void onAnimationEnd(Animation animation);
}
