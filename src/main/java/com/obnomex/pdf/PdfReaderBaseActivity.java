package com.obnomex.pdf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.annotation.NonNull;

import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.compat.P4PPdfReaderBaseActivityBase;
import com.obnomex.p4plib.R;
import com.obnomex.permissions.PermissionHandler;
import com.obnomex.uilib.P4PPopupRatingManager;

import java.io.File;
import java.util.Date;

public class PdfReaderBaseActivity extends P4PPdfReaderBaseActivityBase {
	public static final String TAG = PdfReaderBaseActivity.class.getSimpleName();

	//-- constants
	public static final String EXTRA_PDF_FILE_PATH = "PDF_FILE_PATH";
	public static final String EXTRA_PDF_TITLE = "PDF_TITLE";
	public static final String EXTRA_BOOKMARKS_PREFFIX = "PDF_BOOKMARKS_PREFFIX";
	public static final String EXTRA_PDF_START_RAW_PAGE_IDX = "PDF_START_RAW_PAGE_IDX";
	public static final String EXTRA_PDF_START_LOGICAL_PAGE_IDX = "PDF_START_LOGICAL_PAGE_IDX";
	public static final String EXTRA_PDF_PREVIEW_MAX_PAGES = "PDF_PREVIEW_MAX_PAGES";
	public static final String EXTRA_PDF_LANDSCAPE_50_ZOOM = "pdfLandscape50zoom";
	public static final String EXTRA_PDF_GROUP_ID = "PDF_GROUP_ID";
	public static final String EXTRA_PDF_ISSUE_ID = "PDF_ISSUE_ID";
	public static final String EXTRA_COMPANY_ID = "COMPANY_ID";
	public static final String EXTRA_PDF_PORTRAIT_50_ZOOM = "pdfPortrait50zoom";
	public static final String EXTRA_PDF_RELEASE_DATE = "PDF_RELEASE_DATE";
	public static final String EXTRA_PDF_HAS_MEDIA = "PDF_HAS_MEDIA";
	public static final String EXTRA_PDF_SEND_PAGE_BY_EMAIL = "PDF_SEND_PAGE_BY_EMAIL";
	public static final String EXTRA_PDF_SERVER_TEXT_SEARCH_ENABLED = "SERVER_TEXT_SEARCH_ENABLED";
	public static final String EXTRA_PDF_LOCAL_TEXT_SEARCH_ENABLED = "LOCAL_TEXT_SEARCH_ENABLED";
	public static final String EXTRA_PDF_PORTRAIT_FIT_WIDTH_ONLY = "PORTRAIT_FIT_WIDTH_ONLY";
	public static final String EXTRA_CURR_VISIBLE_PHYSICAL_PAGES = "PDF_CURR_VISIBLE_PHYSICAL_PAGES_IDX";
	public static final String EXTRA_CURR_VISIBLE_LOGICAL_PAGES_IDX = "PDF_CURR_VISIBLE_LOGICAL_PAGES_IDX";
	public static final String EXTRA_CURR_VISIBLE_LOGICAL_PAGES_NO = "PDF_CURR_VISIBLE_LOGICAL_PAGES_NO";

	public static final int PREVIEW_MODE_ALL_PAGES = 0;
	public static final int NOT_IN_PREVIEW_MODE = -1;
	public static final int CUSTOM_VIEW_PAGE_ID = -1000;


	//-- attributes
	private String mPPDZipUrlTemplate = null;
	private String mPPDAkamaiZipUrlTemplate = null;
	private boolean mSecureDownload = false;

	private File mPdfFile;
	private File mPdfDir;
	private String mPdfFilePath;
	private String mPdfTitle;
	private String mPdfBookmarksPreffix;

	private int mPdfStartPageIdx = 0;
	/**
	 * -1 matches NOT_IN_PREVIEW_MODE.
	 */
	private int mPdfMaxPreviewPages = -1;
	private boolean mPdfLandscape50zoom = false;
	private boolean mPdfPortrait50zoom = true;
	private boolean mHasMedia = false;
	private boolean mSendPageByEmail = true;
	private boolean mServerTextSearchEnabled = true;
	private boolean mLocalTextSearchEnabled = true;
	private boolean mPortraitFitWidthOnly = false;

	private AlertDialog mPreviewModeDialog = null;

	private int mPdfGroupId = -1;
	private int mPdfIssueId = -1;
	private int mCompanyId = -1;
	private Date mPdfReleaseDate = null;

