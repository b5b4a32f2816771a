/*
 * Loads one bitmap off the main thread through the support Loader framework, keyed by a string
 * that is also the key of an in-memory LRU cache shared by all instances. onStartLoading serves a
 * cached bitmap at once and forces a background load on a miss or a content change. The background
 * load reads an optional file in the app cache dir, falls back to Downloader.fetchBitmap, and
 * writes the result back as PNG. Every result passes through storeResult, which fills the cache,
 * or evicts the key once the loader has been reset.
 */
package jp.co.solnevan.mtl.camerancollage.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.util.LruCache;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.solnevan.mtl.camerancollage.network.Downloader;

/**
 * Async bitmap loader
 *
 */
public class BitmapLoader extends AsyncTaskLoader<Bitmap> {
	// Bitmap lru cache
	private static LruCache<String, Bitmap> bitmapCache = new LruCache<String, Bitmap>(1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return byteSize(key, value);
		}
		// Cache size is counted in pixel bytes against the 1024*1024 budget: a 256x256 bitmap with
		// 1024 row bytes costs 262144, so four such bitmaps fit before the least recently used one
		// is evicted.
		protected int byteSize(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};

	String key;
	String filePath;
	boolean saveToFile;

	/**
	 * Constructor
	 *
	 * @param context
	 * @param key
	 * @param fileName
	 */
	public BitmapLoader(Context context, String key, String fileName) {
		super(context);
		this.key = key;

		// With a null or empty fileName, filePath stays null and saveToFile stays false, so
		// loadBitmap neither reads nor writes a file and relies on the download alone.
		if (!TextUtils.isEmpty(fileName)) {
			this.filePath = context.getCacheDir() + "/" + fileName;
			this.saveToFile = true;
		}
	}

	/**
	 * Load bitmap
	 *
	 * @return
	 */
	public Bitmap loadBitmap() {
		Bitmap b = null;

		if (saveToFile) {
			b = BitmapFactory.decodeFile(filePath);
		}

		if (b == null) {
			b = Downloader.fetchBitmap(key);
		}

		// The write also happens when the bitmap was just decoded from this same file; PNG is
		// lossless, so the quality argument of 100 has no effect.
		if (saveToFile && b != null) {
			File f = new File(filePath);
			File dir = f.getParentFile();
			if (!dir.exists()) {
				dir.mkdirs();
			}
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(f);
				b.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
					}
				}
			}
		}

		return b;
	}

	/**
	 * Save result
	 *
	 * @param b
	 */
	public void storeResult(Bitmap b) {
		// After a reset the result is dropped rather than delivered, and the key is evicted so
		// that a later start loads it again.
		if (isReset()) {
			if (bitmapCache.get(key) != null) {
				bitmapCache.remove(key);
			}
			return;
		}

		if (b != null) {
			bitmapCache.put(key, b);
		}
		super.deliverResult(b);
	}

	/**
	 * All results pass through storeResult, so each non-null one is cached before it is delivered.
	 */
	@Override
	public void deliverResult(Bitmap data) {
		storeResult(data);
	}

	@Override
	public Bitmap loadInBackground() {
		return loadBitmap();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
	}

	@Override
	protected void onStartLoading() {
		Bitmap cache = bitmapCache.get(key);
		if (cache != null) {
			// if cache is valid, store result
			storeResult(cache);
		}
		if (takeContentChanged() || cache == null) {
			// if cache is invalid, force to load
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		super.onStopLoading();
		cancelLoad();
	}

}
