package com.obnomex.util.download.zip;

/**
 * Receives progress updates with a status, and errors as codes. Stopped is positive, and error,
 * network and storage failures are negative.
 */
public interface ZipDownloadListener {
	int ERR_STOPPED = 1;
	int ERR_ERROR = -1;
	int ERR_NETWORK_ERROR = -2;
	int ERR_SDCARD_ERROR = -3;
	
	void onZipDownloadProgressUpdate(ZipDownload activeDownload, int status, int progress);
	void onZipDownloadError(ZipDownload activeDownload, int errorCode);
}