	private File mAvHtmlTemplateDir;
	private String mCustomAvTemplatePath;

	private boolean mActivityResumed = false;

	/**
	 * These arrays are null when the launching intent did not carry them.
	 */
	protected int[] mCurrLogicalPagesIdx;
	protected int[] mCurrLogicalPagesNo;
	protected int[] mCurrRawPagesIdx;

	protected AlertDialog mToastDialog = null;

	private ProgressDialog mBlockingProgress;

	private InputMethodManager mInputMethodManager; 



	protected void exit() {
		finish();
	}



	/**
	 * Get the directory of the HTML template used to render the AV.
	 * Uses the custom template path if it exists, otherwise the default one.
	 * @return								The directory of the HTML template used to render the AV.
	 */
	public File getArticleViewHtmlTemplateDir() {
		// The directory is resolved once and then cached; later calls never check the disk again.
		// A custom path that does not exist falls back to the default directory. If this is called
		// before readPropertiesFromIntent, the default directory is cached.
		if (mAvHtmlTemplateDir == null) {
			if (mCustomAvTemplatePath == null) {
				mAvHtmlTemplateDir = PdfReader.getArticleViewHtmlTemplateDir();
			} else {
				mAvHtmlTemplateDir = new File(mCustomAvTemplatePath);
				if (!mAvHtmlTemplateDir.exists()) {
					mAvHtmlTemplateDir = PdfReader.getArticleViewHtmlTemplateDir();
				}
			}

		}
		return mAvHtmlTemplateDir;
	}

	/**
	 * Get companyId.
	 * @return				The companyId.
	 */
	public int getCompanyId() {
		return mCompanyId;
	}

	/**
	 * Get the current PDF pages index.
	 * @return				The current PDF logical pages index.
	 */
	public int[] getCurrLogicalPageIdx() {
		return mCurrLogicalPagesIdx;
	}

	/**
	 * Get the current PDF logical pages numbers.
	 * @return				The current PDF logical pages numbers.
	 */
	public int[] getCurrLogicalPageNo() {
		return mCurrLogicalPagesNo;
	}

	/**
	 * Get the current PDF pages index.
	 * @return				The current PDF raw pages index.
	 */
	public int[] getCurrRawPageIdx() {
		return mCurrRawPagesIdx;
	}

	public String getPPDAkamaiZipUrlTemplate() {
		return mPPDAkamaiZipUrlTemplate;
	}

	public String getPPDZipUrlTemplate() {
		return mPPDZipUrlTemplate;
	}

	public String getPdfBookmarksPreffix() {
		return mPdfBookmarksPreffix;
	}

	/**
	 * Get PDF directory reference
	 */
	public File getPdfDir() {
		return mPdfDir;
	}

	/**
	 * Get PDF file reference
	 */
	public File getPdfFile() {
		return mPdfFile;
	}

	/**
	 * Get PDF file path
	 */
	public String getPdfFilePath() {
		return mPdfFilePath;
	}

	/**
	 * Get group id.
	 * @return				The pdfGroupId.
	 */
	public int getPdfGroupId() {		
		return mPdfGroupId;
	}

	/**
	 * Get hasMedia.
	 * @return				The hasMedia param.
	 */
	public boolean getPdfHasMedia() {
		return mHasMedia;
	}

	/**
	 * Get pdfIssueId.
	 * @return				The pdfIssueId.
	 */
	public int getPdfIssueId() {
		return mPdfIssueId;
	}

	/**
	 * Get pdfLandscape50zoom
	 * @return				The pdfLandscape50zoom
	 */
	public boolean getPdfLandscape50Zoom() {
		return mPdfLandscape50zoom;
	}

	/**
	 * Get the maximum preview page.
	 * @return				The maximum preview page.
	 */
	public int getPdfMaxPreviewPages() {
		return mPdfMaxPreviewPages;
	}

	/**
	 * Get pdfPortrait50zoom
	 * @return				The pdfPortrait50zoom
	 */
	public boolean getPdfPortrait50Zoom() {
		return mPdfPortrait50zoom;
	}

	/**
	 * Get portrait fit width only
	 */
	public boolean getPdfPortraitFitWidthOnly() {
		return mPortraitFitWidthOnly;
	}

	/**
	 * Get pdfReleaseDate
	 * @return				The pdfReleaseDate
	 */
	public Date getPdfReleaseDate() {
		return mPdfReleaseDate;
	}

