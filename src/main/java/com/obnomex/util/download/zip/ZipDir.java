/*
 * Keeps one cached download directory under a cache root, with its zip file, a small binary info
 * file and a status code. Instances are either built fresh from a name and one or several URLs, or
 * restored from an existing directory by reading the info file. The restoring constructors compare
 * the stored values with new ones and keep the new ones as pending values. download() creates the
 * download task lazily, clearDownloadTask() hands it back to the manager, and delete() cancels it,
 * removes the directory, applies pending values and posts an event.
 */
package com.obnomex.util.download.zip;

import com.obnomex.events.EV;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;

public class ZipDir {
	public static final String DOWNLOAD_PROBLEM_OPEN_ZIP = "OPEN ZIP FILE";
	public static final String DOWNLOAD_PROBLEM_DOWNLOAD_FAILURE = "DOWNLOAD FAILED";
	public static final String DOWNLOAD_PROBLEM_UNZIP = "UNZIP FILE";

	private static final String INFO_FILE_NAME = "_zdlinfo_";
	public static final int STORAGE_UNAVAILABLE = -1;
	public static final int NOT_PRESENT = 0;
	public static final int DOWNLOADING = 1;
	public static final int DOWNLOAD_QUEUED = 2;
	public static final int READY = 3;
	public static final String EV_ZIPDIR_PREFIX = "pdfZipEvent-";

	private static final String ZIP_FILE_NAME = "_pack_";

	/**
	 * Returns the object to NOT_PRESENT with a single URL and clears the URL list, so selectUrl
	 * has no effect afterwards; with a null pdfCache, dir and both files keep their earlier
	 * values.
	 */
	void resetWithUrl(File pdfCache, String name, String url, String tag, long zipSize) {
		mStatus = NOT_PRESENT;
		if (pdfCache != null) {
			dir = new File(pdfCache, name);
			mZipFile = new File(dir, ZIP_FILE_NAME);
			mInfoFile = new File(dir, INFO_FILE_NAME);
		}
		mUrl = url;
		mUrls = null;
		mTag = tag;
		mZippedSize = zipSize;
	}
	
	/**
	 * Leaves mUrl null until selectUrl picks an entry, and selectUrl must do so before
	 * writeInfoFile, since DataOutputStream.writeUTF cannot write null.
	 */
	void resetWithUrls(File pdfCache, String name, String[] urls, String tag, long zipSize) {
		mStatus = NOT_PRESENT;
		if (pdfCache != null) {
			dir = new File(pdfCache, name);
			mZipFile = new File(dir, ZIP_FILE_NAME);
			mInfoFile = new File(dir, INFO_FILE_NAME);
		}
		mUrl = null;
		mUrls = urls;
		mTag = tag;
		mZippedSize = zipSize;

	}

	public boolean delete() {
		// the manager's lock first: it takes this one's when it starts the next download
		synchronized (mZipDlManager) {
			synchronized (this) {
				if (dir == null)
					return true;
				// A running task is cancelled and reported to the manager before the reference is
				// dropped, so the manager can move on to the next download.
				if (downloadTask != null) {
					downloadTask.cancel();
					mZipDlManager.onDownloadFinished(downloadTask);
				}
				downloadTask = null;
				boolean deleted = ZipDlManager.deleteDir(dir);
				// Pending values from a restoring constructor replace the current ones only here,
				// so a finished download keeps the values it was made with until its directory is
				// removed.
				if (mModified) {
					mZippedSize = modifiedZippedSize;
					mTag = modifiedTag;
					mUrl = modifiedUrl;
					mUrls = modifiedUrls;
					mModified = false;
				}
				// Posted whether or not deleteDir succeeded.
				EV.post("evZipDirRemoved", this);
				return deleted;
			}
		}
	}

	/**
	 * secureDownload is used only when a new task is created; an existing task is returned as it
	 * is.
	 */
	public synchronized ZipDownload download(boolean secureDownload) {
		if (downloadTask == null)
			downloadTask = new ZipDownloadTask(mZipDlManager, this, secureDownload);
		// A task cancelled with purge is replaced only if the directory could be deleted;
		// otherwise the cancelled task is returned again.
		if (downloadTask.isCancelledWithPurge()) {
			if (dir != null && ZipDlManager.deleteDir(dir)) {
				mStatus = NOT_PRESENT;
				downloadTask = null;
				downloadTask = new ZipDownloadTask(mZipDlManager, this, secureDownload);
			}
		}
		return downloadTask;
	}

