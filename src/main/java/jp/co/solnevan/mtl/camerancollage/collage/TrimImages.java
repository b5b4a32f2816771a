/*
 * Maps trim type codes to asset file names and loads trim masks and thumbnails from the trim/
 * asset folder. The codes -1, -2 and -3 pick fixed names, while non-negative codes index into the
 * trim_thumb_list or trim_black_list resource arrays. Any code outside these cases gives an empty
 * name. getTrimMaskImage halves the loaded mask on screens that are not reported as large.
 * getTemplateTrimMaskImage draws a solid black mask instead of loading one.
 */
package jp.co.solnevan.mtl.camerancollage.collage;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import jp.co.solnevan.mtl.camerancollage.CameranCollage;
import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;
import jp.co.solnevan.mtl.camerancollage.bitmap.ScreenInfo;

public class TrimImages {
    public static final String IMAGE_NAME_TRIM_NONE = "standard_t00_trim_none.png";
    public static final String IMAGE_NAME_FREE_HAND = "standard_t00_freehand.png";
    public static final String IMAGE_NAME_TRIM_TEMPLATE = "standard_t00_trim_template.png";

    private static final String ASSETS_TRIM_PATH = "trim/";

    /**
     * Builds an opaque black mask DEFAULT_WIDTH wide and DEFAULT_HEIGHT * scale tall. Both sides
     * are then multiplied by the BitmapUtils.computeFitScale ratio against a 120x120 box.
     */
    public static Bitmap getTemplateTrimMaskImage(float scale) {

        int h = (int) (TrimObject.DEFAULT_HEIGHT * scale);

        float ratio = BitmapUtils.computeFitScale(120.0f, 120.0f, TrimObject.DEFAULT_WIDTH, h);

        Bitmap mask = BitmapUtils.createBitmap((int) (TrimObject.DEFAULT_WIDTH * ratio), (int) (h * ratio),
                Bitmap.Config.ARGB_8888, null);
        Canvas canvas = new Canvas(mask);
        // Fills every pixel with opaque black so the whole rectangle acts as the mask.
        canvas.drawColor(0xFF000000);

        return mask;
    }

    public static String getTrimImageName(int type) {
        // Stays empty for negative codes other than -1, -2 and -3, and for indexes past the end of
        // trim_thumb_list.
        String imageName = "";

        switch (type) {
        case -3:
            imageName = IMAGE_NAME_TRIM_TEMPLATE;
            break;
        case -1:
            imageName = IMAGE_NAME_TRIM_NONE;
            break;
        case -2:
            imageName = IMAGE_NAME_FREE_HAND;
            break;
        default: {
            String[] images = CameranCollage.getAppContext().getResources().getStringArray(R.array.trim_thumb_list);
            if (images != null && type >= 0 && type < images.length) {
                imageName = images[type];
            }
        }

        }

        return imageName;
    }

    public static Bitmap getTrimMaskImage(int type) {
        Bitmap mask = null;

        // The mask list is trim_black_list, which is separate from the thumbnail list, so one type
        // index can name different files for its mask and its thumbnail.
        String imageName = getTrimMaskImageName(type);
        mask = BitmapUtils.loadAssetBitmap(ASSETS_TRIM_PATH + imageName, null);

        Bitmap scaledMask = mask;

        // A failed load skips scaling and returns null.
        if (mask != null) {
            // On screens that are not large, the mask is scaled to half size in both directions,
            // and the full-size original goes to recycleReplaced together with its replacement.
            if (!ScreenInfo.getInstance().isLargeScreen()) {
                scaledMask = BitmapUtils.scaleBitmap(mask, 0.5f, null);
                BitmapUtils.recycleReplaced(mask, scaledMask);
            }
        }

        return scaledMask;
    }

    public static String getTrimMaskImageName(int type) {
        String[] images = CameranCollage.getAppContext().getResources().getStringArray(R.array.trim_black_list);
        if (images != null && type >= 0 && type < images.length) {
            return images[type];
        }
        return "";
    }

    public static Bitmap getTrimThumbImage(String listFilename) {
        return BitmapUtils.loadAssetBitmap(ASSETS_TRIM_PATH + listFilename, null);
    }
}
