/*
 * Checks that the PDF reader's activities and service are declared in the right processes, then
 * builds and launches intents that open a PDF file in the reader. Initializer uses PackageManager
 * to confirm that the reader activity, and any article view, HTML5 or index activity, runs in the
 * "<package>.pdfreader" process. When C.USES_PAGE_BY_PAGE_PDF is set, it also confirms that
 * PdfPPDService runs in the package's own process. init() copies the validated classes and
 * text-search flags into a static singleton, which both opener methods require before they build
 * an Opener. An Opener wraps an Intent that its setters extend before open or openForResult starts
 * it. Last-read page indices are kept in multi-process shared preferences keyed by PDF id.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.util.SparseArray;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.model.PdfDocument;

import java.io.File;

/**
 * Initialize like this:
 * 
 * 1. In the AndroidManifest:
 *    The PdfReaderActivity (and the article view, HTML5 and index activities, if set)
 *    must run in the process "[package name].pdfreader".
 *    For page by page mode, com.obnomex.pdf.PdfPPDService must run in the process named like the package.
 * 
 * 2. Initialize the PDF reader:
 *       new PdfReader.Initializer(context, PdfReaderActivitySubclass.class).init();
 * 
 * 3. To open: PdfReader.opener(context, pdfFile).setPdfDocument(pdfDocument).open();
 *             PdfReader.opener(context, pdfFilePath).setPdfDocument(pdfDocument).open();
 */
public class PdfReader {
	public static final String TAG = "PdfReader";
	public static final int MAX_MEM_PER_PPD_NATIVE_PDF_MB = 16;
	
	/**
	 * Unlike the page-by-page limit above, this is not final, so it can be reassigned at runtime.
	 */
	public static int MAX_MEM_PER_NATIVE_PDF_MB = 64;
	public static final int MAX_MEM_PER_NATIVE_SELECTED_PAGE_CACHE_MB = 64;
	/**
	 * To avoid running out of memory where there are way less tiles allowed in memory
	 * for an uncached large page (due to bitmap size limitation)
	 */
	public static final int MAX_LARGE_TILE_DOUBLE_PAGE_MEM_MB = 128;
	/**
	 * Not final, like the fragment width below, so both can be changed at runtime.
	 */
	public static int MAX_LARGE_TILE_SINGLE_PAGE_MEM_MB = 64;
	public static int MAX_LARGE_TILE_FRAGMENT_WIDTH = 512;

	public static final int PPD_CORE_MAX_SINGLE_PDFS_LOADED = 4;
	
	public static final float SCROLL_FILTER_MDPI_PX = 10;
	public static final long DBG_SIM_SLOW_PDF_RENDER_TIME_MILLIS = 0;

	public static final boolean DBG = false;
	private static final String PDFREADER_ACTIVITY_PROCESSNAME_SUFFIX = ".pdfreader";
	/**
	 * Holds the same value as the reader suffix, so rich media activities share the reader's
	 * process name; the Initializer checks use only the reader constant.
	 */
	private static final String PDFREADER_RICHMEDIA_ACTIVITY_PROCESSNAME_SUFFIX = ".pdfreader";
	private static final String LAST_READ_PAGE_PREFS = "pdfReaderLastReadPagePrefs";
	
	public static final String EXTRA_CUSTOM_AV_TEMPLATE_PATH = "pdfAVCustomTemplatePath";

	
	public static final int LAST_READ_PAGE = -1;
	/**
	 * Returns null until Initializer.init() has run at least once in this process.
	 */
	public static PdfReader get() {
		return singleton;
	}
	
	public static File getArticleViewHtmlTemplateDir(){
		// Resolved on first call and cached in a static field; App.get() must already be usable.
		// new File only builds a path and does not create the directory on disk.
		if(mArticleViewHtmlTemplateDir == null)
				mArticleViewHtmlTemplateDir = new File(App.get().getBaseStorageDir(), "avHtmlTemplate");
		return mArticleViewHtmlTemplateDir;
	}
	
	private static SparseArray<File> mArticleViewHtmlTemplateDirsPerGroup = new SparseArray<File>();
	private static File mArticleViewHtmlTemplateDir;
	
