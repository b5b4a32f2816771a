/*
 * Hosts a pane that holds the first available magazine and slides it sideways on and off screen,
 * reporting to the hosting activity when that activity implements BooksCallback. onCreateView
 * loads brands through BrandDao and adds a MagazineFragment child for the first one. The hide and
 * show methods share three values with animatePane: the isAnimating guard, animationMode and
 * isAnimatingOut. The last two are written to the saved state, so after recreation the pane starts
 * hidden if it was sliding out, and resumeAnimation replays a show according to the saved mode.
 * Page keys received through accept are forwarded unchanged to onPageSelected.
 */
package jp.co.solnevan.mtl.camerancollage.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import java.util.List;

import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.state.BrandCatalog;
import jp.co.solnevan.mtl.camerancollage.storage.BrandDao;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;
import jp.co.solnevan.mtl.camerancollage.widget.animation.AnimationEndListener;
import jp.co.solnevan.mtl.camerancollage.widget.gesture.StringCallback;

/**
 * Magazine Reading Screen
 *
 */
public class BooksFragment extends Fragment implements StringCallback {

    /**
     * Tag for logging
     */
    static final String TAG = BooksFragment.class.getSimpleName();

    /**
     * Magazine pane
     */
    private RelativeLayout magazinePane;

    /**
     * Animation mode
     */
    private int animationMode = 0;

    /**
     * Animation is out-going
     */
    private boolean isAnimatingOut = false;

    /**
     * Root view, released in onDestroy
     */
    private View rootView;

    /**
     * Callback
     *
     */
    public interface BooksCallback {

        /**
         * Page is selected
         *
         * @param pageKey
         */
        public void onPageSelected(String pageKey);

        /**
         * Magazine is loaded
         */
        public void onMagazineLoaded();

        /**
         * Animation is finished
         *
         * @param animationMode
         */
        public void onAnimationFinished(int animationMode);
    }

    /**
     * onCreate
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the two values written in onSaveInstanceState; on a first creation they keep
        // their defaults of mode 0 and not sliding out.
        if(savedInstanceState != null) {
            animationMode = savedInstanceState.getInt("animation_mode");
            isAnimatingOut = savedInstanceState.getBoolean("is_animation_out");
        }
    }

    /**
     * onCreateAnimation
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return null;
    }

    /**
     * Boolean to keep track of animation
     */
    private boolean isAnimating = false;

