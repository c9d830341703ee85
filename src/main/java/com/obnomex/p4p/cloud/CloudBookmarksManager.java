package com.obnomex.p4p.cloud;

import android.content.Context;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.util.AppsUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Page, article and cut-out bookmarks and the last read pages, kept as values and files of the CloudManager.
 * Changes are saved locally, synchronize() sends them to the cloud.
 */
public class CloudBookmarksManager implements EvReceiver {

	// key formats: bmp_<docId>_<pageNo>, av_<groupId>_<docId>_<articleId>, lrp_<docId>
	private static final String PAGE_BOOKMARK_KEY_PREFFIX = "bmp_";
	private static final String AV_BOOKMARK_KEY_PREFFIX = "av_";
	private static final String LAST_READ_PAGE_KEY_PREFFIX = "lrp_";

	private static CloudBookmarksManager mSingleton;
	private static CloudBookmarksManagerFactory mFactory = new CloudBookmarksManagerFactory();

	public static CloudBookmarksManager get() {
		return mSingleton;
	}

	public static CloudBookmarksManagerFactory getFactory() {
		return mFactory;
	}

	public static void init(Context context) {
		// Only the process whose name equals the package name is the main process.
		if (context.getPackageName().equals(AppsUtil.getRunningProcessInfo(context).processName)) {
			mSingleton = mFactory.createCloudBookmarksManagerInstance(context);
		}
		else {
			// the bookmarks are kept by the main process, the other processes use its CloudBookmarksService
			mSingleton = mFactory.createCloudBookmarksManagerViaServiceInstance(context);
		}
	}

	private static String genAvBookmarkKey(int groupId, int issueId, String articleId) {
		return AV_BOOKMARK_KEY_PREFFIX + groupId + "_" + issueId + "_" + articleId;
	}

	private static String genPageBookmarkKey(int issueId, int rawPageIdx) {
		// Keys hold 1-based page numbers: raw index 0 gives "bmp_<issueId>_1". Callers pass raw
		// indexes.
		return PAGE_BOOKMARK_KEY_PREFFIX + issueId + "_" + (rawPageIdx + 1);
	}

	public boolean addBookmark(CloudBookmark bm) {
		CloudManager cm = CloudManager.get();
		// Without a manager or a file, nothing is stored.
		if (cm == null || bm.mCloudFile == null)
			return false;

		CloudFile file = new CloudFile(cm, bm.mCloudFile.getName(), bm.mCloudFile.getLastModified(),
				bm.mCloudFile.getMetadataObj(), false);
		// via the service the data is written by the calling process
		if (bm.getFileData() != null && !bm.saveDataToPath(file.getFile().getAbsolutePath()))
			return false;

		file.setDownloaded(true);
		bm.mCloudFile = file;
		cm.putFile(file);
		cm.saveLocal();
		fireBookmarksUpdatedEvent();
		return true;
	}

	protected void fireBookmarksUpdatedEvent() {
		EV.post("evBookmarksUpdated", this);
	}

	public List<CloudBookmark> getBookmarksForPdf(int pdfId) {
		List<CloudBookmark> result = new ArrayList<CloudBookmark>();
		CloudManager cm = CloudManager.get();
		if (cm == null)
			return result;

		List<CloudBookmark> all = new ArrayList<CloudBookmark>();
		// Both values and files can hold bookmarks. The factory result may be null, and the filter
		// below skips it.
		for (CloudKV kv : cm.getValues())
			all.add(mFactory.createCloudBookmark(kv));
		for (CloudFile file : cm.getFiles())
			all.add(mFactory.createCloudBookmark(file));

		for (CloudBookmark bm : all) {
			if (bm != null && bm.getPdfDocumentId() == pdfId)
				result.add(bm);
		}
		return result;
	}

	public int getLastReadRawPageIdx(int pdfIssueId) {
		CloudKV kv = getValue(LAST_READ_PAGE_KEY_PREFFIX + pdfIssueId);
		// -1 when no live value exists. -1 is also the fallback passed to valAsInt.
		return kv == null ? -1 : kv.valAsInt(-1);
	}

