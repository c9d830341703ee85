package com.obnomex.util.download.zip;

/**
 * A handle on one zip directory's download: listeners for progress, errors and completion,
 * start/stop/cancel control, and progress measured against getProgressMax. startDownload reports
 * whether it started.
 */
public interface ZipDownload {
	void setListener(ZipDownloadListener listener);
	
	void addListener(ZipDownloadListener listener);
	void addDownloadCompletedListener(ZipDownloadCompletedListener listener);
	
	void removeListener(ZipDownloadListener listener);
	void removeDownloadCompletedListener(ZipDownloadCompletedListener listener);
	
	boolean startDownload();
	void stop();
	void cancel();
	
	int getProgress();
	int getProgressMax();
	ZipDir getZipDir();

}