    /**
     * Inner method to animate the pane.
     *
     * @param right Slide direction; true uses the negative X side
     * @param show Whether to show or hide the magazine
     */
    private void animatePane(boolean right, final boolean show) {
        // With no pane there is nothing to move, so the guard flag set by the caller is cleared
        // here; otherwise every later show or hide call would stay blocked.
        if(magazinePane == null) {
            isAnimating = false;
            return;
        }

        float fromX;
        float toX;

        // Offsets are fractions of the pane's own width: a show slides from one width off screen
        // to 0, and a hide slides from 0 to one width off. For example, hideMagazinePane passes
        // right=false, so the pane moves from 0 to +1.0 and ends its full width to the right.
        if(show) {
            magazinePane.setVisibility(View.VISIBLE);
            toX = 0.0f;
            fromX = right ? -1.0f : 1.0f;
        } else {
            toX = right ? -1.0f : 1.0f;
            fromX = 0.0f;
        }

        // Both Y values are 0, so the 700 ms slide is purely horizontal.
        final TranslateAnimation pushAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, fromX,
                Animation.RELATIVE_TO_SELF, toX,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0);
        pushAnimation.setDuration(700);
        pushAnimation.setStartOffset(0);
        pushAnimation.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimating = false;
                // A hide sets GONE only after the slide ends, so the pane stays drawn while it
                // moves. The activity then gets the mode stored before the slide, which
                // hideMagazinePane sets to 1. Shows end without a callback.
                if (!show) {
                    magazinePane.setVisibility(View.GONE);
                    final BooksCallback ftCallback = getCallback();
                    if (ftCallback != null) {
                        ftCallback.onAnimationFinished(animationMode);
                    }
                }
            }
        });
        magazinePane.startAnimation(pushAnimation);
    }

    /**
     * Inner method to add magazine
     *
     * @param brands list of available magazines
     */
    private boolean addMagazineFragment(List<BrandCatalog> brands) {
        if(magazinePane != null) {
            // A child already in the container, such as one restored along with the fragment, is
            // not replaced, so repeated calls add at most one MagazineFragment; an empty brand
            // list adds none.
            if (brands.size() > 0 && getChildFragmentManager().findFragmentById(R.id.magazine_container) == null) {
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.add(R.id.magazine_container, MagazineFragment.newInstance(brands.get(0).getKeyStr()));
                // Lets the add go through even after the state has been saved, at the cost of the
                // add not being kept in that saved state.
                ft.commitAllowingStateLoss();
            }
            // onMagazineLoaded is reported whenever the pane exists, including when no fragment
            // was added.
            final BooksCallback ftCallback = getCallback();
            if(ftCallback != null) {
                ftCallback.onMagazineLoaded();
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Inner method to get callback
     *
     * @return
     */
    private BooksCallback getCallback() {
        final FragmentActivity activity = getActivity();
        // Returns null when the fragment is detached or the activity does not implement
        // BooksCallback, so every caller checks the result first.
        return (activity != null && activity instanceof BooksCallback) ? (BooksCallback) activity : null;
    }

    /**
     * Resume animation
     */
    public void resumeAnimation() {
        // Replays a show based on the saved mode. Mode 1, the value left by hideMagazinePane,
        // slides the pane back in from the right (fromX +1.0), mode -1 slides it in from the left
        // (fromX -1.0), and mode 0 does nothing.
        if (animationMode == 1) {
            showMagazinePane();
        }
        if (animationMode == -1) {
            hideMagazinePaneDelayed();
        }
    }

    /**
     * StringCallback#accept
     */
    @Override
    public void accept(String pageKey) {
        final BooksCallback ftCallback = getCallback();
        if (ftCallback != null) {
            ftCallback.onPageSelected(pageKey);
        }
    }

    /**
     * @return Whether the animation is idle or not
     */
    public boolean isAnimationIdle() {
        return !isAnimating;
    }

    /**
     * Hide Magazine Pane
     */
    public void hideMagazinePane() {
        // Ignored while a slide or a delayed show is pending. Mode 1 is stored before the slide
        // starts, so both the end callback and a later resumeAnimation see it.
        if (!isAnimating) {
            isAnimating = true;
            isAnimatingOut = true;
            animationMode = 1;
            animatePane(false, false);
        }
    }

    /**
     * Show Magazine Pane after a delay
     */
    public void showMagazinePane() {
        // isAnimating is set before the 500 ms delay, so further show or hide calls are ignored
        // until the slide-in ends. The mode and the out flag change only when the delayed run
        // starts.
        if (!isAnimating && getView() != null) {
            isAnimating = true;
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isAnimatingOut = false;
                    animationMode = 0;
                    animatePane(false, true);
                }
            }, 500);
        }
    }

    /**
     * Show Magazine Pane from the negative X side after a delay
     */
    public void hideMagazinePaneDelayed() {
        // Same as showMagazinePane except it passes right=true, so the pane slides in from -1.0,
        // one width to the left.
        if (!isAnimating && getView() != null) {
            isAnimating = true;
            getView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isAnimatingOut = false;
                    animationMode = 0;
                    animatePane(true, true);
                }
            }, 500);
        }
    }

    /**
     * onCreateView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_books, container, false);

        magazinePane = (RelativeLayout) view.findViewById(R.id.magazine_pane);
        // Keeps the pane hidden after recreation when the last recorded slide was outgoing; a
        // later show clears isAnimatingOut before sliding in.
        if (isAnimatingOut) {
            magazinePane.setVisibility(View.GONE);
        }

        final BrandDao brandDao = new BrandDao();
        final List<BrandCatalog> magazines = brandDao.getAvailableBrands();
        addMagazineFragment(magazines);
        rootView = view;
        return view;
    }

    /**
     * onDestroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // rootView is kept from onCreateView so it can be passed to ClickGuard.release here;
        // clearing it afterwards keeps the fragment from holding the destroyed view.
        ClickGuard.release(rootView);
        rootView = null;

        System.gc();
    }

    /**
     * onPause
     */
    @Override
    public void onPause(){
        super.onPause();
    }

    /**
     * onResume
     */
    @Override
    public void onResume(){
        super.onResume();
    }

    /**
     * onSaveInstanceState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys must match those read in onCreate. isAnimating is not saved, so a recreated
        // fragment starts idle.
        outState.putInt("animation_mode", animationMode);
        outState.putBoolean("is_animation_out", isAnimatingOut);
    }
}
