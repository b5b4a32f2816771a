/*
 * Shows one album page either as a single view (a large thumbnail with share and delete buttons)
 * or as a multi view (up to four small thumbnails), and animates between the two. The owner fills
 * the thumbnails with setSingleItem and setAllThumbs, picks the visible layout with setMode, and
 * listens through an AlbumPageCallback. A toggle button or a small thumbnail click starts a 600 ms
 * scale-and-move animation, and its end listener calls setMode and then reports to the callback.
 * All transitions share the animating flag and selectedSlot: the flag blocks a second transition
 * until the first one ends, and selectedSlot picks which small thumbnail the transition uses.
 */
package jp.co.solnevan.mtl.camerancollage.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.widget.animation.AnimationEndListener;

/**
 * Implements OnClickListener itself, so one onClick handles every button and thumbnail wired in
 * the constructor, dispatching on the clicked view's id.
 */
public class AlbumPageView extends FrameLayout implements View.OnClickListener {
    static final String logTag = AlbumPageView.class.getSimpleName();

    /**
     * Index 0 to 3 of the small thumbnail (smallThumb1 to smallThumb4) that the single view
     * corresponds to. setSlotThumb numbers these same thumbnails 1 to 4 instead, and uses 0 for
     * the large thumbnail.
     */
    private int selectedSlot = 0;

    /**
     * Holds NONE_MODE, SINGLE_MODE or MULTI_MODE and is written only by setMode. It starts at 0,
     * which equals NONE_MODE, until setMode is first called. onClick reads it to decide which
     * direction a toggle goes.
     */
    private int mode;
    /**
     * True from the start of a transition until its end listener runs. While it is set, every
     * transition method and the toggle branch of onClick do nothing.
     */
    private boolean animating;

    /**
     * Events raised to the owner. The long arguments are ids that setSlotThumb stored as view
     * tags, or that an expand copied into the large thumbnail.
     */
    public interface AlbumPageCallback {
        public void onShare(long id);

        public void onThumbClick(View view, long id);

        public void onBack();

        public void onDelete(long id);

        public void onSmallThumbSelected(View view, long id);

        public void onModeRequested(int currentMode);

        public void onModeChanged(int newMode);
    }

    /**
     * Null object used until setCallback supplies a real callback, so the callback field can be
     * called without null checks.
     */
    private class NoOpCallback implements AlbumPageCallback {
        @Override
        public void onShare(long id) {
            // do nothing
        }

        @Override
        public void onDelete(long id) {
            // do nothing
        }

        @Override
        public void onBack() {
            // do nothing
        }

        @Override
        public void onThumbClick(View view, long id) {
            // do nothing
        }

        @Override
        public void onSmallThumbSelected(View view, long id) {
            // do nothing
        }

        @Override
        public void onModeRequested(int currentMode) {
            // do nothing
        }

        @Override
        public void onModeChanged(int newMode) {
            // do nothing
        }
    }

    private AlbumPageCallback callback = new NoOpCallback();
    /**
     * Application context, used only for the resource lookups in setSlotThumb.
     */
    private Context appContext;

