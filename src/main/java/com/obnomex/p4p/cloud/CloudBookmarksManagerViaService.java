/*
 * Client-side proxy for the bookmarks manager that forwards each operation to
 * CloudBookmarksService over a bound interface. The factory binds the service with mServiceConn.
 * Until onServiceConnected sets mService, and again after a disconnect, queries answer false or 0
 * and changes are dropped. Mutating calls that succeed fire a bookmarks-updated event, as does
 * connecting, so listeners refresh from the service's state. Remote failures are printed and
 * produce the same false, 0 or no-op results.
 */
package com.obnomex.p4p.cloud;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.obnomex.p4p.App;

import java.util.Date;

public class CloudBookmarksManagerViaService extends CloudBookmarksManager {

	/**
	 * Set and cleared only by the connection callbacks and shutdown; while it is null, calls are
	 * ignored.
	 */
	ICloudBookmarksServiceInterface mService;

	ServiceConnection mServiceConn = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established; here we get a client-side representation of the
			// service interface from the raw IBinder object.
			mService = ICloudBookmarksServiceInterface.Stub
					.asInterface(service);
			// Listeners reload once the service is reachable, since queries made earlier returned
			// empty answers.
			CloudBookmarksManagerViaService.this.fireBookmarksUpdatedEvent();

		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected.
			mService = null;
			
		}
	};

	public CloudBookmarksManagerViaService() {

	}

	@Override
	public boolean addBookmark(CloudBookmark bm) {
		if (this.mService == null)
			return false;

		try {
			String filePath = mService.addCustomBookmark(bm.toJSONObject()
					.toString());

			// update from service
			return bm.saveDataToPath(filePath);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public int getLastReadRawPageIdx(int pdfIssueId) {
		// 0 is returned both when unbound and on a remote error.
		if (this.mService == null)
			return 0;
		try {
			return this.mService.getLastReadRawPageIdx(pdfIssueId);
		} catch (RemoteException e) {
			e.printStackTrace();
			return 0;
		}
	}

	@Override
	public boolean hasAvBookmark(int groupId, int issueId, String articleId) {
		if (this.mService == null)
			return false;
		try {
			return this.mService.hasAvBookmark(groupId, issueId, articleId);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public boolean hasBookmark(int groupId, int issueId) {
		if (this.mService == null)
			return false;
		try {
			return this.mService.hasBookmark(groupId, issueId);
		} catch (RemoteException e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void setAvBookmark(int groupId, int issueId, String articleId) {
		if (this.mService == null)
			return;
		try {
			this.mService.setAvBookmark(groupId, issueId, articleId);
			this.fireBookmarksUpdatedEvent();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setBookmark(int groupId, int issueId, Date releaseDate,
			int rawPageNo) {
		if (this.mService == null)
			return;
		try {
			// The release date crosses the interface as epoch milliseconds, and the service turns
			// it back into a Date.
			this.mService.setBookmark(groupId, issueId, releaseDate.getTime(),
					rawPageNo);
			this.fireBookmarksUpdatedEvent();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setLastReadPage(int issueId, int pageNo) {
		if (this.mService == null)
			return;
		try {
			// Unlike the bookmark setters, recording the last read page fires no update event.
			this.mService.setLastReadPage(issueId, pageNo);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void shutdown() {
		try {
			// A final sync is requested before unbinding. Any throwable from either step is
			// printed, and mService is cleared in every case so later calls are ignored.
			mService.synchronize();
			App.get().unbindService(mServiceConn);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		this.mService = null;
	}

	@Override
	public void synchronize() {
		if (this.mService == null)
			return;
		try {
			this.mService.synchronize();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void unsetAvBookmark(int groupId, int issueId, String articleId) {
		if (this.mService == null)
			return;
		try {
			this.mService.unsetAvBookmark(groupId, issueId, articleId);
			this.fireBookmarksUpdatedEvent();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void unsetBookmark(int groupId, int issueId) {
		if (this.mService == null)
			return;
		try {
			this.mService.unsetBookmark(groupId, issueId);
			this.fireBookmarksUpdatedEvent();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

}
