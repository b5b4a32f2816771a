/*
 * Keeps the application context in a static field for code that has no Context, then on each
 * process start initializes screen info, checks the brand version, copies bundled fonts once and
 * runs the upgrade step, in that order.
 */
package jp.co.solnevan.mtl.camerancollage;

import android.app.Application;
import android.content.Context;

import jp.co.solnevan.mtl.camerancollage.app.AppUtils;
import jp.co.solnevan.mtl.camerancollage.app.BrandManager;
import jp.co.solnevan.mtl.camerancollage.bitmap.ScreenInfo;
import jp.co.solnevan.mtl.camerancollage.storage.AppSettings;
import jp.co.solnevan.mtl.camerancollage.storage.FontStore;

public class CameranCollage extends Application {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        appContext = getApplicationContext();
        super.onCreate();
        ScreenInfo.getInstance().init(appContext, 720);
        BrandManager.checkBrandVersion();
        // The setting is written only after copyFontResources returns, so later starts skip the
        // copy while a start that fails during it copies again.
        if (!AppSettings.getInstance().isFontOfflineInitialized()) {
            FontStore.copyFontResources(appContext);
            AppSettings.getInstance().setFontOfflineInitialized(true);
        }
        AppUtils.runUpgradeIfNeeded();
    }
}
