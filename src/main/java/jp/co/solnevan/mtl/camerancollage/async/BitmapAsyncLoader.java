/*
 * Loads a brand's min_ image into an ImageView, either on the calling thread through loadNow or as
 * an AsyncTask whose doInBackground decodes and whose onPostExecute shows the result. The
 * constructor builds the full asset path from the brand's location and stores it as the view's
 * tag. decodeBitmap checks a static LruCache keyed by that path, then decodes from the app assets
 * or from a file. showBitmap sets the image only while the view's tag still equals that path, so a
 * view re-tagged by a later loader ignores this result.
 */
package jp.co.solnevan.mtl.camerancollage.async;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

import jp.co.solnevan.mtl.camerancollage.state.BrandAsset;
import jp.co.solnevan.mtl.camerancollage.bitmap.ScreenInfo;

public class BitmapAsyncLoader 
extends AsyncTask<Void, Integer, Bitmap>{
	
	ImageView imageView;
	
	// 1MB 分のビットマップキャッシュ
	private static LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(
			1048576) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};

	BrandAsset brand;
	String assetPath;

	public BitmapAsyncLoader(ImageView imageView, BrandAsset brand) {
		this.imageView = imageView;
		this.brand = brand;
		// Location 1 reads from the APK assets folder and location 2 from the app's files
		// directory. Any other value throws before the tag is set.
		if (this.brand.getLocation() == 1) {
			assetPath = "builtin_brands/";
		} else if (this.brand.getLocation() == 2) {
			assetPath = imageView.getContext().getFilesDir().getAbsolutePath() +
					"/brands/";
		} else {
			throw new IllegalArgumentException("invalid brand asset location");
		}
		assetPath = assetPath + brand.buildDefaultPath("min_");			
		this.imageView.setTag(assetPath);
	}

	private void showBitmap(Bitmap result) {
		Object tagValue = imageView.getTag();
		if (tagValue != null 
				&& tagValue instanceof String) {
			String tagPath = (String) tagValue;
			if (assetPath.equals(tagPath)) {
				if (result != null) {
					imageView.setImageBitmap(result);
				}
			}
		}
	}
	
	protected Bitmap decodeBitmap(Void... params) {
		Bitmap result = null;
		result = BitmapAsyncLoader.bitmapCache.get(assetPath);
		if (result == null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			ScreenInfo screenInfo = ScreenInfo.getInstance();
	        opts.inPreferredConfig = screenInfo.getConfig(true);
			opts.inSampleSize = screenInfo.getLayoutMode();

			if (brand.getLocation() == 1) {
				AssetManager manager = imageView.getResources().getAssets();
				try {
					InputStream inputStream = manager.open(assetPath);
					result = BitmapFactory.decodeStream(inputStream, null, opts);
					inputStream.close();
				} catch (IOException ignore) {
					ignore.printStackTrace();
				}
			} else if (brand.getLocation() == 2) {
				result = BitmapFactory.decodeFile(assetPath, opts);
			}
			if (result != null) {
				BitmapAsyncLoader.bitmapCache.put(assetPath, result);
			}
		}
		return result;
	}

	/**
	 * Runs the same cache lookup, decode and tag check synchronously on the calling thread,
	 * without going through the AsyncTask.
	 */
	public void loadNow() {
		Bitmap result = decodeBitmap();
		showBitmap(result);
	}

	protected void finish(Bitmap result) {
		showBitmap(result);
		super.onPostExecute(result);
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		return decodeBitmap(params);
	}
	
	@Override
	protected void onPostExecute(Bitmap result) {
		finish(result);
	}
}
