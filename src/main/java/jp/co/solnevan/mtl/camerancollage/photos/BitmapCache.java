/*
 * One LRU cache of bitmaps keyed by string for the whole process, capped at 16 MiB counted in
 * bitmap bytes; put keeps an existing entry rather than replacing it.
 */
package jp.co.solnevan.mtl.camerancollage.photos;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class BitmapCache {

    private static LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(1024 * 1024 * 16) {

        // Size is row bytes times height, so a 128x128 ARGB_8888 bitmap costs 512 × 128 = 65536
        // bytes and about 256 of them fit.
        protected int bitmapSize(String key, Bitmap bitmap){
            return bitmap.getRowBytes() * bitmap.getHeight();
        }

        @Override
        protected int sizeOf(String key, Bitmap value) {
            return bitmapSize(key, value);
        }
    };

    public static Bitmap get(String key){
        return cache.get(key);
    }

    public static void clear(){
        cache.evictAll();
    }

    public static void put(String key, Bitmap bitmap){
        if(get(key) == null){
            cache.put(key, bitmap);
        }
    }

    public static void remove(String key){
        cache.remove(key);
    }
}
