/*
 * Runs a started Android service that checks the page-by-page PDF files of a directory and
 * downloads missing pages as zip parts. The static helpers send intents that onStartCommand turns
 * into PageTask objects in one shared list, guarded by the service monitor. A single WorkerThread,
 * created lazily by putTask, takes tasks in sorted order through getNextTask until the list is
 * empty, and then the service stops itself. A scheduling task loads the pages map and queues one
 * download task for each page that fails verification; a download task fetches that page's zip,
 * unpacks it into the directory and verifies the page again. After each task a broadcast keyed to
 * the directory name reports availability, and PPDBroadcastReceiver passes it to a weakly held
 * listener.
 */
package com.obnomex.pdf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.pdf.engine.PPDPagesMap;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDlManager;
import com.obnomex.util.download.zip.ZipDownload;
import com.obnomex.util.download.zip.ZipDownloadCompletedListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.Request;
import okhttp3.Response;

public class PdfPPDService extends Service {
	public static final String TAG = PdfPPDService.class.getSimpleName();
	public static final boolean DBG = false;
	public static final boolean FLOG = false;
	
	public static final String PAGES_MAP_FILE = "PagesMap.json";
	
	/**
	 * Keys shared by both sides: the page-available, available-pages and page-count keys travel in
	 * result broadcasts, while the directory, URL, secure, opened, cancel and current-pages keys
	 * travel in request intents.
	 */
	public static final String PPD_PAGE_AVAILABLE_EXTRA = "ppdNewPageAvailable";
	public static final String PPD_CURRENT_PAGES_EXTRA = "ppdCurrentPages";
	public static final String PPD_AVAILABLE_PAGES_EXTRA = "ppdAvailablePages";
	public static final String PPD_PAGE_COUNT_EXTRA = "ppdPageCount";
	public static final String PPD_NETWORK_ACTIVE_EXTRA = "ppdNetworkActive";
	public static final String PPD_PDF_DIR_PATH_EXTRA = "ppdPdfDirPath";
	public static final String PPD_URL_TEMPLATE_EXTRA = "ppdUrlTemplate";
	public static final String PPD_AKAMAI_URL_TEMPLATE_EXTRA = "ppdAkamaiUrlTemplate";
	public static final String PPD_URL_SECURE_DOWNLOAD = "ppdSecureDownload";
	public static final String PPD_FLAG_IS_OPENED_EXTRA = "ppdFlagIsOpened";
	public static final String PPD_FLAG_CANCEL_EXTRA = "ppdFlagCancel";
	/**
	 * Sentinel sent in place of a directory path; onStartCommand checks for it before it builds a
	 * File from the path.
	 */
	private static final String CANCEL_ALL= "CANCEL_ALL_TASKS";
	/**
	 * Base order for explicitly requested pages, so that in the same directory they sort ahead of
	 * any queued page whose map order is larger; three requested pages get -10000, -9999 and
	 * -9998.
	 */
	public static final int PPD_CURRENT_PAGE_ORDER = -10000;

	/**
	 * Static, so it is shared by every service instance and caller; if it is set to null,
	 * loadPagesMap returns null and both task kinds fail.
	 */
	private static PdfPPDPagesMapFactory mPagesMapFactory = new PdfPPDPagesMapFactory();
	
