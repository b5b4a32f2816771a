package jp.co.solnevan.mtl.camerancollage;

import android.app.Application;
import android.content.Context;

public class CameranCollage extends Application {
    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        appContext = getApplicationContext();
        super.onCreate();
    }
}
