/*
 * Deletes downloaded issues in the background once they are old enough, if the app enables it. A
 * subclass chooses the documents through getDocsToRemove. doInBackground revokes local access for
 * the whole list, then removes each document's bookmarks, archive entry and zip directory.
 * onPostExecute posts the done event with the list, or null when nothing was deleted.
 */
package com.obnomex.p4p;

import android.util.Log;

import com.obnomex.events.EV;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.ZipDir;

import java.util.Date;
import java.util.List;

/** a task that deletes automatically old, loaded copies in the background*/
public abstract class OldIssuesAutoDeleteTask extends P4PAsyncTask<Void, Void , List<PdfDocument> > {

	private static final String TAG = OldIssuesAutoDeleteTask.class.getSimpleName();

	/**
	 * Receives the current time and the configured number of days to keep.
	 */
	protected abstract List<PdfDocument> getDocsToRemove(Date currTime, int oldIssueSafetyMarginInDays);

	protected void deleteBookmarks(PdfDocument doc) {

		// Each manager is used only if its instance exists.
		if(CloudBookmarksManager.get()!=null) CloudBookmarksManager.get().removeAllForPdf(doc.getId());
		if(BookmarksManager.get()!=null) BookmarksManager.get().removeBookmarksForDoc(doc.getId());

	}

	@Override
	protected  List<PdfDocument>  doInBackground(Void... params) {

		boolean enabled = App.get().oldIssuesAutoDeleteEnabled();

		// When the feature is disabled, the task returns null and onPostExecute still posts the
		// done event with null.
		if(!enabled) return null;

		List<PdfDocument> docsToDelete = null;

		try {
			docsToDelete = getDocsToRemove(new Date(), App.get().getOldIssuesAutoDeleteDays());
		} catch(Throwable e) {
			Log.e(TAG, "getDocsToRemoveException", e);
		}

		if(docsToDelete!=null && !docsToDelete.isEmpty()) {

			try {

				ArchiveModel arch = App.get().archive();
				// Access is revoked for the whole list before any document is removed.
				App.get().abo().revokeLocalDocAccess(docsToDelete);
				for(int i=0; i<docsToDelete.size(); i++) {
					PdfDocument doc = docsToDelete.get(i);
					// The zip directory is looked up before the document leaves the archive, and
					// it is deleted last.
					ZipDir d = App.get().getZipDirForDoc(doc);
					deleteBookmarks(doc);
					arch.removeDocument(doc);
					d.delete();
				}

			} catch(Throwable e) {
				// An exception ends the loop; the returned list still holds every selected
				// document, including any not reached.
				Log.e(TAG, "removingOldIssuesException", e);
			}

		}


		return docsToDelete;
	};


	@Override
	protected void onPostExecute(List<PdfDocument> result) {

		if(result!=null && !result.isEmpty()) {
			Log.i(TAG, result.size()+" old issues deleted");
			EV.post("evOldIssuesAutoDeleteTaskDone", result);
		}else {
			Log.i(TAG, "No old issues deleted("+result+")");
			EV.post("evOldIssuesAutoDeleteTaskDone", null);
		}

	};

}
