package com.obnomex.p4p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.InactiveZipDlManager;
import com.obnomex.util.download.zip.ZipDlManager;

import java.io.File;

/**
 * Chooses the storage the issues are downloaded to: the app's external files dir.
 */
public class P4PStorageManager {

	private static P4PStorageManager smInstance = null;

	private Storage mPrimaryStorage = null;

	public static synchronized P4PStorageManager get() {
		if (smInstance == null) {
			smInstance = new P4PStorageManager();
		}
		return smInstance;
	}

	public static ActivityStorageMonitor createMonitor(P4PActivity activity) {
		return new ActivityStorageMonitor(activity);
	}

	/**
	 * @param choose true to choose the storage again (its state may have changed), false to use the one chosen before
	 */
	public synchronized Storage getPrimaryStorage(boolean choose) {
		if (choose || mPrimaryStorage == null) {
			// A new Storage for the same base dir. Callers check isAccessible() for the current
			// state.
			mPrimaryStorage = new Storage(App.get().getBaseStorageDir());
		}
		return mPrimaryStorage;
	}

	/** true if the primary storage has no room for the zip of the document and its unpacked content */
	public boolean insufficientDiskSpace(PdfDocument doc) {
		// The zip plus its unpacked content need twice the size: an 80 MB document needs 160 MB
		// free. Uses the storage chosen before.
		return getPrimaryStorage(false).getAvailSize() < 2L * doc.getPdfSize();
	}

	public static class Storage {
		private final File mRootDir;

		Storage(File rootDir) {
			mRootDir = rootDir;
		}

		public boolean isAccessible() {
			// A null, missing or read-only dir is not accessible.
			return mRootDir != null && mRootDir.isDirectory() && mRootDir.canWrite();
		}

		public File getRootDir() {
			return mRootDir;
		}

		/** free bytes */
		public long getAvailSize() {
			// Usable space, which may be less than the free space.
			return mRootDir.getUsableSpace();
		}
	}

	/**
	 * While the activity is started, re-inits the download manager when the primary storage
	 * becomes accessible or inaccessible (sd card mounted / removed).
	 */
	public static class ActivityStorageMonitor extends BroadcastReceiver {
		private final P4PActivity mActivity;

		ActivityStorageMonitor(P4PActivity activity) {
			mActivity = activity;
		}

		public void onStart() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
			filter.addAction(Intent.ACTION_MEDIA_REMOVED);
			filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
			// Media broadcasts carry a file: data URI, so the filter matches only with this
			// scheme.
			filter.addDataScheme("file");
			mActivity.registerReceiver(this, filter);
		}

		public void onStop() {
			// Must follow onStart(). Unregistering a receiver that is not registered throws.
			mActivity.unregisterReceiver(this);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every media event chooses the storage again.
			Storage storage = get().getPrimaryStorage(true);
			ZipDlManager dlManager = ZipDlManager.get();
			// Re-inits only when manager and storage disagree: an inactive manager with accessible
			// storage, or an active one with inaccessible storage. With no manager nothing
			// happens.
			if (dlManager != null && (dlManager instanceof InactiveZipDlManager) == storage.isAccessible()) {
				// Uses the application context, which outlives the activity.
				ZipDlManager.initWithPrimaryStorage(context.getApplicationContext(), storage);
			}
		}
	}
}
