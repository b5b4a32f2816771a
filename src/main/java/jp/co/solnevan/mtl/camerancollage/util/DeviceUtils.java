/*
 * Estimates the memory headroom left to the process and shows long toasts.
 */
package jp.co.solnevan.mtl.camerancollage.util;

import android.content.Context;
import android.os.Debug;
import android.widget.Toast;

public class DeviceUtils {
	@SuppressWarnings("unused")
	private static final String TAG = DeviceUtils.class.getSimpleName();
	
	/*
	 * Maximum heap size - (native heap allocated + Dalvik heap allocated)
	 */
	public static long getAvailableMemory() {
		long dataSize = Debug.getNativeHeapAllocatedSize();
		
		Runtime runtime = Runtime.getRuntime();
		long maxMemory = runtime.maxMemory();
		long allocatedSize = runtime.totalMemory();
		long freeSize = runtime.freeMemory();
		
		// Example: a 256 MB maximum, 40 MB of native heap and a 64 MB Java heap with 16 MB free
		// gives 256 - 40 - 48 = 168 MB. A large native heap can make the result negative.
		long availableSize = maxMemory - dataSize - (allocatedSize - freeSize);
		return availableSize;
	}

	public static void showToast(Context context, int messageId) {
		Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
	}
}
