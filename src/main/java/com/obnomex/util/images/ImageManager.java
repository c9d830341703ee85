/*
 * Loads images from files on a background executor and caches them by absolute path in one shared
 * instance. init must run before get, because get returns null until then and FileImage.run
 * reaches the cache through get. Callers either register an event receiver for the image's
 * completion event or pass an ImageView. The view gets its bitmap at once from a cached entry, or
 * later through an ImageViewSetter that the completion event fires.
 */
package com.obnomex.util.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;

import java.io.File;
import java.util.concurrent.ExecutorService;

public class ImageManager {
    protected static ImageManagerFactory mFactory = new ImageManagerFactory();

    protected LruCache<String, Image> mCache;
    @SuppressWarnings("unused")
    protected File mCacheDir;
    protected ExecutorService mDownloadExecutor;
    protected ExecutorService mLoadFromDiskExecutor;

    protected static ImageManager mSingleton;

    public static ImageManager get() {
        return mSingleton;
    }

    /**
     * initialise
     */
    public static void init(Context ctx, File cacheDir) {
        if (mSingleton == null) {
            mSingleton = mFactory.createImageManager(ctx, cacheDir);
        }
    }

    protected Image createImageFromFile(File f) {
        Image img = new FileImage();
        img.mFile = f;
        return img;
    }

    public Image fromFile(File f, EvReceiver er) {
        // On a cache hit the entry is returned as it is and the receiver is not registered, so it
        // is only told about images that still had to be loaded.
        Image img = mCache.get(f.getAbsolutePath());
        if (img == null) {
            img = createImageFromFile(f);
            if (er != null) {
                EV.register(img.getEvQueueEvent(), er);
            }
            mLoadFromDiskExecutor.execute(img); // start loading process
        }
        return img;
    }

    public ExecutorService getDownloadExecutor() {
        return mDownloadExecutor;
    }

    public ExecutorService getLoadFromDiskExecutor() {
        return mLoadFromDiskExecutor;
    }

    public Image fromFile(File f, final ImageView v) {
        Image img = mCache.get(f.getAbsolutePath());
        // Unlike the receiver variant, a cached entry with no bitmap is treated as a miss and
        // loaded again under a new Image.
        if (img == null || img.getBitmap() == null) {
            img = createImageFromFile(f);
            ImageViewSetter s = new ImageViewSetter(img, v);
            EV.register(img.getEvQueueEvent(), s); // when image loading completes, set bitmap
            mLoadFromDiskExecutor.execute(img);
        } else {
            final Bitmap b = img.getBitmap();
            v.setTag(null); // detach any pending setter from an earlier load
            // Posting to the main looper lets this method be called from any thread, since the
            // view is only touched on the UI thread.
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                public void run() {
                    v.setImageBitmap(b);
                    v.postInvalidateDelayed(200);
                }
            });
        }

        return img;
    }

    public static class FileImage extends Image {
        @Override
        public String getEvQueueEvent() {
            return "evImageFile:" + getFile().getAbsolutePath();
        }

        public void run() {
            try {
                // Only decoded bitmaps go into the cache; when decodeFile returns null the event
                // is still posted, so listeners see the failure as a null bitmap. An exception
                // skips both steps.
                mBitmap = BitmapFactory.decodeFile(mFile.getAbsolutePath());
                if (mBitmap != null) {
                    ImageManager.get().mCache.put(this.getFile().getAbsolutePath(), this);
                }
                EV.post(getEvQueueEvent(), this);
            } catch (Throwable t) {
                t.printStackTrace();
            }

        }
    }
}
