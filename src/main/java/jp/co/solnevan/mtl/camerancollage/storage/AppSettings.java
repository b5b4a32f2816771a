/*
 * Keeps app-wide settings in the default SharedPreferences of the application context, behind a
 * lazily created singleton. Each setter writes one key with commit() on the calling thread. Each
 * getter reads the same key and falls back to a fixed default when the key was never written. Most
 * values are plain flags, counters and strings. The premium expiry is stored XORed with a constant
 * key and turned back into a status by comparing it with the clock, and the recurrence count is
 * only ever raised through this class.
 */
package jp.co.solnevan.mtl.camerancollage.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import jp.co.solnevan.mtl.camerancollage.CameranCollage;
import jp.co.solnevan.mtl.camerancollage.app.Logger;

/**
 * 設定値を格納するクラス
 */
public class AppSettings {

	/**
	 * Sole instance, created on the first getInstance() call; stays null until then.
	 */
	private static AppSettings instance;
	private SharedPreferences prefs;

	/**
	 * Private so instances come only through getInstance(). The preferences are bound to
	 * CameranCollage.getAppContext(), so that context must be usable at the first call.
	 */
	private AppSettings() {
		Context context = CameranCollage.getAppContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * Synchronized so two threads calling at once cannot both see null and build two instances.
	 */
	public synchronized static AppSettings getInstance() {
		if (instance == null) {
			instance = new AppSettings();
		}
		return instance;
	}

	/** アプリバージョンを設定する */
	public void setAppVersion(int v) {
		// commit() stores synchronously before returning, and its boolean result is ignored, so a
		// failed write goes unnoticed; the same holds for every setter below.
		prefs.edit().putInt("app_version", v).commit();
	}

	/** アプリバージョンを取得する */
	public int getAppVersion() {
		// Returns 0 until setAppVersion has run, so 0 marks an install that has never recorded a
		// version.
		return prefs.getInt("app_version", 0);		
	}

	/** バンドルバージョンを設定する */
	public void setBundleVersion(int v) {
		prefs.edit().putInt("bundle_version", v).commit();
	}

	/** バンドルバージョンを取得する */
	public int getBundleVersion() {
		return prefs.getInt("bundle_version", 0);		
	}

	/** チュートリアルメニューボタン表示フラグを設定する */
	public void setTutorialMenuButtonShown(boolean b) {
		prefs.edit().putBoolean("tutorial_menu_button_shown", b).commit();
	}

	/** チュートリアルメニューボタン表示フラグを取得する */
	public boolean isTutorialMenuButtonShown() {
		return prefs.getBoolean("tutorial_menu_button_shown", false);
	}

	/** チュートリアル編集メニュー表示フラグを設定する */
	public void setTutorialEditMenuShown(boolean b) {
		prefs.edit().putBoolean("tutorial_edit_menu_shown", b).commit();
	}

	/** チュートリアル編集メニュー表示フラグを取得する */
	public boolean isTutorialEditMenuShown() {
		return prefs.getBoolean("tutorial_edit_menu_shown", false);
	}

	/** チュートリアルフィルター画面表示フラグを設定する */
	public void setTutorialEditFilterShown(boolean b) {
		prefs.edit().putBoolean("tutorial_edit_filter_shown", b).commit();
	}

	/** チュートリアルフィルター画面表示フラグを取得する */
	public boolean isTutorialEditFilterShown() {
		return prefs.getBoolean("tutorial_edit_filter_shown", false);
	}

    /** チュートリアルトリミング画面表示フラグを設定する */
    public void setTutorialEditTrimShown(boolean b) {
        prefs.edit().putBoolean("tutorial_edit_trim_shown", b).commit();
    }

    /** チュートリアルトリミング画面表示フラグを取得する */
    public boolean isTutorialEditTrimShown() {
        return prefs.getBoolean("tutorial_edit_trim_shown", false);
    }


	/** チュートリアルテンプレートトリミング画面表示フラグを設定する */
	public void setTutorialEditTemplateTrimShown(boolean b) {
		prefs.edit().putBoolean("tutorial_edit_template_trim_shown", b).commit();
	}

	/** チュートリアルテンプレートトリミング画面表示フラグを取得する */
	public boolean isTutorialEditTemplateTrimShown() {
		return prefs.getBoolean("tutorial_edit_template_trim_shown", false);
	}

	/** チュートリアルギャラリー表示フラグを設定する */
	public void setTutorialGalleryShown(boolean b) {
		prefs.edit().putBoolean("tutorial_gallery_shown", b).commit();
	}

	/** チュートリアルギャラリー表示フラグを取得する */
	public boolean isTutorialGalleryShown() {
		return prefs.getBoolean("tutorial_gallery_shown", false);
	}

	/** チュートリアルメニューラベル表示フラグを設定する */
	public void setTutorialMenuLabelShown(boolean b) {
		prefs.edit().putBoolean("tutorial_menu_label_shown", b).commit();
	}

	/** チュートリアルメニューラベル表示フラグを取得する */
	public boolean isTutorialMenuLabelShown() {
		return prefs.getBoolean("tutorial_menu_label_shown", false);
	}

	/** チュートリアルメニューレイアウト表示フラグを設定する */
	public void setTutorialMenuLayoutShown(boolean b) {
		prefs.edit().putBoolean("tutorial_menu_layout_shown", b).commit();
	}

	/** チュートリアルメニューレイアウト表示フラグを取得する */
	public boolean isTutorialMenuLayoutShown() {
		return prefs.getBoolean("tutorial_menu_layout_shown", false);
	}

	/** チュートリアルメニュー写真表示フラグを設定する */
	public void setTutorialMenuPhotoShown(boolean b) {
		prefs.edit().putBoolean("tutorial_menu_photo_shown", b).commit();
	}

	/** チュートリアルメニュー写真表示フラグを取得する */
	public boolean isTutorialMenuPhotoShown() {
		return prefs.getBoolean("tutorial_menu_photo_shown", false);
	}

	/** チュートリアルタップジェスチャー表示フラグを設定する */
	public void setTutorialTapGestureShown(boolean b) {
		prefs.edit().putBoolean("tutorial_tap_gesture_shown", b).commit();
	}

	/** チュートリアルタップジェスチャー表示フラグを取得する */
	public boolean isTutorialTapGestureShown() {
		return prefs.getBoolean("tutorial_tap_gesture_shown", false);
	}

	/** UUIDを設定する */
	public void setUuid(String uuid) {
		prefs.edit().putString("uuid", uuid).commit();
	}

	/** UUIDを取得する */
	public String getUuid() {
		// Returns an empty string, not null, when no UUID was stored.
		return prefs.getString("uuid", "");
	}

	/** チュートリアルコラージュ作成表示フラグを設定する */
	public void setTutorialCreateCollageShown(boolean b) {
		prefs.edit().putBoolean("tutorial_create_collage_shown", b).commit();
	}

	/** チュートリアルコラージュ作成表示フラグを取得する */
	public boolean isTutorialCreateCollageShown() {
		return prefs.getBoolean("tutorial_create_collage_shown", false);
	}

	/** アプリの初回起動判定を設定する */
	public void setFirstBoot(boolean b) {
		prefs.edit().putBoolean("first_boot", b).commit();
	}

	/** アプリの初回起動判定を取得する */
	public boolean isFirstBoot() {
		// Defaults to true, so a fresh install counts as the first boot until setFirstBoot(false)
		// is written.
		return prefs.getBoolean("first_boot", true);
	}

	/** コラージュ作成チュートリアルのABテスト設定を取得する */
	public int getAbTestTutorialCreateCollage() {
		// Returns 2 when the key was never written.
		return prefs.getInt("ab_test_tutorial_create_collage", 2);
	}

	/** フォントの初期化状態を設定する */
	public void setFontOfflineInitialized(boolean b) {
		prefs.edit().putBoolean("font_offline_initialized", b).commit();
	}

	/** フォントの初期化状態を取得する */
	public boolean isFontOfflineInitialized() {
		return prefs.getBoolean("font_offline_initialized", false);
	}

	/** 最終コラージュカウント時刻を設定する */
	public void setLastCollageCountTime(long time){
		prefs.edit().putLong("last_collage_count_time", time).commit();
	}

	/** 最終コラージュカウント時刻を取得する */
	public long getLastCollageCountTime(){
		// -1 means no count time has been stored yet.
		return prefs.getLong("last_collage_count_time", -1);
	}

	/** 新規ユーザー有効化状態を設定する */
	public void setNewUserActivated(int val) {
		prefs.edit().putInt("key_new_user_activated", val).commit();
	}

	/** 新規ユーザー有効化状態を取得する */
	public int getNewUserActivated() {
		// -1 when the key was never written.
		return prefs.getInt("key_new_user_activated", -1);
	}

	/** nekot_ni キーに文字列を設定する */
	public void setExtraText(String val) {
		// Stores the value under the key nekot_ni exactly as given.
		prefs.edit().putString("nekot_ni", val).commit();
	}

    /**
     * 外部共有を行ったブランドを設定する
     */
    public void setExternalShareBrand(String brand) {
        prefs.edit().putString("key_external_share_brand", brand).commit();
    }

    /**
     * 外部共有を行ったブランドを取得する
     */
    public String getExternalShareBrand() {
        return prefs.getString("key_external_share_brand", "");
    }
    /** SharedPreference上でのプレミアムキー */
    private static final String PREMIUM_PLAN_KEY = "key_premium_plan_activated";

    /** 保存値とXORする鍵 */
    private static final long SECRET_KEY = 0x1ce6283c8cL;

    /**
     *  プレミアムプランの有効期限を設定する。鍵とのXORで保存する。
     */
    public void setPremiumPlanExpiry(long epochMilliseconds) {
        Logger.logDebug("Settings", "called setPremiumPlanActivated with expired epoch milli-seconds: "+epochMilliseconds);
        // XOR with SECRET_KEY is its own inverse, so getPremiumPlanActivated recovers the exact
        // expiry by XORing the stored long with the same key. Changing the key would make every
        // stored expiry read back as a different time.
        prefs.edit().putLong(PREMIUM_PLAN_KEY, epochMilliseconds ^ SECRET_KEY).commit();
    }

    /**
     * 保存されたプレミアムプランの有効期限を現在時刻と比較して状態を取得する。鍵とのXORで復元する。
     * @return プレミアムプランの購入状態: -1:エラー発生, 0:非加入状態, 1:加入中
     */
    public int getPremiumPlanActivated() {
        int status = 0;
        try {
            // If the key holds a value that is not a long, getLong throws ClassCastException,
            // which lands in the catch and yields -1.
            long storedValue = prefs.getLong(PREMIUM_PLAN_KEY, 0);
            long expiredMilliSeconds = storedValue ^ SECRET_KEY;
            long currentMilliSeconds = System.currentTimeMillis();
            Logger.logDebug("Settings", "expired epoch milli-seconds in shared preferences: "+expiredMilliSeconds + " and currenct milli-seconds: " + currentMilliSeconds);
            // The comparison is strict, so an expiry equal to the current time already counts as
            // 0. For example, expiry 1000 with now 999 gives 1, but now 1000 gives 0.
            status = (expiredMilliSeconds > currentMilliSeconds)?1:0;
        } catch(Exception e) {
            Logger.logDebug("Settings", "getPremiumPlanActivated Exception: "+e);
            status = -1;
        }
        return status;
    }

    /**
     * プレミアム機能の契約状態を設定する。
     * @param recurrenceCount subscription が確認した契約状態の周期回数
     */
    public void setPremiumRecurrenceCount(int recurrenceCount) {
        // The key is local to this method, so nothing else in this class reads it.
        final String RECURRENCE_KEY = "key_premium_plan_subscription_recurrence_count";
    	Logger.logDebug("Settings", "called setPremiumPlanSubscriptionRecurrenceCount with recurrence count["+recurrenceCount+"]");
        // Reads 0 when nothing is stored, so the first positive count is always written.
        int previousCount = prefs.getInt(RECURRENCE_KEY, 0);
        // プレミア契約状態を記憶している周期回数よりも渡された周期回数の方が大きい場合は上書き
        if (previousCount < recurrenceCount) {
            // Example: stored 3 with argument 5 writes 5, while argument 2 or 3 leaves 3. Equal
            // values cause no write.
            prefs.edit().putInt(RECURRENCE_KEY, recurrenceCount).commit();
        }
    }

    /** プッシュメッセージを設定する */
	public void setPushMessage(String alone) {
		// The parameter is stored under key_push_message unchanged; getPushMessage returns an
		// empty string until then.
		prefs.edit().putString("key_push_message", alone).commit();
	}

	/** プッシュメッセージを取得する */
	public String getPushMessage() {
		return prefs.getString("key_push_message", "");
	}
}