	/**
	 * Each group id gets its own path, built once and then cached in the SparseArray; for example,
	 * group 7 maps to "avHtmlTemplate-7" under the base storage dir.
	 */
	public static File getArticleViewHtmlTemplateDir(int groupID){
		File tmp = mArticleViewHtmlTemplateDirsPerGroup.get(groupID);
		if(tmp==null){
			tmp = new File(App.get().getBaseStorageDir(), "avHtmlTemplate-"+groupID);
			mArticleViewHtmlTemplateDirsPerGroup.put(groupID, tmp);
		}
		return tmp;
	}
	
	public static Opener opener(Context context, File file) {
		// Fails fast rather than building an intent with no target class.
		if (singleton == null) throw new IllegalStateException("PdfReader not initialized!");
		return new Opener(singleton, context, file);
	}

	public Class<? extends PdfArticleViewActivity> getArticleViewActivityClass() {
		return mArticleViewActivityClass;
	}
	
	public Class<? extends PdfHTML5Activity> getHTML5ActivityClass() {
		return mHTML5ActivityClass;
	}
	
	public int getLastReadPageIdx(int pdfId, int defaultPageIdx) {
		final Context context = App.get();	
		// The key is the decimal form of pdfId, so pdfId 42 is stored under "42".
		// MODE_MULTI_PROCESS lets the reader process and the main process see each other's writes.
		return context.getSharedPreferences(PdfReader.LAST_READ_PAGE_PREFS,
				Context.MODE_MULTI_PROCESS).getInt(Integer.toString(pdfId), defaultPageIdx);
	}
	
	public Class<? extends PdfIndexActivity> getPdfIndexActivityClass() {
		return mPdfIndexActivityClass;
	}
	
	
	public void setLastReadPageIdx(int pdfId, int lastReadPageIdx) {
		// When the flag is off nothing is stored here, so getLastReadPageIdx returns the caller's
		// default for any id written only through this path.
		if (C.USES_LOCAL_LAST_READ_PAGE) {
			final Context context = App.get();
			context.getSharedPreferences(PdfReader.LAST_READ_PAGE_PREFS,
					Context.MODE_MULTI_PROCESS).edit().putInt(Integer.toString(pdfId), lastReadPageIdx).commit();
		}
	}
	
	/**
	 * 
	 * @return a Builder to complete intent creation and open it thereafter
	 */
	public static Opener opener(Context context, String pdfPath) {
		if (singleton == null) throw new IllegalStateException("PdfReader not initialized!");
		return new Opener(singleton, context, pdfPath);
	}
	
	public static class Opener {
		PdfDocument pdfDocument;
		Intent intent;
		Context context;
		
		protected Opener(PdfReader pdfReaderInstance, Context context, String pdfPath) {
			// Delegates to the File constructor, so a path string and a File produce the same
			// intent.
			this(pdfReaderInstance, context, new File(pdfPath));
		}
		
		/**
		 *
		 * @param context where opening happens
		 * @param pdfFile path to PDF file being opened
		 */
		protected Opener(PdfReader pdfReaderInstance, Context context, File pdfFile) {
			this.context = context;
			// The target class is read from the singleton at construction, so a later init() does
			// not change Openers that already exist.
			intent = new Intent(context, pdfReaderInstance.mPdfReaderActivityClass);
			intent.putExtra("PDF_FILE_PATH", pdfFile.getAbsolutePath());
			// These start from the Initializer's text-search options; setTextSearchFlags can
			// override them for a single open.
			intent.putExtra("SERVER_TEXT_SEARCH_ENABLED", pdfReaderInstance.mServerTextSearchEnabled);
			intent.putExtra("LOCAL_TEXT_SEARCH_ENABLED", pdfReaderInstance.mLocalTextSearchEnabled);
			intent.putExtra("COMPANY_ID", C.get.COMPANY_ID);
		}
		
		/**
		 * 
		 * @return the intent corresponding to this object's internal state
		 */
		public Intent getIntent() {
			return intent;
		}
		
		/**
		 * Any Throwable from startActivity, such as a missing activity, is swallowed and reported
		 * as false.
		 */
		public boolean open() {
			try {
				context.startActivity(intent);
				return true;
			} catch (Throwable throwable) {
				return false;
			}
		}
		