	public File getDir() {
		return dir;
	}

	/**
	 * Scales the task's progress into 0..max, multiplying before dividing to keep precision:
	 * progress 30 of 120 with max 100 gives 30*100/120 = 25. Any other status with no task gives
	 * 0.
	 */
	public synchronized int getDownloadProgress(int max) {
		if (mStatus == NOT_PRESENT)
			return 0;
		if (mStatus == READY)
			return max;
		return downloadTask != null ? downloadTask.getProgress() * max / downloadTask.getProgressMax() : 0;
	}

	public synchronized ZipDownload getDownloadTask() {
		return downloadTask;
	}
	
	public String getEvQueueZipDirEvent(){
		return getEvQueueZipDirEvent(getPdfId());
	}
	public static String getEvQueueZipDirEvent(int pdfId){
		return EV_ZIPDIR_PREFIX + pdfId;
	}

	public String getFinalDownloadUrl() {
		return this.mFinalDownloadUrl;
	}

	public String getLastDownloadError() {
		return this.mLastDownloadError;
	}

	public String[] getMultipleUrls() {
		return mUrls;
	}

	public String getName() {
		return dir.getName();
	}

	public File getPdfCacheDir(){
		return new File(dir, "cache");
	}
	
	/**
	 * Tries the whole name as a number, then the name minus its last 12 characters:
	 * "42.preview.zip" loses ".preview.zip" and gives 42. Returns -1 when neither parses.
	 */
	public int getPdfId() {
		try {
			return Integer.parseInt(getName());
		} catch (Throwable t) {
			try {
				String n = getName();
				n = n.substring(0, n.length() - 12);
				return Integer.parseInt(n);
			} catch (Throwable e) {
				return -1;
			}
		}
	}

	public int getStatus() {
		return mStatus;
	}

	public String getTag() {
		return mTag;
	}

	public long getTimestamp() {
		return mTimestamp;
	}

	public String getUrl() {
		return mUrl;
	}

	public File getZipFile() {
		return mZipFile;
	}

	public long getZipSize() {
		return mZippedSize;
	}

	public boolean isModified() {
		return mModified;
	}

	public boolean isPreviewZip() {
		return getName().endsWith(".preview.zip");
	}

	public boolean isSecureDownload() {
		return mSecureDownload;
	}

