/*
 * Builds the ImageManager with a 20 MB memory-bounded cache and separate cached thread pools for
 * downloads and disk loads, and stores the cache directory.
 */
package com.obnomex.util.images;

import android.content.Context;

import java.io.File;
import java.util.concurrent.Executors;

public class ImageManagerFactory {
    public final static int DEFAULT_MAX_RAM_USE = 1024*1024*20; // 20M default

    public ImageManager createImageManager(Context ctx, File cacheDir) {
        ImageManager im = new ImageManager();
        im.mCache = new ImageCache(DEFAULT_MAX_RAM_USE);
        im.mCacheDir = cacheDir;
        im.mDownloadExecutor = Executors.newCachedThreadPool();
        im.mLoadFromDiskExecutor = Executors.newCachedThreadPool();
        return im;
    }
}