	/**
	 * Null whenever no worker is expected to run; putTask creates one, and getNextTask and the
	 * cancel methods set it back to null, all under the service monitor.
	 */
	private WorkerThread mWorkerThread = null;
	/**
	 * Pending tasks; it is sorted on every take, and a task is removed from it before it runs.
	 */
	private List<PageTask> mTasks = new LinkedList<PageTask>();
	/**
	 * Directory whose tasks compareTo puts ahead of all other directories; it is set by intents
	 * flagged as opened and cleared when the queue drains or is cancelled.
	 */
	private File mLastOpenedPdfDir;
	protected PowerManager.WakeLock mWakeLock;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	//STARTING SERVICE
	public static void requestVerifyAndDownloadPagePdfs(Context context,
			File pdfDir, String ppdAkamaiUrlTemplate, String ppdUrlTemplate,
			boolean secureDownload, boolean isOpened) {
		try {
			Intent serviceIntent = new Intent(context.getApplicationContext(), PdfPPDService.class);
			serviceIntent.putExtra(PPD_PDF_DIR_PATH_EXTRA, pdfDir.getAbsolutePath());
			serviceIntent.putExtra(PPD_URL_TEMPLATE_EXTRA, ppdUrlTemplate);
			serviceIntent.putExtra(PPD_URL_SECURE_DOWNLOAD, secureDownload);
			// Left out when null, so getStringExtra later yields null and fetchPage tries only the
			// main template.
			if (ppdAkamaiUrlTemplate!=null) {
				serviceIntent.putExtra(PPD_AKAMAI_URL_TEMPLATE_EXTRA, ppdAkamaiUrlTemplate);
			}
			serviceIntent.putExtra(PPD_FLAG_IS_OPENED_EXTRA, isOpened);
			serviceIntent.putExtra(PPD_FLAG_CANCEL_EXTRA, false);
			context.startService(serviceIntent);
		} catch (Throwable t) {
		}
	}

	///REQUEST DOWNLOAD OF SPECIFIC PAGES
	public static void requestDownloadCurrentPages(Context context,
			File pdfDir, String ppdAkamaiUrlTemplate, String ppdUrlTemplate,
			boolean secureDownload, int[] pages) {
		if (pages==null || pages.length==0) return;
		try {
			Intent serviceIntent = new Intent(context.getApplicationContext(), PdfPPDService.class);
			serviceIntent.putExtra(PPD_PDF_DIR_PATH_EXTRA, pdfDir.getAbsolutePath());
			serviceIntent.putExtra(PPD_URL_TEMPLATE_EXTRA, ppdUrlTemplate);
			serviceIntent.putExtra(PPD_URL_SECURE_DOWNLOAD, secureDownload);
			if (ppdAkamaiUrlTemplate!=null) {
				serviceIntent.putExtra(PPD_AKAMAI_URL_TEMPLATE_EXTRA, ppdAkamaiUrlTemplate);
			}
			serviceIntent.putExtra(PPD_FLAG_IS_OPENED_EXTRA, true);
			serviceIntent.putExtra(PPD_FLAG_CANCEL_EXTRA, false);
			// The presence of this array is what sends onStartCommand down the specific-pages
			// branch instead of a full scan.
			serviceIntent.putExtra(PPD_CURRENT_PAGES_EXTRA, pages);
			context.startService(serviceIntent);
		} catch (Throwable t) {
		}
	}
	
	///CANCELING TASKS FOR SPECIFIC PDF DIR
	public static void cancelRequests(Context context, File pdfDir) {
		try {
			Intent serviceIntent = new Intent(context.getApplicationContext(), PdfPPDService.class);
			serviceIntent.putExtra(PPD_PDF_DIR_PATH_EXTRA, pdfDir.getAbsolutePath());
			serviceIntent.putExtra(PPD_FLAG_CANCEL_EXTRA, true);
			context.startService(serviceIntent);
		} catch (Throwable t) {
		}
	}
	
	///CANCELING ALL TASKS FOR ALL PDF DIRS
	public static void requestCancelAllTasks(Context context) {
		try {
			Intent serviceIntent = new Intent(context.getApplicationContext(), PdfPPDService.class);
			serviceIntent.putExtra(PPD_PDF_DIR_PATH_EXTRA, CANCEL_ALL);
			serviceIntent.putExtra(PPD_FLAG_CANCEL_EXTRA, true);
			context.startService(serviceIntent);
		} catch (Throwable t) {
		}
	}
	
	///LOADING PAGES MAP
	public static void setCustomPagesMapFactory(PdfPPDPagesMapFactory factory) {
		mPagesMapFactory = factory;
	}
	
	public static PPDPagesMap loadPagesMap(File pdfDir) {
		return mPagesMapFactory == null ? null : mPagesMapFactory.loadPagesMap(pdfDir);
	}
		
	///RECEIVING PPD BROADCASTS
	public static PPDBroadcastReceiver registerPPDBroadcastReciever(
			Context c, File pdfDir, PPDListener listener) {
		PPDBroadcastReceiver pr = new PPDBroadcastReceiver(listener);
		IntentFilter f = getBroadcastIntentFilter(c, pdfDir);
		c.registerReceiver(pr, f);
		return pr;
	}
	
