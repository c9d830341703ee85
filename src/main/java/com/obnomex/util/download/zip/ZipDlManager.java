/*
 * Runs one process-wide downloader for zip directories kept under a ".zips" folder in a base
 * directory. init or initWithPrimaryStorage installs the instance that get returns, shutting down
 * any earlier one first; when no storage is accessible, an InactiveZipDlManager is installed
 * instead. The queue is built lazily in notInitialized: saved QUEUED directories are read, sorted
 * oldest first, and the head is started. getZipDir returns the current, queued or a freshly made
 * ZipDir, and the package-private enqueueZipDir and onDownloadFinished advance the queue. The
 * synchronized methods lock the instance around mCurrDownload and mDownloadQueue.
 */
package com.obnomex.util.download.zip;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import com.obnomex.p4p.P4PStorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 *  
 * This class downloads *.zip files from a given http server.
 *
 */
public class ZipDlManager {

	public final static String DBG_TAG = "DlManager";
	
	public static boolean DBG = false;
	
	private static ZipDlManager smInstance = null;
	
	private Context mContext;
	private ConnectivityManager mConnectivityManager;
	private File mBaseDir;
	/**
	 * The queue is null until notInitialized runs, and it is reset to null when scanning the base
	 * directory fails.
	 */
	private LinkedList<ZipDir> mDownloadQueue;
	/**
	 * The current download is set through setCurrDownload and cleared when it finishes or is
	 * purged.
	 */
	private ZipDir mCurrDownload = null;
	
