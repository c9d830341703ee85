/*
 * Keeps one shared image-loading manager that hands out Thumb objects for URLs and loads images
 * into views through Glide. init builds the single instance, and get throws until init has run at
 * least once. getThumb looks up a Thumb by URL, returns it at once when it already holds a bitmap
 * for the same tag, and otherwise starts a Glide bitmap load. When that load finishes, the
 * callback records RAM use and moves the Thumb to the recent end of an LRU list. Bitmaps are then
 * released from the oldest end. reserveDiskSpace applies the same oldest-first order to cached
 * files on external storage.
 */
package com.obnomex.util.thumbs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;
import com.bumptech.glide.signature.ObjectKey;
import com.obnomex.p4p.App;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.ExecutorService;

public class ThumbsManager {

	public static boolean DBG = false;
	public static final String DBG_TAG = "Thumbs";

	private static boolean smForceNoSD;

	private static ThumbsManager smInstance;
	private static Random smRandom = new Random();

	private boolean mInitialized;
	private int mMaxRamPerBitmap;
	private int mMaxSingleThumbFileSize;
	public static int DEFAULT_MAX_RAM_PER_BITMAP_KB = 700;
	public static int DEFAULT_MAX_BITMAP_MEM_IN_USE_KB = 15000;
	public static int DEFAULT_MAX_SDCARD_SPACE_IN_USE_KB = 100000;
	public static int DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB = 1024;

	public static int DEFAULT_MAX_WORKER_THREADS = 1;

	public static final String THUMBS_CACHE_DIR = ".thumbs";

	private static final long HTTP_TASK_DOWNLOAD_SPEED_LIMIT_BYTES_PER_SECOND = 10000000;
	private static final long HTTP_READ_LOOP_SLEEP_MS = 5;
	private static final int HTTP_TIMEOUT_MS = 5000;
	private static final int HTTP_READ_BUFFER_SIZE = 50000;

	private File mThumbsCacheDir;
	private ExecutorService mExecutor;
	private Handler mHandler;
	private ConnectivityManager mConnectivityManager;
	private Context mContext;
	private Activity mAct = null;

	/**
	 * max RAM used (as far as we know -> measurement of bytes occupied in RAM,
	 * only for bitmaps)
	 */
	private long mMaxRamB;
	private long mMaxSdUseB;
	private long mNominalSdUseB;
	/**
	 * actually SPACE USED ON SDCARD by HD CACHE
	 */
	private long mDiskSpaceInUse = 0;
	/**
	 * aka. getRamUsage
	 */
	private int mRamInUse = 0;
	private LinkedList<Thumb> mLastUsedThumbs;
	private HashSet<File> mUnusedFilesInCache;

	private HashMap<String, Thumb> mThumbs;

	private ThumbsManager() {
		mInitialized = false;
		mLastUsedThumbs = new LinkedList<Thumb>();
		mUnusedFilesInCache = new HashSet<File>();
		mThumbs = new HashMap<String, Thumb>();
	}