	/**
	 * Only the directory's final name is used, so directories with the same name under different
	 * parents map to one action.
	 */
	private static String getBroadcastAction(Context c, File pdfDir) {
		return c.getPackageName() + ".PPDaction." + pdfDir.getName();
	}
	
	private static IntentFilter getBroadcastIntentFilter(Context c, File pdfDir) {
		return new IntentFilter(getBroadcastAction(c, pdfDir));
	}
	
	///WORKER THREAD
	private class WorkerThread extends Thread {
		
		public WorkerThread() {
			start();
		}
		
		@Override
		public void run() {
			// Ends only when getNextTask returns null, which also stops the service; a Throwable
			// from a task is swallowed so the loop goes on to the next task.
			while (true) {
				try {
					PageTask t = getNextTask();
					if (t == null) {
						return;
					}
					t.execute();
				} catch (Throwable t) {
				}
			}
		}
	}

	/**
	 * A task is either a scheduling task (isDownload false, page and order -1) that scans the
	 * pages map, or a download task for one page.
	 */
	private class PageTask implements Comparable<PageTask>{
		boolean isDownload = false;
		/**
		 * Decremented on each failed download or unpack, and the task is queued again while it
		 * stays positive: the counts 4, 3, 2, 1 requeue and 0 reports the failure, so a page gets
		 * at most five attempts.
		 */
		int trialsLeft = 5;
		File pdfDir;
		String urlTemplate;
		String akamaiUrlTemplate;
		boolean secureDownload;
		int requestedPageNo, order;
		PPDPagesMap pagesMap;

		protected PageTask(File pdfDir, String urlTemplate,
				String akamaiUrlTemplate, boolean secureDownload) {
			this.pdfDir = pdfDir;
			this.urlTemplate = urlTemplate;
			this.akamaiUrlTemplate = akamaiUrlTemplate;
			requestedPageNo = -1;
			order = -1;
			this.secureDownload = secureDownload;
		}

		/**
		 * Copies the parent's URLs, mode and pages map; the map is null when the parent has not
		 * run schedulePages yet, and fetchPage then loads it itself.
		 */
		protected PageTask(PageTask parentTask, int requestedPageNo, int order) {
			isDownload = true;
			this.pdfDir = parentTask.pdfDir;
			this.urlTemplate = parentTask.urlTemplate;
			this.akamaiUrlTemplate = parentTask.akamaiUrlTemplate;
			this.secureDownload = parentTask.secureDownload;
			this.requestedPageNo = requestedPageNo;
			this.order = order;
			this.pagesMap = parentTask.pagesMap;
		}

		@Override
		public int compareTo(PageTask another) {
			if (pdfDir.equals(another.pdfDir)) {
				return order - another.order;
			} else {		
				boolean isThisMainPdf = pdfDir.equals(mLastOpenedPdfDir);
				boolean isMainPdf = another.pdfDir.equals(mLastOpenedPdfDir);
				if (isThisMainPdf && !isMainPdf) return -1;
				if (isMainPdf && !isThisMainPdf) return 1;
				return pdfDir.compareTo(another.pdfDir);
			}
		}
		
		/**
		 * A broadcast is sent on failure too; if the pages map is null, broadcastResult throws,
		 * the catch returns false and nothing is broadcast.
		 */
		protected boolean execute() {
			try {
				boolean success = isDownload ? fetchPage() : schedulePages();
				broadcastResult();
				return success;
			} catch (Throwable t) {
				return false;
			}
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			PageTask other = (PageTask) obj;
			if (!getService().equals(other.getService()))
				return false;
			if (isDownload != other.isDownload)
				return false;
			if (pdfDir == null) {
				if (other.pdfDir != null)
					return false;
			} else if (!pdfDir.equals(other.pdfDir))
				return false;
			if (requestedPageNo != other.requestedPageNo)
				return false;
			if (order != other.order)
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getService().hashCode();
			result = prime * result + (isDownload ? 1231 : 1237);
			result = prime * result + ((pdfDir == null) ? 0 : pdfDir.hashCode());
			result = prime * result + requestedPageNo;
			return result;
		}

