/*
 * Supports sharing an image to one chat app: it builds that app's image URL from a file path and
 * checks whether its package is installed.
 */
package jp.co.solnevan.mtl.camerancollage.share;

import android.content.Context;
import android.content.pm.PackageManager;

import jp.co.solnevan.mtl.camerancollage.CameranCollage;

/**
 * LINEによるシェア用
 *
 */
public class LineShare {

    private static final String LINE_URI = "jp.naver.line.android";

    public static String buildImageUrl(String path) {
        String url = "line://msg/image" + (path.startsWith("/") ? "" : "/") + path;
        return url;
    }

    /**
     * LINEアプリのインストールチェック
     * @return true: インストール済み, false: 未インストール
     */
    public static boolean isInstalled() {
    	Context context = CameranCollage.getAppContext();
    	boolean retVal = false;
        PackageManager pm = context.getPackageManager();
        try {
            // A missing package throws NameNotFoundException, which leaves retVal false.
            pm.getApplicationInfo(LINE_URI, 0);
            retVal = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return retVal;
    }
}
