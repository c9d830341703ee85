/*
 * Abstract Android activity that shows one issue's HTML pages in a ViewPager, with the issue
 * resolved from the app's places state or archive. onCreate reads the issue from intent extras and
 * finishes if no PdfDocument is found. A subclass-supplied HtmlInterface is then loaded on a
 * background AsyncTask, whose result attaches the main adapter at page 0. Adapters stack:
 * pushPagerAdapter saves the current adapter and page, and popPagerAdapter or back restores them.
 * In PPD mode a broadcast receiver lives between onStart and onStop, page downloads are requested
 * on page selection, and readiness reports go to the current adapter. jumpToDocument swaps in
 * another issue and rebuilds layout, history and loader.
 */
package com.obnomex.html;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.compat.P4PPdfReaderBaseActivityBase;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.uilib.P4PPopupRatingManager;

import java.io.File;
import java.util.Date;
import java.util.Stack;

/**
 * Subclasses must implement initHtmlInterface and may override setupLayoutOnCreate,
 * overlayHandleBackPressed, onHtmlLoadingDone and the two preview-dialog callbacks to change
 * layout, back handling and post-load behaviour.
 */
public abstract class HtmlReaderActivity extends P4PPdfReaderBaseActivityBase implements ViewPager.OnPageChangeListener, PdfPPDService.PPDListener {

	public static final boolean DBG = false;
	public static final String DBG_TAG = "HtmlReaderActivity";

	/**
	 * If either template is non-null, isPPDMode is true; both come from the "ppd..." intent extras
	 * in onCreate or are replaced by jumpToDocument.
	 */
	protected String mPPDZipUrlTemplate = null;
	protected String mPPDAkamaiZipUrlTemplate = null;
	protected boolean mSecureDownload = false;

	public static final String EXTRA_HTML_TITLE = "HTML_TITLE";
	public static final String EXTRA_HTML_GROUP_ID = "HTML_GROUP_ID";
	public static final String EXTRA_HTML_RELEASE_DATE = "HTML_RELEASE_DATE";
	public static final String EXTRA_HTML_ISSUE_ID = "HTML_ISSUE_ID";
	public static final String EXTRA_HTML_INDEX_FILE_PATH = "HTML_INDEX_FILE_PATH";
	public static final String EXTRA_HTML_PREVIEW_MAX_PAGES = "HTML_PREVIEW_MAX_PAGES";
	public static final String EXTRA_BOOKMARKS_PREFFIX = "HTML_BOOKMARKS_PREFFIX";
	public static final String EXTRA_CLOUD_BOOKMARK_JSON = "HTML_CLOUD_BOOKMARK_JSON";

	public static final String EXTRA_HTML_START_PAGE_IDX = "HTML_START_PAGE_IDX";

	/**
	 * Any value of 0 or more counts as preview mode in isHtmlPreviewMode, so
	 * PREVIEW_MODE_ALL_PAGES (0) is a preview setting too.
	 */
	public static final int NOT_IN_PREVIEW_MODE = -1;
	public static final int PREVIEW_MODE_ALL_PAGES = 0;

	protected HtmlPagerAdapter mAdapter;
	protected HtmlInterface mHtmlInterface;
	protected ViewPager mPager;

	private InputMethodManager mInputMethodManager;
	protected String mHtmlTitle;
	protected File mHtmlRootDirFile;
	protected String mHtmlRootDirPath;
	protected Date mIssueReleaseDate;
	protected long mIssueReleaseDateMillis;
	protected int mIssueId;
	protected int mGroupId;
	/**
	 * Stays -1 unless the intent carries EXTRA_HTML_PREVIEW_MAX_PAGES, because that extra's
	 * default is this field's current value.
	 */
	private int mHtmlMaxPreviewPages = NOT_IN_PREVIEW_MODE;
	private AlertDialog mPreviewModeDialog = null;
	protected CloudBookmark mCloudBookmark;
	/**
	 * Holds the adapters displaced by pushPagerAdapter, newest on top; onDestroy and
	 * jumpToDocument call destroyCache on every entry.
	 */
	protected Stack<PagerStateHistory> mPagerHistory = new Stack<HtmlReaderActivity.PagerStateHistory>();
	protected PdfPPDService.PPDBroadcastReceiver mPPDBroadcastReceiver;
	/**
	 * Set only after trackIssueOpened returns without throwing, so each activity instance reports
	 * an opening at most once.
	 */
	protected boolean mOpeningIssueTracked = false;
	protected PdfDocument mDoc;
	protected PdfGroup mGroup;