	/**
	 * Get show pdf page email feature.
	 * @return				true to show the pdf page email feature, otherwise false.
	 */
	public boolean getPdfSendPageByEmail() {
		return mSendPageByEmail;
	}

	/**
	 * Get the start page for the PDF reader
	 * @return				The start page for the PDF reader
	 */
	public int getPdfStartPageIdx() {
		return mPdfStartPageIdx;
	}

	/**
	 * Get pdf title
	 */
	public String getPdfTitle() {
		return mPdfTitle;
	}

	/**
	 * Get the preview mode dialog.
	 * @return			The preview mode dialog.
	 */
	public AlertDialog getPreviewModeDialog () {
		// The dialog is built once and reused. Touching outside it does not close it, but the back
		// key still can. By default, Buy exits the reader and No thanks does nothing.
		if (mPreviewModeDialog == null) {
			final AlertDialog.Builder alert = new AlertDialog.Builder(this);

			alert.setTitle(R.string.pdfPreviewModePopupTitle);
			alert.setMessage(R.string.pdfPreviewModePopupMsg);

			alert.setNegativeButton(R.string.pdfPreviewModeNoThanksOpt, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					onPreviewDialogNoThanksOptionSelected ();
				}
			});

			alert.setPositiveButton(R.string.pdfPreviewModeBuyOpt, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					onPreviewDialogBuyOptionSelected ();
				}
			});

			this.mPreviewModeDialog = alert.create();
			this.mPreviewModeDialog.setCanceledOnTouchOutside(false);
		}
		return this.mPreviewModeDialog;
	}

	/**
	 * Hide blocking progress
	 */
	public void hideBlockingProgress () {
		if (this.mBlockingProgress != null && this.mBlockingProgress.isShowing()){
			this.mBlockingProgress.dismiss();
		}
	}

	/**
	 * Hide keyboard
	 */
	public void hideKeyboard(View view){
		// mInputMethodManager is set in onCreate, so this method and showKeyboard must not be
		// called before onCreate.
		this.mInputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0); 
	}

	/**
	 * Is PDF local text search enabled
	 */
	public boolean isLocalTextSearchEnabled () {
		return mLocalTextSearchEnabled;
	}

	public boolean isPPDMode() {
		// PPD mode is on when either URL template was supplied.
		return mPPDZipUrlTemplate != null || mPPDAkamaiZipUrlTemplate != null;
	}	

	/**
	 * Check if the PDF bookmarks feature is enabled.
	 */
	public boolean isPdfBookmarksFeatureEnabled() {
		// Any non-null prefix turns the feature on, including an empty string.
		return this.mPdfBookmarksPreffix != null;
	}

	/**
	 * Check if the PDF is in preview mode
	 */
	public boolean isPdfPreviewMode() {
		// A value of 0 (PREVIEW_MODE_ALL_PAGES) still counts as preview mode. Only negative
		// values, such as the default -1 (NOT_IN_PREVIEW_MODE), turn preview mode off.
		return mPdfMaxPreviewPages >= 0;
	}

	public boolean isResumedAux() {
		return mActivityResumed;
	}

	public boolean isSecureDownload() {
		return this.mSecureDownload;
	}

	/**
	 * Check if server side text search capability is enabled
	 */
	public boolean isServerTextSearchEnabled () {
		return mServerTextSearchEnabled;
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		//read extras
		readPropertiesFromIntent ();		

		//create blocking progress dialog
		this.mBlockingProgress = new ProgressDialog(this);
		this.mBlockingProgress.setIndeterminate(true);
		this.mBlockingProgress.setCanceledOnTouchOutside(false);

		//get input method manager
		this.mInputMethodManager  = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Dialogs still showing when the activity is destroyed are dismissed here.
		if (this.mToastDialog != null && this.mToastDialog.isShowing()) {
			this.mToastDialog.dismiss();
		}

		if (this.mBlockingProgress != null && this.mBlockingProgress.isShowing()){
			this.mBlockingProgress.dismiss();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();

		this.mActivityResumed = false;
		P4PPopupRatingManager ratingManager = P4PPopupRatingManager.get();
		if (ratingManager != null) {
			ratingManager.onApplicationPause(this);
		}
	}

	protected void onPreviewDialogBuyOptionSelected () {
		exit();
	}

	protected void onPreviewDialogNoThanksOptionSelected () {

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// PermissionHandler handles the result first. The superclass sees it only when the handler
		// does not claim the request code.
		if (!PermissionHandler.get().processOnRequestPermissionsResult(requestCode, permissions, grantResults)) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// mActivityResumed is true only between onResume and onPause. isResumedAux reports this
		// value.
		this.mActivityResumed = true;
		P4PPopupRatingManager ratingManager = P4PPopupRatingManager.get();
		if (ratingManager != null) {
			ratingManager.onApplicationResume(this);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		GlobalAppMonitor.componentStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		GlobalAppMonitor.componentStop(this);
	}

	/**
	 * Read properties from the intent extras
	 */
	protected void readPropertiesFromIntent() {
		//PDF file info
		final Intent intent = getIntent();
		this.mPdfFilePath = intent.getStringExtra(EXTRA_PDF_FILE_PATH);
		// EXTRA_PDF_FILE_PATH is required. A missing extra gives a null path, and the File
		// constructor throws on it.
		this.mPdfFile = new File(this.mPdfFilePath);
		// The path may name either the PDF file or the directory that holds it. mPdfDir is the
		// containing directory in both cases.
		if (this.mPdfFile.isDirectory()) {
			this.mPdfDir = this.mPdfFile;
		} else {
			this.mPdfDir = this.mPdfFile.getParentFile();
		}

		this.mPPDZipUrlTemplate = intent.getStringExtra("ppdUrlTemplate");
		this.mPPDAkamaiZipUrlTemplate = intent.getStringExtra("ppdAkamaiUrlTemplate");
		this.mSecureDownload = intent.getBooleanExtra("ppdSecureDownload", false);

		this.mPdfTitle = intent.getStringExtra(EXTRA_PDF_TITLE);
		// The title is never null after this point; an absent extra becomes an empty string.
		if (this.mPdfTitle == null) {
			this.mPdfTitle = "";
		}
		this.mPdfBookmarksPreffix = intent.getStringExtra(EXTRA_BOOKMARKS_PREFFIX);

		//get start page
		this.mPdfStartPageIdx = intent.getIntExtra(EXTRA_PDF_START_RAW_PAGE_IDX, this.mPdfStartPageIdx);
		this.mPdfMaxPreviewPages = intent.getIntExtra(EXTRA_PDF_PREVIEW_MAX_PAGES, this.mPdfMaxPreviewPages);
		this.mPdfLandscape50zoom = intent.getBooleanExtra(EXTRA_PDF_LANDSCAPE_50_ZOOM, this.mPdfLandscape50zoom);
		this.mPdfPortrait50zoom = intent.getBooleanExtra(EXTRA_PDF_PORTRAIT_50_ZOOM, this.mPdfPortrait50zoom);
		this.mHasMedia = intent.getBooleanExtra(EXTRA_PDF_HAS_MEDIA, this.mHasMedia);
		this.mSendPageByEmail = intent.getBooleanExtra(EXTRA_PDF_SEND_PAGE_BY_EMAIL, this.mSendPageByEmail);
		this.mServerTextSearchEnabled = intent.getBooleanExtra(EXTRA_PDF_SERVER_TEXT_SEARCH_ENABLED, this.mServerTextSearchEnabled);
		this.mLocalTextSearchEnabled = intent.getBooleanExtra(EXTRA_PDF_LOCAL_TEXT_SEARCH_ENABLED, this.mLocalTextSearchEnabled);
		// hasExtra is checked first because getBooleanExtra cannot tell an absent extra from an
		// explicit false. An explicit false from the caller must override the resource default.
		if (intent.hasExtra(EXTRA_PDF_PORTRAIT_FIT_WIDTH_ONLY)) {
			this.mPortraitFitWidthOnly = intent.getBooleanExtra(EXTRA_PDF_PORTRAIT_FIT_WIDTH_ONLY, false);
		} else {
			this.mPortraitFitWidthOnly = this.getResources().getBoolean(R.bool.pdfPortraitFitPageWidthOnly);
		}

		//get group, issue, companyId & release date
		this.mPdfGroupId = intent.getIntExtra(EXTRA_PDF_GROUP_ID, this.mPdfGroupId);
		this.mPdfIssueId = intent.getIntExtra(EXTRA_PDF_ISSUE_ID, this.mPdfIssueId);
		this.mCompanyId = intent.getIntExtra(EXTRA_COMPANY_ID, this.mCompanyId);
		// Long.MIN_VALUE means "no date", which leaves mPdfReleaseDate null.
		// writePropertiesToIntent omits the extra when the date is null, so a missing date stays
		// missing when passed on. A real date equal to Long.MIN_VALUE would read back as absent.
		final long releaseTime = intent.getLongExtra(EXTRA_PDF_RELEASE_DATE, Long.MIN_VALUE);
		if (releaseTime != Long.MIN_VALUE) {
			this.mPdfReleaseDate = new Date(releaseTime);
		}

		//custom avs template
		this.mCustomAvTemplatePath = intent.getStringExtra("pdfAVCustomTemplatePath");

		this.mCurrRawPagesIdx = intent.getIntArrayExtra(EXTRA_CURR_VISIBLE_PHYSICAL_PAGES);
		this.mCurrLogicalPagesIdx = intent.getIntArrayExtra(EXTRA_CURR_VISIBLE_LOGICAL_PAGES_IDX);
		this.mCurrLogicalPagesNo = intent.getIntArrayExtra(EXTRA_CURR_VISIBLE_LOGICAL_PAGES_NO);
	}

	/**
	 * Show blocking progress
	 */
	public void showBlockingProgress (int messageId) {
		// If the dialog is already showing, this call does nothing, so the visible message and
		// cancel listener stay as they are. A messageId of 0 clears the message.
		if (this.mBlockingProgress != null && !this.mBlockingProgress.isShowing()){
			// getText takes a resource id, so 0 is mapped to null instead of being passed on.
			this.mBlockingProgress.setMessage(messageId == 0 ? null : getText(messageId));
			// Clears any cancel listener left behind by the two-argument overload.
			this.mBlockingProgress.setOnCancelListener(null);

			this.mBlockingProgress.show();
		}
	}

	/**
	 * Show blocking progress
	 */
	public void showBlockingProgress (int messageId, DialogInterface.OnCancelListener listener) {
		if (this.mBlockingProgress != null && !this.mBlockingProgress.isShowing()){
			this.mBlockingProgress.setOnCancelListener(listener);
			this.mBlockingProgress.setMessage(messageId == 0 ? null : getText(messageId));
			this.mBlockingProgress.show();
		}
	}

	/**
	 * Show keyboard on focused view.
	 */
	public void showKeyboard(View focusedView){
		this.mInputMethodManager.showSoftInput(focusedView, 0);
	}

	/**
	 * Show simple dialog with title, message and a OK button. 
	 * @param title		The dialog title. Use NULL to show no title.
	 * @param msg		The dialog message.
	 * @param okButtonName		The OK button name. Use NULL to show the DEFAULT.
	 * @param okListener		OnClickListener for the OK button.
	 * @return		The dialog.
	 */
	public AlertDialog showMsgOkDialog (String title, String msg, String okButtonName, final DialogInterface.OnClickListener okListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (title != null) {
			builder.setTitle(title);
		}
		if (msg != null) {
			builder.setMessage(msg);
		}

		if (okButtonName == null) {
			builder.setPositiveButton(android.R.string.ok, okListener);
		} else {
			builder.setPositiveButton(okButtonName, okListener);
		}
		final AlertDialog alert = builder.create();
		alert.show();
		return alert;
	}

	/**
	 * Show simple dialog with title, message and a OK button. 
	 * @param titleId		The dialog title resource id. Use 0 to show no title.
	 * @param msgId		The dialog message resource id. Use 0 to show no message.
	 * @param okButtonId		The OK button name resource id. Use 0 to show the DEFAULT.
	 * @param okListener		OnClickListener for the OK button.
	 * @return		The dialog.
	 */
	public AlertDialog showMsgOkDialog (int titleId, int msgId, int okButtonId, final DialogInterface.OnClickListener okListener) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (titleId != 0) {
			builder.setTitle(titleId);
		}
		if (msgId != 0) {
			builder.setMessage(msgId);
		}

		if (okButtonId == 0) {
			builder.setPositiveButton(android.R.string.ok, okListener);
		} else {
			builder.setPositiveButton(okButtonId, okListener);
		}
		final AlertDialog alert = builder.create();
		alert.show();
		return alert;
	}


	public AlertDialog showToastDialog (int titleId, int msgId, final int delayMillis) {
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		if (titleId != 0) {
			alert.setTitle(titleId);
		}
		if (msgId != 0) {
			alert.setMessage(msgId);
		}
		this.mToastDialog = alert.create();

		//close the dialog after a delay
		this.mToastDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// The sleep runs on its own thread so the UI thread is not blocked. The dismiss is
				// posted back to the UI thread.
				new Thread () {
					public void run(){
						try {
							// If the sleep is interrupted, the dialog is simply dismissed early.
							Thread.sleep(delayMillis);
						} catch (Throwable e) { }

						PdfReaderBaseActivity.this.runOnUiThread(new Runnable () {
							public void run(){
								try {
									dialog.dismiss();
									// The field is cleared only if it still points at this dialog.
									// A later showToastDialog call may have replaced it, and that
									// newer dialog must still be reachable so onDestroy can
									// dismiss it.
									if (PdfReaderBaseActivity.this.mToastDialog == dialog)
										PdfReaderBaseActivity.this.mToastDialog = null;
								} catch (Throwable e) { }
							}
						});
					};
				}.start();
			}
		});

		this.mToastDialog.show();
		return this.mToastDialog;
	}

	protected boolean supportsCustomAnimations () {
		return true;
	}

	/**
	 * Every activity started from here gets the full reader state copied into its intent, so a
	 * reader opened from this one reopens the same document and settings. This applies to every
	 * intent, including ones aimed at other apps.
	 */
	@Override
	public void startActivity(Intent intent) {
		this.writePropertiesToIntent(intent);
		super.startActivity(intent);
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		this.writePropertiesToIntent(intent);
		super.startActivityForResult(intent, requestCode);
	}	

	protected void writePropertiesToIntent(Intent intent) {
		intent.putExtra(EXTRA_PDF_FILE_PATH, mPdfFilePath);

		intent.putExtra(EXTRA_PDF_TITLE, mPdfTitle);

		//write the PPD URLs
		intent.putExtra("ppdUrlTemplate", this.mPPDZipUrlTemplate);
		intent.putExtra("ppdSecureDownload", this.mSecureDownload);
		// The Akamai template is written only when set. The plain template is written even when
		// null, and reading either one back gives null in both cases.
		if (this.mPPDAkamaiZipUrlTemplate != null) {
			intent.putExtra("ppdAkamaiUrlTemplate", this.mPPDAkamaiZipUrlTemplate);
		}

		intent.putExtra(EXTRA_BOOKMARKS_PREFFIX, this.mPdfBookmarksPreffix);

		//current page & zoom params
		intent.putExtra(EXTRA_PDF_START_RAW_PAGE_IDX, this.mPdfStartPageIdx);
		intent.putExtra(EXTRA_PDF_PREVIEW_MAX_PAGES, this.mPdfMaxPreviewPages);
		intent.putExtra(EXTRA_PDF_LANDSCAPE_50_ZOOM, this.mPdfLandscape50zoom);
		intent.putExtra(EXTRA_PDF_PORTRAIT_50_ZOOM, this.mPdfPortrait50zoom);
		intent.putExtra(EXTRA_PDF_HAS_MEDIA, this.mHasMedia);
		intent.putExtra(EXTRA_PDF_SEND_PAGE_BY_EMAIL, this.mSendPageByEmail);
		intent.putExtra(EXTRA_PDF_SERVER_TEXT_SEARCH_ENABLED, this.mServerTextSearchEnabled);
		intent.putExtra(EXTRA_PDF_LOCAL_TEXT_SEARCH_ENABLED, this.mLocalTextSearchEnabled);
		intent.putExtra(EXTRA_PDF_PORTRAIT_FIT_WIDTH_ONLY, this.mPortraitFitWidthOnly);

		//add group, issue, companyId & release date
		intent.putExtra(EXTRA_PDF_GROUP_ID, this.mPdfGroupId);
		intent.putExtra(EXTRA_PDF_ISSUE_ID, this.mPdfIssueId);
		intent.putExtra(EXTRA_COMPANY_ID, this.mCompanyId);
		if (this.mPdfReleaseDate != null) {
			intent.putExtra(EXTRA_PDF_RELEASE_DATE, this.mPdfReleaseDate.getTime());
		}

		intent.putExtra("pdfAVCustomTemplatePath", this.mCustomAvTemplatePath);


		intent.putExtra(EXTRA_CURR_VISIBLE_PHYSICAL_PAGES, this.mCurrRawPagesIdx);
		intent.putExtra(EXTRA_CURR_VISIBLE_LOGICAL_PAGES_IDX, this.mCurrLogicalPagesIdx);
		intent.putExtra(EXTRA_CURR_VISIBLE_LOGICAL_PAGES_NO, this.mCurrLogicalPagesNo);
	}
}
