/*
 * Keeps decoded bitmaps in memory by URL for Volley's ImageLoader, which calls getBitmap before
 * fetching and putBitmap after decoding. LruCache evicts the least recently used entries once the
 * sizes from sizeOf add up past the limit.
 */
package com.welbezo.service.api;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * The in-memory image cache of WelbeZoWebService's ImageLoader: the most recently used bitmaps,
 * up to an eighth of the memory the process may use.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

    public BitmapLruCache() {
        // The limit is in kilobytes: a process allowed 256 MB gets 262144 KB / 8 = 32768 KB.
        super((int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
    }

    /**
     * In kilobytes, as the maximum size is.
     */
    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        // A 1000 x 1000 ARGB_8888 bitmap holds 4,000,000 bytes and counts as 3906 KB.
        return bitmap.getByteCount() / 1024;
    }

    @Override
    public Bitmap getBitmap(String url) {
        return get(url);
    }

    @Override
    public void putBitmap(String url, Bitmap bitmap) {
        put(url, bitmap);
    }
}
