/*
 * Builds paths for the app cache and brand folders and for shared external storage, and checks
 * free space and external storage state. The brand paths nest: getIndexFileUrl wraps
 * getIndexHtmlPath, which extends getAdsDir, which extends getBrandDir.
 */
package jp.co.solnevan.mtl.camerancollage.util;

import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import java.io.File;

import jp.co.solnevan.mtl.camerancollage.CameranCollage;

public class StorageUtils {
	@SuppressWarnings("unused")
	private static final String TAG = StorageUtils.class.getSimpleName();
	
	private StorageUtils() {}
	
	@SuppressWarnings("deprecation")
	public static long getAvailableStorageSize(String path) {
		long size = 0;
		
		StatFs stat = new StatFs(path);
		long blockSize = stat.getBlockSize();
		long blockCount = stat.getAvailableBlocks();
		
		size = blockSize * blockCount;
		return size;
	}
	
	/**
	 * Empty or null parts are left out: type thumb with an empty key gives the cache folder plus
	 * /thumb.
	 */
	public static String getCachePath(String type, String key) {
		StringBuilder builder = new StringBuilder(CameranCollage.getAppContext().getCacheDir().getAbsolutePath());
		
		if (!TextUtils.isEmpty(type)) {
			builder.append("/");
			builder.append(type);
		}
		
		if (!TextUtils.isEmpty(key)) {
			builder.append("/");
			builder.append(key);
		}
		
		return builder.toString();
	}
	
	public static boolean isExternalStorageAvailable() {
		// Non-removable storage counts as available whatever its state; removable storage must be
		// mounted.
		return !Environment.isExternalStorageRemovable() || Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	public static File getPublicAppDir() {
		return Environment.getExternalStoragePublicDirectory("camerancollage");
	}
	
	/**
	 * A null or empty key returns the brands root without a trailing slash, unlike
	 * getBrandsRootPath.
	 */
	public static String getBrandDir(String key) {
		StringBuilder builder = new StringBuilder(CameranCollage.getAppContext().getFilesDir().getAbsolutePath());
		builder.append("/brands");
		
		if (!TextUtils.isEmpty(key)) {
			builder.append("/");
			builder.append(key);
		}
		
		return builder.toString();
	}

	public static String getAppExternalDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/camerancollage/";
	}
	
	public static String getAdsDir(String cpKey) {
		StringBuilder builder = new StringBuilder(getBrandDir(cpKey));
		builder.append("/ads");
		
		return builder.toString();
	}
	
	public static File getPublicShareDir() {
		return Environment.getExternalStoragePublicDirectory("camerancollage/share");
	}

	/**
	 * Example: key default gives the files folder plus /brands/default/ads/index.html.
	 */
	public static String getIndexHtmlPath(String cpKey) {
		StringBuilder builder = new StringBuilder(getAdsDir(cpKey));
		builder.append("/index.html");
		
		return builder.toString();
	}
	
	public static String getExternalStorageRootPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
	}
	
	public static String getIndexFileUrl(String cpKey) {
		return "file:///" + getIndexHtmlPath(cpKey);
	}
	
	public static String getPicturesDirPath() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/";
	}
	
	public static String getUuidPath() {
		return getAppExternalDir() + "uuid";
	}
	
	/**
	 * mkdir creates only the final folder level, and the temp file itself is not created here.
	 */
	public static File getTempFile() {
		File dir = getPublicAppDir();
		if (!dir.exists()) {
			dir.mkdir();
		}
		
		return new File(dir, "temp");
	}
	
	public static String getTempPath() {
		return getTempFile().getAbsolutePath();
	}
	
	public static String getBrandsRootPath() {
		return CameranCollage.getAppContext().getFilesDir() + "/brands/";
	}
}
