package com.obnomex.util.download.zip;

/**
 * Callback told when a ZipDownload has finished, receiving that download.
 */
public interface ZipDownloadCompletedListener {
	void onZipDownloadCompleted(ZipDownload activeDownload);
}