	// -----------------------------------------------------------------------------------
	// Public methods
	// -----------------------------------------------------------------------------------
	@Override
	public void finish() {
		// Nulling the field after release means a second finish call does not release the same
		// interface again.
		if (mHtmlInterface != null) {
			mHtmlInterface.release();
			mHtmlInterface = null;
		}

		super.finish();
	}

	/**
	 * Runs on the UI thread from HtmlLoadingTask.onPostExecute. The two blocks have separate
	 * catch-alls, so a failure installing the adapter still lets the subclass hook and tracking
	 * run.
	 */
	protected void fireHtmlLoadingDone(boolean result) {
		{
			if (result) {
				try {
					setPagerAdapter(mHtmlInterface.getMainAdapter(), 0);
					// Called directly so the download request for the first page pair is made as
					// soon as the main adapter is in place.
					onPageSelected(0);

				} catch (Throwable ex) {
				}
			}
		}
		{
			try {
				this.onHtmlLoadingDone(result);
				// Runs whatever the loading result, so a failed load is still tracked as an
				// opening.
				trackOpeningIssue();
			} catch (Throwable ex) {
			}

		}

	}

	/**
	 * Returns null before any adapter is set; onPageSelected and ppdPagePdfReady check for that.
	 */
	public HtmlPagerAdapter getCurrentHtmlPagerAdapter() {
		return (HtmlPagerAdapter) mPager.getAdapter();
	}
	public int getGroupId() {
		return mGroupId;
	}

	public int getHtmlMaxPreviewPages() {
		return mHtmlMaxPreviewPages;
	}

	public String getHtmlTitle() {
		return mHtmlTitle;
	}

	public int getIssueId() {
		return mIssueId;
	}

	public Date getIssueReleaseDate() {
		return mIssueReleaseDate;
	}

	protected abstract HtmlInterface initHtmlInterface(PdfGroup group, PdfDocument doc, String rootDirPath);