		public boolean openForResult(Activity fromActivity, int requestCode, Bundle extras) {
			try {
				// The extras are merged into the shared intent and overwrite same-named keys set
				// by the setters; they stay on the intent for later calls on this Opener.
				intent.putExtras(extras);
				fromActivity.startActivityForResult(intent, requestCode);
				return true;
			} catch (Throwable throwable) {
				return false;
			}
		}
		
		public Opener setPdfBookmarksPreffix(String pdfBookmarksPreffix) {
			if (pdfBookmarksPreffix == null)
				intent.removeExtra("PDF_BOOKMARKS_PREFFIX");
			intent.putExtra("PDF_BOOKMARKS_PREFFIX", pdfBookmarksPreffix);
			return this;
		}
		
		public Opener setPdfDocument(PdfDocument pdfDocument) {
			this.pdfDocument = pdfDocument;
			return this;
		}
		
		public Opener setPdfHasMedia(boolean pdfHasMedia) {
			intent.putExtra("PDF_HAS_MEDIA", pdfHasMedia);
			return this;
		}
		
		public Opener setPdfLandscape50Zoom(boolean landscape50Zoom) {
			intent.putExtra("pdfLandscape50zoom", landscape50Zoom);
			return this;
		}
	
		public Opener setPdfPortrait50Zoom(boolean portrait50Zoom) {
			intent.putExtra("pdfPortrait50zoom", portrait50Zoom);
			return this;
		}
		
		public Opener setPdfPreviewModeFullPdf() {
			// Uses the same key as setPdfPreviewModeMaxPages, so setPdfPreviewModeMaxPages(0) is
			// the same as this call.
			intent.putExtra("PDF_PREVIEW_MAX_PAGES", 0);
			return this;
		}
		
		public Opener setPdfPreviewModeMaxPages(int maxLogicalPages) {
			intent.putExtra("PDF_PREVIEW_MAX_PAGES", maxLogicalPages);
			return this;
		}
		
		public Opener setPdfSendPageByEmail(boolean sendPageByEmail) {
			intent.putExtra("PDF_SEND_PAGE_BY_EMAIL", sendPageByEmail);
			return this;
		}
		
		public Opener setPdfStartLogicalPageIdx(int startLogicalPageIdx) {
			intent.putExtra("PDF_START_LOGICAL_PAGE_IDX", startLogicalPageIdx);
			return this;
		}
		
		public Opener setPdfStartRawPageIdx(int startRawPageIdx) {
			intent.putExtra("PDF_START_RAW_PAGE_IDX", startRawPageIdx);
			return this;
		}
		
		public Opener setPdfTitle(String pdfTitle) {
			intent.putExtra("PDF_TITLE", pdfTitle);
			return this;
		}
		
		public Opener setTextSearchFlags(boolean useLocalTextSearch, boolean useServerTextSearch){
			intent.putExtra("SERVER_TEXT_SEARCH_ENABLED", useServerTextSearch);
			intent.putExtra("LOCAL_TEXT_SEARCH_ENABLED", useLocalTextSearch);
			return this;
		}
		
		/**
		 * Same as the overload above, but without merging any extra Bundle.
		 */
		public boolean openForResult(Activity fromActivity, int requestCode) {
			try {
				fromActivity.startActivityForResult(intent, requestCode);
				return true;
			} catch (Throwable throwable) {
				return false;
			}
		}
	}
	
	/**
	 * Collects and validates the activity classes and options; nothing becomes visible to
	 * PdfReader until init() copies them into the singleton.
	 */
	public static class Initializer {
		protected Context mAppContext;
		protected Class<? extends PdfReaderActivity> mPdfReaderActivityClass = null;
		protected Class<? extends PdfArticleViewActivity> mArticleViewActivityClass = null;
		protected Class<? extends PdfIndexActivity> mPdfIndexActivity = null;
		protected Class<? extends PdfHTML5Activity> mHTML5ActivityClass = null;
		protected String mPackageName;
		protected boolean mServerTextSearchEnabled = true;
		protected boolean mLocalTextSearchEnabled = true;

