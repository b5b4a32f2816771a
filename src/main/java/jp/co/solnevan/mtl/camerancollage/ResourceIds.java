/*
 * Holds styleable attribute tables for custom views. Each int array lists attribute ids in a fixed
 * order, and each Name_attr constant is that attribute's position in its array. Code that reads a
 * TypedArray obtained with one of these arrays can then look values up by the constant.
 */
package jp.co.solnevan.mtl.camerancollage;

public final class ResourceIds {

    /**
     * Each index constant is kept in step with its array by hand: reordering an array without
     * renumbering its constants would make lookups read the wrong attribute. Within every group
     * the indices run from 0 with no gaps, one per array element.
     */
    public final static class Styleable {

        public static final int AutofitTextView_minTextSize = 0;
        public static final int AutofitTextView_precision = 1;
        public static final int AutofitTextView_sizeToFit = 2;

        public static final int CCCheckableImageView_checkmark = 0;
        public static final int CCCheckableImageView_select_color = 1;

        /**
         * These are declared out of numeric order, but the values follow the array below:
         * item_width is element 0, item_height 1 and item_margin 2.
         */
        public static final int CCHorizontalItemViewer_item_height = 1;
        public static final int CCHorizontalItemViewer_item_margin = 2;
        public static final int CCHorizontalItemViewer_item_width = 0;

        public static final int CCPathDrawView_canvas_color = 0;

        /**
         * Hex and decimal literals mean the same here; the six CCWidget indices 0 to 5 follow the
         * order target_width, target_height, x, y, background, press_tint_color.
         */
        public static final int CCWidget_background = 0x00000004;
        public static final int CCWidget_press_tint_color = 0x00000005;
        public static final int CCWidget_target_height = 0x00000001;
        public static final int CCWidget_target_width = 0;
        public static final int CCWidget_x = 0x00000002;
        public static final int CCWidget_y = 0x00000003;

        public static final int LoadingImageView_circleCrop = 2;
        public static final int LoadingImageView_imageAspectRatio = 1;
        public static final int LoadingImageView_imageAspectRatioAdjust = 0;

        /**
         * Framework attributes from android.R come first in the RecyclerView array, so they take
         * indices 0 and 1 and the app's own attributes start at 2.
         */
        public static final int RecyclerView_android_descendantFocusability = 1;
        public static final int RecyclerView_android_orientation = 0;
        public static final int RecyclerView_layoutManager = 2;
        public static final int RecyclerView_reverseLayout = 4;
        public static final int RecyclerView_spanCount = 3;
        public static final int RecyclerView_stackFromEnd = 5;

        public static final int SignInButton_buttonSize = 0;
        public static final int SignInButton_colorScheme = 1;
        public static final int SignInButton_scopeUris = 2;

        public static final int AutofitTextView[] = {
                R.attr.minTextSize, R.attr.precision, R.attr.sizeToFit
        };
        public static final int CCCheckableImageView[] = {
                R.attr.checkmark, R.attr.select_color
        };
        public static final int CCHorizontalItemViewer[] = {
                R.attr.item_width, R.attr.item_height, R.attr.item_margin
        };
        public static final int CCPathDrawView[] = {
                R.attr.canvas_color
        };
        public static final int CCWidget[] = {
                R.attr.target_width, R.attr.target_height,
                R.attr.x, R.attr.y, R.attr.background, R.attr.press_tint_color
        };
        public static final int LoadingImageView[] = {
                R.attr.imageAspectRatioAdjust, R.attr.imageAspectRatio,
                R.attr.circleCrop
        };
        public static final int RecyclerView[] = {
                android.R.attr.orientation, android.R.attr.descendantFocusability,
                R.attr.layoutManager, R.attr.spanCount, R.attr.reverseLayout,
                R.attr.stackFromEnd
        };
        public static final int SignInButton[] = {
                R.attr.buttonSize, R.attr.colorScheme, R.attr.scopeUris
        };
    };

}