		@Override
		public String toString() {
			return "Task{mIsDownloadTask=" + isDownload
					+ ", mDownloadTrialsLeft=" + trialsLeft
					+ ", mPdfDir=" + pdfDir
					+ ", mPPDUrlTemplate='" + urlTemplate + "'"
					+ ", mPPDAkamaiUrlTemplate='" + akamaiUrlTemplate + "'"
					+ ", mRequestedPageNo=" + requestedPageNo
					+ ", mOrder=" + order + "}";
		}

		private PdfPPDService getService() {
			return PdfPPDService.this;
		}

		protected File getPdfDir() {
			return pdfDir;
		}

		/**
		 * Returns false only when no map loads; the queued download tasks share this task's map,
		 * so their verifications update the availability it broadcasts.
		 */
		private boolean schedulePages() {
			pagesMap = loadPagesMap(pdfDir);		
			if (pagesMap==null) return false;
			for (int i=0; i<pagesMap.getPageCount(); i++) {
				PPDPagesMap.PPDPage pdfPage = 	 pagesMap.getPageAt(i);
				boolean success = pdfPage.verifyAndPreparePage();
				if (!success) {
					putTask(new PageTask(this, pdfPage.getPageNo(), pdfPage.getOrder()));
				}
			}
			return true;
		}
		
		/**
		 * setPackage limits delivery to this app; only download tasks add a page number, which the
		 * receiver turns zero-based.
		 */
		protected void broadcastResult() {
			Intent broadcast = new Intent(getBroadcastAction(getApplicationContext(), pdfDir));
			broadcast.setPackage(getPackageName());
			if (isDownload) broadcast.putExtra(PPD_PAGE_AVAILABLE_EXTRA, requestedPageNo);
			broadcast.putExtra(PPD_AVAILABLE_PAGES_EXTRA, pagesMap.getPagesAvailable());
			broadcast.putExtra(PPD_PAGE_COUNT_EXTRA, pagesMap.getPageCount());
			getApplicationContext().sendBroadcast(broadcast);
		}
		
