/*
 * Displays one brand's magazine cover, chosen by the key string in the arguments, as a 350x430
 * composite. The composite is a book background with the newest cover version found on disk drawn
 * over it, or a placeholder image when no version exists. If the current version's file is
 * missing, a background task downloads it to a temporary file and renames it into place. The task
 * then recomposes the image, deletes older versions, and swaps the bitmap into the ImageView if
 * the view still exists. Background and placeholder bitmaps are shared through BitmapCache under
 * fixed keys. Tapping the cover passes the key to a parent fragment that implements
 * StringCallback.
 */
package jp.co.solnevan.mtl.camerancollage.fragment;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.lang.ref.WeakReference;

import jp.co.solnevan.mtl.camerancollage.CameranCollage;
import jp.co.solnevan.mtl.camerancollage.R;
import jp.co.solnevan.mtl.camerancollage.photos.BitmapCache;
import jp.co.solnevan.mtl.camerancollage.storage.BrandDao;
import jp.co.solnevan.mtl.camerancollage.bitmap.BitmapUtils;
import jp.co.solnevan.mtl.camerancollage.state.BrandCatalog;
import jp.co.solnevan.mtl.camerancollage.network.Downloader;
import jp.co.solnevan.mtl.camerancollage.app.FileUtils;
import jp.co.solnevan.mtl.camerancollage.app.Logger;
import jp.co.solnevan.mtl.camerancollage.widget.ClickGuard;
import jp.co.solnevan.mtl.camerancollage.widget.gesture.StringCallback;

public class MagazineFragment extends Fragment implements OnClickListener {

	public static final String TAG = MagazineFragment.class.getSimpleName();

	private static final String PREFIX_MAGAZINE_BG_IMAGE = "MagazineBgImage";
	private static final String PREFIX_MAGAZINE_LOADING_IMAGE = "MagazineLoadingImage";

	/**
	 * onCreateView reads the key back from "key_str", so fragments must be created through this
	 * factory.
	 */
	public static MagazineFragment newInstance(String keyStr) {
		MagazineFragment fragment = new MagazineFragment();

		// Create and set Bundle
		Bundle bundle = new Bundle();
        bundle.putString("key_str", keyStr);
        fragment.setArguments(bundle);

		return fragment;
	}

	private View rootView;

	private String key;

