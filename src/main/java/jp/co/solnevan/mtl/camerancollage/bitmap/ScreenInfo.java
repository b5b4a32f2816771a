/*
 * A process-wide singleton records the device's pixel width and height, taken by init from the
 * context's display metrics, and answers layout questions from them. init must run before the
 * getters, because the fields stay 0 until then; for example, getLayoutMode returns 1 before init,
 * since 0 >= 0.
 */
package jp.co.solnevan.mtl.camerancollage.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.DisplayMetrics;

public class ScreenInfo {

	/** 実画面横幅に対してのスケール (1.0なら基準どおりの画面の場合) */
	private float scale;
	
	/** 基準の画面幅 */
	private int baseWidth = 0;
	
	/** 端末の画面横幅 */
	private int screenWidth = 0;
	
	/** 端末の画面高さ */
	private int screenHeight = 0;

	/** シングルトン */
	private static ScreenInfo instance;
	
	/** コンストラクタ */
	private ScreenInfo() {
	}

	/**
	 * インスタンスを取得
	 * @return ScreenInfo
	 */
	public static synchronized ScreenInfo getInstance() {
		if (instance == null) {
			instance = new ScreenInfo();
		}
		return instance;
	}
		
	/**
	 * Read only by toString.
	 */
	private boolean initialized = false;

	/**
	 * Bitmap.Config を取得
	 * @param isLowMemory ロウメモリかどうか
	 * @return Bitmap.Config
	 */
	public Bitmap.Config getConfig(boolean isLowMemory) {
		Bitmap.Config config = Bitmap.Config.ARGB_8888;
		// On API 10 and below, 16-bit configs are chosen to save memory: ARGB_4444 keeps alpha,
		// RGB_565 does not.
		if (Build.VERSION.SDK_INT <= 10) {
			if (isLowMemory) {
				config = Bitmap.Config.ARGB_4444;
			} else {
				config = Bitmap.Config.RGB_565;
			}
		}
		return config;
	}
	
	/**
	 * 初期化
	 * @param context
	 * @param baseWidth 基準の画面幅
	 */
	public void init(Context context, int baseWidth) {
		
    	DisplayMetrics metrics = context.getResources().getDisplayMetrics();
    	this.baseWidth = baseWidth;
		this.screenWidth = metrics.widthPixels;
		this.screenHeight = metrics.heightPixels;

		initialized = true;

		// The divisor is fixed at 720, not baseWidth, so a 1080 px wide screen gives 1.5.
		scale = (float) screenWidth/(float)720f;
	}

	/**
	 * レイアウトモードを取得
	 * @return int 画面幅が基準幅以上なら1、未満なら2
	 */
	public int getLayoutMode( ) {
		int ret  = 2;
		
		// With baseWidth 720, a 1080 px screen gives mode 1 and a 480 px screen gives mode 2.
		if (screenWidth >= baseWidth) {
			ret = 1;

		} 

		return ret;
	}
	
	/**
	 * スクリーンの横幅を取得
	 * @return 画面の横幅
	 */
	public int getScreenWidth() {
		return screenWidth;
	}

	/**
	 * タブレット等の大画面かどうか
	 * @return boolean
	 */
  	public boolean isLargeScreen() {

  		boolean ret = false;
  		
  		// Returns true only on API 11 and above with a width of at least 720 px.
  		if (Build.VERSION.SDK_INT > 10) {
  			
  	    	if (screenWidth >= 720) {
  				ret = true;
  	  	    	}
  			
  		} 
  		
    	return ret;
    }
  	
  	@Override
  	public String toString() {
  		return "ini=" + initialized + " baseW=" + baseWidth + " dW=" + screenWidth  + " dH=" + screenHeight; 
  	}
	
}
