/*
 * Decodes a brand's min_ image into the shared BitmapCache as a WorkerPool job and shows it when
 * the job completes. The constructor derives the asset path from the brand's location and tags the
 * view with it. execute fills the cache when that path is missing. onComplete reads the bitmap
 * back from the cache, so it depends on execute having run and on the entry still being cached.
 * The image is applied only while the view is reachable and its tag still equals this path.
 */
package jp.co.solnevan.mtl.camerancollage.async;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import jp.co.solnevan.mtl.camerancollage.photos.BitmapCache;
import jp.co.solnevan.mtl.camerancollage.state.BrandAsset;
import jp.co.solnevan.mtl.camerancollage.bitmap.ScreenInfo;

/**
 * ブランド画像読み込み
 */
public class BrandImageLoader implements WorkerPool.Job {

    // 表示対象の ImageView
    WeakReference<ImageView> viewRef;
    // ブランドアセット情報
    BrandAsset brand;
    // キャッシュ用ユニークキー （ブランドアセットパス）
    String assetPath;

    /**
     * コンストラクター
     * @param imageView 表示する ImageView
     * @param brand ブランドアセット情報
     */
    public BrandImageLoader(ImageView imageView, BrandAsset brand) {
        // Held weakly so a queued job does not keep a discarded view alive. If the view is gone
        // before execute, nothing is decoded or cached.
        viewRef = new WeakReference<>(imageView);
        this.brand = brand;
        // キャッシュキーを生成（1: 組み込みアセット, 2: ダウンロード済みファイル）
        if (this.brand.getLocation() == 1) {
            assetPath = "builtin_brands/";
        } else if (this.brand.getLocation() == 2) {
            assetPath = imageView.getContext().getFilesDir().getAbsolutePath()
                    + "/brands/";
        } else {
            throw new IllegalArgumentException("invalid brand asset location");
        }
        assetPath += brand.buildDefaultPath("min_");

        // タグにキャッシュキーを設定
        imageView.setTag(assetPath);
    }

    @Override
    public void execute() {
        // キャッシュを確認
        Bitmap bitmap = BitmapCache.get(assetPath);
        if (bitmap == null) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            ScreenInfo screenInfo = ScreenInfo.getInstance();
            opts.inPreferredConfig = screenInfo.getConfig(true);
            opts.inSampleSize = screenInfo.getLayoutMode();
            ImageView imageView = viewRef.get();
            if (imageView != null) {
                if (brand.getLocation() == 1) {
                    AssetManager manager
                            = imageView.getResources().getAssets();
                    // try-with-resources closes the stream even when decoding fails. An unreadable
                    // asset leaves bitmap null, and nothing is cached.
                    try (InputStream inputStream
                                = manager.open(assetPath)) {
                        bitmap = BitmapFactory.decodeStream(
                                inputStream, null, opts);
                    } catch (IOException ignore) {
                        ignore.printStackTrace();
                    }
                } else if (brand.getLocation() == 2) {
                    bitmap = BitmapFactory.decodeFile(assetPath, opts);
                }
                if (bitmap != null) {
                    // ビットマップをキャッシュ
                    BitmapCache.put(assetPath, bitmap);
                }
            }
        }
    }

    @Override
    public void onComplete() {
        Bitmap bitmap = BitmapCache.get(assetPath);
        // A bitmap recycled after it was cached is skipped, since drawing a recycled bitmap
        // throws.
        if (bitmap != null && !bitmap.isRecycled()) {
            ImageView imageView = viewRef.get();
            if (imageView != null) {
                Object tag = imageView.getTag();
                if (tag != null  && tag instanceof String) {
                    // A view re-tagged by a newer loader has a different path in its tag, so this
                    // job leaves that view untouched.
                    if (assetPath.equals(tag)) {
                        // タグをチェックして画像表示
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        }
    }
}