	// returns the value if present and not deleted
	private CloudKV getValue(String key) {
		CloudManager cm = CloudManager.get();
		if (cm == null)
			return null;
		CloudKV kv = cm.getValue(key);
		// Deleted entries stay in the manager until synced, so they count as absent here.
		return kv == null || kv.isDeleted() ? null : kv;
	}

	public boolean hasAvBookmark(int groupId, int issueId, String articleId) {
		return getValue(genAvBookmarkKey(groupId, issueId, articleId)) != null;
	}

	public boolean hasBookmark(int issueId, int rawPageIdx) {
		return getValue(genPageBookmarkKey(issueId, rawPageIdx)) != null;
	}

	private void putValue(String key, String val) {
		CloudManager cm = CloudManager.get();
		if (cm == null)
			return;
		CloudKV kv = getValue(key);
		// A deleted entry is not reused: getValue hides it, so putKV stores a new one.
		if (kv != null)
			kv.set(val);
		else
			cm.putKV(key, val);
		cm.saveLocal();
	}

	public void removeAllForPdf(int pdfId) {
		List<CloudBookmark> bookmarks = getBookmarksForPdf(pdfId);
		if (bookmarks.isEmpty())
			return;
		for (CloudBookmark bm : bookmarks)
			removeData(bm);
		// No null check is needed: a non-empty list comes only from an existing manager.
		CloudManager.get().saveLocal();
		fireBookmarksUpdatedEvent();
	}

	public void removeBookmark(CloudBookmark bm) {
		CloudManager cm = CloudManager.get();
		if (cm == null)
			return;
		removeData(bm);
		cm.saveLocal();
		fireBookmarksUpdatedEvent();
	}

	// marks the bookmark's value/file deleted, the deletion is sent with the next sync
	private void removeData(CloudBookmark bm) {
		CloudManager cm = CloudManager.get();
		if (bm.getCloudKV() != null) {
			// The deletion applies to the entry the manager holds under that key or name.
			CloudKV kv = cm.getValue(bm.getCloudKV().key());
			if (kv != null)
				kv.delete();
		}
		if (bm.getCloudFile() != null) {
			CloudFile file = cm.getFileByName(bm.getCloudFile().getName());
			if (file != null)
				file.delete();
		}
	}

	public void setAvBookmark(int groupId, int issueId, String articleId) {
		putValue(genAvBookmarkKey(groupId, issueId, articleId), Long.toString(mFactory.getTimestamp()));
		fireBookmarksUpdatedEvent();
	}

	public void setBookmark(int issueId, int groupId, Date releaseDate, int rawPageIdx) {
		putValue(genPageBookmarkKey(issueId, rawPageIdx), Long.toString(mFactory.getTimestamp()));
		fireBookmarksUpdatedEvent();
	}

	public void setLastReadPage(int issueId, int rawPageIdx) {
		// Stores the raw 0-based index, unlike page bookmark keys. No event is fired.
		putValue(LAST_READ_PAGE_KEY_PREFFIX + issueId, Integer.toString(rawPageIdx));
	}

	public void shutdown() {
		synchronize();
	}

	public void synchronize() {
		CloudManager cm = CloudManager.get();
		if (cm != null)
			cm.syncSaveAndUpdate();
	}

	@Override
	public boolean uiEvent(String event, Object obj) {
		// CloudManager initialized, synced or a file downloaded
		fireBookmarksUpdatedEvent();
		return true;
	}

	private void unsetValue(String key) {
		CloudKV kv = getValue(key);
		if (kv == null)
			return;
		kv.delete();
		// Saves only when something was deleted.
		CloudManager.get().saveLocal();
	}

	public void unsetAvBookmark(int groupId, int issueId, String articleId) {
		unsetValue(genAvBookmarkKey(groupId, issueId, articleId));
		fireBookmarksUpdatedEvent();
	}

	public void unsetBookmark(int issueId, int rawPageIdx) {
		unsetValue(genPageBookmarkKey(issueId, rawPageIdx));
		fireBookmarksUpdatedEvent();
	}

}
