/*
 * Collects device details and posts them, with a device token, to a registration endpoint on a new
 * thread. getDeviceUuid prefers the stored setting, then a UUID file in storage, and otherwise
 * makes a random UUID. registerDevice saves that UUID to both the setting and the file only when
 * the post returns a non-null result. Until a post succeeds, a device with neither stored value
 * gets a fresh random UUID on each call. The other static getters supply the locale, the app
 * version name, the OS release and the raw UTC offset sent with it.
 */
package jp.co.solnevan.mtl.camerancollage.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.TimeZone;
import java.util.UUID;

import jp.co.solnevan.mtl.camerancollage.CameranCollage;
import jp.co.solnevan.mtl.camerancollage.util.StorageUtils;
import jp.co.solnevan.mtl.camerancollage.app.FileUtils;
import jp.co.solnevan.mtl.camerancollage.app.Logger;
import jp.co.solnevan.mtl.camerancollage.network.Downloader;
import jp.co.solnevan.mtl.camerancollage.storage.AppSettings;

public class DeviceRegistrar {
    private static final String TAG = DeviceRegistrar.class.getSimpleName();

    /**
     * 端末のUUIDを返します
     * 設定値、保存ファイル、新規生成の順に取得します
     */
    public static String getDeviceUuid() {
        String uuid = AppSettings.getInstance().getUuid();
        Logger.logDebug(TAG, "settingUUID:" + uuid);
        // TextUtils.isEmpty treats null and the empty string alike, so either one moves on to the
        // next source.
        if (TextUtils.isEmpty(uuid)) {
            uuid = FileUtils.readFileToString(StorageUtils.getUuidPath());
            Logger.logDebug(TAG, "sdUUID:" + uuid);
            if (TextUtils.isEmpty(uuid)) {
                uuid = UUID.randomUUID().toString();
                Logger.logDebug(TAG, "randomUUID:" + uuid);
            }
        }
        return uuid;
    }

    /**
     * 端末情報をサーバへ登録します
     * 成功時はUUIDを設定とファイルに保存します
     */
    public static void registerDevice(final String deviceToken) {
        // Each call starts its own thread so the network post stays off the caller's thread. No
        // result is reported back to the caller.
        new Thread(new Runnable() {

            @Override
            public void run() {
                String uuid = getDeviceUuid();
                String locale = getLocale();
                String appVer = getAppVersion();
                String osVer = getOsVersion();
                String utcDiff = getUtcOffset();
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("deviceToken", deviceToken);
                map.put("uuid", uuid);
                map.put("locale", locale);
                map.put("appVer", appVer);
                map.put("osVer", osVer);
                map.put("utcDiff", utcDiff);
                // The system property camerancollage.registration.url may point it elsewhere.
                String ret = Downloader.postForm(System.getProperty("camerancollage.registration.url",
                        "https://api.example/devicesV2/a/add/v1"), map);
                Logger.logDebug(TAG, "gcmPost params:" + map.toString() + " result:" + ret);
                // A null result counts as failure and nothing is saved, so a later registration
                // retries with whatever getDeviceUuid returns then.
                if (null != ret) {
                    CameranCollage.getAppContext();
                    AppSettings.getInstance().setUuid(uuid);
                    FileUtils.writeStringToFile(uuid, StorageUtils.getUuidPath());
                }
            }
        }).start();
    }

    public static String getLocale() {
        // Configuration.locale prints as language_COUNTRY, such as "en_US".
        return CameranCollage.getAppContext().getResources().getConfiguration().locale
                .toString();
    }

    public static String getAppVersion() {
        Context context = CameranCollage.getAppContext();
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String version;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_META_DATA);
            version = packageInfo.versionName;
        } catch (Exception e) {
            version = "";
        }
        return version;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getUtcOffset() {
        // getRawOffset is in milliseconds and ignores daylight saving, so UTC+9 is sent as
        // "32400000".
        return String.valueOf(TimeZone.getDefault().getRawOffset());
    }
}