	public final static long HTTP_DL_PROGRESS_UPDATE_INTERVAL = 333L;
	public final static long HTTP_DL_PROMILS_TO_UPDATE_PROGRES = 5L;
	public final static int HTTP_READ_BUFFER_SIZE = 131072;
	public final static long HTTP_READ_LOOP_SLEEP_MS = 5L;
	public final static int HTTP_TIMEOUT_MS = 15000;
	public final static int MAX_DOWNLOAD_PROGRESS = 1000;
	public final static int MAX_RETRY_DOWNLOAD_WITH_ZERO_PROGRESS = 3;
	public final static int MAX_WAIT_FOR_CONNECTION_ON_RETRY_MILLIS = 120000;
	public final static int MIN_RETRY_DOWNLOADED_SIZE_BYTES = 131072;
	public final static String ROOT_DIR = ".zips";
	public final static int ZIP_SIZE_UNKNOWN = 0;
	

	
	static boolean isExternalStorageMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}
	/**
	 * Deletion is recursive. Failures on children are ignored, but they leave the directory
	 * non-empty, so the final dir.delete returns false. The method also returns false when the
	 * path is missing, is not a directory, or anything throws.
	 */
	public static boolean deleteDir(File dir) {
		try {
			if (dir.exists() && dir.isDirectory()) {
				File[] files = dir.listFiles();
				if (files != null) {
					int amount = files.length;
					for (int i = 0; i < amount; i++) {
						final File f = files[i];
						if (f.isDirectory()) {
							deleteDir(f);
						} else {
							f.delete();
						}
					}
				}
				return dir.delete();
			}
		} catch (Throwable e) {}
		
		return false;
	}
	
	// singleton
	public static ZipDlManager get() {
		// Returns null until init or initWithPrimaryStorage has run.
		return smInstance;
	}
	
	public static void init(Context c, File baseDirPath) {
		// check args
		if (c == null) throw new IllegalArgumentException("DlManager.init(...): context MAY NOT be null");
		if (baseDirPath == null) throw new IllegalArgumentException("DlManager.init(...): baseDirPath MAY NOT be null");
		
		// create instance
		if (DBG) Log.i(DBG_TAG, "init(...)");
    	if (smInstance != null) {
    		if (DBG) Log.i(DBG_TAG, "clear old instance");
    		// shutDown has an empty body in this class, so replacing a plain instance only drops
    		// the reference.
    		smInstance.shutDown();
    		smInstance = null;
    		System.gc();
    	}
    	ZipDlManager newInstance = new ZipDlManager();
    	newInstance.mContext = c;
    	newInstance.mConnectivityManager = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
    	// All zip directories live in baseDirPath/.zips.
    	newInstance.mBaseDir = new File(baseDirPath, ROOT_DIR);
    	// A failed setup still installs the instance; each later public call runs notInitialized
    	// again and retries.
    	if (newInstance.notInitialized()) {
    		if (DBG) Log.e(DBG_TAG, "Failed to initialize at start, will try later");
    	}
    	smInstance = newInstance;
		
	}
	
	public static void initWithPrimaryStorage(Context c, P4PStorageManager.Storage primaryStorage) {
		if (primaryStorage == null || !primaryStorage.isAccessible()) {
			// pre-cond not met, use inactive, stub 
			if (DBG) Log.i(DBG_TAG, "initWithPrimaryStorage( no accessible primary storage )");
			
			if (smInstance != null) {
	    		if (DBG) Log.i(DBG_TAG, "clear old instance");
	    		smInstance.shutDown();
	    		smInstance = null;
	    		System.gc();
	    	}
	    	// The inactive manager gets no base directory, and notInitialized is not run for it.
	    	ZipDlManager newInstance = new InactiveZipDlManager();
	    	newInstance.mContext = c;
	    	newInstance.mConnectivityManager = (ConnectivityManager)c.getSystemService(Context.CONNECTIVITY_SERVICE);
	    	smInstance = newInstance;
		} else init(c, primaryStorage.getRootDir());
	}
	
	public void shutDown() {
	}
	
	/**
	 * A single shared thread runs the submitted tasks one at a time, in submission order.
	 */
	static ExecutorService taskExecutor = Executors.newSingleThreadExecutor();
	public static Executor getTaskExecutor() {
	    return taskExecutor;
	}
	
	public static boolean isIdle() {
		ZipDlManager instance = smInstance;
		
		// Having no manager counts as idle; otherwise idle means there is no current download.
		if (instance == null) return true;
		
		synchronized(instance) {
			return smInstance.mCurrDownload == null;
		}
	}
	
	/**
	 * Returns false when the manager is usable. An existing queue is kept only while the base
	 * directory still exists. Otherwise the queue is rebuilt from disk and any in-memory entries
	 * are discarded.
	 */
	private synchronized boolean notInitialized() {
		if (mDownloadQueue != null) {
			// check still here
			if (mBaseDir.exists()) return false;
		}
		
		mDownloadQueue = new LinkedList<ZipDir>();
		
		// create dir if not existing
		if (!mBaseDir.exists()) {
			mBaseDir.mkdirs();
		}
		try {
			// If the path is not a readable directory, listFiles returns null. The resulting
			// exception is caught below, which nulls the queue and reports failure.
			File[] children = mBaseDir.listFiles();
			// fill download queue
			int amount = children.length;
			for (int i = 0; i < amount; i++) {
				File f = children[i];
				if (f.isDirectory()) {
					// only add existing directories
					try {
						// A directory that cannot be loaded as a ZipDir is deleted; only those
						// with status DOWNLOAD_QUEUED join the queue.
						ZipDir zipDir = new ZipDir(this, f);
						if (zipDir.getStatus() == ZipDir.DOWNLOAD_QUEUED) {
							mDownloadQueue.add(zipDir);
						}
					} catch (Exception e) {
						// remove on error
						deleteDir(f);
					}
				}
			}
			
			// sort queue by timestamp
			Collections.sort(mDownloadQueue, new Comparator<ZipDir>() {
				@Override
				public int compare(ZipDir lhs, ZipDir rhs) {
					// The sort is ascending by timestamp. For example, 100 against 250 gives a
					// negative difference, so 100 comes first.
					if ((lhs.getTimestamp() - rhs.getTimestamp()) < 0) return -1;
					if ((lhs.getTimestamp() - rhs.getTimestamp()) > 0) return 1;
					return 0;
				}
			});	
	
			// begin download for first in queue
			if (mDownloadQueue.size() > 0) {
				ZipDir d = mDownloadQueue.getFirst();
				// Only the oldest entry is started; the rest wait until onDownloadFinished moves
				// to them.
				ZipDownload download = d.download(true);
				download.startDownload();
			}
		} catch (Exception e) {
			mDownloadQueue = null;
			return true;
		}
	
		return false;
	}

	
	/**
	 * Removes *all* ZipDir's. 
	 */
	public static boolean purge(File baseDir) {
		// Nothing is deleted when external storage is not mounted; otherwise baseDir/.zips is
		// removed in full.
		if (!isExternalStorageMounted()) return false;

		File dir = new File(baseDir, ZipDlManager.ROOT_DIR);
		return deleteDir(dir);
	}
	
	private ZipDir queueGet(String zipName) {
		// This is a linear scan by name, where the first match wins; the queue must already be
		// non-null.
		for (ZipDir ditem : mDownloadQueue) {
			if (ditem.getName().equals(zipName)) return ditem;
		}
		return null;
	}
	
	synchronized void onDownloadFinished(ZipDownload ziptask) {
		// remove item
		mDownloadQueue.remove(ziptask.getZipDir());
		if (mCurrDownload == ziptask.getZipDir()) mCurrDownload = null;
		
		// start next if available
		boolean bSuccess = false;
		while (mDownloadQueue.size() > 0 && !bSuccess) {
			bSuccess = mDownloadQueue.getFirst().download(true).startDownload();
			if (!bSuccess) mDownloadQueue.pollFirst();
		}
	}
		
	
	boolean isNetworkAvailable() {
		NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
		// The network counts only when the active network is both available and connected.
		return networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
	}
	
	
	synchronized int enqueueZipDir(ZipDir zipDir) {
		// remove previous task if not active
		if (mDownloadQueue.size() > 0 && mDownloadQueue.getFirst().getStatus() != ZipDir.DOWNLOADING &&
				mDownloadQueue.getFirst().getStatus() != ZipDir.READY) {
			// A head that is neither DOWNLOADING nor READY is discarded before the new directory
			// is placed, and the next head is started.
			mDownloadQueue.removeFirst();
			if (!mDownloadQueue.isEmpty()) mDownloadQueue.getFirst().download(true).startDownload();
		} 

		int length = mDownloadQueue.size();
		// The method returns the queue position. For example, with 2 entries and no match, the
		// directory is appended at index 2 and 2 is returned.
		if (length > 0 && mDownloadQueue.contains(zipDir)) {
			// already in download queue
			return mDownloadQueue.indexOf(zipDir);
		} else {
			// enqueue new zip dir
			mDownloadQueue.add(zipDir);
			return length;
		}
	}
	
	/**
	 * @return a List of all available ZipDirs, never null
	 */
	public List<ZipDir> getAllZipDirs() {
		// The list is never null. If listing fails, it holds whatever was collected before the
		// failure.
		List<ZipDir> zipDirs = new ArrayList<ZipDir>();
		try {
			File[] children = mBaseDir.listFiles();
			int count = children.length;
			for (int i = 0; i < count; i++) {
				File f = children[i];
				if (f.isDirectory()) {
					// only add existing directories
					try {
						zipDirs.add(new ZipDir(this, f));
					} catch (Exception e) {
						// remove on error
						deleteDir(f);
					}
				}
			}
		} catch (Throwable t) {
		}
		return zipDirs;
	}
	
	public File getBaseDir() {
		return mBaseDir;
	}
	/**
	 * Gets or creates new ZipDir, null on error or if the dir is locked
	 * zipName = name of zip dir
	 */
	public ZipDir getZipDir(String zipName, String[] zipUrls, String finalUrl, long zipSize) {
		// Returns null when the queue cannot be set up.
		if (notInitialized()) return null;
		
		// check if currently downloading
		if (mCurrDownload != null && mCurrDownload.getName().equals(zipName)) {
			return mCurrDownload;
		}
		
		// check if in queue
		ZipDir qi = queueGet(zipName);
		if (qi != null) {
			return qi;
		}
		
		// create new zip dir
		File dir = new File(mBaseDir, zipName);
		// An existing directory that throws IllegalStateException is treated as locked and yields
		// null. Any other load failure deletes the directory, and a fresh one is created below.
		if (dir.exists()) {
			try {
				return new ZipDir(this, dir, zipUrls, finalUrl, zipSize);
			} catch (IllegalStateException e1) {
				// dir locked
				return null;
			} catch (Exception e) {
				// error reading dir - delete dir
				deleteDir(dir);
			}
		}
		try {
			// Any failure to create the directory yields null.
			ZipDir zipDir = new ZipDir(this, mBaseDir, zipName, zipUrls, finalUrl, zipSize);
			return zipDir;
		} catch (Exception e) {
		}
		return null;
	}
	
	public void purgeZipDir(String zipName) {
		if (notInitialized()) return;
		
		// check if currently downloading
		if (mCurrDownload != null && mCurrDownload.getName().equals(zipName)) {
			ZipDir currZip = mCurrDownload;
			// mCurrDownload is cleared before delete, so the manager no longer refers to a removed
			// directory.
			mCurrDownload = null;
			currZip.delete();			
			return;
		}
		
		// check if in queue
		ZipDir qzip = queueGet(zipName);
		if (qzip != null) {
			qzip.delete();
			return;
		}
		
		// dir may exist but unlocked
		File dir = new File(mBaseDir, zipName);
		// A directory on disk that is neither current nor queued is deleted directly.
		if (dir.exists()) {
			deleteDir(dir);
		}
	}
	
	// sets the current download, stopping the previous one
	public synchronized void setCurrDownload(ZipDir currDownload) {
		if (mCurrDownload != null) {
			// download(false) fetches the previous directory's task without auto-starting it, so
			// it can be stopped.
			mCurrDownload.download(false).stop();
		}
		mCurrDownload = currDownload;
	}

	public synchronized void stopAllTasks() {
		// stop current download
		if (mCurrDownload != null) {
			try {
				// getDownloadTask may return null, as the placeholder's does; the resulting
				// exception is swallowed.
				mCurrDownload.getDownloadTask().stop();
			} catch (Throwable t) {
			}
		}
		
		// stop all queued downloads
		while(!mDownloadQueue.isEmpty()) {
			try {
				ZipDir zipDir = mDownloadQueue.pollFirst();
				if (zipDir.getDownloadTask() != null) {
					zipDir.getDownloadTask().stop();
				}
			} catch (Throwable t) {
			}
		}
		
	}

	/**
	 * Same lookup order as the URL-array variant (current, then queue, then disk, then new), but
	 * with a single base URL.
	 */
	public ZipDir getZipDir(String zipName, String baseUrl, String finalUrl,
			long zipFileSizeBytes) {
		
		if (notInitialized()) return null;
		
		// check if currently downloading
		if (mCurrDownload != null && mCurrDownload.getName().equals(zipName)) {
			return mCurrDownload;
		}
		
		// check if in queue
		ZipDir qi = queueGet(zipName);
		if (qi != null) {
			return qi;
		}
		
		// create new zip dir
		File dir = new File(mBaseDir, zipName);
		
		if (dir.exists()) {
			try {
				return new ZipDir(this, dir, baseUrl, finalUrl, zipFileSizeBytes);
			}
			catch (IllegalStateException e1) {
				// dir locked
				return null;
			}
			catch (Exception e) {
				// error reading dir - delete dir
				deleteDir(dir);
			}
		}
		
		try {
			ZipDir zipDir = new ZipDir(this, mBaseDir, zipName, baseUrl, finalUrl, zipFileSizeBytes);
			return zipDir;
		}
		catch (Exception e) {
		}
		
		return null;
	}

}