		private boolean fetchPage() {
			// Reached by a task whose parent had no map yet, for example a page requested before
			// any scan; verifying every page keeps the broadcast availability current.
			if (pagesMap == null) {
				pagesMap = loadPagesMap(pdfDir);		
				if (pagesMap==null) return false;
				for (int i=0; i<pagesMap.getPageCount(); i++) {
					PPDPagesMap.PPDPage page = pagesMap.getPageAt(i);					
					page.verifyAndPreparePage();
				}
			}
			PPDPagesMap.PPDPage page = pagesMap.getPage(requestedPageNo);
			if (page==null) return false;
			// A page that is already present counts as success with no network use.
			if (page.isPdfDataReady()) return true;
		
			// A 128 KiB buffer (131072 bytes), reused both for downloading and for unpacking.
			final byte[] readBuffer = new byte[128*1024];
			File partZipFile = null;
			FileOutputStream partOut = null;
			InputStream streamFromServer = null;
			boolean failed = true;
			// Set after any HTTP status of 400 or more, so that in secure mode the next URL
			// carries the extra failed flag parameter.
			boolean errorAkamai403 = false;
			
			try {
				partZipFile = getPartZipFile(pdfDir, requestedPageNo);
				// The optional alternate template is tried first and the main one second; each
				// receives the page number as its single format argument.
				List<String> urlToTry = new ArrayList<String>();
				if (akamaiUrlTemplate!=null) urlToTry.add(String.format(akamaiUrlTemplate, requestedPageNo));
				urlToTry.add(String.format(urlTemplate, requestedPageNo));
				
				for (String urlStr : urlToTry) {
					try {	
						// length() is 0 for a missing file, so there is no Range header then; a
						// leftover part makes the request resume from its size.
						long currentSize = partZipFile.length();

						if (!partZipFile.exists()) {
							partZipFile.createNewFile();
						}
						// Append mode, so resumed bytes follow the ones already on disk.
						partOut = new FileOutputStream(partZipFile, true);
						
						try {
							// Forces https and adds UDID, APPID and SSOID parameters; the
							// separator depends on the URL: "x" becomes "x?UDID=…", "x?" becomes
							// "x?UDID=…", and "x?a=1" becomes "x?a=1&UDID=…".
							if (secureDownload) {
								urlStr = urlStr.replace("http://", "https://");
								String udid = Settings.get().getUDID();
								String appIdStr = Settings.get().getAppId();
								String sessionId = Settings.get().getP4PSsoId();
								
								if (urlStr.contains("?")) {
									if (urlStr.endsWith("?") || urlStr.endsWith("&"))
										urlStr += "UDID="+udid;
									else
										urlStr += "&UDID="+udid;
								} else {
									urlStr += "?UDID="+udid;
								}
								urlStr += "&APPID="+appIdStr+"&SSOID="+(sessionId != null ? sessionId : ""); 
								if (errorAkamai403) urlStr += "&AKAMAIFAILED=1";
							}
							
							Request.Builder builder = new Request.Builder().url(urlStr);
							builder.header("User-Agent", C.get.getHttpUserAgent());
							if (currentSize > 0) {
								if (ZipDlManager.DBG) {
									Log.d("DlManager",	"Starting download with range from " + currentSize + " for:\n" + partZipFile.getParentFile().getName());
								}
								// With 40000 bytes already on disk this sends "bytes=40000-",
								// asking only for the rest.
								builder.header("Range", "bytes=" + currentSize+ "-");
							} else {
								if (ZipDlManager.DBG) {
									Log.d("DlManager",	"Starting download for:\n" + partZipFile.getParentFile().getName());
								}
							}
							
							Response httpResponse = HttpHelper.getAuthorizedHttpClient(C.get.HTTP_USERNAME, C.get.HTTP_PASSWORD).newCall(builder.build()).execute();
							
							final int code = httpResponse.code();
							// Any status of 400 or more is thrown so that the catch below deletes
							// the part file.
							if (code >= 400) {
								errorAkamai403 = true;
								throw new Exception("Bad HTTP response-" + code + " " + httpResponse.message());
							}
							
							streamFromServer = httpResponse.body().byteStream();
							
						    // Reads until a count of zero or less; the first read is a plain read,
						    // later ones use FilesUtil to fill the buffer, with a 5 ms pause after
						    // each chunk is written.
						    int readBytes = streamFromServer.read(readBuffer);
						    while (readBytes > 0) {
						        partOut.write(readBuffer, 0, readBytes);
						        
						        try {
									Thread.sleep(5);
								} catch (Exception e) {
								}
								
								readBytes = FilesUtil.readStreamToFillBuffer(streamFromServer, readBuffer);
						    }
						    
						    failed = false;//*** SUCCESS
				
						} catch (Exception e) {
							failed = true;
							partZipFile.delete();
						} finally {
							// The streams may still be null if the failure came early; close
							// errors are ignored.
							try {
								partOut.close();
							} catch (Exception e) {}
							try {
								streamFromServer.close();
							} catch (Exception e) {}
							partOut = null;
							streamFromServer = null;
						}
					} catch (Exception e) {
						partZipFile.delete();
					}
					// Stops at the first URL that downloads completely.
					if (failed == false) break;
				}
						
				// Every URL failed: the task is queued again while trials remain, otherwise the
				// failure is reported to tracking.
				if (failed) {
					//*** are we running out of tasks to try ??? ************
					if (--trialsLeft > 0) {
						putTask(this);
					} else {
						App.get().p4pTracking().trackPageByPageDownloadFail(pdfDir, requestedPageNo, "DOWNLOAD FAILED");
					}
					return false;
				}

				//*** Unpacking PDF over fetched part zip file
			    Vector<String> zipFilesNames  = new Vector<String>(5);
			    boolean zipOpened = false;
				try {
				      ZipFile zipFile = new ZipFile(partZipFile);
				      Enumeration<? extends ZipEntry> entries = zipFile.entries();
				      zipOpened = true;
				      while(entries.hasMoreElements()) {
				        ZipEntry entry = entries.nextElement();
				        if (entry.isDirectory()) {
				        } else {
				        	if (entry.getName().endsWith(".zip")) {
				        		zipFilesNames.add(entry.getName());
				        	}
				        	entry.getSize();
				        }		        
				      }
				      //unpack files
				      Enumeration<? extends ZipEntry> zipEnum = zipFile.entries();
				      while (zipEnum.hasMoreElements()) {
				    	  ZipEntry entry = zipEnum.nextElement();
				    	  if (entry.isDirectory()) continue;
				    	  File entryDestination = new File(pdfDir,  entry.getName());
				    	  if (!entryDestination.getCanonicalPath().startsWith(pdfDir.getCanonicalPath() + File.separator) ) throw new SecurityException("zt");
				    	  File destParent = entryDestination.getParentFile();
				    	  if (!destParent.exists()) destParent.mkdirs();
				    	  FileOutputStream out = new FileOutputStream(entryDestination);
				    	  InputStream in = zipFile.getInputStream(entry);
				    	  int readBytes = in.read(readBuffer);
				    	  while (readBytes>0) {
				    		  out.write(readBuffer, 0, readBytes);
				    		  readBytes = in.read(readBuffer);
				    	  }				    	  
				    	  out.close();
				      }
				      zipFile.close();
				      // With no inner archives, the page's own verification decides the result.
				      if (zipFilesNames.isEmpty()) {
					      partZipFile.delete();
					      return pagesMap.getPage(requestedPageNo).verifyAndPreparePage();
				      }
				      //check if other files we downloaded
				      Vector<ZipFile> zipFilesList = new Vector<ZipFile>(5);
				      for (String zipName : zipFilesNames) {
				    	  File zipFl = new File(pdfDir, zipName);
				    	  ZipFile zf = new ZipFile(zipFl);
					      zipFilesList.add(zf);
				    	  zipEnum = zf.entries();
				    	  while (zipEnum.hasMoreElements()) {
				    		  ZipEntry entry = zipEnum.nextElement();
					    	  if (entry.isDirectory()) continue;					    	  
					    	  entry.getSize();
				    	  }
				      }				     
				      for (ZipFile zf : zipFilesList) {
				    	  zipEnum = zf.entries();
				    	  while (zipEnum.hasMoreElements()) {
				    		  ZipEntry entry = zipEnum.nextElement();
					    	  if (entry.isDirectory()) continue;					    	  
					    	  
					    	  File entryDestination = new File(pdfDir,  entry.getName());
					    	  if (!entryDestination.getCanonicalPath().startsWith(pdfDir.getCanonicalPath() + File.separator) ) throw new SecurityException("zt");
					    	  File destParent = entryDestination.getParentFile();
					    	  if (!destParent.exists()) destParent.mkdirs();
					    	  FileOutputStream out = new FileOutputStream(entryDestination);
					    	  InputStream in = zf.getInputStream(entry);
					    	  int readBytes = in.read(readBuffer);
					    	  while (readBytes>0) {
					    		  out.write(readBuffer, 0, readBytes);
					    		  readBytes = in.read(readBuffer);
					    	  }				    	  
					    	  out.close();
					    	  String entryName = entryDestination.getName();
					    	  if (entryName.endsWith(".zip")) {
					    		  // nested zip archives are unpacked into a directory named after the archive
					    		  File specialZipDir = new File(pdfDir, entryName.replace('.', '_'));
					    		  FilesUtil.zipFileUnpack(entryDestination, specialZipDir, true);
					    	  }
				    	  }
				    	  zf.close();
				      }
				      //DELETE ALL ZIP FILES AFTER UNPACKING
				      for (String zipName : zipFilesNames) {
				    	  new File(pdfDir, zipName).delete();
				      }
				} catch(Throwable t) {
					partZipFile.delete();
					if (--trialsLeft > 0) {
						putTask(this);
						return false;
					}
					App.get().p4pTracking().trackPageByPageDownloadFail(pdfDir, requestedPageNo, zipOpened ? "UNZIP FILE" : "OPEN ZIP FILE");
					return false;
			    }
				// The part is removed after a successful unpack, and the page's verification
				// decides the result.
				partZipFile.delete();
				//**** VERY CHECK IF DOWNLOADED IT IS  ****//
				return pagesMap.getPage(requestedPageNo).verifyAndPreparePage();
			}	catch (Throwable t) {
				return false;
			}
		}
	}
	
