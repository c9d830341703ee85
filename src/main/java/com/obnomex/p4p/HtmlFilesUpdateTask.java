package com.obnomex.p4p;

import android.util.Log;

import com.obnomex.p4p.model.MainJSON;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.UpdateableTextAssets;

import java.util.List;

/**
 * Updates the html text assets listed in the main JSON "filesHTML" (imprint, privacy, terms of use...)
 * whose modified stamp is newer than the stored one.
 */
public class HtmlFilesUpdateTask extends Thread {
	public static final String TAG = HtmlFilesUpdateTask.class.getSimpleName();

	@Override
	public void run() {
		// Checks the network once a second for up to C.WAIT_FOR_CONNECTION_SECONDS seconds.
		// Interrupts do not end the wait.
		for (int i=C.WAIT_FOR_CONNECTION_SECONDS; i>0 && !Settings.hasNetwork(); i--) {
			try{Thread.sleep(1000l);}catch (Throwable t){} // wait for connection
		}

		if (!Settings.hasNetwork()) {
			Log.e(TAG, "Cannot update html files - no network..");
			return;
		}

		List<MainJSON.FileHTML> files = App.get().getState().getMainJSON().getFilesHTML();
		if (files == null) {
			return;
		}
		UpdateableTextAssets assets = App.get().getTextAssetManager();
		for (MainJSON.FileHTML file : files) {
			try {
				// Skips files with no url and files whose stored stamp is current.
				if (file.url == null || !assets.needsUpdate(file.name, file.modified)) {
					continue;
				}
				HttpHelper.Response<String> response = HttpHelper.RequestGetHtml(file.url);
				if (response.httpOK()) {
					// Content and stamp are stored together. A failed file keeps its old stamp and
					// is tried again on the next run.
					assets.update(file.name, response.getContent(), file.modified);
				} else {
					Log.e(TAG, "Error downloading html file " + file.name + ": " + response.getHttpCode());
				}
			} catch (Throwable t) {
				Log.e(TAG, "Error updating html file " + file.name, t);
			}
		}
	}
}
