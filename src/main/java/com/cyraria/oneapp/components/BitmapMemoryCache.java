package com.cyraria.oneapp.components;

import android.graphics.Bitmap;
import android.util.LruCache;

public class BitmapMemoryCache extends LruCache<String, Bitmap> {
    public BitmapMemoryCache(int maxSize) {
        super(maxSize);
    }


    /**
     * Cache cost is counted in kilobytes, so maxSize must be given in kilobytes too.
     */
    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        // The cache size will be measured in kilobytes rather than
        // number of items.
        return bitmap.getByteCount() / 1024;
    }

    /**
     * An existing entry is never replaced; the first bitmap stored for a key stays.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return get(key);
    }
}