	//Public APIs
	public static File getPartZipFile(File pdfDir, int pageNo) {
		return new File(pdfDir, pageNo + ".zip");
	}

	/**
	 * Names the page's temporary PDF file "<pageNo>.tmppdf" in pdfDir.
	 */
	public static File getTmpPartPdfFile(File pdfDir, int pageNo) {
		return new File(pdfDir, pageNo + ".tmppdf");
	}

	//Internal API	
	public synchronized void cancelAllTasks() {
		List<PageTask> tempTasks = new ArrayList<PdfPPDService.PageTask>(mTasks);
		for (PageTask task : tempTasks) {
			mTasks.remove(task);
		}
		if (mTasks.isEmpty()) {
			mWorkerThread = null;
			mLastOpenedPdfDir = null;
			stopSelf();
		}
	}
	
	//for cancel 
	public synchronized void cancelTasks(File pdfDir) {
		if (pdfDir==null) return;
		List<PageTask> tempTasks = new ArrayList<PageTask>(mTasks);
		for (PageTask task : tempTasks) {
			if (task.getPdfDir()!=null && pdfDir.equals(task.getPdfDir())) {
				mTasks.remove(task);
			}
		}
		if (mTasks.isEmpty()) {
			mWorkerThread = null;
			mLastOpenedPdfDir = null;
			stopSelf();
		}
	}
	
