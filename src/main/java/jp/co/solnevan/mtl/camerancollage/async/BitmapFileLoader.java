/*
 * Loads an image for an ImageView and uses a second file as a PNG disk cache in front of the
 * source. key is the source path, the memory-cache key and the view tag. decodeBitmap tries the
 * static LruCache, then the cached file at filePath, then key itself. After a decode from key it
 * writes the bitmap to filePath, so the next load takes the file route. doInBackground runs
 * decodeBitmap and onPostExecute runs showBitmap, which applies the result only if the view's tag
 * still equals key.
 */
package jp.co.solnevan.mtl.camerancollage.async;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;
import jp.co.solnevan.mtl.camerancollage.bitmap.ScreenInfo;
import jp.co.solnevan.mtl.camerancollage.app.FileUtils;

public class BitmapFileLoader extends AsyncTask<Void, Integer, Bitmap> {
    ImageView imageView;
    Object tagValue;
    String key;
    String filePath;
    boolean scaleToWidth;
    boolean useSize;
    Point size;

    // 1MB 分のビットマップキャッシュ
    private static LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(
            1048576) {
        @Override
        protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    };

    public BitmapFileLoader(ImageView imageView, String key, String filePath) {
        this(imageView, key, filePath, false, false, null);
    }

    public BitmapFileLoader(ImageView imageView, String key, String filePath, boolean scaleToWidth,
                            boolean useSize, Point size) {
        this.imageView = imageView;
        this.key = key;
        // TextUtils.isEmpty treats null and "" alike, so both leave filePath null, which later
        // disables the write-back to disk.
        if (!TextUtils.isEmpty(filePath)) {
            this.filePath = filePath;
        } else {
            this.filePath = null;
        }
        this.imageView.setTag(key);
        // Read back right after setTag, so it is null only when key is null. decodeBitmap then
        // skips all decoding and returns null.
        tagValue = imageView.getTag();
        this.scaleToWidth = scaleToWidth;
        this.useSize = useSize;
        this.size = size;
    }

    /**
     * Example: prefix p, key k and suffix 200 give p_, then whatever
     * FileUtils.getFileNameWithoutExtension returns for k, then _200.png.
     */
    public static String buildFileName(String prefix, String key, String suffix) {
        String result = prefix + "_"
                + FileUtils.getFileNameWithoutExtension(key)
                + "_" + suffix + ".png";
        return result;
    }

    protected Bitmap decodeBitmap(Void... params) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        ScreenInfo screenInfo = ScreenInfo.getInstance();
        opts.inPreferredConfig = screenInfo.getConfig(true);

        Bitmap result = BitmapFileLoader.bitmapCache.get(key);
        if (result == null && tagValue != null) {
            boolean cachedFromFile = false;
            if (FileUtils.fileExists(filePath)) {
                // The size-bounded loader is used only when useSize is set and both dimensions are
                // positive. Otherwise a full decode runs with the screen's preferred config.
                if (!useSize || size == null || size.x <= 0 || size.y <= 0) {
                    result = BitmapUtils.decodeFile(filePath, opts, null);
                } else {
                    result = BitmapUtils.loadSampledBitmap(filePath, size.x,
                            size.y, null);
                }
                cachedFromFile = true;
            }
            // Reached when the cached file is missing or failed to decode. inSampleSize is set
            // only on this path, so the cached file is read at the size it was written.
            if (result == null) {
                cachedFromFile = false;
                opts.inSampleSize = screenInfo.getLayoutMode();
                if (!useSize || size == null || size.x <= 0 || size.y <= 0) {
                    result = BitmapUtils.decodeFile(key, opts, null);
                } else {
                    result = BitmapUtils.loadSampledBitmap(key, size.x, size.y,
                            null);
                }
            }
            if (result != null) {
                BitmapFileLoader.bitmapCache.put(key, result);
                // Only a bitmap decoded from key is written back; one already read from filePath
                // is not rewritten. If the target cannot be opened, the write is skipped and the
                // bitmap is still returned and cached in memory.
                if (!cachedFromFile && filePath != null) {
                    File file = new File(filePath);
                    File parentFile = file.getParentFile();
                    if (!parentFile.exists()) {
                        parentFile.mkdirs();
                    }
                    FileOutputStream outputStream = null;
                    try {
                        outputStream = new FileOutputStream(file);
                        result.compress(Bitmap.CompressFormat.PNG, 100,
                                outputStream);
                    } catch (FileNotFoundException e) {
                    } finally {
                        if (outputStream != null) {
                            try {
                                outputStream.close();
                            } catch (IOException e) {
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    protected void showBitmap(Bitmap result) {
        Object tagValue = imageView.getTag();
        if (tagValue != null
                && tagValue instanceof String) {
            String tagPath = (String) tagValue;
            if (key.equals(tagPath)) {
                if (result != null) {
                    imageView.setImageBitmap(result);
                    if (scaleToWidth) {
                        int width = imageView.getMeasuredWidth();
                        if (width > 0) {
                            int lw = width;
                            // Keeps the aspect ratio at the measured width. For example, width 300
                            // and a 600x400 bitmap give 300*400/600 = 200 in integer arithmetic.
                            // Before layout the measured width is 0 and the height is left
                            // unchanged.
                            int lh = lw * result.getHeight()
                                    / result.getWidth();
                            ViewGroup.LayoutParams lp = imageView
                                    .getLayoutParams();
                            lp.height = lh;
                            imageView.setLayoutParams(lp);
                        }
                    }
                }
            }
        }
        super.onPostExecute(result);
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        return decodeBitmap(params);
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        showBitmap(result);
    }
}
