/*
 * Holds one URL-keyed image in memory and in a binary cache file, and tracks its bitmap's byte
 * size so the manager can budget RAM. A thumb is created either empty for a URL and later filled
 * through setupBitmap, or rebuilt from a cache file. For a cache file, the header (URL, tag,
 * width, height) is read at once, while the encoded image bytes are decoded only when loadBitmap
 * runs. saveToFile writes that same layout after asking the manager to reserve disk space.
 * Identity is the URL: hashCode is the URL hash and equals compares URLs, so a thumb works as a
 * map key and as a list element found by equals.
 */
package com.obnomex.util.thumbs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Future;

/**
 * Handles one picture. Also stores to disk / retrieves from disk.
 * Also takes care of bitmap disposal to avoid OutOfMemory error.
 */
public class Thumb {

	private static final String DBG_TAG = "Thumbs";

	/**
	 * ThumbsManager.DBG is not final, so its value is copied once when this class initializes;
	 * changing it later has no effect here.
	 */
	private static final boolean DBG = ThumbsManager.DBG;

	private String mUrl;
	private String mTag;
	private int mWidth, mHeight;
	private File mFile;
	private int mHashCode;
	/**
	 * Bitmap size at four bytes per pixel, taken from the file header or from setupBitmap;
	 * releaseBitmap reports this value as freed.
	 */
	private int mSizeBytes;
	private Bitmap mBitmap;
	/**
	 * Pending load; once it is cancelled, setupBitmap refuses any bitmap.
	 */
	private Future<?> mFuture;

	public void retryLoading() {
	}

	/**
	 * The same hash names cache files in ThumbsManager.genFile and checks a file's header in the
	 * file constructor, so both sides must keep using it.
	 */
	static int urlHash(String url) {
		return url.hashCode();
	}

	Thumb(String url, String tag) {
		mUrl = url;
		mHashCode = Thumb.urlHash(url);
		mTag = tag;
	}

	Thumb(File file) throws IOException {
		mFile = file;

		// file name is the hex url hash, optionally followed by "_<number>"
		String name = file.getName();
		// A suffix after the last underscore is dropped, e.g. "1a2b_17" gives "1a2b"; sep > 0
		// keeps a name that starts with an underscore whole.
		int sep = name.lastIndexOf('_');
		String hashHex = sep > 0 ? name.substring(0, sep) : name;
		mHashCode = 0;
		// The hex name can exceed the int range, so it is parsed as a long and narrowed by the
		// compound assignment, e.g. "ffffffff" gives 4294967295L, which becomes -1 and so matches
		// a URL hash of -1.
		mHashCode |= Long.parseLong(hashHex, 16);

		FileInputStream fis = new FileInputStream(mFile);
		DataInputStream dis = new DataInputStream(new BufferedInputStream(fis));

		// The header order must match what saveToFile writes.
		mUrl = dis.readUTF();
		mTag = dis.readUTF();
		mWidth = dis.readInt();
		mHeight = dis.readInt();
		// For example, 200x150 gives 120000 bytes.
		mSizeBytes = mWidth * mHeight * 4;
		dis.close();

		// The stream is already closed, so a mismatched header only raises the IOException.
		if (urlHash(mUrl) != mHashCode) {
			throw new IOException("File " + file.getName() + " corrupted!");
		}
	}

	File getFile() {
		return mFile;
	}

	String getUrl() {
		return mUrl;
	}

	public synchronized void cancel() {
		if (mFuture != null) {
			mFuture.cancel(false);
		}
	}

	synchronized void loadBitmap() throws IOException {
		if (mBitmap != null) {
			return;
		}
		
		FileInputStream fis = new FileInputStream(mFile);
		DataInputStream dis = new DataInputStream(new BufferedInputStream(fis));

		// The header fields are skipped in saveToFile's order to reach the length-prefixed image
		// bytes.
		dis.readUTF(); // mUrl
		dis.readUTF(); // mTag
		dis.readInt(); // mWidth
		dis.readInt(); // mHeight

		int bmpBytesSize = dis.readInt();

		byte[] bmpArray = new byte[bmpBytesSize];
		dis.readFully(bmpArray);
		dis.close();

		// When the bytes cannot be decoded this yields null, so a later call reads the file again.
		mBitmap = BitmapFactory.decodeByteArray(bmpArray, 0, bmpBytesSize);

		if (DBG && mBitmap == null) {
			Log.e(DBG_TAG, "Thumb.loadBitmap->null - not decoded from file!");
		}

		System.gc();

		if (DBG) {
			Log.i(DBG_TAG, "Thumb(" + hashCode() + ").loadBitmap:"
					+ (mBitmap == null ? "null" : "Bmp["
							+ mBitmap.getWidth() + "x" + mBitmap.getHeight()
							+ "]"));
		}


	}

	int getSizeBytes() {
		return mSizeBytes;
	}