	/**
	 * Hides the info file from callers; File.listFiles returns null when dir is not a readable
	 * directory.
	 */
	public File[] listFiles() {
		return dir.listFiles(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				if (filename.equals(INFO_FILE_NAME))
					return false;
				return true;
			}
		});
	}

	private File mZipFile;
	private File mInfoFile;

	private int mStatus;

	File dir;
	ZipDownloadTask downloadTask;
	private ZipDlManager mZipDlManager;
	private String[] mUrls;
	private boolean mModified = false;

	private String mUrl;
	private String mTag;
	private long mZippedSize;
	private boolean mSecureDownload = false;
	private String mFinalDownloadUrl = null;
	private String mLastDownloadError = null;
	private long modifiedZippedSize;
	private String modifiedTag;
	private String modifiedUrl;
	private String[] modifiedUrls;

	private long mTimestamp;

	private long mDownloadedBytes;

	/**
	 * Marks the entry modified when the tag or size differ or the stored URL is not among the new
	 * URLs.
	 */
	ZipDir(ZipDlManager zipDlManager, File dir, String[] urls, String tag, long zipSize) throws IOException {
		this(zipDlManager, dir);
		mModified = !mTag.equals(tag) || mZippedSize != zipSize;
		boolean uPresent = false;
		for (String u : urls) {
			if (mUrl.equals(u)) {
				uPresent = true;
				break;
			}
		}
		mModified = mModified || !uPresent;
		modifiedZippedSize = zipSize;
		modifiedTag = tag;
		modifiedUrl = null;
		modifiedUrls = urls;
		if ((mStatus == DOWNLOADING || mStatus == DOWNLOAD_QUEUED) && mModified) {
			delete();
			resetWithUrls(dir.getParentFile(), dir.getName(), urls, tag, zipSize);
		}
	}

	/**
	 * Marks the entry modified when the URL, tag or size differ from the stored values.
	 */
	ZipDir(ZipDlManager zipDlManager, File dir, String url, String tag, long zipSize) throws IOException {
		this(zipDlManager, dir);
		mModified = !mUrl.equals(url) || !mTag.equals(tag) || mZippedSize != zipSize;
		modifiedZippedSize = zipSize;
		modifiedTag = tag;
		modifiedUrl = url;
		if ((mStatus == DOWNLOADING || mStatus == DOWNLOAD_QUEUED) && mModified) {
			delete();
			resetWithUrl(dir.getParentFile(), dir.getName(), url, tag, zipSize);
		}
	}

	/**
	 * mZipFile comes from the info file, so readInfoFile must run before the existence check. A
	 * missing or short info file surfaces as an IOException.
	 */
	ZipDir(ZipDlManager zipDlManager, File dir) throws IOException {
		mZipDlManager = zipDlManager;
		this.dir = dir;
		mInfoFile = new File(this.dir, INFO_FILE_NAME);
		readInfoFile();
		// a remaining zip file means it has not been unpacked yet
		if (!mZipFile.exists())
			mStatus = READY;
		else
			mStatus = NOT_PRESENT;
	}

	ZipDir(ZipDlManager zipDlManager, File pdfCache, String name, String[] urls, String tag, long zipSize) {
		mZipDlManager = zipDlManager;
		resetWithUrls(pdfCache, name, urls, tag, zipSize);
	}

	ZipDir(ZipDlManager zipDlManager, File pdfCache, String name, String url, String tag, long zipSize) {
		mZipDlManager = zipDlManager;
		resetWithUrl(pdfCache, name, url, tag, zipSize);
	}

	/**
	 * Reports the task to the manager before dropping it, and sets the status to NOT_PRESENT.
	 */
	synchronized void clearDownloadTask() {
		mZipDlManager.onDownloadFinished(downloadTask);
		downloadTask = null;
		mStatus = NOT_PRESENT;
	}

	/**
	 * The field order must match writeInfoFile exactly: zip name, URL, tag, timestamp, size.
	 */
	void readInfoFile() throws IOException {
		DataInputStream dis = new DataInputStream(new FileInputStream(mInfoFile));
		mZipFile = new File(dir, dis.readUTF());
		mUrl = dis.readUTF();
		mTag = dis.readUTF();
		mTimestamp = dis.readLong();
		mZippedSize = dis.readLong();
		dis.close();
	}

	void setStatus(int status) {
		mStatus = status;
	}

	/**
	 * Any failure, checked or not, is thrown on to the caller unchanged through rethrowUnchecked.
	 */
	void writeInfoFile() {
		try {
			if (!dir.exists())
				dir.mkdir();
			// An empty placeholder zip is written while nothing is downloaded, so restoring this
			// directory later finds a zip and reports NOT_PRESENT rather than READY.
			if (mStatus == NOT_PRESENT && !mZipFile.exists())
				mZipFile.createNewFile();
			if (!mInfoFile.exists())
				mInfoFile.createNewFile();
			DataOutputStream dos = new DataOutputStream(new FileOutputStream(mInfoFile));
			dos.writeUTF(mZipFile.getName());
			dos.writeUTF(mUrl);
			dos.writeUTF(mTag);
			dos.writeLong(mTimestamp);
			dos.writeLong(mZippedSize);
			dos.close();
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	void onDownloadError() {
		mLastDownloadError = DOWNLOAD_PROBLEM_DOWNLOAD_FAILURE;
	}

	/**
	 * Ignored when there is no URL list or pos is past its end.
	 */
	public void selectUrl(int pos) {
		if (mUrls != null && pos < mUrls.length) {
			mUrl = mUrls[pos];
		}

	}

	public void setFinalDownloadUrl(String newUrl) {
		this.mFinalDownloadUrl = newUrl;
	}

	public void setLastDownloadError(String errorMsg) {
		this.mLastDownloadError = errorMsg;
	}

	public void setSecureDownload(boolean secureDownload) {
		this.mSecureDownload = secureDownload;
	}
	
	/**
	 * A null prefix or suffix places no constraint; the info file is always left out.
	 */
	public File[] listFiles(final String prefix, final String suffix) {
		return this.dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				if (filename.equals(INFO_FILE_NAME))
					return false;
				if (prefix != null && !filename.startsWith(prefix))
					return false;
				if (suffix != null && !filename.endsWith(suffix))
					return false;
				return true;
			}
		});
	}

	// rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// At the call site T is inferred as RuntimeException, and the erased cast does nothing at
		// run time, so a checked exception leaves unchanged. The return type lets callers write
		// throw in front of the call.
		throw (T) thrown;
	}
}
