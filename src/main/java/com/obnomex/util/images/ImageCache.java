/*
 * Bounds an LRU cache of images by memory, charging each entry width times height times four bytes
 * of its bitmap; for example, 100 by 50 costs 20000.
 */
package com.obnomex.util.images;

import android.graphics.Bitmap;

import androidx.collection.LruCache;

public class ImageCache extends LruCache<String, Image> {
    public ImageCache(int maxSize) {
        super(maxSize);
    }

    protected int sizeOf(String key, Image value) {
        Bitmap b = value.getBitmap();
        if (b == null) return 0; // this should never happen
        return b.getWidth()*b.getHeight()*4;
    }
}