	@SuppressLint("NewApi")
	private void loadCoverAsync(ImageView imageView, BrandCatalog magazine) {

		CoverLoadTask ct = new CoverLoadTask(imageView, magazine);
		// Below API 11 the task uses plain execute(); from API 11 on it uses the thread pool
		// executor, so several fragments' covers can load in parallel.
		if (Build.VERSION.SDK_INT < 11) {
			ct.execute();
		} else {
			ct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Only the current version counts as cached, and only when its file reports a positive width
	 * and height. An older version on disk still triggers a download.
	 */
	private static boolean hasCachedCover(BrandCatalog magazine) {
		String filePath = coverPath(magazine.getKeyStr(), magazine.getVersion());
		Point point = BitmapUtils.getImageSize(filePath);

		if (point != null && point.x > 0 && point.y > 0) {
			return true;
		} else {
			return false;
		}
	}

	private static Bitmap loadBackgroundBitmap() {
		// The cached bitmap is reused unless BitmapUtils reports it invalid. In that case it is
		// decoded again from the resource and forced to exactly 350x430, so drawing it at the
		// origin fills the composite. For example, a 700x860 decode is resized, and
		// recycleReplaced releases the original.
		Bitmap backgrandBmp = BitmapCache.get(PREFIX_MAGAZINE_BG_IMAGE);
		if (BitmapUtils.isInvalid(backgrandBmp)) {
			backgrandBmp = BitmapUtils.loadResourceBitmap(R.drawable.bg_book, null);
			if (backgrandBmp != null) {
				if (backgrandBmp.getWidth() != 350 || backgrandBmp.getHeight() != 430) {
					Bitmap resized = BitmapUtils.resizeBitmap(backgrandBmp, 350, 430, null);
					BitmapUtils.recycleReplaced(backgrandBmp, resized);
					backgrandBmp = resized;
				}
				BitmapCache.put(PREFIX_MAGAZINE_BG_IMAGE, backgrandBmp);
			}
		}
		return backgrandBmp;
	}

	private static Bitmap loadLoadingBitmap() {
		// Follows the same pattern as the background, but sized 325x420 to match the area a
		// sampled cover occupies.
		Bitmap backgrandBmp = BitmapCache.get(PREFIX_MAGAZINE_LOADING_IMAGE);
		if (BitmapUtils.isInvalid(backgrandBmp)) {
			backgrandBmp = BitmapUtils.loadResourceBitmap(R.drawable.img_cover_loading, null);
			if (backgrandBmp != null) {
				if (backgrandBmp.getWidth() != 325 || backgrandBmp.getHeight() != 420) {
					Bitmap resized = BitmapUtils.resizeBitmap(backgrandBmp, 325, 420, null);
					BitmapUtils.recycleReplaced(backgrandBmp, resized);
					backgrandBmp = resized;
				}
				BitmapCache.put(PREFIX_MAGAZINE_LOADING_IMAGE, backgrandBmp);
			}
		}
		return backgrandBmp;
	}

	private static String coverPath(String keyStr, int version) {
		// For key "abc" and version 3, this gives <filesDir>/brands/abc/brand_cover_3.png.
		return CameranCollage.getAppContext().getFilesDir()+"/brands/" + keyStr + "/brand_cover_"+version+".png";
	}

	/**
	 * Returns a new bitmap on each call, or null when the canvas bitmap or the background cannot
	 * be created.
	 */
	private static Bitmap composeCover(BrandCatalog magazine) {

		Bitmap magazineBmp = BitmapUtils.createBitmap(350, 430, Bitmap.Config.ARGB_8888, null);
		if (magazineBmp != null) {
			Canvas compositeCanvas = new Canvas(magazineBmp);

			Bitmap backgrandBmp = loadBackgroundBitmap();
			if (backgrandBmp != null) {
				compositeCanvas.drawBitmap(backgrandBmp, 0, 0, null);

				int version = magazine.getVersion();
				String keyStr = magazine.getKeyStr();

				Bitmap coverBitmap = null;

				// Use the newest cover version that is present on disk
				for (int i = version; i >= 0; i--) {
					String filePath = coverPath(keyStr, i);
					coverBitmap = BitmapUtils.loadSampledBitmap(filePath, 325 , 420, null);
					if (coverBitmap != null) {
						break;
					}
				}

				Bitmap loadingBitmap = null;
				if (coverBitmap == null) {
					loadingBitmap = loadLoadingBitmap();
				}

				if (coverBitmap != null) {
					compositeCanvas.drawBitmap(coverBitmap, 0, 0, null);

					// The cover's pixels are now copied into magazineBmp, so it is recycled. The
					// placeholder is not recycled because BitmapCache still holds it.
					BitmapUtils.recycleBitmap(coverBitmap);
				} else if (loadingBitmap != null) {
					compositeCanvas.drawBitmap(loadingBitmap, 0, 0, null);
				}

				return magazineBmp;

			}
		}

		return null;
	}

	private StringCallback getMagazineCallback() {
		// Only the parent fragment is consulted; the hosting activity is never used as the
		// callback.
		Fragment f = getParentFragment();
		if (f != null && f instanceof StringCallback) {
			StringCallback callback = (StringCallback) f;
			return callback;
		} else {
			return null;
		}
	}

	@Override
	public void onClick(View v) {
		// The click is handled only while ClickGuard allows it; otherwise it is ignored.
		if (ClickGuard.canClick()) {
			switch(v.getId()) {
				case R.id.imageView_magazine:
					StringCallback callback = getMagazineCallback();
					if (callback != null) {
						callback.accept(key);
					}
					break;
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Logger.logDebug(TAG, "onCreateView");

		final View view = inflater.inflate(R.layout.fragment_magazine, container, false);

		ImageView imageView = (ImageView) view.findViewById(R.id.imageView_magazine);
		imageView.setOnClickListener(this);
		this.rootView = view;

		Bundle bundle = getArguments();
		key = bundle.getString("key_str");

		// Get Magazine
		BrandDao dao = new BrandDao();
		BrandCatalog magazine = dao.getBrandByKey(key);

		if (magazine != null) {
			// Composed on the UI thread, so the view shows an older cover or the placeholder at
			// once while any download runs.
			Bitmap magazineBmp = composeCover(magazine);
			imageView.setImageBitmap(magazineBmp);

			boolean hasCache = hasCachedCover(magazine);
			if (!hasCache) {
				loadCoverAsync(imageView, magazine);
			}
		}

		return view;
	}

	/**
	 * Holds the ImageView weakly, so a pending download does not keep the view alive after the
	 * fragment is gone.
	 */
	private static class CoverLoadTask extends AsyncTask<Void, Void, Bitmap> {
		private WeakReference<ImageView> imageViewRef;
		private BrandCatalog magazine;

		public CoverLoadTask(ImageView imageView, BrandCatalog magazine) {
			this.imageViewRef = new WeakReference<ImageView>(imageView);
			this.magazine = magazine;
		}

		protected Bitmap loadCover(Void... params) {
			Bitmap magazineBmp = null;
			// Rechecks the cache on the worker thread, because the cover may have arrived between
			// scheduling and running.
			boolean hasCache = hasCachedCover(magazine);
			if (hasCache) {
				magazineBmp = composeCover(magazine);
			} else {
				String coverPath = coverPath(magazine.getKeyStr(), magazine.getVersion());

				// The download goes to a ".tmp" path, so a partial file never sits at the cover
				// path. A failed download's temporary file is deleted.
				String tmpPath = coverPath + ".tmp";
				File file = new File(tmpPath);

				// The remote name is the code followed by the version and ".png"; for example,
				// code "mag" with version 3 requests "mag3.png".
				boolean isDownload = Downloader.downloadFile(magazine.getCode() + magazine.getVersion() + ".png", file);
				if (!isDownload && file.exists()) {
					file.delete();
				}

				if (isDownload) {
					// The rename result is not checked. If it fails, composeCover falls back to an
					// older version or the placeholder.
					file.renameTo(new File(coverPath));
					magazineBmp = composeCover(magazine);

					// 古いキャッシュを消す
					String keyStr = magazine.getKeyStr();
					// For version 3, this deletes the files for versions 2, 1 and 0 when they
					// exist.
					for (int i = magazine.getVersion() - 1; i >= 0; i--) {
						String path = coverPath(keyStr, i);
						if (FileUtils.deleteByPath(path)) {
							Logger.logDebug(TAG, "delete old coverImage:" + path);
						}
					}
				}
			}

			return magazineBmp;
		}

		protected void showCover(Bitmap coverBitmap) {
			ImageView imageView = imageViewRef.get();
			// The bitmap is null when the download failed; the view is null once it has been
			// collected.
			if (coverBitmap != null && imageView != null) {
				imageView.setImageBitmap(coverBitmap);
			}
			super.onPostExecute(coverBitmap);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return loadCover(params);
		}

		@Override
		protected void onPostExecute(Bitmap coverBitmap) {
			showCover(coverBitmap);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.logDebug(TAG, "onDestroy");
		// rootView is released through ClickGuard and then cleared, so the fragment no longer
		// references its view hierarchy.
		ClickGuard.release(rootView);
		rootView = null;

		System.gc();
	}
}
