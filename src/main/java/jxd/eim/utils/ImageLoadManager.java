/*
 * Process-wide singleton holding drawables in an LRU memory cache keyed by string; a put with a
 * null key or null drawable is ignored.
 */
package jxd.eim.utils;

import android.graphics.drawable.Drawable;
import android.util.LruCache;

/**
 * Memory cache of the generated text avatars.
 */
public class ImageLoadManager {
    private static final ImageLoadManager INSTANCE = new ImageLoadManager();
    /**
     * Default sizing counts entries, so the 101st distinct key evicts the least recently used one.
     */
    private final LruCache<String, Drawable> cache = new LruCache<>(100);

    public static ImageLoadManager getInstance() {
        return INSTANCE;
    }

    public Drawable getDrawableFromMemCache(String key) {
        return cache.get(key);
    }

    public void addDrawableToMemoryCache(String key, Drawable drawable) {
        if (key != null && drawable != null) {
            cache.put(key, drawable);
        }
    }
}