	@Override
	public boolean equals(Object o) {
		// A null argument or another type throws inside the try and yields false; the hash compare
		// is the cheap first test before the string compare.
		try {
			Thumb t = (Thumb) o;
			if (t.mHashCode != mHashCode)
				return false;
			return mUrl.equals(t.mUrl);
		} catch (Throwable th) {
			return false;
		}

	};

	synchronized void setFuture(Future<?> f) {
		mFuture = f;
	}

	synchronized boolean setupBitmap(Bitmap bmp) {

		// A cancelled load leaves the current bitmap and size untouched; otherwise the future is
		// cleared so cancel no longer affects this thumb.
		if (mFuture != null && mFuture.isCancelled()) {
			return false;
		}

		mFuture = null;
		mBitmap = bmp;

		if (DBG) {
			Log.i(DBG_TAG, "Thumb(" + hashCode() + ").setup:"
					+ (mBitmap == null ? "null" : "Bmp["
							+ mBitmap.getWidth() + "x" + mBitmap.getHeight()
							+ "]"));
		}

		mWidth = mBitmap.getWidth();
		mHeight = mBitmap.getHeight();
		mSizeBytes = mWidth * mHeight * 4;


		return true;
	}

	public synchronized Bitmap getBitmap() {
		// The result may be null if nothing is loaded yet; a recycled bitmap is reported as an
		// IllegalStateException rather than returned.
		if (mBitmap != null && mBitmap.isRecycled()) {
			throw new IllegalStateException("getBitmap(RECYCLED)");
		}
		return mBitmap;
	}

	public synchronized String getTag() {
		return mTag;
	}

	boolean saveToFile(File f, byte[] bmpArray, Bitmap bitmap, String tag) {

		// The bitmap is set up first, so a cancelled load writes nothing and returns false.
		if (!setupBitmap(bitmap)) {
			return false;
		}

		mFile = f;
		mTag = tag;

		int filesize = 0;
		// The estimate counts two bytes per string character, e.g. a 20-char URL, a 3-char tag and
		// 5000 image bytes give 12 + 40 + 6 + 5000 = 5058.
		filesize += 4 * 3; // mWidth, mHeight, bmp-size
		filesize += mUrl.length() * 2;
		filesize += mTag.length() * 2;
		filesize += bmpArray.length;
		// When the reservation is refused, the bitmap stays in memory and the method still returns
		// true, but no file is written.
		if (!ThumbsManager.get().reserveDiskSpace(filesize)) {
			// we should NOT really end up here, as TMgr should have told us not
			// to clone to file
			// probably the cache folder does not exist? Just safety, do NOT
			// write BMP to disk, as we would be too large otherwise.
			return true;
		}

		FileOutputStream fos = null;

		// Layout: URL, tag, width, height, image length, then image bytes; write errors are
		// swallowed, so true is returned either way.
		try {
			fos = new FileOutputStream(mFile);
			BufferedOutputStream bos = new BufferedOutputStream(fos);
			DataOutputStream dos = new DataOutputStream(bos);
			dos.writeUTF(mUrl);
			dos.writeUTF(mTag);
			dos.writeInt(mWidth);
			dos.writeInt(mHeight);

			dos.writeInt(bmpArray.length);
			dos.write(bmpArray);
			dos.flush();
		} catch (Exception e) {
		} finally {
			try {
				fos.close();
			} catch (Exception e) {
			}
		}

		return true;
	}

	@Override
	public int hashCode() {
		return mHashCode;
	}

	public boolean isSameTag(String tag) {
		return mTag.equals(tag);
	}

	public final boolean matches(String url) {
		return url.equals(mUrl);
	}

	/**
	 * Calculates mem used in RAM
	 * 
	 * @return mem in bytes
	 */
	public synchronized int memUsed() {
		if (mBitmap == null)
			return 0;
		// Computed from the live bitmap, whereas releaseBitmap reports the stored mSizeBytes.
		return mBitmap.getWidth() * mBitmap.getHeight() * 4;
	}

	public synchronized int releaseBitmap() {
		return releaseBitmap(false);
	}

	/**
	 * Recycles only when asked; otherwise it just drops the reference; it returns mSizeBytes, or 0
	 * when no bitmap was held.
	 */
	public synchronized int releaseBitmap(boolean recycleOnAndroid2) {

		int sizeFreed = 0;

		if (mBitmap != null) {
			if (DBG) {
				Log.i(DBG_TAG, "Thumb(" + hashCode() + ").releaseBitmap:"
						+ (mBitmap == null ? "null" : "Bmp["
								+ mBitmap.getWidth() + "x"
								+ mBitmap.getHeight() + "]"));
			}

			// explicitly recycle bitmap if requested
			if (recycleOnAndroid2) {
				mBitmap.recycle();
			}
			if (DBG && mSizeBytes == 0) {
				Log.e(DBG_TAG, "mSizeBytes == 0 !!!!!!!");
			}

			sizeFreed = mSizeBytes;
			mBitmap = null;
		}

		return sizeFreed;
	}

}