	/**
	 * Deletes files depth-first so each directory is empty before its own delete call; returns
	 * true whenever the directory existed, even if some deletes failed, and false for a missing
	 * path or any thrown error.
	 */
	private static boolean deleteDir(File dir) {
		try {
			if (dir.exists() && dir.isDirectory()) {
				File[] files = dir.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						File f = files[i];
						if (f.isDirectory()) {
							deleteDir(f);
						} else {
							f.delete();
						}
					}
				}
				dir.delete();
				return true;
			}
		} catch (Throwable th) {
		}
		return false;
	}

	/**
	 * Lazily prepares the cache directory if init could not, then creates a new empty file named
	 * by the hex form of the Thumb URL hash; returns null when storage is unavailable or creation
	 * fails.
	 */
	private synchronized File genFile(String text) {
		try {

			if (!mInitialized) {
				mInitialized = initializeFS();
			}
			if (!mInitialized)
				return null;

			String prefix = Integer.toHexString(Thumb.urlHash(text));
			File f = null;
			f = new File(mThumbsCacheDir, prefix);

			// On a name clash, retries with a random suffix from 0 to 999, for example
			// "1a2b3c_417", until a free name is found.
			while (f.exists()) {
				f = new File(mThumbsCacheDir, prefix + "_"
						+ smRandom.nextInt(1000));
			}

			if (f.createNewFile()) {
				return f;
			}
		} catch (Throwable e) {

		}
		return null;
	}

	public static ThumbsManager get() {
		if (smInstance == null) {
			throw new IllegalStateException("ThumbsManager NOT initialized properly!");
		}
		return smInstance;
	}

	/**
	 * 
	 * 
	 * @param aspX
	 * @param aspY
	 * @param wPref
	 * @param bytesMax
	 * @return bitmap size with the given aspect ratio
	 */
	private static Point getMaxBitmapSize(double aspX, double aspY, int wPref, int bytesMax) {
		// a = sx sy
		// b = x · y
		// = sx · x · sy · y
		double arg = bytesMax * aspX / (wPref * aspY);
		double x = Math.sqrt(arg);
		double y = (int) Math.round(x * aspY / aspX);

		return new Point((int) Math.round(x), (int) y);
	}

	private synchronized boolean hasNetwork() {
		NetworkInfo netActInfo = mConnectivityManager.getActiveNetworkInfo();
		return netActInfo != null
				&& netActInfo.isAvailable() && netActInfo.isConnected();
	}

	
	
	/**
	 * Uses the class defaults: 15,000 KB bitmap RAM, 100,000 KB of storage, 1,024 KB per file, one
	 * worker thread and 700 KB per bitmap.
	 */
	public static void init(Context ctx, File sdCardFileToUse) {
		init(ctx, sdCardFileToUse, DEFAULT_MAX_BITMAP_MEM_IN_USE_KB,
				DEFAULT_MAX_SDCARD_SPACE_IN_USE_KB,
				DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB,
				DEFAULT_MAX_WORKER_THREADS,
				DEFAULT_MAX_RAM_PER_BITMAP_KB);
	}
	
	/**
	 * Replaces any earlier instance after shutting down its executor; a null sdCardFileToUse
	 * leaves the cache directory null.
	 */
	public static void init(Context ctx, File sdCardFileToUse,
			int maxBitmapRamUsageKB, int maxSDCardUsageKB,
			int maxFileSizeKB, int maxWorkerThreads, int maxImageRamUsageKB
	) {
		if (ctx == null) {
			throw new IllegalArgumentException(
					"ThumbsManager.init(...): context MAY NOT be null");
		}

		if (DBG)
			Log.i(DBG_TAG, "init(...)");

		if (smInstance != null) {

			if (DBG) {
				Log.i(DBG_TAG, "clear old instance");
			}

			smInstance.shutDown();
			smInstance = null;
			System.gc();

		}
		smForceNoSD = sdCardFileToUse == null;

		ThumbsManager m = new ThumbsManager();

		m.mContext = ctx;
		m.mConnectivityManager = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		m.mHandler = new Handler(Looper.getMainLooper());
		m.mThumbsCacheDir = (sdCardFileToUse == null ? null : new File(
				sdCardFileToUse, THUMBS_CACHE_DIR));
		// Limits are given in KB and stored in bytes, e.g. 15,000 KB becomes 15,360,000 bytes.
		m.mMaxRamB = maxBitmapRamUsageKB * 1024;
		m.mMaxSdUseB = maxSDCardUsageKB * 1024;
		m.mMaxRamPerBitmap = maxImageRamUsageKB * 1024;
		m.mMaxSingleThumbFileSize = maxFileSizeKB * 1024;

		// Nominal use is 60% of the storage limit, e.g. 102,400,000 bytes gives 61,440,000.
		m.mNominalSdUseB = m.mMaxSdUseB * 60 / 100;
		m.mInitialized = m.initializeFS();
		smInstance = m;

	}

	/**
	 * Wipes any cache directory left from an earlier run; returns false without touching disk if
	 * storage is not mounted or setup already succeeded.
	 */
	private boolean initializeFS() {
		if (!isSDCardAvailable() || mInitialized) {
			return false;
		}
		try {
			deleteDir(mThumbsCacheDir);
			return true;
		} catch (Throwable th) {
			return false;
		}
	}

	private static boolean isSDCardAvailable() {
		return Environment.getExternalStorageState()
				.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Deletes the cache directory under the given root without needing an instance; returns false
	 * when external storage is not mounted.
	 */
	public static boolean purge(File sdCardFileToUse) {

		if (!isSDCardAvailable()) { return false; }


		boolean ret = deleteDir(new File(sdCardFileToUse, THUMBS_CACHE_DIR));

		return ret;
	}

	public void shutDown() {
		if (mExecutor != null) {
			mExecutor.shutdown();
		}
	}

	/**
	 * Removing and then re-adding the Thumb moves it to the tail of the list, so the head always
	 * holds the least recently used entry; the Thumb's file also stops counting as an unused
	 * leftover.
	 */
	private synchronized void updateUsage(Thumb t) {

		mThumbs.put(t.getUrl(), t);

		mLastUsedThumbs.remove(t);
		mLastUsedThumbs.add(t);

		mUnusedFilesInCache.remove(t.getFile());

	}

	/**
	 * Recomputes the RAM counter from every listed Thumb, then releases bitmaps from the oldest
	 * end until nBytes fits under the limit. For example, with a 15,360,000 limit, 15,000,000 in
	 * use and nBytes 500,000, older bitmaps are released until at least 140,000 more bytes are
	 * free. Released Thumbs stay in the list, and releasing an already empty one frees 0.
	 */
	synchronized void ensureFreeRam(int nBytes) {

		int idx = 0;
		mRamInUse = 0;
		for (int i = 0; i < mLastUsedThumbs.size(); i++) {
			mRamInUse += mLastUsedThumbs.get(i).memUsed();
		}

		while (idx < mLastUsedThumbs.size() && nBytes > mMaxRamB - mRamInUse) {

			// memUsed before freed
			int freed = mLastUsedThumbs.get(idx).releaseBitmap();
			mRamInUse -= freed;
			if (DBG)
				if (freed > 0)
					Log.i(DBG_TAG, "ensureFreeRam(" + nBytes + ") "
							+ ">> RELEASED_Thumb("
							+ mLastUsedThumbs.get(idx).hashCode() + ")_idx_(i="
							+ idx + " of " + mLastUsedThumbs.size() + "): " +
							freed + " >> USED: " + mRamInUse);

			idx++;
		}

	}

	/**
	 * Reserves Disk Space from the HD Storage for a new picture that's about to
	 * get the new picture downloaded to this disk storage dir for later access.
	 * Looks at the currently occupied space, and if adding the new thumb would
	 * exceed the limited storage space, it frees up some storage space in favor
	 * for the new pic.
	 * 
	 * @param sizeOfNewMemoryImageOnDisk
	 *            - file size of new picture that will get cached
	 * @return false if no SD card is available or the size exceeds the limits
	 */
	synchronized boolean reserveDiskSpace(int sizeOfNewMemoryImageOnDisk) {
		// A single file larger than the per-file cap or the whole storage budget is refused
		// outright.
		if (!isSDCardAvailable()) {
			return false;
		}

		if (mMaxSingleThumbFileSize < sizeOfNewMemoryImageOnDisk ||
				mMaxSdUseB < sizeOfNewMemoryImageOnDisk) {
			return false; // dont write this size file
		}

		// Leftover files not tied to a Thumb are removed first. After that, files of the oldest
		// Thumbs are removed until the new size fits.
		if (mMaxSdUseB < mDiskSpaceInUse + sizeOfNewMemoryImageOnDisk) {

			// check if we can clean up scratch files not tied to any thumb
			// (leftovers from thumb that has replaced)
			Iterator<File> it = mUnusedFilesInCache.iterator();
			while (it.hasNext() &&
					mMaxSdUseB < mDiskSpaceInUse + sizeOfNewMemoryImageOnDisk) {
				File f = it.next();
				long flen = f.length();
				if (f.delete()) {
					mDiskSpaceInUse -= flen;
				}
			}

			int idx = 0;
			while (idx < mLastUsedThumbs.size() &&
					mMaxSdUseB < mDiskSpaceInUse + sizeOfNewMemoryImageOnDisk &&
					!mLastUsedThumbs.isEmpty()) {

				File f = mLastUsedThumbs.get(idx).getFile();

				long flen = f.length();
				if (f.delete()) {
					mDiskSpaceInUse -= flen;
				}
				idx++;
			}
		}
		// The new size is counted even if the deletes above did not free enough room, so the
		// counter can go over mMaxSdUseB.
		mDiskSpaceInUse += sizeOfNewMemoryImageOnDisk;
		return true;
	}

	/**
	 * Adds memUsage bytes to the RAM usage counter.
	 * 
	 * @param memUsage
	 */
	synchronized void addRamUsage(int memUsage) {
		mRamInUse += memUsage;
	}

	/**
	 * Returns at once with a Thumb that already holds a bitmap for the same tag. Otherwise it
	 * returns a Thumb that may still have no bitmap and fills it later, when Glide calls the
	 * listener; a null tag is treated as "".
	 */
	public synchronized Thumb getThumb(final String url, String tag,
			final ThumbListener listener) {

		if (DBG) {
			Log.i(DBG_TAG, "getThumb( url=" + url + "; tag=" + tag + " >>");
		}

		Thumb t = mThumbs.get(url);

		if (tag == null) {
			tag = "";
		}

		if (t != null && t.isSameTag(tag) && t.getBitmap() != null) {

			updateUsage(t);
			return t;

		}

		if (t == null) {
			t = new Thumb(url, tag);
			mThumbs.put(url, t);
		}
		final String thumbTag = tag;

		// Using the tag as the Glide signature gives each tag its own cache key, so a new tag
		// forces a fresh load instead of a cached image.
		Glide.with(App.get().getApplicationContext())
				.asBitmap()
				.load(url)
				.signature(new ObjectKey(tag))
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(new CustomTarget<Bitmap>() {
					@Override
					public void onResourceReady(@NonNull Bitmap resource,
							@Nullable Transition<? super Bitmap> transition) {
						// Looks the Thumb up again because the map may have changed since the
						// request. A newly created Thumb here is registered by updateUsage below.
						Thumb t = mThumbs.get(url);
						if (t == null) {
							t = new Thumb(url, thumbTag);
						}

						t.setupBitmap(resource);

						listener.thumbAvailable(t);
						// Usage is added first and then ensureFreeRam recounts it. The new Thumb
						// is at the tail by then, so older bitmaps are released before it.
						addRamUsage(t.memUsed());

						updateUsage(t);
						ensureFreeRam(t.getSizeBytes());
					}

					@Override
					public void onLoadFailed(@Nullable Drawable errorDrawable) {
						listener.thumbError(mThumbs.get(url), ThumbListener.ERR_UNKNOWN);
					}

					@Override
					public void onLoadCleared(@Nullable Drawable placeholder) {
					}
				});
		return t;
	}

	public void loadImage(Activity act, String url, String tag, ImageView imageViewToLoad) {

		if (DBG) {
			Log.i(DBG_TAG, "loadImage( url=" + url + "; tag=" + tag + " >>");
		}


		// Binding Glide to the Activity ties the request to that Activity's lifecycle; the other
		// overloads bind to a Fragment or Context in the same way.
		Glide.with(act)
				.load(url)
				.signature(new ObjectKey(tag))
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(imageViewToLoad);
	}
	
	public void loadImage(Activity act, String url, String tag, ImageView imageViewToLoad, RequestListener<Drawable> listener) {

		if (DBG) {
			Log.i(DBG_TAG, "loadImage( url=" + url + "; tag=" + tag + " >>");
		}


		Glide.with(act)
				.load(url)
				.listener(listener)
				.signature(new ObjectKey(tag))
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(imageViewToLoad);
	}
	
	public void loadImage(Fragment frag, String url, String tag, ImageView imageViewToLoad) {

		if (DBG) {
			Log.i(DBG_TAG, "loadImage( url=" + url + "; tag=" + tag + " >>");
		}


		Glide.with(frag)
				.load(url)
				.signature(new ObjectKey(tag))
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(imageViewToLoad);
	}
	
	public void loadImage(Fragment frag, String url, String tag, ImageView imageViewToLoad, RequestListener<Drawable> listener) {

		if (DBG) {
			Log.i(DBG_TAG, "loadImage( url=" + url + "; tag=" + tag + " >>");
		}


		Glide.with(frag)
				.load(url)
				.listener(listener)
				.signature(new ObjectKey(tag))
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(imageViewToLoad);
	}
	
	public void loadImage(Context ctx, String url, String tag, ImageView imageViewToLoad) {

		if (DBG) {
			Log.i(DBG_TAG, "loadImage( url=" + url + "; tag=" + tag + " >>");
		}


		Glide.with(ctx)
				.load(url)
				.signature(new ObjectKey(tag))
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.into(imageViewToLoad);
	}

	public void loadImageMaxQuality(Activity act, String url, String tag, ImageView imageViewToLoad) {

		if (DBG) {
			Log.i(DBG_TAG, "loadImageMaxQuality( url=" + url + "; tag=" + tag + " >>");
		}


		// SIZE_ORIGINAL keeps Glide from downscaling the bitmap to the view's size, so the full
		// decoded image is kept in memory.
		Glide.with(act)
				.asBitmap()
				.load(url)
				.signature(new ObjectKey(tag))
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
				.into(imageViewToLoad);
	}
	
	public void loadImageMaxQuality(Activity act, String url, String tag, ImageView imageViewToLoad, RequestListener<Bitmap> listener) {

		if (DBG) {
			Log.i(DBG_TAG, "loadImageMaxQuality( url=" + url + "; tag=" + tag + " >>");
		}


		Glide.with(act)
				.asBitmap()
				.load(url)
				.listener(listener)
				.signature(new ObjectKey(tag))
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
				.into(imageViewToLoad);
	}
	
	public void loadImageMaxQuality(Fragment frag, String url, String tag, ImageView imageViewToLoad) {

		if (DBG) {
			Log.i(DBG_TAG, "loadImageMaxQuality( url=" + url + "; tag=" + tag + " >>");
		}


		Glide.with(frag)
				.asBitmap()
				.load(url)
				.signature(new ObjectKey(tag))
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
				.into(imageViewToLoad);
	}
	
	public void loadImageMaxQuality(Fragment frag, String url, String tag, ImageView imageViewToLoad, RequestListener<Bitmap> listener) {

		if (DBG) {
			Log.i(DBG_TAG, "loadImageMaxQuality( url=" + url + "; tag=" + tag + " >>");
		}


		Glide.with(frag)
				.asBitmap()
				.load(url)
				.listener(listener)
				.signature(new ObjectKey(tag))
				.diskCacheStrategy(DiskCacheStrategy.ALL)
				.override(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
				.into(imageViewToLoad);
	}

	/**
	 * Runs r on the Activity's UI thread when one is set; otherwise it posts to the main-looper
	 * Handler created in init.
	 */
	protected void post(Runnable r) {
		if (mAct != null) {
			mAct.runOnUiThread(r);
		} else {
			mHandler.post(r);
		}
	}

	/**
	 * Setting null makes post fall back to the main-looper Handler.
	 */
	public synchronized void setAct(Activity act) {
		mAct = act;
	}

}
