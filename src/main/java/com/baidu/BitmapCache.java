package com.baidu;

import android.graphics.Bitmap;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps up to capacity decoded bitmaps by file path. A lookup counts as a use, and the entry used
 * least recently is dropped first when a new one does not fit.
 */
public final class BitmapCache {
    private final LinkedHashMap<String, Bitmap> entries;

    public BitmapCache(final int capacity) {
        entries = new LinkedHashMap<String, Bitmap>(capacity, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                return size() > capacity;
            }
        };
    }

    public final synchronized Bitmap get(String path) {
        return entries.get(path);
    }

    public final synchronized void put(String path, Bitmap bitmap) {
        entries.put(path, bitmap);
    }

    public final synchronized void clear() {
        entries.clear();
    }
}
