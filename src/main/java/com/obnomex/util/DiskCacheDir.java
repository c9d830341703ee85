package com.obnomex.util;

import android.content.Context;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;

/**
 * A byte-limited cache directory. There is one instance per absolute path, kept in a static table;
 * the newest files are kept and older ones are deleted past the limit.
 */
public class DiskCacheDir {
	private static final String DELETED_FILE_PREFIX = "__del__";
	protected File mAllFiles[];
	private static Hashtable<String, DiskCacheDir> mDiskCacheDirs = new Hashtable<String, DiskCacheDir>(); 
	
	protected DiskCacheDir(Context ctx, File diskCacheDir, long maxSizeBytes) {
		mCtx = ctx;
		mCacheDir = diskCacheDir;
		mMaxSizeBytes = maxSizeBytes;
	}
	public static DiskCacheDir getInstance(Context ctx, File diskCacheDir, long maxSizeBytes) {
		DiskCacheDir ret = mDiskCacheDirs.get(diskCacheDir.getAbsolutePath());
		// A cached instance takes the new limit and is trimmed to it. Its context stays the one it
		// was created with.
		if (ret!=null) {
			// update max size
			ret.mMaxSizeBytes = maxSizeBytes;
			// if smaller size, delete all the files beyond the maxsize
			ret.organize();
		} else {
			ret = new DiskCacheDir(ctx, diskCacheDir, maxSizeBytes);
			// calculate current dir size and delete the oldest files beyond the maxsize
			ret.organize();
			mDiskCacheDirs.put(diskCacheDir.getAbsolutePath(), ret);
		}
		return ret;
	}
	
	/**
	 * Deleting a file: First rename the file with the deleted prefix, then delete the renamed file
	 */
	protected void deleteFile(File f) {
		// The prefixed name frees the original name at once, even before the delete completes.
		File deletedFile = new File(mCacheDir, DELETED_FILE_PREFIX+f.getName());
		f.renameTo(deletedFile);
		f.setLastModified(0);
		deletedFile.delete();
	}
	/**
	 * Sets the lastmodified to the systemcurrenttimemillis, and updates the file if it is in the filecache
	 */
	public void markRecentlyUsed(File f) {
		if (f==null) return;
		// 1. mark file for modification
		f.setLastModified(System.currentTimeMillis());
		// 2. if file is located in the cache dir -> update in mAllFiles
		if (f.getParentFile().getAbsolutePath().equals(mCacheDir.getAbsolutePath())) {
			for (int i=0; i< mAllFiles.length;i++) {
				if (mAllFiles[i].getName().equals(f.getName())) {
					mAllFiles[i] = f;
					return;
				}
			}
		}
	}
	
	protected File mCacheDir;
	protected long mCurrSizeBytes;
	protected long mMaxSizeBytes;
	protected Context mCtx;

	private Comparator<File> LAST_MODIFIED_COMPARATOR = new Comparator<File>() {

		@Override
		public int compare(File f1, File f2) {
			long diff = (f2.lastModified() - f1.lastModified());
			if (diff < 0) {
				return -1;
			} else if (diff > 0) {
				return 1;
			}
			return 0;
		}
	};

	public synchronized void organize() {
		mAllFiles = mCacheDir.listFiles();
		// Newest first: the comparator is negative when f1 is more recent.
		Arrays.sort(mAllFiles, LAST_MODIFIED_COMPARATOR);
		mCurrSizeBytes = 0;
		int delFrom = 0;
		boolean del = false;
		for (int i = 0; i < mAllFiles.length; i++) {
			File f = mAllFiles[i];
			if (del) {
				deleteFile(f);
			} else if ((mCurrSizeBytes + f.length()) > mMaxSizeBytes) {
				del = true;
				deleteFile(f);
				delFrom = i;
			} else {
				mCurrSizeBytes += f.length();
			}
		}
		// keep only the files that were not deleted
		if (del) {
			// The first delFrom entries are exactly the kept files.
			mAllFiles = Arrays.copyOf(mAllFiles, delFrom);
		}
	}
}