	/**
	 * Built once and cached, so later calls return the same dialog. The negative button calls
	 * onPreviewDialogNoThanksOptionSelected and the positive one calls
	 * onPreviewDialogBuyOptionSelected.
	 */
	public AlertDialog getPreviewModeDialog() {
		if (mPreviewModeDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.htmlPreviewModePopupTitle);
			builder.setMessage(R.string.htmlPreviewModePopupMsg);
			builder.setNegativeButton(R.string.htmlPreviewModeNoThanksOpt, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					onPreviewDialogNoThanksOptionSelected();
				}
			});
			builder.setPositiveButton(R.string.htmlPreviewModeBuyOpt, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					onPreviewDialogBuyOptionSelected();
				}
			});
			mPreviewModeDialog = builder.create();

			// A touch outside the dialog does not dismiss it, so the user is steered to one of the
			// two buttons.
			mPreviewModeDialog.setCanceledOnTouchOutside(false);
		}

		return mPreviewModeDialog;
	}

	public void hideKeyboard(View underView) {
		mInputMethodManager.hideSoftInputFromWindow(underView.getApplicationWindowToken(), 0);
	}

	public boolean isHtmlPreviewMode() {
		return mHtmlMaxPreviewPages >= 0;
	}

	public boolean isPPDMode() {
		return mPPDZipUrlTemplate != null || mPPDAkamaiZipUrlTemplate != null;
	}

	/**
	 * Passes null for the second template, so only the normal template is set; the secure-download
	 * flag comes from the App.
	 */
	public boolean jumpToDocument(int groupId, int issueId, String rootDirPath, String zipUrlTemplate, String title) {
		return jumpToDocument(groupId, issueId, rootDirPath,null, zipUrlTemplate, App.get().isSecureDownload(), title);
	}

	public void layoutCloseReader(View v) {
		finish();
	}

	public void layoutOverlayBack(View v) {
		onBackPressed();
	}

	/**
	 * Default hook consumes nothing; subclasses return true when an overlay has handled the back
	 * press itself.
	 */
	public boolean overlayHandleBackPressed() {
		return false;
	}

	@Override
	public void onBackPressed() {
		// Order matters: an overlay gets the back press first, then the adapter history. The
		// activity finishes only when both decline.
		if (!overlayHandleBackPressed() && !popPagerAdapter()) {
			finish();
		}
	}

	// -----------------------------------------------------------------------------------
	// Overridden methods (onCreate, onDestroy, etc.)
	// -----------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mInputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		mHtmlTitle = getIntent().getStringExtra(EXTRA_HTML_TITLE);
		// A missing title becomes "" so getHtmlTitle never returns null after onCreate.
		if (mHtmlTitle == null) {
			mHtmlTitle = "";
		}

		mGroupId = getIntent().getIntExtra(EXTRA_HTML_GROUP_ID, -1);
		mIssueReleaseDateMillis = getIntent().getLongExtra(EXTRA_HTML_RELEASE_DATE, -1);
		mIssueId = getIntent().getIntExtra(EXTRA_HTML_ISSUE_ID, -1);
		mHtmlRootDirPath = getIntent().getStringExtra(EXTRA_HTML_INDEX_FILE_PATH);
		mHtmlRootDirFile = new File(mHtmlRootDirPath);
		mPPDZipUrlTemplate = getIntent().getStringExtra("ppdUrlTemplate");
		mPPDAkamaiZipUrlTemplate = getIntent().getStringExtra("ppdAkamaiUrlTemplate");
		mSecureDownload = getIntent().getBooleanExtra("ppdSecureDownload", false);
		// With the -1 default this is one millisecond before the epoch, a date getDocumentByDate
		// is then asked to match.
		mIssueReleaseDate = new Date(mIssueReleaseDateMillis);
		mHtmlMaxPreviewPages = getIntent().getIntExtra(EXTRA_HTML_PREVIEW_MAX_PAGES, mHtmlMaxPreviewPages);

		// The cloud bookmark is parsed only when C.USES_CLOUD_BOOKMARKS is set; otherwise
		// mCloudBookmark stays null.
		if (C.USES_CLOUD_BOOKMARKS) {
			String cloudBookmarkJSON = getIntent().getStringExtra(EXTRA_CLOUD_BOOKMARK_JSON);
			mCloudBookmark = CloudBookmarksManager.getFactory().createCloudBookmarkFromJSON(cloudBookmarkJSON);
		}

		// Lookup order: group by id, document by issue id within it, then by release date within
		// the group, and finally the archive by issue id.
		if (App.get() != null && App.get().getState() != null && App.get().getState().getPdfPlaces() != null) {
			mGroup = App.get().getState().getPdfPlaces().findGroupById(mGroupId);
			if (mGroup != null) {
				mDoc = mGroup.getDocumentById(mIssueId);
				if (mDoc == null) {
					mDoc = mGroup.getDocumentByDate(mIssueReleaseDate);
				}
			}
			if(mDoc==null && App.get().archive() != null) {
				mDoc = App.get().archive().getDocument(mIssueId);
			}
		}
		// No document means nothing to show, so the activity finishes before any layout is set.
		if (mDoc == null) {
			finish();
			return;
		}
		mPager = setupLayoutOnCreate();
		if (mPager == null) {
			finish();
			return;
		}
		{
			// Disabling save stops the framework from saving and restoring the pager state; the
			// loading task installs the adapter instead.
			mPager.setSaveEnabled(false);
			mPager.addOnPageChangeListener(this);
		}

		// The HtmlInterface must exist before the task starts, because doInBackground calls
		// performLoadingHtmlIssue on it.
		if (mHtmlInterface == null) {
			mHtmlInterface = initHtmlInterface(mGroup, mDoc, mHtmlRootDirPath);
			new HtmlLoadingTask().execute(new Void[] { null });
		}
	}
	@Override
	protected void onDestroy() {
		// Only adapters on the history stack get destroyCache here. The adapter showing at the
		// time is not on the stack, so it is not touched.
		super.onDestroy();

		if (mPagerHistory != null) {
			for (int i = 0; i < mPagerHistory.size(); i++) {
				try {
					// Each entry has its own catch, so one failing adapter does not stop the rest
					// from being cleared.
					mPagerHistory.get(i).adapter.destroyCache();
				} catch (Throwable ex) {
				}
			}
		}
	}

	@Override
	public void onPageSelected(int position) {
		HtmlPagerAdapter adapter = getCurrentHtmlPagerAdapter();
		if(adapter !=null) {
			// The position argument is ignored and the adapter's own page index is used. For
			// example, index 4 requests pages {4, 5}, the current and the next.
			int currPdf =adapter.getCurrPageIdx();
			PdfPPDService.requestDownloadCurrentPages(this, mHtmlRootDirFile, mPPDAkamaiZipUrlTemplate, mPPDZipUrlTemplate, mSecureDownload, new int[] {currPdf, currPdf+1});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (P4PPopupRatingManager.get() != null) {
			P4PPopupRatingManager.get().onApplicationPause(this);
		}
	}

	/**
	 * By default, choosing buy leaves the reader through the normal back handling; subclasses
	 * override this to start a purchase.
	 */
	protected void onPreviewDialogBuyOptionSelected() {
		onBackPressed();
	}

	protected void onPreviewDialogNoThanksOptionSelected() {

	}

	@Override
	protected void onResume() {
		super.onResume();

		if (P4PPopupRatingManager.get() != null) {
			P4PPopupRatingManager.get().onApplicationResume(this);
		}

	}

	@Override
	protected void onStart() {
		super.onStart();

		GlobalAppMonitor.componentStart(this);

		// The receiver registered here is unregistered in onStop. The final true is passed through
		// to requestVerifyAndDownloadPagePdfs.
		if(isPPDMode()) {
			mPPDBroadcastReceiver = PdfPPDService.registerPPDBroadcastReciever(HtmlReaderActivity.this, mHtmlRootDirFile, this);
			PdfPPDService.requestVerifyAndDownloadPagePdfs(this, mHtmlRootDirFile, mPPDAkamaiZipUrlTemplate, mPPDZipUrlTemplate, mSecureDownload,  true);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// componentStop pairs with componentStart in onStart.
		GlobalAppMonitor.componentStop(this);
		if(mPPDBroadcastReceiver!=null) {
			unregisterReceiver(mPPDBroadcastReceiver);
			mPPDBroadcastReceiver = null;
		}
	}

	public boolean popPagerAdapter() {
		// Passing -1 is always out of range, so the page saved when the adapter was pushed is
		// restored.
		return popPagerAdapter(NOT_IN_PREVIEW_MODE);
	}

	@Override
	public void ppdPagePdfReady(int pdfIndex, int pageIdx, boolean[] pageReadyFlags) {
		try {
			// Only the adapter showing now is told; adapters waiting in mPagerHistory get no
			// readiness update.
			HtmlPagerAdapter adapter = getCurrentHtmlPagerAdapter();
			if(adapter!=null) {
				adapter.ppdPagePdfReady(pdfIndex, pageIdx, pageReadyFlags);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

	}

	public void pushPagerAdapter(HtmlPagerAdapter adapter, int pageIndex) {
		// The snapshot is taken before detaching, so it records the outgoing adapter and its
		// current item.
		PagerStateHistory state = new PagerStateHistory(mPager);
		if (mPager != null && mPager.getAdapter() != null) {
			if (mPager.getAdapter() instanceof HtmlPagerAdapter) {
				((HtmlPagerAdapter) mPager.getAdapter()).dettach(mPager);
			}
			// Pushed only when the pager already had an adapter. If the pager was empty, the
			// history stays empty and a later back press finishes the activity.
			mPagerHistory.push(state);
		}
		adapter.attach(mPager, pageIndex);
	}


	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}
	/**
	 * Replaces the adapter without recording history, and the old adapter is detached but not
	 * destroyed. Back cannot return to it.
	 */
	public void setPagerAdapter(HtmlPagerAdapter adapter, int pageIndex) {
		if (mPager.getAdapter() != null) {
			if (mPager.getAdapter() instanceof HtmlPagerAdapter) {
				((HtmlPagerAdapter) mPager.getAdapter()).dettach(mPager);
			}
		}
		adapter.attach(mPager, pageIndex);
	}

	/**
	 * Also called by jumpToDocument, which gets a fresh content view and a new pager each time.
	 */
	protected ViewPager setupLayoutOnCreate() {
		setContentView(R.layout.html_reader_activity);
		return (ViewPager) findViewById(R.id.htmlViewPager);
	}

	public void showKeyboard(final View underView) {
		mInputMethodManager.showSoftInput(underView, 0);
	}

	public AlertDialog showMsgOkDialog(String title, String msg, String okBtn, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// A null title or message is left out, and a null button label falls back to the
		// platform's OK string.
		if (title != null) builder.setTitle(title);
		if (msg != null) builder.setMessage(msg);
		if (okBtn == null) {
			builder.setPositiveButton(android.R.string.ok, listener);
		} else {
			builder.setPositiveButton(okBtn, listener);
		}

		AlertDialog dlg = builder.create();
		dlg.show();
		return dlg;
	}

	public AlertDialog showMsgOkDialog(int titleId, int msgId, int okBtnId, DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Same rules as the String version, with resource id 0 meaning "not given".
		if (titleId != 0) builder.setTitle(titleId);
		if (msgId != 0) builder.setMessage(msgId);
		if (okBtnId == 0) {
			builder.setPositiveButton(android.R.string.ok, listener);
		} else {
			builder.setPositiveButton(okBtnId, listener);
		}

		AlertDialog dlg = builder.create();
		dlg.show();
		return dlg;
	}

	public AlertDialog showToastDialog(int titleId, int msgId, final int durationMillis) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (titleId != 0) builder.setTitle(titleId);
		if (msgId != 0) builder.setMessage(msgId);
		final AlertDialog p4pPopupRatingsDlg = builder.create();
		p4pPopupRatingsDlg.setCancelable(true);
		p4pPopupRatingsDlg.setCanceledOnTouchOutside(true);
		// dismiss the dialog automatically after the given duration
		p4pPopupRatingsDlg.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(DialogInterface dialog) {
				// Sleeping on a separate thread keeps the UI thread free. The dismissal is posted
				// back to the UI thread, where dialog calls must run.
				new Thread() {
					@Override
					public void run() {
						{
							try {
								// If the sleep is interrupted, the exception is swallowed and the
								// dialog is dismissed early.
								Thread.sleep(durationMillis);
							} catch (Throwable e) {}
							HtmlReaderActivity.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									try {
										p4pPopupRatingsDlg.dismiss();
									} catch (Throwable ex) {
									}
								}
							});
						}
					}
				}.start();
			}
		});
		p4pPopupRatingsDlg.show();
		return p4pPopupRatingsDlg;
	}


	protected void trackOpeningIssue() {
		if (mOpeningIssueTracked == false) {
			try {{
				// jumpToDocument does not clear mOpeningIssueTracked, so only the first issue
				// loaded in this activity instance is reported.
				App.get().p4pTracking().trackIssueOpened(this.getIssueId(), this.getGroupId(), 0, "html");
				mOpeningIssueTracked = true;
			}
			} catch (Throwable ex) {
			}
		}
	}

	public boolean jumpToDocument(int groupId, int issueId, String rootDirPath, String akamaiZipUrlTemplate, String normalZipUrlTemplate, boolean secureDownload, String title) {
		mHtmlTitle = title;
		if (mHtmlTitle == null) {
			mHtmlTitle = "";
		}
		// Each new value is also written into the intent so that the intent describes the issue
		// now shown.
		getIntent().putExtra(EXTRA_HTML_TITLE, mHtmlTitle);

		mGroupId = groupId;
		getIntent().putExtra(EXTRA_HTML_GROUP_ID,mGroupId);

		mIssueId = issueId;
		getIntent().putExtra(EXTRA_HTML_ISSUE_ID, mIssueId);

		// Unlike onCreate, there is no release-date fallback here; the document is found by issue
		// id in the group, then in the archive.
		if (App.get() != null && App.get().getState() != null && App.get().getState().getPdfPlaces() != null) {
			mGroup = App.get().getState().getPdfPlaces().findGroupById(mGroupId);
			if (mGroup != null) {
				mDoc = mGroup.getDocumentById(mIssueId);
			}
			if (mDoc == null && App.get().archive() != null) {
				mDoc = App.get().archive().getDocument(mIssueId);
			}
		}
		// Nothing past this point runs unless both group and document were found; otherwise the
		// method returns false.
		if (mDoc != null && mGroup != null) {
			mIssueReleaseDate = mDoc.getReleaseDateFull();
			mIssueReleaseDateMillis = mIssueReleaseDate.getTime();
			getIntent().putExtra(EXTRA_HTML_RELEASE_DATE, mIssueReleaseDateMillis);

			mHtmlRootDirPath = rootDirPath;
			getIntent().putExtra(EXTRA_HTML_INDEX_FILE_PATH, mHtmlRootDirPath);
			mHtmlRootDirFile = new File(mHtmlRootDirPath);

			mSecureDownload = secureDownload;
			mPPDZipUrlTemplate = normalZipUrlTemplate;
			mPPDAkamaiZipUrlTemplate = akamaiZipUrlTemplate;

			getIntent().putExtra("ppdUrlTemplate", mPPDZipUrlTemplate);
			getIntent().putExtra("ppdSecureDownload", mSecureDownload);
			// Removing the extra when null stops the intent from still carrying the previous
			// document's template.
			if(mPPDAkamaiZipUrlTemplate !=null) {
				getIntent().putExtra("ppdAkamaiUrlTemplate", mPPDAkamaiZipUrlTemplate);
			} else {
				getIntent().removeExtra("ppdAkamaiUrlTemplate");
			}

			// Re-registered only if a receiver was active, meaning between onStart and onStop, and
			// only if the new document is in PPD mode.
			if(mPPDBroadcastReceiver!=null) {
				unregisterReceiver(mPPDBroadcastReceiver);
				mPPDBroadcastReceiver = null;
				if(isPPDMode()) {
					mPPDBroadcastReceiver = PdfPPDService.registerPPDBroadcastReciever(HtmlReaderActivity.this, mHtmlRootDirFile, this);
				}
			}

			// The old document's adapters are destroyed and the history is cleared, so back cannot
			// return to the previous document.
			for (int i = 0; i < mPagerHistory.size(); i++) {
				try {
					mPagerHistory.get(i).adapter.destroyCache();
				} catch (Throwable ex) {
				}
			}
			mPagerHistory.clear();

			mPager = setupLayoutOnCreate();
			if (mPager == null) {
				finish();
				return false;
			}
			{
				mPager.setSaveEnabled(false);
				mPager.addOnPageChangeListener(this);
			}

			// The old interface is released before the new one is built; the new loading task
			// attaches the main adapter at page 0 when it finishes.
			if(mHtmlInterface!=null) {
				mHtmlInterface.release();
			}
			mHtmlInterface = initHtmlInterface(mGroup, mDoc, mHtmlRootDirPath);
			new HtmlLoadingTask().execute(new Void[] { null });
			return true;
		}
		return false;
	}

	public boolean jumpToDocument(PdfDocument doc) {
		int issueId = doc.getId();
		int groupId = doc.getGroupId();
		// The root directory comes from the App's zip directory for this document, not from the
		// caller.
		String rootDir = App.get().getZipDirForDoc(doc).getDir().getAbsolutePath();
		String pdfZipPPDUrlTemplate = null;
		String pdfAkamaiZipPPDUrlTemplate = null;
		// Templates are set only when the build flag, the document flag and the group's download
		// property are all true; otherwise both stay null and the reader is not in PPD mode.
		if (C.USES_PAGE_BY_PAGE_PDF && doc.getFlagPageByPage() && doc.getGroup().getProperties().getFlagPageByPageDownload()) {
			pdfZipPPDUrlTemplate = doc.getPdfZipPPDUrlTemplate();
			pdfAkamaiZipPPDUrlTemplate = doc.getPdfAkamaiZipPPDUrlTemplate();
		}
		String tag = doc.getName();
		return jumpToDocument(groupId, issueId, rootDir, pdfAkamaiZipPPDUrlTemplate, pdfZipPPDUrlTemplate, App.get().isSecureDownload(), tag);
	}

	public boolean popPagerAdapter(int pageIndex) {
		// An empty history returns false, which lets onBackPressed finish the activity.
		if (mPagerHistory == null || mPagerHistory.isEmpty()) return false;

		HtmlPagerAdapter currentAdapter = null;
		if (mPager.getAdapter() instanceof HtmlPagerAdapter) {
			currentAdapter = (HtmlPagerAdapter) mPager.getAdapter();

		}
		currentAdapter.dettach(mPager);

		// restore the previous adapter; an out-of-range index falls back to the saved page
		PagerStateHistory state = mPagerHistory.pop();
		final HtmlPagerAdapter adapter = state.adapter;
		// Example: saved page 3 on an 8-page adapter. A request for 10 or -1 gives page 3, while a
		// request for 5 keeps page 5.
		if (pageIndex < 0 || pageIndex >=adapter.getPageCount()) {
			pageIndex = state.pageIndex;
		}


		adapter.attach(mPager, pageIndex);

		// The outgoing adapter is destroyed only after the restored one is attached, and it is not
		// kept anywhere, so this pop is final.
		currentAdapter.destroyCache();
		return true;

	}

	/**
	 * Inner, non-static task that reads the activity's mHtmlInterface when it runs and reports
	 * back through fireHtmlLoadingDone.
	 */
	class HtmlLoadingTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return mHtmlInterface.performLoadingHtmlIssue();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			HtmlReaderActivity.this.fireHtmlLoadingDone(result);
		}

	}

	/**
	 * Hook called after a successful load has installed the main adapter, and also after a failed
	 * load.
	 */
	protected void onHtmlLoadingDone(boolean result) {

	}

	/**
	 * Snapshot of the pager at push time; the constructor casts the pager's adapter, so the
	 * adapter must be an HtmlPagerAdapter or null.
	 */
	protected class PagerStateHistory {

		HtmlPagerAdapter adapter;
		int pageIndex;

		public PagerStateHistory(ViewPager pager) {
			this.adapter = (HtmlPagerAdapter) pager.getAdapter();
			this.pageIndex = pager.getCurrentItem();
		}

	}

}
