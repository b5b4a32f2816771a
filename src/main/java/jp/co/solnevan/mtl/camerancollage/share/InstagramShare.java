/*
 * Shares an image to one app identified by its package name: it checks whether that app is
 * installed, builds an ACTION_SEND intent for it, and saves the image path in AppSettings.
 */
package jp.co.solnevan.mtl.camerancollage.share;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import jp.co.solnevan.mtl.camerancollage.CameranCollage;
import jp.co.solnevan.mtl.camerancollage.storage.AppSettings;

public class InstagramShare {
	
    private static final String INSTAGRAM_URI = "com.instagram.android";

	/** 共有する画像のパスを保存する */
    public static void storeSharePath(String path){
    	CameranCollage.getAppContext();
        AppSettings.getInstance().setExtraText(path);
    }
    
    public static boolean isInstalled(Context context) {
		PackageManager pm = context.getPackageManager();
		
		try {
			// getApplicationInfo throws NameNotFoundException when the package is absent, which
			// becomes false.
			pm.getApplicationInfo(INSTAGRAM_URI, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}
    
    public static Intent createShareIntent(String path) {
    	Intent intent = new Intent(Intent.ACTION_SEND);

        //typeを指定
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + path));
        intent.setPackage(INSTAGRAM_URI);
    	return intent;
    }
}
