/*
 * Drives a footer menu in which a menu icon opens five action buttons over a background cover and
 * closes them again, passing each button click to the hosting activity when that activity
 * implements MenuCallback. showMenu and hideMenu share the menuHidden and animating flags with
 * updateButtonVisibility. Showing makes every view visible before animating, while hiding animates
 * first and marks the menu hidden only in the fade-out's end listener. The animating flag blocks
 * overlapping toggles until the cover's 160 ms fade finishes. onCreateView must run first, because
 * every other method uses the views it looks up; releasing the back key while the menu is open
 * collapses it.
 */
package jp.co.solnevan.mtl.camerancollage.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;

import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.widget.CCImageView;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;
import jp.co.solnevan.mtl.camerancollage.widget.animation.AnimationEndListener;

/**
 * Collage Edit Footer Menu
 *
 */
public class CollageEditFooterMenuFragment extends Fragment implements View.OnClickListener, View.OnKeyListener {

    /**
     * bg_cover
     */
    View coverView;

    /**
     * add_photo
     */
    View addPhotoButton;

    /**
     * add_text
     */
    View addTextButton;

    /**
     * add_stamp
     */
    View addStampButton;

    /**
     * add_bg
     */
    View addBgButton;

    /**
     * layout
     */
    View layoutButton;

    /**
     * Whether the menu is hidden
     */
    boolean menuHidden;

    /**
     * Whether the menu is in animation
     */
    boolean animating;

    /**
     * Menu Icon
     */
    CCImageView menuButton;

    /**
     * Callback
     *
     */
    public interface MenuCallback {

        /**
         * Menu is showing
         */
        public void onMenuShowing();

        /**
         * Menu is hidden
         */
        public void onMenuHidden();

        /**
         * Menu : Add Photo
         */
        public void onAddPhotoClick();

        /**
         * Menu : Add Text
         */
        public void onAddTextClick();

        /**
         * Menu : Add Stamp
         */
        public void onAddStampClick();

        /**
         * Menu : Add Background
         */
        public void onAddBgClick();

        /**
         * Menu : Layout
         */
        public void onLayoutClick();
    }

    /**
     * Inner method to get callback.
     *
     * @return
     */
    private MenuCallback getCallback() {
        // instanceof is false for a null activity, so this returns null both when the fragment is
        // detached and when the activity does not implement MenuCallback.
        return (getActivity() instanceof MenuCallback) ? (MenuCallback) getActivity() : null;
    }

    /**
     * Inner method to show menu
     */
    private void showMenu() {
        // Ignored while a show or hide is running, so rapid taps cannot start overlapping
        // animations.
        if(!animating) {
            animating = true;
            menuHidden = false;
            // The views are made visible before they animate, because views that are GONE would
            // not be drawn while moving in.
            updateButtonVisibility();

            final MenuCallback callback = getCallback();
            if(callback != null) {
                callback.onMenuShowing();
            }

            // Only the cover's fade-in has a listener, so its end decides when animating clears.
            // All six animations last 160 ms and start together, so they also finish together.
            final Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
            fadeInAnimation.setDuration(160L);
            fadeInAnimation.setAnimationListener(new AnimationEndListener() {
                /**
                 * Switch the menu icon once the fade-in ends
                 */
                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                    // Image level 1 marks the open state; hideMenu and collapseMenu set it back to
                    // 0.
                    menuButton.setImageLevel(1);
                }
            });

            // Each button starts displaced by a multiple of its own size and ends at its laid-out
            // position, since the RELATIVE_TO_PARENT end values are zero offsets. A 100 px square
            // add-photo button therefore starts 159 px right and 136 px down. The X factors mirror
            // each other: photo and background ±1.59, text and layout ±1.116, stamp 0.
            final TranslateAnimation addPhotoAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.59f, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, 1.36f, Animation.RELATIVE_TO_PARENT, 0);
            addPhotoAnimation.setDuration(160L);
            // The overshoot interpolator carries each button slightly past its final spot before
            // it settles back.
            addPhotoAnimation.setInterpolator(getActivity(), android.R.anim.overshoot_interpolator);

