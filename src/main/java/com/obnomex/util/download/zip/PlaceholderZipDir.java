/*
 * A ZipDir subclass that stands in for a zip directory without doing any work. Status and progress
 * queries return 0, file listings are empty, delete reports true, and setStatus and selectUrl do
 * nothing. download hands back a task that does nothing, refuses to start and points back at this
 * placeholder. Only the name is kept; from it come the preview check, the numeric pdf id and the
 * event-queue key built from that id.
 */
package com.obnomex.util.download.zip;

import java.io.File;

class PlaceholderZipDir extends ZipDir {
	
	String zipName;

	PlaceholderZipDir(ZipDlManager m, File zipDir, String zipName,
		String[] zipUrls, String finalUrl, long zipFileSizeBytes) {
    	super(m, zipDir, zipName, zipUrls, finalUrl, zipFileSizeBytes);
    	// The name is kept in this field because getName is overridden to read it, and
    	// isPreviewZip and getPdfId both depend on getName.
    	this.zipName = zipName;
    }

	PlaceholderZipDir(ZipDlManager m, File zipDir, String zipName,
		String baseUrl, String finalUrl, long zipFileSizeBytes) {
    	super(m, zipDir, zipName, baseUrl, finalUrl, zipFileSizeBytes);
    	this.zipName = zipName;
    }
    
    @Override
    void setStatus(int status) {
    }

    @Override
    public File getPdfCacheDir() {
    	return null;
    }
    
    @Override
    public int getStatus() {
    	return 0;
    }
    
    @Override
    public synchronized boolean delete() {
    	return true;
    }

    @Override
    public synchronized int getDownloadProgress(int max) {
    	return 0;
    }
    
    @Override
    public synchronized ZipDownload getDownloadTask() {
    	return null;
    }
    
    @Override
    public synchronized ZipDownload download(boolean autostart) {
    	// Each call builds a new, inert task and does not store it, so getDownloadTask still
    	// returns null afterwards.
    	return new ZipDownload() {

			@Override
			public void setListener(ZipDownloadListener listener) {				
			}

			@Override
			public void addListener(ZipDownloadListener listener) {		
			}

			@Override
			public void addDownloadCompletedListener(
					ZipDownloadCompletedListener listener) {				
			}

			@Override
			public boolean startDownload() {
				// Returning false means the manager's queue loops drop this entry and try the next
				// one.
				return false;
			}

			@Override
			public void stop() {			
			}

			@Override
			public void cancel() {
			}

			@Override
			public int getProgress() {
				return 0;
			}

			@Override
			public int getProgressMax() {
				// The maximum is reported even though progress stays 0, so callers computing a
				// ratio get 0 rather than dividing by zero.
				return ZipDlManager.MAX_DOWNLOAD_PROGRESS;
			}

			@Override
			public ZipDir getZipDir() {
				return PlaceholderZipDir.this;
			}

			@Override
			public void removeListener(ZipDownloadListener listener) {
			}

			@Override
			public void removeDownloadCompletedListener(
					ZipDownloadCompletedListener listener) {				
			}
		};
    }
    
    

    @Override
    public String getName() {
    	return zipName;
    }
    
    @Override
    public boolean isPreviewZip() {
    	return getName().endsWith(".preview.zip");
    }
    
    @Override
    public File[] listFiles() {
    	return new File[0];
    }
    
    @Override
    public File[] listFiles(String suffix, String prefix) {
    	return new File[0];
    }
    
    @Override
    public void selectUrl(int whichUrl) {
    }
    
    public static String getEvQueueZipDirEvent(int pdfId) {
    	// For example, pdfId 42 gives "pdfZipEvent-42".
    	return "pdfZipEvent-" + pdfId;
    }
    
    @Override
    public String getEvQueueZipDirEvent() {
    	return getEvQueueZipDirEvent(getPdfId());
    }
    
    @Override
    public int getPdfId() {
    	try {
    		// The first attempt treats the whole name as the id, for example "42".
    		return Integer.parseInt(getName());
    	}
    	catch (Throwable t) {
    	}
    	try {
    		String name = getName();
    		// The second attempt drops the last 12 characters, which is the length of
    		// ".preview.zip", so "42.preview.zip" gives 42. A name shorter than 12 characters
    		// throws here and falls through.
    		return Integer.parseInt(name.substring(0, name.length() - 12));
    	}
    	catch (Throwable t) {
    	}
    	// The result is -1 when neither form parses.
    	return -1;
    }

}