		public Initializer(Context appContext, Class<? extends PdfReaderActivity> pdfReaderActivityClass) {
			// Keeps the application context rather than the caller's, so holding it does not pin
			// an Activity.
			mAppContext = appContext.getApplicationContext(); 
			if (pdfReaderActivityClass == null)
				throw new IllegalArgumentException("NULL PdfReaderActivity");
			mPackageName = mAppContext.getPackageName();
			ComponentName cn = new ComponentName(mAppContext, pdfReaderActivityClass);
			// A wrong process name throws inside the try, so the catch rewraps it. For package
			// com.example, the expected process is "com.example.pdfreader", and a mismatch shows
			// up as the ERRMSG of the manifest error.
			try {
				ActivityInfo ai = mAppContext.getPackageManager().getActivityInfo(cn, PackageManager.GET_META_DATA);
				final String correctProcessName = mPackageName+PDFREADER_ACTIVITY_PROCESSNAME_SUFFIX;
				if (!ai.processName.equals(correctProcessName)) {
					throw new IllegalArgumentException("processName IS:"+ai.processName+" SHOULD BE: "+correctProcessName);
				}
			} catch (Throwable throwable) {
				// Catches NameNotFoundException for an undeclared activity as well as the
				// process-name mismatch above.
				throw new IllegalArgumentException("PdfReaderActivity (or it's subclass) not properly defined in Manifest!\nERRMSG: "+throwable.getMessage());
			}
			mPdfReaderActivityClass = pdfReaderActivityClass;
			// The page-by-page service must run in the main process, named exactly like the
			// package, not in the reader process.
			if (C.USES_PAGE_BY_PAGE_PDF) {
				cn = new ComponentName(mAppContext, PdfPPDService.class);
				try {
					ServiceInfo si = mAppContext.getPackageManager().getServiceInfo(cn, PackageManager.GET_META_DATA);
					if (!si.processName.equals(mPackageName)) {
						throw new IllegalArgumentException("processName IS:"+si.processName+" SHOULD BE: "+mPackageName);
					}
				} catch (Throwable throwable) {
					throw new IllegalArgumentException("PdfPPDService not properly defined in Manifest!\nERRMSG: "+throwable.getMessage());
				}
			}
		}

		/**
		 * Initializes the PdfReader and sets it as an application wide singleton instance
		 */
		public void init() {
			// Replaces any earlier singleton. Setters must be called before this, because later
			// changes to the Initializer are not copied over.
			singleton = new PdfReader();
			singleton.mPdfReaderActivityClass = mPdfReaderActivityClass;
			singleton.mArticleViewActivityClass = mArticleViewActivityClass;
			singleton.mHTML5ActivityClass = mHTML5ActivityClass;
			singleton.mPdfIndexActivityClass = mPdfIndexActivity;
			singleton.mServerTextSearchEnabled = mServerTextSearchEnabled;
			singleton.mLocalTextSearchEnabled = mLocalTextSearchEnabled;
		}
		
		public Initializer setHtml5ActivityClass(Class<? extends PdfHTML5Activity> html5ActivityClass) {
			if (html5ActivityClass == null)
				throw new IllegalArgumentException("NULL PdfHTML5Activity");
			// Runs the same manifest and process check as the constructor, so a misdeclared HTML5
			// activity fails here rather than when it is launched.
			mPackageName = mAppContext.getPackageName();
			ComponentName cn = new ComponentName(mAppContext, html5ActivityClass);
			try {
				ActivityInfo ai = mAppContext.getPackageManager().getActivityInfo(cn, PackageManager.GET_META_DATA);
				final String correctProcessName = mPackageName+PDFREADER_ACTIVITY_PROCESSNAME_SUFFIX;
				if (!ai.processName.equals(correctProcessName)) {
					throw new IllegalArgumentException("processName IS:"+ai.processName+" SHOULD BE: "+correctProcessName);
				}
			} catch (Throwable throwable) {
				throw new IllegalArgumentException("PdfArticleViewActivity (or it's subclass) not properly defined in Manifest!\nERRMSG: "+throwable.getMessage());
			}
			mHTML5ActivityClass = html5ActivityClass;
			return this;
		}

