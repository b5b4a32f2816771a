/*
 * Computes device support flags once, when the class is loaded, from the build model, manufacturer
 * and SDK level.
 */
package jp.co.solnevan.mtl.camerancollage.app;

import android.os.Build;

public class DeviceCompat {

	/**
	 * 非対応として扱う端末モデル
	 */
	private final static String[] excludedModels = { "SC-02B", "SC-02C",
			"SC-03D", "SC-04D", "SC-05D", "SC-06D", "SC-02E", "SC-03E",
			"SC-04E", "SC-01F" };

	private final static String[] excludedManufacturers = { "sharp" };

	/**
	 * Not final, unlike the manufacturer flag, so other code can still assign it after the static
	 * block has set it.
	 */
	public static boolean isModelSupported = true;
	public static final boolean isManufacturerSupported;

	public static final boolean isPreHoneycomb = Build.VERSION.SDK_INT < 11;
	public static final boolean isPreIcs = Build.VERSION.SDK_INT < 14;

	static {
		// Below SDK 11 the model is always unsupported; from 11 on, it is unsupported only when it
		// matches a listed model, ignoring case.
		if (Build.VERSION.SDK_INT >= 11) {
			for (String model : excludedModels) {
				if (model.equalsIgnoreCase(Build.MODEL)) {
					isModelSupported = false;
					break;
				}
			}
		} else {
			isModelSupported = false;
		}
		boolean manufacturerSupported = true;
		for (String manufacturer : excludedManufacturers) {
			if (manufacturer.equalsIgnoreCase(Build.MANUFACTURER)) {
				manufacturerSupported = false;
				break;
			}
		}
		isManufacturerSupported = manufacturerSupported;
	}
}
