/*
 * Small static helpers for screen units, installed-package version lookups and date text, plus a
 * first-boot check. runUpgradeIfNeeded must run before isUpgradeNeeded, because the flag it sets
 * is a static field that starts false and is reset on each run.
 */
package jp.co.solnevan.mtl.camerancollage.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.TypedValue;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.solnevan.mtl.camerancollage.CameranCollage;
import jp.co.solnevan.mtl.camerancollage.storage.AppSettings;
import jp.co.solnevan.mtl.camerancollage.storage.CollageStore;
import jp.co.solnevan.mtl.camerancollage.tutorial.TutorialManager;

public class AppUtils {
	
	private static final String[] GALLERY_PACKAGES = new String[] {
		"com.android.gallery3d",
		"com.google.android.gallery3d",
		"com.cooliris.media",
		"com.sec.android.gallery3d",
		"com.sonyericsson.album",
		"com.htc.album",
		"com.android.gallery",
	};
	
	/**
	 * Set only by runUpgradeIfNeeded, so it stays false in any process where that method has not
	 * run.
	 */
	private static boolean upgradeNeeded = false;
	
	public static int dpToPx(int dp) {
		Resources r = CameranCollage.getAppContext().getResources();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
		// The cast truncates: 3 dp at density 1.5 gives 4.5 and returns 4.
		return (int)px;
	}
	
	public static String getAppVersionName(String pkgName){
		PackageManager manager = CameranCollage.getAppContext().getPackageManager();
		StringBuffer buf = new StringBuffer();
		try {
			PackageInfo pkgInfo = manager.getPackageInfo(pkgName, 0);
			buf.append(pkgInfo.versionName);
		} catch (Exception e) {}
		return buf.toString();
	}
	
	public static int getAppVersionCode(String pkgName) {
		int versionCode = 0;
		PackageManager manager = CameranCollage.getAppContext().getPackageManager();
		try {
			PackageInfo pkgInfo = manager.getPackageInfo(pkgName, 0);
			versionCode = pkgInfo.versionCode;
		} catch (Exception e) {
			
		}
		// Stays 0 when the package lookup throws.
		return versionCode;
	}
	
	public static String formatDate(long time) {
		// A new formatter is made on each call, using the default locale and time zone, so no
		// instance is shared between threads.
		DateFormat format = new SimpleDateFormat("yyyy/MM/dd");
		return format.format(new Date(time));
	}

	public static void runUpgradeIfNeeded() {
		// Cleared on every call, so the flag reflects only this run.
		upgradeNeeded = false;
		Context context = CameranCollage.getAppContext();
		if(AppSettings.getInstance().isFirstBoot()) {
			// The first-boot flag is cleared before the store is read, so a later call skips this
			// branch even if the steps below throw.
			AppSettings.getInstance().setFirstBoot(false);
			long id = new CollageStore().getLastCollageId();
			// A last collage id below 1 raises the flag; otherwise every tutorial is marked as
			// shown.
			if(id < 1) upgradeNeeded = true;
			else {
				TutorialManager.setEditFilterShown(true);
				TutorialManager.setEditMenuShown(true);
				TutorialManager.setEditTrimShown(true);
				TutorialManager.setGalleryShown(true);
				TutorialManager.setMenuButtonShown(true);
				TutorialManager.setMenuLabelShown(true);
				TutorialManager.setMenuLayoutShown(true);
				TutorialManager.setMenuPhotoShown(true);
				TutorialManager.setTapGestureShown(true);
			}
		}
	}
	
	public static boolean isUpgradeNeeded() {
		return upgradeNeeded;
	}
	
}
