/*
 * Keeps one process-wide in-memory LRU cache of bitmaps keyed by URL, sized to an eighth of the
 * VM's maximum heap. getInstance builds the single instance lazily, using double-checked locking
 * on a volatile field. getBitmap and putBitmap both go through that instance, and putBitmap never
 * replaces an existing entry.
 */
package com.teldaza.android.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class BitmapCache {

    private static volatile BitmapCache instance;

    private LruCache<String, Bitmap> memoryCache;

    private BitmapCache() {
        // Max heap in kilobytes: a 256 MB heap gives 262144, so the cache holds up to 32768 KB.
        final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use 1/8th of the available memory for this memory cache, counted in kilobytes.
        final int cacheSize = memClass / 8;
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String url, Bitmap bitmap) {
                // Entries are counted in KB to match the unit of cacheSize; a 1000x1000 ARGB_8888
                // bitmap is 4,000,000 bytes and counts as 3906.
                return bitmap.getByteCount() / 1024;
            }
        };
    }

    public static BitmapCache getInstance() {
        if (instance == null) {
            synchronized (BitmapCache.class) {
                if (instance == null) {
                    instance = new BitmapCache();
                }
            }
        }

        return instance;
    }

    public Bitmap getBitmap(String url) {
        return getInstance().memoryCache.get(url);
    }

    public void putBitmap(String url, Bitmap bitmap) {
        // Stores only when the URL is absent, so the first bitmap cached for a URL stays until it
        // is evicted.
        if (getBitmap(url) == null) {
            getInstance().memoryCache.put(url, bitmap);
        }
    }
}