            final TranslateAnimation addTextAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.116f, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, 2.48f, Animation.RELATIVE_TO_PARENT, 0);
            addTextAnimation.setDuration(160L);
            addTextAnimation.setInterpolator(getActivity(), android.R.anim.overshoot_interpolator);

            final TranslateAnimation addStampAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, 2.927f, Animation.RELATIVE_TO_PARENT, 0);
            addStampAnimation.setDuration(160L);
            addStampAnimation.setInterpolator(getActivity(), android.R.anim.overshoot_interpolator);

            final TranslateAnimation layoutAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.116f, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, 2.48f, Animation.RELATIVE_TO_PARENT, 0);
            layoutAnimation.setDuration(160L);
            layoutAnimation.setInterpolator(getActivity(), android.R.anim.overshoot_interpolator);

            final TranslateAnimation addBgAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.59f, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, 1.36f, Animation.RELATIVE_TO_PARENT, 0);
            addBgAnimation.setDuration(160L);
            addBgAnimation.setInterpolator(getActivity(), android.R.anim.overshoot_interpolator);

            coverView.startAnimation(fadeInAnimation);
            addPhotoButton.startAnimation(addPhotoAnimation);
            addTextButton.startAnimation(addTextAnimation);
            addStampButton.startAnimation(addStampAnimation);
            addBgButton.startAnimation(addBgAnimation);
            layoutButton.startAnimation(layoutAnimation);
        }
    }

    /**
     * Inner method to hide menu
     */
    private void hideMenu() {
        // Unlike showMenu, nothing changes before the animation: the buttons stay visible while
        // they move away and are hidden only in the fade-out's end listener.
        if(!animating) {
            animating = true;

            final Animation fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
            fadeOutAnimation.setDuration(160L);
            fadeOutAnimation.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    animating = false;
                    menuButton.setImageLevel(0);
                    // menuHidden turns true only here, so isMenuShown still reports true during
                    // the whole fade-out. A back key pressed then is consumed by onKey but does
                    // nothing, because hideMenu is blocked by the animating guard.
                    menuHidden = true;
                    updateButtonVisibility();
                    final MenuCallback callback = getCallback();
                    if(callback != null) {
                        callback.onMenuHidden();
                    }
                }
            });

            // The exit reverses the entry: each button moves from its laid-out position back to
            // the self-relative offset used in showMenu, so it retracts toward where it appeared
            // from, with an accelerating interpolator.
            final TranslateAnimation addPhotoAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, 1.59f, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, 1.36f);
            addPhotoAnimation.setDuration(160L);
            addPhotoAnimation.setInterpolator(getActivity(), android.R.anim.accelerate_interpolator);

            final TranslateAnimation addTextAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, 1.116f, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, 2.48f);
            addTextAnimation.setDuration(160L);
            addTextAnimation.setInterpolator(getActivity(), android.R.anim.accelerate_interpolator);

            // The stamp button has no X movement in either direction and travels only vertically,
            // by 2.927 of its own height.
            final TranslateAnimation addStampAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, 2.927f);
            addStampAnimation.setDuration(160L);
            addStampAnimation.setInterpolator(getActivity(), android.R.anim.accelerate_interpolator);

            final TranslateAnimation layoutAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, -1.116f, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, 2.48f);
            layoutAnimation.setDuration(160L);
            layoutAnimation.setInterpolator(getActivity(), android.R.anim.accelerate_interpolator);

            final TranslateAnimation addBgAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, -1.59f, Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_SELF, 1.36f);
            addBgAnimation.setDuration(160L);
            addBgAnimation.setInterpolator(getActivity(), android.R.anim.accelerate_interpolator);

            coverView.startAnimation(fadeOutAnimation);
            addPhotoButton.startAnimation(addPhotoAnimation);
            addTextButton.startAnimation(addTextAnimation);
            addStampButton.startAnimation(addStampAnimation);
            addBgButton.startAnimation(addBgAnimation);
            layoutButton.startAnimation(layoutAnimation);
        }
    }

    /**
     * Inner method to update button visibility
     */
    private void updateButtonVisibility() {
        // The cover and the five buttons always share one visibility taken from menuHidden; the
        // menu icon itself is not changed and stays visible.
        final int viz = menuHidden ? View.GONE : View.VISIBLE;
        coverView.setVisibility(viz);
        addPhotoButton.setVisibility(viz);
        addTextButton.setVisibility(viz);
        addStampButton.setVisibility(viz);
        addBgButton.setVisibility(viz);
        layoutButton.setVisibility(viz);
    }

    /**
     * Collapse menu
     */
    public void collapseMenu(boolean immediate) {
        // Does nothing when the menu is already hidden. The immediate path sets the final hidden
        // state directly: it plays no animation, ignores the animating flag and does not call
        // onMenuHidden. The other path plays the animated hide, which notifies the activity when
        // it ends.
        if(!menuHidden) {
            if (immediate) {
                menuButton.setImageLevel(0);
                menuHidden = true;
                updateButtonVisibility();
            } else {
                hideMenu();
            }
        }
    }

    /**
     * @return whether the menu is showing
     */
    public boolean isMenuShown() {
        return !menuHidden;
    }

    /**
     * Toggle the menu
     */
    public void toggleMenu() {
        // menuHidden stays false while a hide animation runs, so a tap during it reaches hideMenu
        // and is ignored there.
        if(menuHidden) {
            showMenu();
        } else {
            hideMenu();
        }
    }

    /**
     * function: click response implementation
     */
    @Override
    public void onClick(View v) {
        // Clicks are handled only when ClickGuard.canClick() returns true. The five actions
        // respond through the inner image views registered in onCreateView, while the menu icon
        // toggles the menu.
        if (ClickGuard.canClick()) {
            switch (v.getId()) {
                // Add Photo Icon click
                case R.id.btn_collage_edit_footer_menu_add_photo_img: {
                    final MenuCallback cb = getCallback();
                    if (cb != null) {
                        cb.onAddPhotoClick();
                    }
                    break;
                }
                case R.id.btn_collage_edit_footer_menu_add_bg_img: {
                    final MenuCallback cb = getCallback();
                    if (cb != null) {
                        cb.onAddBgClick();
                    }
                    break;
                }
                case R.id.btn_collage_edit_footer_menu_add_text_img: {
                    final MenuCallback cb = getCallback();
                    if (cb != null) {
                        cb.onAddTextClick();
                    }
                    break;
                }
                case R.id.btn_collage_edit_footer_menu_layout_img: {
                    final MenuCallback cb = getCallback();
                    if (cb != null) {
                        cb.onLayoutClick();
                    }
                    break;
                }
                case R.id.btn_collage_edit_footer_menu_add_stamp_img: {
                    final MenuCallback cb = getCallback();
                    if (cb != null) {
                        cb.onAddStampClick();
                    }
                    break;
                }
                // Menu click
                case R.id.btn_collage_edit_footer_menu: {
                    toggleMenu();
                    break;
                }

                // others
                default:
                    break;
            }
        }
    }

    /**
     * Root view
     */
    private View rootView;

    /**
     * onCreateView
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_collage_edit_menu, container, false);

        // footer navi
        menuButton = (CCImageView) view.findViewById(R.id.btn_collage_edit_footer_menu);
        menuButton.setOnClickListener(this);

        // background cover
        coverView = view.findViewById(R.id.bg_collage_edit_footer_menu_cover);

        // add photo menu
        addPhotoButton = view.findViewById(R.id.btn_collage_edit_footer_menu_add_photo);
        view.findViewById(R.id.btn_collage_edit_footer_menu_add_photo_img).setOnClickListener(this);

        // add text menu
        addTextButton = view.findViewById(R.id.btn_collage_edit_footer_menu_add_text);
        view.findViewById(R.id.btn_collage_edit_footer_menu_add_text_img).setOnClickListener(this);

        // add stamp menu
        addStampButton = view.findViewById(R.id.btn_collage_edit_footer_menu_add_stamp);
        view.findViewById(R.id.btn_collage_edit_footer_menu_add_stamp_img).setOnClickListener(this);

        // add background
        addBgButton = view.findViewById(R.id.btn_collage_edit_footer_menu_add_bg);
        view.findViewById(R.id.btn_collage_edit_footer_menu_add_bg_img).setOnClickListener(this);

        // layout menu
        layoutButton = view.findViewById(R.id.btn_collage_edit_footer_menu_layout);
        view.findViewById(R.id.btn_collage_edit_footer_menu_layout_img).setOnClickListener(this);

        // The menu always starts closed when the view is created, with the cover and all five
        // buttons GONE.
        menuHidden = true;
        updateButtonVisibility();
        // The root view has to be focusable in touch mode to receive the key events handled in
        // onKey.
        view.setOnKeyListener(this);
        view.setFocusableInTouchMode(true);

        rootView = view;
        return view;
    }

    /**
     * onDestroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // rootView is kept from onCreateView so it can be passed to ClickGuard.release; clearing
        // it afterwards keeps the fragment from holding the destroyed view.
        ClickGuard.release(rootView);
        rootView = null;

        System.gc();
    }

    /**
     * function: key event implementation
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the back key's release is handled, so one press does not act twice. While the menu
        // is open, the event is consumed and the menu closes with animation; otherwise false is
        // returned and normal back handling continues.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && isMenuShown()) {
            collapseMenu(false);
            return true;
        }
        return false;
    }

}