		public Initializer setPdfArticleViewActivityClass(Class<? extends PdfArticleViewActivity> articleViewActivityClass) {
			if (articleViewActivityClass == null)
				throw new IllegalArgumentException("NULL PdfArticleViewActivity");
			mPackageName = mAppContext.getPackageName();
			// The article view activity must share the reader process, like the main reader
			// activity.
			ComponentName cn = new ComponentName(mAppContext, articleViewActivityClass);
			try {
				ActivityInfo ai = mAppContext.getPackageManager().getActivityInfo(cn, PackageManager.GET_META_DATA);
				final String correctProcessName = mPackageName+PDFREADER_ACTIVITY_PROCESSNAME_SUFFIX;
				if (!ai.processName.equals(correctProcessName)) {
					throw new IllegalArgumentException("processName IS:"+ai.processName+" SHOULD BE: "+correctProcessName);
				}
			} catch (Throwable throwable) {
				throw new IllegalArgumentException("PdfArticleViewActivity (or it's subclass) not properly defined in Manifest!\nERRMSG: "+throwable.getMessage());
			}
			mArticleViewActivityClass = articleViewActivityClass;
			return this;
		}

		public Initializer setPdfIndexActivityClass(
				Class<? extends PdfIndexActivity> pdfIndexActivity) {
			if (pdfIndexActivity == null)
				throw new IllegalArgumentException("NULL PdfIndexActivity");
			mPackageName = mAppContext.getPackageName();
			// The index activity is checked against the same "<package>.pdfreader" process name.
			ComponentName cn = new ComponentName(mAppContext, pdfIndexActivity);
			try {
				ActivityInfo ai = mAppContext.getPackageManager().getActivityInfo(cn, PackageManager.GET_META_DATA);
				final String correctProcessName = mPackageName+PDFREADER_ACTIVITY_PROCESSNAME_SUFFIX;
				if (!ai.processName.equals(correctProcessName)) {
					throw new IllegalArgumentException("processName IS:"+ai.processName+" SHOULD BE: "+correctProcessName);
				}
			} catch (Throwable throwable) {
				throw new IllegalArgumentException("PdfIndexActivity (or it's subclass) not properly defined in Manifest!\nERRMSG: "+throwable.getMessage());
			}
			mPdfIndexActivity = pdfIndexActivity;
			return this;
		}
		
		/**
		 * Both options default to true, so calling this is only needed to turn one of them off.
		 */
		public Initializer setTextSearchOptions(boolean localTextSearchEnabled, boolean serverTextSearchEnabled){
			mLocalTextSearchEnabled = localTextSearchEnabled;
			mServerTextSearchEnabled = serverTextSearchEnabled;
			return this;
		}
	}
	
	public static boolean deleteOldReaderCache(final File pdfFile){
		// Lists the directory that holds the PDF, not the PDF itself.
		final File[] pdfFileDirFiles = pdfFile.getParentFile().listFiles();
		File mupdfCacheTmp = null;
		// Stops at the first name ending in ".thumbs" in listing order; any further matches are
		// left alone.
		for(final File pfdd : pdfFileDirFiles){
			if(pfdd.getName().endsWith(".thumbs")){
				mupdfCacheTmp = pfdd;
				break;
			}
		}
		// Returns false when nothing matched or when delete() fails; for a directory, delete()
		// fails while it is not empty.
		if(mupdfCacheTmp != null)
			return mupdfCacheTmp.delete();
		return false;
	}
	
	/**
	 * Set only by Initializer.init(); until then get() returns null and both opener methods throw.
	 */
	protected static PdfReader singleton;
	
	protected Class<? extends PdfIndexActivity> mPdfIndexActivityClass;
	protected Class<? extends PdfHTML5Activity> mHTML5ActivityClass;
	protected Class<? extends PdfArticleViewActivity> mArticleViewActivityClass;
	/**
	 * Both search flags default to true, which matches the Initializer defaults.
	 */
	protected boolean mServerTextSearchEnabled = true;
	protected boolean mLocalTextSearchEnabled = true;
	protected Class<? extends PdfReaderActivity> mPdfReaderActivityClass;
}