    public AlbumPageView(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is true, so the returned view is this FrameLayout and the lookups below
        // search the whole inflated tree.
        View view = inflater.inflate(R.layout.album_page_item, this, true);

        // The single and multi layouts both contain views with the ids btn_album_back and
        // img_album_state. Those views are therefore looked up inside each layout rather than from
        // the root.
        singleLayout = view.findViewById(R.id.album_page_layout_single);
        singleLayout.findViewById(R.id.btn_album_back).setVisibility(View.GONE);
        deleteButton = view.findViewById(R.id.btn_album_delete);
        deleteButton.setOnClickListener(this);
        shareButton = view.findViewById(R.id.btn_album_share);
        shareButton.setOnClickListener(this);
        singleStateIcon = (ImageView) singleLayout.findViewById(R.id.img_album_state);
        singleStateIcon.setOnClickListener(this);
        // The two state icons share one id but get different image levels: 0 here, and 1 for the
        // multi icon.
        singleStateIcon.setImageLevel(0);
        singlePageText = (TextView) singleLayout.findViewById(R.id.txt_album_page);

        itemLayout = view.findViewById(R.id.album_page_item_layout);
        singleShadow = (CCView) view.findViewById(R.id.img_album_collage_thumb_shadow);
        singleThumb = (CCImageView) view.findViewById(R.id.img_album_collage_thumb);
        singleThumb.setOnClickListener(this);
        // Both toggle buttons reach the same onClick branch. The direction comes from mode, not
        // from which button was pressed.
        view.findViewById(R.id.btn_album_state_to_multi).setOnClickListener(this);

        multiLayout = (ViewGroup) view.findViewById(R.id.album_page_layout_multi);
        multiLayout.findViewById(R.id.btn_album_back).setVisibility(View.GONE);
        multiStateIcon = (ImageView) multiLayout.findViewById(R.id.img_album_state);
        multiStateIcon.setImageLevel(1);
        multiPageText = (TextView) multiLayout.findViewById(R.id.txt_album_page);
        smallLayout1 = multiLayout.findViewById(R.id.album_page_small_item_layout_1);
        smallLayout2 = multiLayout.findViewById(R.id.album_page_small_item_layout_2);
        smallLayout3 = multiLayout.findViewById(R.id.album_page_small_item_layout_3);
        smallLayout4 = multiLayout.findViewById(R.id.album_page_small_item_layout_4);

        smallShadow1 = (CCView) view.findViewById(R.id.img_album_collage_thumb_shadow_small_1);
        smallShadow2 = (CCView) view.findViewById(R.id.img_album_collage_thumb_shadow_small_2);
        smallShadow3 = (CCView) view.findViewById(R.id.img_album_collage_thumb_shadow_small_3);
        smallShadow4 = (CCView) view.findViewById(R.id.img_album_collage_thumb_shadow_small_4);

        smallThumb1 = (CCImageView) view.findViewById(R.id.img_album_collage_thumb_small_1);
        smallThumb1.setOnClickListener(this);
        smallThumb2 = (CCImageView) view.findViewById(R.id.img_album_collage_thumb_small_2);
        smallThumb2.setOnClickListener(this);
        smallThumb3 = (CCImageView) view.findViewById(R.id.img_album_collage_thumb_small_3);
        smallThumb3.setOnClickListener(this);
        smallThumb4 = (CCImageView) view.findViewById(R.id.img_album_collage_thumb_small_4);
        smallThumb4.setOnClickListener(this);
        view.findViewById(R.id.btn_album_state_to_single).setOnClickListener(this);

        appContext = context.getApplicationContext();
    }