	/**
	 * Returns the first queued task of the directory, of either kind; specific-page requests copy
	 * its URLs and pages map.
	 */
	private synchronized PageTask getParentTask(File pdfDir) {
		if (pdfDir==null) return null;
		for (PageTask t : mTasks) {
			if (t.getPdfDir()!=null && t.getPdfDir().equals(pdfDir)) return t;
		}
		return null;
	}
	
	//for starting download (requestVerifyAndDownloadPagePdfs())
	public synchronized void putTask(PageTask task) {	
		if (!mTasks.contains(task)) mTasks.add(task);
		
		if (mWorkerThread == null && !mTasks.isEmpty()) {
			mWorkerThread = new WorkerThread();
		}
	}
	//for FETCHING PAGE (by workerThread)
	public synchronized PageTask getNextTask() {
		if (mTasks.isEmpty()) {
			mWorkerThread = null;
			mLastOpenedPdfDir = null;
			stopSelf();
			return null;
		}
		if (mTasks.size() > 1) Collections.sort(mTasks);

		PageTask currentTask = mTasks.remove(0);
		return currentTask;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int startMode = START_NOT_STICKY;
		try {
			String pdfDirPath = intent.getStringExtra(PPD_PDF_DIR_PATH_EXTRA);
			if (pdfDirPath.equals(CANCEL_ALL)) {
				cancelAllTasks();
				return startMode;
			}
			
			File pdfDir = new File(pdfDirPath);
			
			boolean isOpened = intent.getBooleanExtra(PPD_FLAG_IS_OPENED_EXTRA, false);
			if (isOpened) {
				mLastOpenedPdfDir = pdfDir;
			}
			
			//We got other tasks
			int[] currentPages = intent.getIntArrayExtra(PPD_CURRENT_PAGES_EXTRA);
			
			boolean cancelRequested = intent.getBooleanExtra(PPD_FLAG_CANCEL_EXTRA, false);
			if (cancelRequested) {
				cancelTasks(pdfDir);
			} else if (currentPages!=null) {
				//request download of specified pages
				PageTask t = getParentTask(pdfDir);
				if (t==null) {
					t = new PageTask(pdfDir, intent.getStringExtra(PPD_URL_TEMPLATE_EXTRA), intent.getStringExtra(PPD_AKAMAI_URL_TEMPLATE_EXTRA), intent.getBooleanExtra(PPD_URL_SECURE_DOWNLOAD, false));
				}
				// The counter moves only for accepted pages, so pages {5, -1, 9} get the orders
				// -10000 and -9999.
				int order = 0;
				for (int i=0; i<currentPages.length; i++) {
					int pageNo = currentPages[i];
					if (pageNo<=-1) continue;
					putTask(new PageTask(t, pageNo, PPD_CURRENT_PAGE_ORDER + order));
					order++;
				}
				// request only specific pages
			} else {
				// download pdf part zips
				PageTask t = new PageTask(pdfDir,
										  intent.getStringExtra(PPD_URL_TEMPLATE_EXTRA),
										  intent.getStringExtra(PPD_AKAMAI_URL_TEMPLATE_EXTRA),
										  intent.getBooleanExtra(PPD_URL_SECURE_DOWNLOAD, false));
				putTask(t);
			}
			requestWakeLock();		
			
			return START_STICKY;
		} catch (Throwable t) {
			return startMode;
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseWakeLock();	
	}
	
	/**
	 * pageNo arrives zero-based; broadcasts from scheduling tasks carry no page, so the receiver
	 * passes -2.
	 */
	public interface PPDListener {
		void ppdPagePdfReady(int pageCount, int pageNo, boolean[] availablePages);
	}
	
	public static class PPDBroadcastReceiver extends BroadcastReceiver {
		/**
		 * A weak reference, so registering the receiver does not keep the listener alive.
		 */
		WeakReference<PPDListener> listenerRef;
		
		public PPDBroadcastReceiver(PPDListener listener) {
			if (listener!=null) {
				listenerRef = new WeakReference<PdfPPDService.PPDListener>(listener);
			}
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			int pageCount = intent.getIntExtra(PPD_PAGE_COUNT_EXTRA, -1);
			int pageNo = intent.getIntExtra(PPD_PAGE_AVAILABLE_EXTRA, -1) - 1;
			boolean[] availablePages = intent.getBooleanArrayExtra(PPD_AVAILABLE_PAGES_EXTRA);
			if (listenerRef!=null && listenerRef.get()!=null) {
				try {
					listenerRef.get().ppdPagePdfReady(pageCount, pageNo, availablePages);
				} catch (Throwable t) {
					try {
						context.unregisterReceiver(this);
					} catch (Throwable tt) {
					}
				}
			} else {
				try {
					context.unregisterReceiver(this);
				} catch (Throwable tt) {
				}
			}
		}
	}
	
	/**
	 * Completion hook for a zip download: once its zip dir reports READY, it starts a full
	 * verify-and-download scan with the stored settings. Note that the constructor takes the
	 * alternate template before the main one.
	 */
	public static class PPDPartsDownload implements ZipDownloadCompletedListener {
		private File mPdfDir;
		private String mPPDUrlTemplate;
		private String mPPDAkamaiUrlTemplate; 
		private boolean mSecureDownload; 
		private boolean mIsOpened;
		
		public PPDPartsDownload(File pdfDir, String ppdAkamaiUrlTemplate,
				String ppdUrlTemplate, boolean secureDownload, boolean isOpened) {
			mPdfDir = pdfDir;
			mPPDUrlTemplate = ppdUrlTemplate;
			mPPDAkamaiUrlTemplate = ppdAkamaiUrlTemplate;
			mIsOpened = isOpened;
			mSecureDownload = secureDownload;
		}
		
		@Override
		public void onZipDownloadCompleted(ZipDownload zipDownload) {
			if (zipDownload.getZipDir().getStatus() == ZipDir.READY) {
				//Looking for missing assets if any....
				requestVerifyAndDownloadPagePdfs(App.get(), 
						mPdfDir, 
						mPPDAkamaiUrlTemplate,
						mPPDUrlTemplate, 
						mSecureDownload,
						mIsOpened);
			}
		}
	}
	
	/**
	 * Errors are ignored, including when no lock was ever created.
	 */
	protected void releaseWakeLock() {
		try {
			mWakeLock.release();
		} catch (Throwable t) {
		}	
	}

	/**
	 * The lock is not reference counted, so one release frees it, and it times out by itself after
	 * 30 × 60 × 1000 = 1,800,000 ms.
	 */
	protected void requestWakeLock() {
		try { 
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
			mWakeLock.setReferenceCounted(false);
			mWakeLock.acquire(30 * 60 * 1000L); //30 min limit
		} catch (Throwable t) {
		}	
	}
}
