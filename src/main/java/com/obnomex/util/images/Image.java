package com.obnomex.util.images;

import android.graphics.Bitmap;

import java.io.File;

/**
 * Subclasses load the bitmap in run() and report completion under getEvQueueEvent(); mStatus
 * starts as LOADING.
 */
public abstract class Image implements Runnable {
    public static final int LOADING = 0;
    public static final int READY = 1;

    public static final int ERR_NOT_FOUND = -1; // on file system
    public static final int ERR_NETWORK = -2;
    public static final int ERR_DISC = -3; // on file system

    protected String mUrl; // when image was loaded from network
    protected File mFile; // when image resides on file system
    protected Bitmap mBitmap;
    protected int mStatus = LOADING;

    /**
     * @return bitmap, possibly null if still loading or errors occured
     */
    public synchronized Bitmap getBitmap() {
        return mBitmap;
    }

    public File getFile() {
        return mFile;
    }

    public String getUrl() {
        return mUrl;
    }

    public abstract String getEvQueueEvent();
}
