/*
 * Shows a share screen: a downscaled thumbnail of the image whose path is passed to newInstance,
 * animated into place above a list of share targets. Tapping a row sends that row's target id to
 * the hosting activity through ShareListener, but only if the activity implements it. The top
 * button instead finishes the activity with result code 2. ShareAdapterBase draws the rows from
 * items its subclass supplies during construction, and ShareTargetAdapter supplies five fixed
 * targets. Both tap paths first pass ClickGuard.canClick, and onDestroy releases the guard for the
 * stored root view.
 */
package jp.co.solnevan.mtl.camerancollage.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.app.Logger;
import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;
import jp.co.solnevan.mtl.camerancollage.bitmap.ScreenInfo;
import jp.co.solnevan.mtl.camerancollage.widget.CCImageView;
import jp.co.solnevan.mtl.camerancollage.widget.CCView;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;

public class ShareFragment extends Fragment
        implements View.OnClickListener {

    /**
     * Tag used when logging a failed thumbnail load.
     */
    private static final String TAG = ShareFragment.class.getSimpleName();
    private static final String KEY_IMAGE_PATH = "key_image_path";

    CCImageView collageThumbView;
    CCView shadowView;
    View clipView;

    /**
     * Serves as both the list's adapter and its item click listener.
     */
    ShareTargetAdapter shareAdapter;

    /**
     * Kept so onDestroy can hand the inflated view to ClickGuard.release; the local of the same
     * name in onCreateView shadows it until the end of that method.
     */
    private View rootView;

    /**
     * Returns null when the fragment is detached or the activity does not implement ShareListener,
     * so taps on share rows then do nothing.
     */
    private ShareListener getShareListener() {
        Activity activity = getActivity();
        ShareListener listener = null;
        if (activity != null && activity instanceof ShareListener) {
            listener = (ShareListener) activity;
        }
        return listener;
    }

    /**
     * The fragment must be created here, because onCreateView reads the path from the arguments
     * bundle without a null check.
     */
    public static ShareFragment newInstance(String imagePath) {
        ShareFragment fragment = new ShareFragment();

        Bundle args = new Bundle();
        args.putString(KEY_IMAGE_PATH, imagePath);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * A null or empty path skips decoding and returns null, which onCreateView treats as a
     * non-square image.
     */
    private Bitmap loadThumbnail(String imagePath) {
        Bitmap pictureBitmap = null;
        if (!TextUtils.isEmpty(imagePath)) {
            final BitmapFactory.Options o = new BitmapFactory.Options();
            o.inPreferredConfig = ScreenInfo.getInstance().getConfig(false);
            // Asks the decoder to subsample the file so only a small thumbnail is held in memory,
            // not the full image.
            o.inSampleSize = 5;
            pictureBitmap = BitmapUtils.decodeFile(imagePath, o, null);
        }
        return pictureBitmap;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_share, container, false);

        // set Back button visible false
        rootView.findViewById(R.id.btn_back).setVisibility(View.GONE);

        rootView.findViewById(R.id.btn_top).setOnClickListener(this);

        clipView = rootView.findViewById(R.id.clip);

        shadowView = (CCView) rootView.findViewById(R.id.img_thumbnail_shadow);

        collageThumbView = (CCImageView) rootView.findViewById(R.id.img_collage_thumb);
        // A failed load leaves thumbBitmap null; it is logged, and the view is still given the
        // null bitmap below.
        Bitmap thumbBitmap = loadThumbnail(getArguments().getString(KEY_IMAGE_PATH));
        boolean isSquare = false;
        if (thumbBitmap == null) {
            Logger.logError(TAG, "Thumbnail bitmap is null");
        } else {
            // Square means exactly equal width and height, so a 1000x1000 file picks the square
            // values and 1000x1001 does not.
            isSquare = thumbBitmap.getWidth() == thumbBitmap.getHeight();
        }
        // The resource integers used below set the shadow's target Y position and the thumbnail's
        // target height; each has a square and a non-square value.
        Resources res = getActivity().getResources();
        if (isSquare) {
            // Square
            shadowView.setTargetPosY(res.getInteger(R.integer.pixel_img_collage_thumb_shadow_square_target_pos_y));
            collageThumbView.setTargetHeight(res.getInteger(R.integer.pixel_img_collage_thumb_square_target_height));
        } else {
            // Not Square
            shadowView.setTargetPosY(res.getInteger(R.integer.pixel_img_collage_thumb_shadow_target_pos_y));
            collageThumbView.setTargetHeight(res.getInteger(R.integer.pixel_img_collage_thumb_target_height));
        }
        collageThumbView.setImageBitmap(thumbBitmap);

        // target
        shareAdapter = new ShareTargetAdapter(getActivity());
        ListView targetListView = (ListView) rootView.findViewById(R.id.listView_share_other_target);
        targetListView.setAdapter(shareAdapter);
        // The adapter maps the clicked position to its ShareItem id, so row order and ids can
        // differ.
        targetListView.setOnItemClickListener(shareAdapter);

        this.rootView = rootView;

        return rootView;
    }

    /**
     * Supplies the five fixed share rows and routes each row's id to the matching ShareListener
     * method.
     */
    private class ShareTargetAdapter extends ShareAdapterBase {
        private ArrayList<ShareItem> shareItems;

        public ShareTargetAdapter(Context context) {
            super(context);
        }

        /**
         * Runs from the ShareAdapterBase constructor, before this class's constructor body, so it
         * must not depend on anything set there.
         */
        @Override
        protected ArrayList<ShareItem> createItems() {
            shareItems = new ArrayList<ShareItem>();

            // Row order here is the on-screen order: gallery, mail, LINE, Instagram, other; the
            // last argument is an unused check level because checkmarks are disabled.
            shareItems.add(new ShareItem(TARGET_GALLERY, R.drawable.img_share_cell_icon_gallery,
                    R.string.share_target_gallery, 0));
            shareItems.add(new ShareItem(TARGET_MAIL, R.drawable.img_share_cell_icon_mail,
                    R.string.share_target_mail, 0));
            shareItems.add(new ShareItem(TARGET_LINE, R.drawable.img_share_cell_icon_line,
                    R.string.share_target_line, 0));
            shareItems.add(new ShareItem(TARGET_INSTAGRAM, R.drawable.img_share_cell_icon_instagram,
                    R.string.share_target_instagram, 0));
            shareItems.add(new ShareItem(TARGET_OTHER, R.drawable.img_share_cell_icon_other,
                    R.string.share_target_other, 0));

            return shareItems;
        }

        @Override
        protected void onItemSelected(int itemId) {
            // A guarded tap that ClickGuard rejects is dropped silently.
            if (ClickGuard.canClick()) {
                ShareListener listener = getShareListener();
                if (listener != null) {
                    // For example, tapping position 4 yields item id 10 (TARGET_OTHER) and calls
                    // onOtherSelected; TARGET_CANCEL has no row in this list, so only a direct
                    // call can reach onCancelled.
                    switch (itemId) {
                        case TARGET_OTHER:
                            listener.onOtherSelected();
                            break;
                        case TARGET_MAIL:
                            listener.onMailSelected();
                            break;
                        case TARGET_LINE:
                            listener.onLineSelected();
                            break;
                        case TARGET_INSTAGRAM:
                            listener.onInstagramSelected();
                            break;
                        case TARGET_GALLERY:
                            listener.onGallerySelected();
                            break;
                        case TARGET_CANCEL:
                            listener.onCancelled();
                            break;
                    }
                }
            }
        }

        @Override
        protected boolean isCheckmarkEnabled() {
            return false;
        }
    }

    /**
     * Row ids, compared in onItemSelected; they are not list positions.
     */
    private static final int TARGET_OTHER = 10;
    private static final int TARGET_MAIL = 1;
    private static final int TARGET_LINE = 2;
    private static final int TARGET_INSTAGRAM = 3;
    private static final int TARGET_GALLERY = 0;
    private static final int TARGET_CANCEL = -1;

    /**
     * Timeline in milliseconds: the thumbnail slides in from three widths right and 0.6 heights up
     * over 200–800, while rotating from -90 degrees over 200–700. The clip slides in from one
     * width left over 600–1000, and the shadow fades in over 700–1000.
     */
    private void startAnimations() {
        TranslateAnimation anim01 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 3.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, -0.6f, Animation.RELATIVE_TO_SELF, 0.0f);
        anim01.setDuration(600);
        anim01.setStartOffset(200);

        // The pivot is an absolute (0, 0), the view's own top-left corner, so the thumbnail swings
        // about that corner.
        RotateAnimation anim02 = new RotateAnimation(- 90f, 0f, 0.0f, 0.0f);
        anim02.setDuration(500);
        anim02.setStartOffset(200);

        // false lets each child keep its own interpolator rather than sharing the set's.
        AnimationSet animSet01 = new AnimationSet(false);
        animSet01.addAnimation(anim01);
        animSet01.addAnimation(anim02);

        TranslateAnimation anim03 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF,
                0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        anim03.setDuration(400);
        anim03.setStartOffset(600);

        AlphaAnimation anim04 = new AlphaAnimation(0, 1);
        anim04.setDuration(300);
        anim04.setStartOffset(700);

        collageThumbView.startAnimation(animSet01);
        clipView.startAnimation(anim03);
        shadowView.startAnimation(anim04);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs here because the views used by startAnimations are only assigned in onCreateView.
        startAnimations();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the root view stored in onCreateView, then drops it so the destroyed fragment no
        // longer holds the view tree.
        ClickGuard.release(rootView);
        rootView = null;
        // Only a hint to the runtime to collect the released thumbnail and views.
        System.gc();
    }

    @Override
    public void onClick(View v) {
        if (ClickGuard.canClick()) {
            switch (v.getId()) {
                case R.id.btn_top: {
                    Activity activity = getActivity();
                    if (activity != null) {
                        // The activity that started this one receives result code 2 in
                        // onActivityResult.
                        activity.setResult(2);
                        activity.finish();
                    }
                }
                break;

                case R.id.btn_back: {
                    getActivity().onBackPressed();
                }
                break;

            }
        }
    }

    /**
     * Implemented by the hosting activity; each method receives one share-target row tap.
     */
    public interface ShareListener {

        public void onCancelled();

        public void onGallerySelected();

        public void onMailSelected();

        public void onLineSelected();

        public void onInstagramSelected();

        public void onOtherSelected();
    }

    /**
     * Subclasses provide rows through createItems and the checkmark setting through
     * isCheckmarkEnabled; the constructor reads both once.
     */
    private static abstract class ShareAdapterBase extends BaseAdapter
            implements AdapterView.OnItemClickListener {

        private ArrayList<ShareItem> items;

        private LayoutInflater inflater;

        private boolean checkmarkEnabled;

        /**
         * Both hooks are virtual calls made inside this constructor, so overrides run before any
         * subclass field initializers or constructor bodies.
         */
        public ShareAdapterBase(Context context) {
            inflater = LayoutInflater.from(context);
            items = createItems();
            checkmarkEnabled = isCheckmarkEnabled();
        }

        /**
         * The default returns null, and getCount, getItem and getView then throw, so a subclass
         * must return a list.
         */
        protected ArrayList<ShareItem> createItems() {
            return null;
        }

        protected void onItemSelected(int itemId) {
        }

        protected boolean isCheckmarkEnabled() {
            return false;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id; onItemClick ignores it and looks up the item's own
            // itemId instead.
            return i;
        }

        /**
         * Caches the row's child views in the row's tag so recycled rows skip findViewById.
         */
        private static class ViewHolder {
            TextView targetName;
            ImageView targetIcon;
            ImageView checkmark;
            View background;
            View divider;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewgroup) {
            ViewHolder viewHolder = null;
            if (view == null) {
                view = inflater.inflate(R.layout.list_item_share, viewgroup, false);

                ViewHolder holder = new ViewHolder();
                holder.background = view.findViewById(R.id.share_cell_background);
                holder.targetName = (TextView) view.findViewById(R.id.txt_cell_share_target_name);
                holder.targetIcon = (ImageView) view.findViewById(R.id.img_cell_share_target);
                holder.checkmark = (ImageView) view.findViewById(R.id.img_cell_share_checkmark);
                holder.divider = view.findViewById(R.id.img_cell_divider);
                view.setTag(holder);
                viewHolder = holder;

            } else {
                viewHolder = (ViewHolder) view.getTag();

            }

            // The first row gets the top background and the last row the bottom one with no
            // divider. With five items, position 4 is the bottom; with one item, position 0 takes
            // the top branch and keeps its divider.
            if (i == 0) {
                viewHolder.background.setBackgroundResource(R.drawable.img_share_cell_top);
                viewHolder.divider.setVisibility(View.VISIBLE);
            } else if (i == items.size() - 1) {
                viewHolder.background.setBackgroundResource(R.drawable.img_share_cell_bottom);
                viewHolder.divider.setVisibility(View.GONE);
            } else {
                viewHolder.background.setBackgroundResource(R.drawable.img_share_cell_middle);
                viewHolder.divider.setVisibility(View.VISIBLE);
            }

            ShareItem item = items.get(i);

            viewHolder.targetName.setText(item.labelResId);
            viewHolder.targetIcon.setImageResource(item.iconResId);

            // When enabled, the item's level picks the checkmark's drawable state; when disabled
            // the checkmark is removed from the layout.
            if (checkmarkEnabled) {
                viewHolder.checkmark.setImageLevel(item.checkLevel);
            } else {
                viewHolder.checkmark.setVisibility(View.GONE);
            }

            return view;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
            // Maps position to the item's id, so index 0 here gives TARGET_GALLERY.
            ShareItem item = this.items.get(i);
            onItemSelected(item.itemId);
        }

        /**
         * One list row: its target id, icon and label resource ids, and checkmark image level.
         */
        protected class ShareItem {

            int itemId;
            int iconResId;
            int labelResId;
            int checkLevel;

            public ShareItem(int itemId, int iconResId, int labelResId, int checkLevel) {
                this.itemId = itemId;
                this.iconResId = iconResId;
                this.labelResId = labelResId;
                this.checkLevel = checkLevel;
            }
        }
    }
}
