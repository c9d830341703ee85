/*
 * Bound service that exposes this process's CloudBookmarksManager through
 * ICloudBookmarksServiceInterface. Each binder method delegates to the manager returned by
 * CloudBookmarksManager.get(), converting between the interface's primitive and string arguments
 * and the manager's types. A bookmark arrives as JSON and a release date as epoch milliseconds.
 * Every bind gets the same binder, and a started instance asks the system to restart it if it is
 * stopped.
 */
package com.obnomex.p4p.cloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.io.File;
import java.util.Date;

public class CloudBookmarksService extends Service {

	private final ICloudBookmarksServiceInterface.Stub mBinder = new ICloudBookmarksServiceInterface.Stub() {

		@Override
		public String addCustomBookmark(String bmJSON) throws RemoteException {
			CloudBookmark bm = CloudBookmarksManager.getFactory()
					.createCloudBookmarkFromJSON(bmJSON);
			File f = bm.getCloudFile().getFile();
			CloudBookmarksManager.get().addBookmark(bm);
			return f.getAbsolutePath();
		}

		@Override
		public int getLastReadRawPageIdx(int pdfIssueId) throws RemoteException {
			return CloudBookmarksManager.get().getLastReadRawPageIdx(pdfIssueId);
		}

		@Override
		public boolean hasAvBookmark(int groupId, int issueId, String articleId)
				throws RemoteException {
			return CloudBookmarksManager.get().hasAvBookmark(groupId, issueId, articleId);
		}

		@Override
		public boolean hasBookmark(int groupId, int issueId)
				throws RemoteException {
			return CloudBookmarksManager.get().hasBookmark(groupId, issueId);
		}

		@Override
		public void setAvBookmark(int groupId, int issueId, String articleId)
				throws RemoteException {
			CloudBookmarksManager.get().setAvBookmark(groupId, issueId, articleId);
		}

		@Override
		public void setBookmark(int groupId, int issueId, long releaseDateTime,
				int rawPageNo) throws RemoteException {
			// The milliseconds sent by the client become a Date again for the manager.
			CloudBookmarksManager.get().setBookmark(groupId, issueId, new Date(releaseDateTime), rawPageNo);

		}

		@Override
		public void setLastReadPage(int issueId, int pageNo)
				throws RemoteException {
			CloudBookmarksManager.get().setLastReadPage(issueId, pageNo);
		}

		@Override
		public void synchronize() throws RemoteException {
			CloudBookmarksManager.get().synchronize();
		}

		@Override
		public void unsetAvBookmark(int groupId, int issueId, String articleId)
				throws RemoteException {
			CloudBookmarksManager.get().unsetAvBookmark(groupId, issueId, articleId);
		}

		@Override
		public void unsetBookmark(int groupId, int issueId)
				throws RemoteException {
			CloudBookmarksManager.get().unsetBookmark(groupId, issueId);
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate the service if it is killed while started.
		return START_STICKY;
	}

}