    /**
     * Shrinks the large thumbnail container toward small slot 0, fades the action buttons, and
     * switches to MULTI_MODE when done. It runs only when no transition is active and slot 0 is
     * selected.
     */
    private void animateSlot0ToMulti() {
        if (!animating && selectedSlot == 0) {
            animating = true;
            AnimationSet multiTransformSet = new AnimationSet(false);

            // The scale pivots on the view's own top-left corner. 0.530 is nearly the reciprocal
            // of the 1.884 used when expanding (0.530 × 1.884 ≈ 0.998), so shrinking and expanding
            // mirror each other.
            Animation scaleAnim = new ScaleAnimation(1.0f, 0.530f, 1.0f, 0.530f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            scaleAnim.setDuration(600);
            multiTransformSet.addAnimation(scaleAnim);

            // Shifts left by 0.099 of the view's width with no vertical move. Slot 2 uses the same
            // X shift; slots 1 and 3 use +0.554 instead, and slots 2 and 3 add +0.587 of the
            // height in Y.
            TranslateAnimation translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -0.099f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            translateAnim.setDuration(600);
            multiTransformSet.addAnimation(translateAnim);

            // The set does not fill after, so the view snaps back when it ends. Calling setMode
            // here hides the single layout, which is what leaves the multi layout on screen.
            multiTransformSet.setAnimationListener(new AnimationEndListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    setMode(AlbumPageView.MULTI_MODE);
                    // The flag is cleared before notifying, so a callback that asks for another
                    // transition is not blocked.
                    animating = false;
                    callback.onModeChanged(MULTI_MODE);
                }
            });
            itemLayout.startAnimation(multiTransformSet);
            // The fade runs alongside the shrink animation.
            fadeOutActions();
        }
    }

    /**
     * Loads a thumbnail into slot 0 (the large view) or slots 1 to 4 (smallThumb1 to smallThumb4)
     * and stores id as the view tag that onClick reads back. It picks the shadow offset and target
     * height resources by whether the bitmap is square. Any other slot number is ignored.
     */
    private void setSlotThumb(int slot, Bitmap thumb, long id) {
        Resources resources = appContext.getResources();
        // A null bitmap counts as non-square: it gets the non-square resource values and clears
        // the image. For example, 400×400 is square and 400×300 is not.
        boolean isSquare = thumb != null && (thumb.getWidth() == thumb.getHeight());
        switch (slot) {
        case 0:
            singleShadow
                    .setTargetPosY(resources.getInteger(isSquare ? R.integer.pixel_img_album_collage_thumb_big_shadow_square_pos_y
                            : R.integer.pixel_img_album_collage_thumb_big_shadow_pos_y));
            singleThumb
                    .setTargetHeight(resources.getInteger(isSquare ? R.integer.pixel_img_album_collage_thumb_big_square_target_height
                            : R.integer.pixel_img_album_collage_thumb_big_target_height));
            singleThumb.setImageBitmap(thumb);
            singleThumb.setTag(id);
            break;
        case 1:
            smallShadow1.setTargetPosY(resources.getInteger(isSquare ? R.integer.pixel_img_album_collage_thumb_small_shadow_square_pos_y
                    : R.integer.pixel_img_album_collage_thumb_small_shadow_pos_y));
            smallThumb1.setTargetHeight(resources.getInteger(isSquare ? R.integer.pixel_img_album_collage_thumb_small_square_target_height
                    : R.integer.pixel_img_album_collage_thumb_small_target_height));
            smallThumb1.setImageBitmap(thumb);
            smallThumb1.setTag(id);
            break;
        case 2:
            smallShadow2.setTargetPosY(resources.getInteger(isSquare ? R.integer.pixel_img_album_collage_thumb_small_shadow_square_pos_y
                    : R.integer.pixel_img_album_collage_thumb_small_shadow_pos_y));
            smallThumb2.setTargetHeight(resources.getInteger(isSquare ? R.integer.pixel_img_album_collage_thumb_small_square_target_height
                    : R.integer.pixel_img_album_collage_thumb_small_target_height));
            smallThumb2.setImageBitmap(thumb);
            smallThumb2.setTag(id);
            break;
        case 3:
            smallShadow3.setTargetPosY(resources.getInteger(isSquare ? R.integer.pixel_img_album_collage_thumb_small_shadow_square_pos_y
                    : R.integer.pixel_img_album_collage_thumb_small_shadow_pos_y));
            smallThumb3.setTargetHeight(resources.getInteger(isSquare ? R.integer.pixel_img_album_collage_thumb_small_square_target_height
                    : R.integer.pixel_img_album_collage_thumb_small_target_height));
            smallThumb3.setImageBitmap(thumb);
            smallThumb3.setTag(id);
            break;
        case 4:
            smallShadow4.setTargetPosY(resources.getInteger(isSquare ? R.integer.pixel_img_album_collage_thumb_small_shadow_square_pos_y
                    : R.integer.pixel_img_album_collage_thumb_small_shadow_pos_y));
            smallThumb4.setTargetHeight(resources.getInteger(isSquare ? R.integer.pixel_img_album_collage_thumb_small_square_target_height
                    : R.integer.pixel_img_album_collage_thumb_small_target_height));
            smallThumb4.setImageBitmap(thumb);
            smallThumb4.setTag(id);
            break;
        }
    }

    /**
     * Grows smallLayout1 to the large size. When done, it copies smallThumb1's drawable and tag
     * into the large thumbnail, switches to SINGLE_MODE, and passes id to onSmallThumbSelected.
     */
    private void expandSlot0(final long id) {
        if (!animating) {
            // Set at the start rather than on completion, so it already points at this slot while
            // the animation runs.
            selectedSlot = 0;
            animating = true;
            AnimationSet singleTransformSet = new AnimationSet(false);
            Animation scaleAnim = new ScaleAnimation(1.0f, 1.884f, 1.0f, 1.884f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            scaleAnim.setDuration(600);
            singleTransformSet.addAnimation(scaleAnim);

            // Moves right by 0.186 of its width. Slots 1 and 3 move left by 1.053 instead, and
            // slots 2 and 3 also move up by 1.101 of the height, mirroring the shifts in the
            // shrink animations.
            TranslateAnimation translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.186f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            translateAnim.setDuration(600);
            singleTransformSet.addAnimation(translateAnim);

            singleTransformSet.setAnimationListener(new AnimationEndListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The drawable and tag are copied rather than reloaded, so later share, delete
                    // and large-thumbnail clicks use smallThumb1's id.
                    singleThumb.setImageDrawable(smallThumb1.getDrawable());
                    singleThumb.setTag(smallThumb1.getTag());
                    setMode(AlbumPageView.SINGLE_MODE);
                    animating = false;
                    callback.onSmallThumbSelected(smallThumb1, id);
                    callback.onModeChanged(SINGLE_MODE);
                }
            });
            // Raised above its siblings first so the growing thumbnail draws over the others. The
            // new child order stays in place after the animation.
            moveViewToFront(smallLayout1);
            smallLayout1.startAnimation(singleTransformSet);
        }
    }

    /**
     * Moves view to the last child position of multiLayout, which is drawn last and so appears on
     * top. childCount is read before removal: with 6 children, removing one leaves 5, and adding
     * at index 5 appends the view at the end.
     */
    private void moveViewToFront(View view) {
        int childCount = multiLayout.getChildCount();
        multiLayout.removeView(view);
        multiLayout.addView(view, childCount - 1);
    }

    /**
     * Same as animateSlot0ToMulti, but shrinks toward slot 1 by moving right 0.554 of the width.
     */
    private void animateSlot1ToMulti() {
        if (!animating && selectedSlot == 1) {
            animating = true;
            AnimationSet multiTransformSet = new AnimationSet(false);

            Animation scaleAnim = new ScaleAnimation(1.0f, 0.530f, 1.0f, 0.530f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            scaleAnim.setDuration(600);
            multiTransformSet.addAnimation(scaleAnim);

            TranslateAnimation translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0.554f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            translateAnim.setDuration(600);
            multiTransformSet.addAnimation(translateAnim);

            multiTransformSet.setAnimationListener(new AnimationEndListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    setMode(AlbumPageView.MULTI_MODE);
                    animating = false;
                    callback.onModeChanged(MULTI_MODE);
                }
            });
            itemLayout.startAnimation(multiTransformSet);
            fadeOutActions();
        }
    }

    /**
     * Same as expandSlot0, for smallLayout2 and smallThumb2, moving left instead of right.
     */
    private void expandSlot1(final long id) {
        if (!animating) {
            selectedSlot = 1;

            animating = true;
            AnimationSet singleTransformSet = new AnimationSet(false);
            Animation scaleAnim = new ScaleAnimation(1.0f, 1.884f, 1.0f, 1.884f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            scaleAnim.setDuration(600);
            singleTransformSet.addAnimation(scaleAnim);

            TranslateAnimation translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.053f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            translateAnim.setDuration(600);
            singleTransformSet.addAnimation(translateAnim);

            singleTransformSet.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    singleThumb.setImageDrawable(smallThumb2.getDrawable());
                    singleThumb.setTag(smallThumb2.getTag());
                    setMode(AlbumPageView.SINGLE_MODE);
                    animating = false;
                    callback.onSmallThumbSelected(smallThumb2, id);
                    callback.onModeChanged(SINGLE_MODE);
                }
            });
            moveViewToFront(smallLayout2);
            smallLayout2.startAnimation(singleTransformSet);
        }
    }

    /**
     * Same shrink, ending lower: the X shift matches slot 0, and Y moves down 0.587 of the height.
     */
    private void animateSlot2ToMulti() {
        if (!animating && selectedSlot == 2) {
            animating = true;
            AnimationSet multiTransformSet = new AnimationSet(false);

            Animation scaleAnim = new ScaleAnimation(1.0f, 0.530f, 1.0f, 0.530f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            scaleAnim.setDuration(600);
            multiTransformSet.addAnimation(scaleAnim);

            TranslateAnimation translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -0.099f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.587f);
            translateAnim.setDuration(600);
            multiTransformSet.addAnimation(translateAnim);

            multiTransformSet.setAnimationListener(new AnimationEndListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    setMode(AlbumPageView.MULTI_MODE);
                    animating = false;
                    callback.onModeChanged(MULTI_MODE);
                }
            });
            itemLayout.startAnimation(multiTransformSet);
            fadeOutActions();
        }
    }

    /**
     * Expands smallLayout3, moving it up by 1.101 of its height as well as right.
     */
    private void expandSlot2(final long id) {
        if (!animating) {
            selectedSlot = 2;

            animating = true;
            AnimationSet singleTransformSet = new AnimationSet(false);
            Animation scaleAnim = new ScaleAnimation(1.0f, 1.884f, 1.0f, 1.884f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            scaleAnim.setDuration(600);
            singleTransformSet.addAnimation(scaleAnim);

            TranslateAnimation translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.186f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.101f);
            translateAnim.setDuration(600);
            singleTransformSet.addAnimation(translateAnim);

            singleTransformSet.setAnimationListener(new AnimationEndListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    singleThumb.setImageDrawable(smallThumb3.getDrawable());
                    singleThumb.setTag(smallThumb3.getTag());
                    setMode(AlbumPageView.SINGLE_MODE);
                    animating = false;
                    callback.onSmallThumbSelected(smallThumb3, id);
                    callback.onModeChanged(SINGLE_MODE);
                }
            });
            moveViewToFront(smallLayout3);
            smallLayout3.startAnimation(singleTransformSet);
        }
    }

    /**
     * Shrinks toward slot 3, combining slot 1's X shift with slot 2's Y shift.
     */
    private void animateSlot3ToMulti() {
        if (!animating && selectedSlot == 3) {
            animating = true;
            AnimationSet multiTransformSet = new AnimationSet(false);

            Animation scaleAnim = new ScaleAnimation(1.0f, 0.530f, 1.0f, 0.530f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            scaleAnim.setDuration(600);
            multiTransformSet.addAnimation(scaleAnim);

            TranslateAnimation translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                    Animation.RELATIVE_TO_SELF, 0.554f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.587f);
            translateAnim.setDuration(600);
            multiTransformSet.addAnimation(translateAnim);

            multiTransformSet.setAnimationListener(new AnimationEndListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    setMode(AlbumPageView.MULTI_MODE);
                    animating = false;
                    callback.onModeChanged(MULTI_MODE);
                }
            });
            itemLayout.startAnimation(multiTransformSet);
            fadeOutActions();
        }
    }

    /**
     * Expands smallLayout4 with both the leftward and the upward shift.
     */
    private void expandSlot3(final long id) {
        if (!animating) {
            selectedSlot = 3;

            animating = true;
            AnimationSet singleTransformSet = new AnimationSet(false);
            Animation scaleAnim = new ScaleAnimation(1.0f, 1.884f, 1.0f, 1.884f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f);
            scaleAnim.setDuration(600);
            singleTransformSet.addAnimation(scaleAnim);

            TranslateAnimation translateAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.053f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, -1.101f);
            translateAnim.setDuration(600);
            singleTransformSet.addAnimation(translateAnim);

            singleTransformSet.setAnimationListener(new AnimationEndListener() {

                @Override
                public void onAnimationEnd(Animation animation) {
                    singleThumb.setImageDrawable(smallThumb4.getDrawable());
                    singleThumb.setTag(smallThumb4.getTag());
                    setMode(AlbumPageView.SINGLE_MODE);
                    animating = false;
                    callback.onSmallThumbSelected(smallThumb4, id);
                    callback.onModeChanged(SINGLE_MODE);
                }
            });
            moveViewToFront(smallLayout4);
            smallLayout4.startAnimation(singleTransformSet);
        }
    }

    /**
     * Fades out the share and delete buttons while the large thumbnail shrinks. Two separate
     * instances are loaded so each button has its own animation state.
     */
    private void fadeOutActions() {
        Animation fadeOut1 = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
        Animation fadeOut2 = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);

        shareButton.setAnimation(fadeOut1);
        deleteButton.setAnimation(fadeOut2);
        fadeOut1.start();
        fadeOut2.start();
    }

    /**
     * View references filled once in the constructor. smallLayoutN, smallThumbN and smallShadowN
     * with the same N belong to one small slot.
     */
    ViewGroup multiLayout;
    View singleLayout;
    ImageView singleStateIcon;
    ImageView multiStateIcon;
    View smallLayout1;
    View smallLayout2;
    View smallLayout3;
    View smallLayout4;
    CCImageView smallThumb1;
    CCImageView smallThumb2;
    CCImageView smallThumb3;
    CCImageView smallThumb4;
    CCImageView singleThumb;
    TextView singlePageText;
    TextView multiPageText;
    View deleteButton;
    View shareButton;
    View itemLayout;
    CCView singleShadow;
    CCView smallShadow1;
    CCView smallShadow2;
    CCView smallShadow3;
    CCView smallShadow4;

    /**
     * Writes the same text to both layouts, zero-padded to two digits: page 3 of 12 gives "03/12",
     * and 100 prints in full. Locale.US keeps the digits ASCII.
     */
    public void setPageNumber(int page, int count) {
        String pageNum = String.format(Locale.US, "%02d/%02d", page, count);

        singlePageText.setText(pageNum);
        multiPageText.setText(pageNum);
    }

    /**
     * Fills only the large thumbnail. asset sets which small slot a later switch to multi uses;
     * for example, asset 6 gives selectedSlot 2. A negative asset gives a negative remainder,
     * which no case in onClick matches, so toggling then does nothing.
     */
    public void setSingleItem(Bitmap thumb, long id, int asset) {
        selectedSlot = asset % 4;
        setSlotThumb(0, thumb, id);
    }

    /**
     * Fills the small thumbnails in order and hides every slot after the first missing bitmap: a
     * null thumb2 hides slots 2 to 4 even if thumb3 is set. Slot 1 is always filled and its
     * visibility is left unchanged. selectedSlot is reset to 0.
     */
    public void setAllThumbs(Bitmap thumb1, long id1, Bitmap thumb2, long id2, Bitmap thumb3, long id3, Bitmap thumb4,
            long id4) {

        setSlotThumb(1, thumb1, id1);
        boolean page2Enabled = thumb2 != null;
        if (page2Enabled)
            setSlotThumb(2, thumb2, id2);
        smallLayout2.setVisibility(page2Enabled ? View.VISIBLE : View.GONE);
        boolean page3Enabled = page2Enabled && thumb3 != null;
        if (page3Enabled)
            setSlotThumb(3, thumb3, id3);
        smallLayout3.setVisibility(page3Enabled ? View.VISIBLE : View.GONE);
        boolean page4Enabled = page3Enabled && thumb4 != null;
        if (page4Enabled)
            setSlotThumb(4, thumb4, id4);
        smallLayout4.setVisibility(page4Enabled ? View.VISIBLE : View.GONE);

        selectedSlot = 0;
    }

    /**
     * Routes every registered click by view id. A click that ClickGuard.canClick refuses is
     * dropped before any callback runs.
     */
    @Override
    public void onClick(View view) {

        if (!ClickGuard.canClick())
            return;

        switch (view.getId()) {
        case R.id.btn_album_back:
            callback.onBack();
            break;

        // The large-thumbnail, share and delete cases unbox singleThumb's tag. It must already
        // have been set by setSingleItem or an expand, because a null tag throws on unboxing.
        case R.id.img_album_collage_thumb: {
            long id = (Long) singleThumb.getTag();
            callback.onThumbClick(view, id);
            break;
        }
        case R.id.btn_album_share: {
            long id = (Long) singleThumb.getTag();
            callback.onShare(id);
            break;
        }
        case R.id.btn_album_delete: {
            long id = (Long) singleThumb.getTag();
            callback.onDelete(id);
            break;
        }
        // onModeRequested is reported with the current mode before the tags are checked, so it
        // fires even when no transition follows. In MULTI_MODE, the selected small slot expands if
        // its tag is set. In SINGLE_MODE, the large view shrinks toward that slot. In NONE_MODE,
        // nothing else happens.
        case R.id.btn_album_state_to_multi:
        case R.id.btn_album_state_to_single:

            if (!animating) {
                callback.onModeRequested(mode);
                if (mode == MULTI_MODE) {
                    switch (selectedSlot) {
                    case 0: {
                        Object tag = smallThumb1.getTag();
                        if (tag != null)
                            expandSlot0((Long) tag);
                        break;
                    }
                    case 1: {
                        Object tag = smallThumb2.getTag();
                        if (tag != null)
                            expandSlot1((Long) tag);
                        break;
                    }
                    case 2: {
                        Object tag = smallThumb3.getTag();
                        if (tag != null)
                            expandSlot2((Long) tag);
                        break;
                    }
                    case 3: {
                        Object tag = smallThumb4.getTag();
                        if (tag != null)
                            expandSlot3((Long) tag);
                        break;
                    }
                    }
                } else if (mode == SINGLE_MODE) {
                    switch (selectedSlot) {
                    case 0:
                        animateSlot0ToMulti();
                        break;
                    case 1:
                        animateSlot1ToMulti();
                        break;
                    case 2:
                        animateSlot2ToMulti();
                        break;
                    case 3:
                        animateSlot3ToMulti();
                        break;
                    }
                }
            }

            break;
        // A tap on a small thumbnail expands that slot directly. Its tag must hold a Long, which
        // setAllThumbs sets for every slot it shows.
        case R.id.img_album_collage_thumb_small_1:
            expandSlot0((Long) smallThumb1.getTag());
            break;
        case R.id.img_album_collage_thumb_small_2:
            expandSlot1((Long) smallThumb2.getTag());
            break;
        case R.id.img_album_collage_thumb_small_3:
            expandSlot2((Long) smallThumb3.getTag());
            break;
        case R.id.img_album_collage_thumb_small_4:
            expandSlot3((Long) smallThumb4.getTag());
            break;
        }
    }

    /**
     * A null argument installs a new NoOpCallback, so callback is never null.
     */
    public void setCallback(AlbumPageCallback callback) {
        if (callback == null)
            this.callback = new NoOpCallback();
        else
            this.callback = callback;

    }

    /**
     * The values setMode accepts. NONE_MODE hides both layouts.
     */
    public static final int NONE_MODE = 0;
    public static final int SINGLE_MODE = 1;
    public static final int MULTI_MODE = 2;

    /**
     * Only switches layout visibility and records the mode; it starts no animation. Any other
     * value throws IllegalArgumentException before mode is changed.
     */
    public void setMode(int mode) {
        switch (mode) {
        case NONE_MODE:
            singleLayout.setVisibility(View.GONE);
            multiLayout.setVisibility(View.GONE);
            break;
        case SINGLE_MODE:
            singleLayout.setVisibility(View.VISIBLE);
            multiLayout.setVisibility(View.GONE);
            break;
        case MULTI_MODE:
            singleLayout.setVisibility(View.GONE);
            multiLayout.setVisibility(View.VISIBLE);
            break;
        default:
            throw new IllegalArgumentException();
        }
        this.mode = mode;
    }

    /**
     * Also installs the listener on each thumbnail. Those thumbnails are clickable children, so
     * they take the touches in their area before this view's own listener would see them.
     */
    @Override
    public void setOnTouchListener(OnTouchListener l) {
        super.setOnTouchListener(l);
        singleThumb.setOnTouchListener(l);
        smallThumb1.setOnTouchListener(l);
        smallThumb2.setOnTouchListener(l);
        smallThumb3.setOnTouchListener(l);
        smallThumb4.setOnTouchListener(l);
    }
}
