/*
 * Activity that keeps a shared static stack of resumed instances, so App.get().setActivity always
 * points at the live screen on top. It also shows the app's standard dialogs: init errors, forced
 * update, OK messages, self-closing toast dialogs, blocking progress, the issue update choice and
 * the app-id backup. It builds the intents that open documents in the PDF or HTML reader. onCreate
 * must run first, since it creates the update popup, progress dialog, input manager and storage
 * monitor that later methods use. Opening goes from openReader to openPdf or openHtml, which call
 * the prepare opener methods to pick the zip directory, start page and preview limits before
 * Opener.open(). Hello and in-app messages come from App state and InappMsgService and are shown
 * in an InAppMessageDialogFragment, either inside a configured container or as a floating dialog.
 */
package com.obnomex.p4p;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.obnomex.html.HtmlReader;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.compat.P4PActivityBase;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4p.life.P4PLife;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.HelloMessage;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4plib.R;
import com.obnomex.paylib.PayLib;
import com.obnomex.pdf.PdfReader;
import com.obnomex.permissions.PermissionHandler;
import com.obnomex.uilib.InAppMessageDialogFragment;
import com.obnomex.uilib.P4PPopupRatingManager;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.gui.ProgressDialogProvider;
import com.obnomex.util.gui.UITask;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Stack;

public class P4PActivity extends P4PActivityBase implements App.AppInitListener, ProgressDialogProvider {
	/**
	 * True from onResume until onPause; read through isResumedAux.
	 */
	private boolean mIsResumed = false;
	
	public static final String TAG = P4PActivity.class.getSimpleName();
	
	/**
	 * Created on the first showSaveAppIdDialog call and reused afterwards, so its buttons and
	 * listeners are built only once.
	 */
	private AlertDialog mSaveAppIdDialog;
	/**
	 * Preference key in C.DEFAULT_PREFERENCES recording that the app-id dialog has been displayed
	 * at least once; the dialog's show listener sets it.
	 */
	private static final String SAVE_APP_ID_DIALOG_SHOWN_PREF = "SaveAppIdDialogShown"; 
	
	/**
	 * Built once in onCreate by issueUpdatePopupInit; issueUpdatePopupShow does not show anything
	 * while this is null.
	 */
	private AlertDialog mUpdateIssuePopup;
	/**
	 * The tag, document and origin fragment below carry the pending popup's context from
	 * issueUpdatePopupShow to the item click that uses it.
	 */
	private Object mUpdateIssuePopupTag;
	private PdfDocument mUpdateIssuePopupPdfDocument;
	/**
	 * When non-null, popup clicks go to this fragment instead of the activity's own handlers, and
	 * the reference is dropped after one click.
	 */
	private P4PFragment mUpdateIssuePopupOriginFragment;
	
	/**
	 * Created in onCreate; the show and hide methods return silently while it is null.
	 */
	private ProgressDialog mProgressDialog;
	private InputMethodManager mInputMethodManager;

	/**
	 * Created in onCreate and driven by onStart and onStop.
	 */
	protected P4PStorageManager.ActivityStorageMonitor mStorageMonitor;

	/**
	 * Static, so the loaded-from-cache notice appears at most once per process across every
	 * activity instance.
	 */
	protected static boolean mShouldShowLoadedFromCacheMsg = true;
	
	/**
	 * Latest dialog from showToastDialog; onDestroy dismisses it if it is still showing, so it
	 * does not outlive the window.
	 */
	protected AlertDialog mToastDialog = null;
	
	/**
	 * Set only when in-app messages are shown as a floating dialog, so the next
	 * layoutShowNewInappMessages call can dismiss the previous one first.
	 */
	protected InAppMessageDialogFragment mCurrentlyShownInappMessagesDialogFragment = null;
	
	
	/**
	 * When set, the process is terminated in onDestroy().
	 */
	private boolean mKillProcessOnDestroy = false;
	
	/**
	 * Marks the process for termination and then finishes; the actual System.exit happens later in
	 * onDestroy, after the superclass teardown.
	 */
	public void finishWithProcessShutdownOnDestroy() {
		mKillProcessOnDestroy = true;
		this.finish();
	}
		
	public class OnApplicationInitDoneUITask extends UITask {
		
		protected AppState mState;
		
		public OnApplicationInitDoneUITask(AppState state) 
		{
			
		}

		@Override
		protected void doTask()
		{
			
		}		
	}
	
	/*
	 * ----------------------------------------------------------------------------------------
	 * P4P Activity Stack
	 * --------------------------------------------------------------------------------------
	 */
	private final static Stack<P4PActivity> mP4PActivityStack = new Stack<P4PActivity>();

	/**
	 * Removing this instance and pointing App at the new top keeps App's current activity from
	 * referring to a destroyed instance. Stack.remove(Object) stops at the first match, so only
	 * one entry is removed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
	
		if (mP4PActivityStack.remove(this))  {
			App.get().setActivity(mP4PActivityStack.isEmpty() ? null : mP4PActivityStack.peek());
		}
		if (mToastDialog != null && mToastDialog.isShowing()) {
			mToastDialog.dismiss();
		}
		
		// Set by finishWithProcessShutdownOnDestroy or launchForcedUpdateDialog; it ends the whole
		// process once super.onDestroy has run.
		if (mKillProcessOnDestroy)	{
			System.exit(0);
		}	
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared before the rating manager is notified, so isResumedAux already reports false
		// during that callback.
		mIsResumed = false;
		
		// The rating manager may be absent, so each call is guarded by a null check.
		if (P4PPopupRatingManager.get() != null) {
			P4PPopupRatingManager.get().onApplicationPause(this);
		}

	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
	{
		// PermissionHandler gets the first chance at each result; the superclass sees only results
		// that the handler did not consume.
		if (!PermissionHandler.get().processOnRequestPermissionsResult(requestCode, permissions, grantResults))
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
	
	@Override
	public boolean onSearchRequested()
	{

		// Returning false without calling super reports that no search was started, so the search
		// request does nothing on this screen.
		return false;
	}
	
	/**
	 * Resumed flag kept by this class, true from onResume until onPause.
	 */
	protected boolean isResumedAux() {
		return mIsResumed;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsResumed = true;
		
		// Pushed on every resume. onStop pops it only while it is on top, and onDestroy removes
		// any leftover entry, so App's current activity follows the most recently resumed live
		// instance.
		mP4PActivityStack.push(this);
		App.get().setActivity(this);
		
		if (P4PPopupRatingManager.get() != null) {
			P4PPopupRatingManager.get().onApplicationResume(this);
		}
	}

	
	/*
	 * ----------------------------------------------------------------------------------------
	 * App Initialization
	 * --------------------------------------------------------------------------------------
	 */
	
	@Override
	public void onApplicationInitDone(AppState state) {}
	
	/**
	 * Posting to the main view makes onApplicationInitDone run on the UI thread whatever the
	 * caller's thread; a null state is dropped and the callback is not called.
	 */
	final void fireOnApplicationInitDone(final AppState state) {
		postOnMainView(new UITask() {
			@Override
			protected void doTask() {
				if (state != null) {
					P4PActivity.this.onApplicationInitDone(state);
				}
			}
		});
	}
	
	/**
	 * Shows a non-cancelable dialog whose OK button opens url in a browser when it is non-empty
	 * and then finishes. The kill flag is set after the try block, so it is set even if building
	 * the dialog throws, and the process ends on destroy.
	 */
	protected void launchForcedUpdateDialog(String title, String message, String url)
	{
		try
		{
			AlertDialog.Builder builder = new Builder(this);
			if (title != null)
			{
				builder.setTitle(title);
			}
			builder.setMessage(message);
			builder.setPositiveButton(android.R.string.ok, new OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        // A null or empty url takes the else branch, which only finishes the activity.
			        if (url != null && url.length() > 0)
			        {
			        	Intent browserIntent = new Intent(Intent.ACTION_VIEW);
			        	// NEW_TASK starts the browser in its own task, since this activity
			        	// finishes right after starting it.
			        	browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        	browserIntent.setData(Uri.parse(url));
			        	startActivity(browserIntent);
			        	finish();
			        }
			        else if (url == null || url.length() == 0)
			        {
			        	finish();
			        }
			    }});	
				// Not cancelable, so the OK button is the only way out of the dialog.
				builder.setCancelable(false);
				builder.create().show();
		}
		catch (Throwable t) {}
		
		mKillProcessOnDestroy = true;
	}
		
	protected void handleINIT_OK_CACHED() {
		try {
			// The static flag makes this a one-time notice; any exception while showing it is
			// swallowed, so init handling carries on.
			if (mShouldShowLoadedFromCacheMsg) {
				this.showMsgOkDialog(0, R.string.appLoadedFromCache, 
						R.string.OK, null);
				mShouldShowLoadedFromCacheMsg = false;
			}
		}
		catch (Throwable t) {}
	}
	
	/**
	 * Both the button and a cancel, for example by the back key, go through
	 * finishWithProcessShutdownOnDestroy, so the app exits after a failed init.
	 */
	protected void handleINIT_ERROR() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.appLoadingError);
			builder.setNegativeButton(R.string.ok, new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					P4PActivity.this.finishWithProcessShutdownOnDestroy();
				}
			});
			builder.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					P4PActivity.this.finishWithProcessShutdownOnDestroy();
				}
			});
			
			AlertDialog ad = builder.create();
			ad.show();
		}
		catch (Throwable t) {}
	}
	
	/**
	 * Same exit path as handleINIT_ERROR, with the no-network message read as a string.
	 */
	protected void handleINIT_ERROR_NO_NETWORK() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getText(R.string.errorLoadingAppNoNetwork).toString());
			builder.setNegativeButton("Ok", new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					P4PActivity.this.finishWithProcessShutdownOnDestroy();
				}
			});
			builder.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					P4PActivity.this.finishWithProcessShutdownOnDestroy();
				}
			});
			
			AlertDialog ad = builder.create();
			ad.show();
		}
		catch (Throwable t) {}
	}
	
	/**
	 * Unlike the other error handlers, this one only finishes the activity and does not mark the
	 * process for shutdown.
	 */
	protected void handleINIT_ERROR_AMAZON_ENV_MISSING() {
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.appLoadingErrorNoAmazonEnv);
			builder.setNegativeButton(R.string.ok, new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					P4PActivity.this.finish();
				}
			});
			builder.setOnCancelListener(new OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					P4PActivity.this.finish();
				}
			});
			
			AlertDialog ad = builder.create();
			ad.show();
		}
		catch (Throwable t) {}
	}
	
	
	/**
	 * Returns null before onCreate has run.
	 */
	public ProgressDialog getLoadingProgressDialog() {
		return mProgressDialog;
	}
	
	
	/*
	 * ----------------------------------------------------------------------------------------
	 * URL
	 * --------------------------------------------------------------------------------------
	 */
	
	public void openUrlInBrowser(String url)
	{
		// There is no chooser and no ActivityNotFoundException handling here: if no app can view
		// the URI, startActivity throws to the caller.
		Intent browserIntent = new Intent(Intent.ACTION_VIEW);
    	browserIntent.setData(Uri.parse(url));
    	this.startActivity(browserIntent);
	}	
	
	//Feedback Emails
	public boolean launchFeedbackEmailActivity(final int msgTextLabel, /*body*/
            final int subjectLabel,/*subject*/ 
            final int emailMessageTemplateLabel)/*emailBodyTemplate*/ {
		// Returns false when there is no app state, and true when state exists but has no
		// MainJSON; in that second case no email is started.
		if (App.get().getState() == null)
			return false;
		MainJSON mainJSON = App.get().getState().getMainJSON();
		if (mainJSON == null)
			return true;
		// Address lookup runs in three steps: the feedback entry for the current country, then the
		// DEFAULT_COUNTRY_CODE entry if that is null, then the app default if the result is null
		// or empty. An empty country entry is not null, so it skips the second step and goes
		// straight to the app default.
		String emailAddr = mainJSON.getFeedbackEmails().get(Settings.get().getCountryCode());
        if (emailAddr == null)
        	emailAddr = mainJSON.getFeedbackEmails().get(Settings.DEFAULT_COUNTRY_CODE);
        if (emailAddr == null || emailAddr.length() == 0)
        	emailAddr = App.get().getDefaultFeedbackEmail();
        String body = "";  
        
        // With template label 0 the body stays empty. Otherwise the template gets six arguments:
        // full app version, OS version, hardware name, device id, message text and an empty
        // string.
        if (emailMessageTemplateLabel != 0)
        {
        	
        	String androidUdid = Settings.get().getUDIDForFeedback();
    		// With app ids enabled the id is appended to the device id; for example, device id X
    		// and app id Y become "X / Y".
    		if (C.USE_APPID)
    		{
    			androidUdid += (" / " + Settings.get().getAppId());
    		}
        	
	        body = String.format(getResources().getText(emailMessageTemplateLabel).toString(), 
	        		App.get().getAppVersionFull(),
	        		C.get.getAndroidOsVersion(),
	        		C.get.getAndroidHardwareName(),
	        		androidUdid,
	        		getString(msgTextLabel),
	        		"");
        }
        
        // ACTION_SENDTO with a bare mailto: URI targets email apps; recipient, subject and body
        // travel as extras.
        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(Uri.parse("mailto:"));
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddr});
        if (subjectLabel != 0)
        {
        	i.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(subjectLabel));        
        }
        i.putExtra(android.content.Intent.EXTRA_TEXT, body);
        // Returns false only when no email app can handle the intent; a started activity gives
        // true.
        try {
        	startActivity(i);
        } catch (ActivityNotFoundException e) {
        	return false;
        }
        
        return true;	 
	}
	
	/**
	 * Same flow and return values as launchFeedbackEmailActivity. The app id goes into the
	 * template's sixth argument, formatted through feedbackMailAppIdTemplate, instead of being
	 * appended to the device id.
	 */
	protected boolean launchFeedbackEmailActivity2(final int msgTextLabel, /*body*/
            final int subjectLabel,/*subject*/
            final int emailMessageTemplateLabel) /*emailBodyTemplate*/
    {
		if (App.get().getState() == null)
			return false;
       
        MainJSON mainJSON = App.get().getState().getMainJSON();
        if (mainJSON == null)
			return true;
        
        String emailAddr = mainJSON.getFeedbackEmails().get(Settings.get().getCountryCode());
        if (emailAddr == null) {
        	emailAddr = mainJSON.getFeedbackEmails().get(Settings.DEFAULT_COUNTRY_CODE);
        }
        if (emailAddr == null || emailAddr.length() == 0) {
        	emailAddr = App.get().getDefaultFeedbackEmail();
        }
        String body = "";  
        if (emailMessageTemplateLabel != 0) {

        	String udidForFeedback = Settings.get().getUDIDForFeedback();
        	// Stays empty when app ids are off, so the sixth template slot receives an empty
        	// string.
        	String appIdLine = "";
            if (C.USE_APPID) {            	
            	appIdLine = this.getString(R.string.feedbackMailAppIdTemplate, Settings.get().getAppId());
            }
            	
	        body = String.format(getResources().getText(emailMessageTemplateLabel).toString(), 
	        		App.get().getAppVersionFull(),
	        		C.get.getAndroidOsVersion(),
	        		C.get.getAndroidHardwareName(),
	        		udidForFeedback,
	        		getString(msgTextLabel),
	        		appIdLine);
        }
        
        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(Uri.parse("mailto:"));
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddr});
        if (subjectLabel != 0)
        {
        	i.putExtra(Intent.EXTRA_SUBJECT, getResources().getText(subjectLabel));        
        }
        i.putExtra(android.content.Intent.EXTRA_TEXT, body);
        try {
        	startActivity(i);
        } catch (ActivityNotFoundException e) {
        	return false;
        }
        
        return true;	        	
    } 
	
	
	/*
	 * ----------------------------------------------------------------------------------------
	 * Issue Update Popup
	 * --------------------------------------------------------------------------------------
	 */
	
	protected AlertDialog issueUpdatePopupInit()
	{
		// Builds the update popup once. The item order of R.array.updateIssuePopupOptions must
		// match the indexes handled below: 0 updates and 1 opens.
		AlertDialog.Builder builder = new AlertDialog.Builder(P4PActivity.this);
		builder.setItems(R.array.updateIssuePopupOptions, new OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				switch (which)
				{
					case 0: //Update zip
						// Updating needs network; without it a toast asks the user to retry and
						// the stored popup context is left as it is.
						if (Settings.hasNetwork())
						{
							// With no origin fragment the activity's own handler runs; a fragment
							// handler is called once and the reference is then dropped so the
							// fragment is not retained.
							if (mUpdateIssuePopupOriginFragment == null)
							{
								issueUpdatePopupOnUpdate(mUpdateIssuePopupPdfDocument, mUpdateIssuePopupTag);
							}
							else
							{
								mUpdateIssuePopupOriginFragment.issueUpdatePopupOnUpdate(mUpdateIssuePopupPdfDocument, mUpdateIssuePopupTag);
								mUpdateIssuePopupOriginFragment = null;
							}
						}
						else
						{
							Toast.makeText(P4PActivity.this.getBaseContext(), 
									R.string.networkErrorTryAgain, Toast.LENGTH_LONG).show();
						}
						break;
					
					case 1: 	//Open
						if (mUpdateIssuePopupOriginFragment == null)
						{
							issueUpdatePopupOnOpen(mUpdateIssuePopupPdfDocument, mUpdateIssuePopupTag);
						}
						else
						{
							mUpdateIssuePopupOriginFragment.issueUpdatePopupOnOpen(mUpdateIssuePopupPdfDocument, mUpdateIssuePopupTag);
							mUpdateIssuePopupOriginFragment = null;
						}
						break;
				}
			}
		});
		builder.setTitle(R.string.updateIssuePopupMessage);
		
		return builder.create();
	}
	
	
	/**
	 * Opens from page 0, not the last-read page, in full mode; any document that is not PDF goes
	 * to the HTML reader.
	 */
	protected void issueUpdatePopupOnOpen(PdfDocument pdfDocument, Object tag)
	{
		if (pdfDocument.isTypePdf())
		{
			openPdf(pdfDocument, 0, false);
		}
		else
		{
			openHtml(pdfDocument, 0, false);
		}
	}
  
	/**
	 * Removes the document, its cached data and bookmarks and downloads it again.
	 */
	protected void issueUpdatePopupOnUpdate(final PdfDocument pdfDocument, Object tag)
	{
		// Steps run in order, and any exception is logged and skips the steps after it. For
		// example, if deleting the zip directory throws, the bookmarks stay and no new download is
		// started.
		try
		{
			App.get().archive().removeDocument(pdfDocument);
			App.get().archive().destroyAllCache();
			App.get().getZipDirForDoc(pdfDocument).delete();
			
			if (BookmarksManager.get() != null)
			{
				BookmarksManager.get().removeBookmarksForDoc(pdfDocument.getId());
			}
			
			App.get().downloadDoc(pdfDocument);
			
			// Archived documents record the update only after the download call returned without
			// error.
			if (pdfDocument instanceof PdfDocumentArchived) 
			{
				((PdfDocumentArchived) pdfDocument).markUpdateDone();
			}
		}
		catch (Throwable t)
		{
			Log.e(P4PActivity.class.getSimpleName(), "Error in default onIssueUpdatePopupOptUpdate", t);
		}
	}
	
	
	/**
	 * Shows the issue update popup when the document's zip has status ZipDir.READY.
	 * Without network the document is opened directly; for any other status
	 * the document is removed and downloaded again.
	 * 
	 * @return true if the popup was shown
	 */
	protected boolean issueUpdatePopupShow(P4PFragment originFragment, PdfDocument pdfDocument, Object tag)
	{
		// Stored before any check, so it is set even when no popup appears; only a popup item
		// click clears it.
		mUpdateIssuePopupOriginFragment = originFragment;
		
		try
		{
			// Without network no update is possible, so the document opens directly and false is
			// returned.
			if (!Settings.hasNetwork())
			{
				issueUpdatePopupOnOpen(pdfDocument, tag);
				return false;
			}
			
			// Only a READY zip gets the choice. If the popup is missing or already showing,
			// nothing happens and false is returned.
			if (App.get().getZipDirForDoc(pdfDocument).getStatus() == ZipDir.READY)
			{
				if (mUpdateIssuePopup != null && mUpdateIssuePopup.isShowing() == false)
				{
					mUpdateIssuePopupTag = tag;
					mUpdateIssuePopupPdfDocument = pdfDocument;
					mUpdateIssuePopup.show();
					return true;
				}
			}
			else
			{	
				// Any other zip status removes the document, the cache, the zip directory and the
				// bookmarks and downloads the document again, the same steps as
				// issueUpdatePopupOnUpdate, and reports false.
				App.get().archive().removeDocument(pdfDocument);
				App.get().archive().destroyAllCache();
				App.get().getZipDirForDoc(pdfDocument).delete();
				
				if (BookmarksManager.get() != null)
				{
					BookmarksManager.get().removeBookmarksForDoc(pdfDocument.getId());
				}
				
				App.get().downloadDoc(pdfDocument);
			}
		}
		catch (Throwable t)
		{
			Log.e(P4PActivity.class.getSimpleName(), "Error in default showIssueUpdatePopup", t);
		}
	
		return false;
	}
	
	/**
	 * Overload with no origin fragment, so popup clicks go to this activity's handlers.
	 */
	protected boolean issueUpdatePopupShow(PdfDocument pdfDocument, Object tag)
	{
		return issueUpdatePopupShow(null, pdfDocument, tag);
	}
	
	/*
	 * ----------------------------------------------------------------------------------------
	 * Custom Dialoges
	 * --------------------------------------------------------------------------------------
	 */
	
	public AlertDialog showMsgOkDialog(String title, String message, String positiveVal,
			final OnClickListener listener) {
		// A null title or message leaves that part out, and a null button text uses the platform
		// OK label. The dialog is already showing when it is returned.
		Builder builder = new Builder(this);
	
		if (title != null)
			builder.setTitle(title);
		if (message != null)
			builder.setMessage(message);
		if (positiveVal == null) {
			builder.setPositiveButton(android.R.string.ok, listener);
		} else {
			builder.setPositiveButton(positiveVal, listener);
		}

		AlertDialog d = builder.create();
		d.show();
		return d;
	}
	
	/**
	 * Shows the same OK dialog as showMsgOkDialog; a separate public method, so disk-space
	 * messages can be handled on their own by overriding it.
	 */
	public AlertDialog showMsgInsufficientDiskSpaceDialog(String title, String message, String positiveVal,
			final OnClickListener listener) {
		return showMsgOkDialog(title, message, positiveVal, listener);
	}
	
	/**
	 * Resource-id variant in which 0 plays the role of null for the title, message and button
	 * text.
	 */
	public AlertDialog showMsgOkDialog(int title, int message, int positiveVal,
			final OnClickListener listener) {
		Builder builder = new Builder(this);
	
		if (title != 0)
			builder.setTitle(title);
		if (message != 0)
			builder.setMessage(message);
		if (positiveVal == 0) {
			builder.setPositiveButton(android.R.string.ok, listener);
		} else {
			builder.setPositiveButton(positiveVal, listener);
		}

		AlertDialog d = builder.create();
		d.show();
		return d;
	}
	
	
	/*
	 * ----------------------------------------------------------------------------------------
	 * Toast
	 * --------------------------------------------------------------------------------------
	 */

	
	public void toastShort(final CharSequence msg)
	{
		// Posted to the main view, so it can be called from any thread; the toast uses the base
		// context rather than the activity.
		postOnMainView(new UITask() {
			@Override
			protected void doTask() {
				Toast t = Toast.makeText(P4PActivity.this.getBaseContext(), msg, Toast.LENGTH_SHORT);
				t.show();
			}
		});
		
	}
	
	// dialog that dismisses itself after the given number of milliseconds
	public AlertDialog showToastDialog(int title, int message, final int durationMillis)
	{
		// A title or message id of 0 is left out.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		if (title != 0)
			builder.setTitle(title);
		if (message != 0)
			builder.setMessage(message);
		
		// Only the latest dialog is kept in mToastDialog; an earlier one still closes on its own
		// timer.
		mToastDialog = builder.create();
		mToastDialog.setOnShowListener(new OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog)
			{
				// The timer starts when the dialog is shown, not when it is built. A background
				// thread sleeps and then dismisses on the UI thread, so with 2000 the dialog
				// closes about two seconds after it appears.
				new Thread() {
					@Override
					public void run()
					{
						try
						{
							// If the sleep is interrupted, the dialog is dismissed early rather
							// than left open.
							Thread.sleep(durationMillis);
						}
						catch (Throwable t) {}
						
						P4PActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run()
							{
								try
								{
									// Dismiss can throw if the window is already gone, for example
									// after the activity was destroyed; the error is ignored.
									dialog.dismiss();
								}
								catch (Throwable e) {}
								// Cleared only if no newer toast dialog replaced it in the
								// meantime, so onDestroy can still reach a later dialog.
								if (mToastDialog == dialog)
								{
									mToastDialog = null;
								}
							}
						});
					}
				}.start();
			}
		});
		mToastDialog.show();
		return mToastDialog;
	}
	
	
	/*
	 * ----------------------------------------------------------------------------------------
	 * Blocking Dialogs
	 * --------------------------------------------------------------------------------------
	 */
	
	@Override
	public void showBlockingProgressDialog()
	{
		// Before onCreate there is no dialog and the call does nothing.
		if (mProgressDialog == null)
		{
			return;
		}
		// Resets the text to the default loading message, which the String overload may have
		// changed.
		mProgressDialog.setMessage(this.getText(R.string.app_loading));
		mProgressDialog.show();
	}

	
	public void showBlockingProgressDialog(String msg)
	{
		if (mProgressDialog == null)
		{
			return;
		}
		mProgressDialog.setMessage(msg);
		mProgressDialog.show();
	}
	
	
	@Override
	public void hideBlockingProgressDialog()
	{
		if (mProgressDialog == null)
		{
			return;
		}
		if (mProgressDialog.isShowing())
		{
			mProgressDialog.dismiss();
		}
	}

	
	/*
	 * ----------------------------------------------------------------------------------------
	 * App Id / other
	 * --------------------------------------------------------------------------------------
	 */
	
	public void showSaveAppIdDialog(boolean force)
	{
		// Callers must check C.USE_APPID first; a call with app ids disabled throws.
		if (!C.USE_APPID) throw new IllegalStateException("App does not use App-ID");
		
		// Without force, the dialog appears at most once, based on the preference written when it
		// was first shown; force skips this check.
		if (!force)
		{
			SharedPreferences pm = this.getSharedPreferences(C.DEFAULT_PREFERENCES, Context.MODE_PRIVATE);
			if (pm.getBoolean(SAVE_APP_ID_DIALOG_SHOWN_PREF, false)) return;
		}
		
		// A dialog built earlier is shown again as it is.
		if (mSaveAppIdDialog != null)
		{
			mSaveAppIdDialog.show();
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.saveAppIdPopupTitle);
		builder.setMessage(R.string.saveAppIdPopupMsg);
		// Back-key cancel and outside touches are disabled, so the user has to pick a button.
		builder.setCancelable(false);
		builder.setNegativeButton(R.string.Cancel, null);
		builder.setPositiveButton(R.string.saveAppIdPopupSaveBtn, new OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{				
				String subject = getString(R.string.saveAppIdMailSubject);
				// The body template receives the current app id; the recipient list holds only an
				// empty string, so the user chooses where to send it.
				String body = getString(R.string.saveAppIdMailBody, Settings.get().getAppId());
        
		        Intent i = new Intent(Intent.ACTION_SENDTO);
		        i.setData(Uri.parse("mailto:"));
		        i.putExtra(Intent.EXTRA_EMAIL, new String[]{""});        
		        i.putExtra(Intent.EXTRA_SUBJECT, subject);        
		        i.putExtra(android.content.Intent.EXTRA_TEXT, body);
		        try {
		        	startActivity(i);
		        } catch (ActivityNotFoundException e) {
		        	// With no email app, an OK message informs the user and the exception goes no
		        	// further.
		        	showMsgOkDialog(0, R.string.noEmailAppFound, 
							R.string.ok, null);
		        }
			}
		});
		
		mSaveAppIdDialog = builder.create();
		mSaveAppIdDialog.setCanceledOnTouchOutside(false);
		mSaveAppIdDialog.setOnShowListener(new OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialog)
			{
				// The preference is set when the dialog shows, not when the user saves, so
				// pressing Cancel also counts as shown; commit writes it synchronously.
				SharedPreferences pm = P4PActivity.this.getSharedPreferences(C.DEFAULT_PREFERENCES, Context.MODE_PRIVATE);
				pm.edit().putBoolean(SAVE_APP_ID_DIALOG_SHOWN_PREF, true).commit();			
			}
		});
		mSaveAppIdDialog.show();
	}
	
	
	/*
	 * ----------------------------------------------------------------------------------------
	 * Events
	 * --------------------------------------------------------------------------------------
	 */

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		mInputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		// The update popup and progress dialog are created here, so the methods that use them need
		// onCreate to have run.
		mUpdateIssuePopup = issueUpdatePopupInit();
		
		// progress dialog
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage(getText(R.string.app_loading));
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCanceledOnTouchOutside(false);
		
		mStorageMonitor = P4PStorageManager.createMonitor(this);

		// Handles a push notification carried by the launch intent; onNewIntent does the same for
		// later intents.
		P4PLife.get().processPushOpen(this, this.getIntent());
	}
	
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// The start and stop notifications to GlobalAppMonitor and the storage monitor are paired
		// with onStop.
		GlobalAppMonitor.componentStart(this);
		mStorageMonitor.onStart();
	}


	@Override
	protected void onStop()
	{
		super.onStop();
		GlobalAppMonitor.componentStop(this);
		// Pops only while this instance is on top; otherwise the entry stays until onDestroy
		// removes it.
		if (mP4PActivityStack.size() > 0 && mP4PActivityStack.peek() == this)
		{
			mP4PActivityStack.pop();
			App.get().setActivity(mP4PActivityStack.isEmpty() ? null : mP4PActivityStack.peek());
		}
		
		mStorageMonitor.onStop();
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		P4PLife.get().processPushOpen(this, intent);
	}
	


	/*
	 * ----------------------------------------------------------------------------------------
	 * Util
	 * --------------------------------------------------------------------------------------
	 */

	public void hideKeyboard(final View v) {
		// Uses the view's window token and needs the input manager that onCreate fetched.
		mInputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
	}

	/**
	 * Binds the task to this activity, posts it on the decor view after delayMillis, and logs
	 * whether the post was accepted. A redraw is requested 10 ms after the task is due, so its UI
	 * changes get drawn.
	 */
	public void postDelayedOnMainView(final UITask task, int delayMillis) {
		task.setActivity(this);
		final boolean flag = getWindow().getDecorView().postDelayed(task, delayMillis);
		Log.i(TAG, "postDelayedOnMainView( " + task.toString() + ", " + delayMillis + " ): " + flag);
		getWindow().getDecorView().postInvalidateDelayed(delayMillis + 10);
	}

	/**
	 * Same as postDelayedOnMainView without the delay; the task runs on the UI thread through the
	 * decor view's queue.
	 */
	public void postOnMainView(final UITask task) {
		task.setActivity(this);
		getWindow().getDecorView().post(task);
		getWindow().getDecorView().postInvalidate();
	}
	
	//RUN ON UI THREAD Delayed
	public void runOnUIThreadDelayed(final UITask task, final int delay)
	{
		// Each call starts its own thread, which sleeps for delay ms and then hands the task to
		// runOnUiThread; if the sleep is interrupted, the task never runs.
		task.setActivity(this);
		(new Thread(new Runnable() 
		{
			@Override
			public void run()
			{
				try
				{
					Thread.sleep(delay);
					P4PActivity.this.runOnUiThread(task);
				}
				catch (Throwable t)
				{
					
				}
			}
		})).start();
	}
	

	
	/**
	 * Filled on first use by initDisplayMetricsIfNeeded and reused afterwards, so later calls
	 * return the values read the first time.
	 */
	DisplayMetrics mDisplayMetrics;
	
	
	/**
	 * Reads the default display's metrics into the cached field only when it is still null.
	 */
	private void initDisplayMetricsIfNeeded() {
		if (mDisplayMetrics == null) {
			mDisplayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		}
	}
	
	public int getScreenWidthPx() 
	{
		initDisplayMetricsIfNeeded();
	    return mDisplayMetrics.widthPixels;
	}
	
	
	public int getScreenHeightPx()
	{
		initDisplayMetricsIfNeeded();
		return mDisplayMetrics.heightPixels;
	}
	
	
	/*
	 * ----------------------------------------------------------------------------------------
	 * Hello / Inapp Messages / other
	 * --------------------------------------------------------------------------------------
	 */
	
	
	public boolean getHelloMessageBtnVisibility() 
	{	
		// Visible when a normal or update message exists. An EOL message alone counts only if a
		// valid AboItem or PrintAboItem belongs to a group found as an EOL group in the current
		// places.
		HelloMessage helloMessage = null;
		boolean btnVisible = false;
			
		helloMessage = App.get().getState().getMainJSON().getHelloMessageObject();
		if (helloMessage != null) 
		{
			boolean hasSth = (helloMessage.getNormalMessage() != null || helloMessage.getUpdateMessage() != null);
		
			if (!hasSth && helloMessage.getEolMessage() != null) 
			{
				boolean shoulld = false;
				try 
				{
					// Uses the subscriptions valid at Settings' current time; an exception inside
					// the loop keeps whatever result was found before it.
					for (AboModel.Item item : App.get().abo().getAllValidAbos(Settings.get().getTime())) 
					{
						if ((item instanceof AboModel.AboItem || item instanceof AboModel.PrintAboItem) 
							&& App.get().getState().getPdfPlaces().findEolGroupById(item.getGroupId()) != null) 
						{
							shoulld = true;
						}
					}
				} catch (Throwable t) {}
				if (shoulld) 
				{
					hasSth = true;
				}
			}
			btnVisible = hasSth;
		}
		
		return btnVisible;
	}
	
	/**
	 * Visible only when the service is enabled and holds at least one message.
	 */
	public boolean getInappMessageBtnVisibility() 
	{
		boolean btnVisible = false;
		if (InappMsgService.isEnabled() && InappMsgService.get().getAllMessages().size() > 0) 
		{
			btnVisible = true;
		}	
		return btnVisible;
	}
	
	public void setupHelloMessageBtnVisibility(int btnId, int visibility)
	{
		// Wraps the single id in a one-element array and delegates to the array overload.
		int[] btnIds = new int[1];
		btnIds[0] = btnId;
		setupHelloMessageBtnVisibility(btnIds, visibility);
	}
	
	public void setupInappMessageBtnVisibility(int btnId, int visibility)
	{
		int[] btnIds = new int[1];
		btnIds[0] = btnId;
		setupInappMessageBtnVisibility(btnIds, visibility);
	}
	
	
	public void setupHelloMessageBtnVisibility(int[] btnIds, int visibility) 
	{
		// A null parent means the buttons are looked up in the activity's own view hierarchy.
		setupHelloMessageBtnVisibility(null, btnIds, visibility);
	}
	
	public void setupInappMessageBtnVisibility(int[] btnIds, int visibility) 
	{
		setupInappMessageBtnVisibility(null, btnIds, visibility);
	}

	public void setupHelloMessageBtnVisibility(View parentFragment, int btnId, int visibility)
	{
		int[] btnIds = new int[1];
		btnIds[0] = btnId;
		setupHelloMessageBtnVisibility(parentFragment, btnIds, visibility);
	}
	
	public void setupInappMessageBtnVisibility(View parentFragment, int btnId, int visibility)
	{
		int[] btnIds = new int[1];
		btnIds[0] = btnId;
		setupInappMessageBtnVisibility(parentFragment, btnIds, visibility);
	}
	
	/**
	 * The flag is computed once and applied to every id. A visible message forces VISIBLE;
	 * otherwise the caller's value, such as GONE or INVISIBLE, is used. Ids with no matching view
	 * are skipped.
	 */
	public void setupHelloMessageBtnVisibility(View parentFragment, int[] btnIds, int visibility) 
	{
		boolean btnVisible = getHelloMessageBtnVisibility();
		
		for (int i = 0; i < btnIds.length; i++)
		{
			View btn;
			if (parentFragment == null)
			{
				btn = this.findViewById(btnIds[i]);
			}
			else
			{
				btn = parentFragment.findViewById(btnIds[i]);
			}
			if (btn != null)
			{		
				if (btnVisible) 
				{
					btn.setVisibility(View.VISIBLE);
				}
				else 
				{
					btn.setVisibility(visibility);			
				}
			}
		}
	}
	
	/**
	 * Same lookup and visibility rule as the hello variant, driven by
	 * getInappMessageBtnVisibility.
	 */
	public void setupInappMessageBtnVisibility(View parentFragment, int[] btnIds, int visibility) 
	{
		boolean btnVisible = getInappMessageBtnVisibility();

		for (int i = 0; i < btnIds.length; i++)
		{
			View btn;
			if (parentFragment == null)
			{
				btn = this.findViewById(btnIds[i]);
			}
			else
			{
				btn = parentFragment.findViewById(btnIds[i]);
			}
			if (btn != null)
			{		
				if (btnVisible) 
				{
					btn.setVisibility(View.VISIBLE);
				}
				else 
				{
					btn.setVisibility(visibility);			
				}
			}
		}
	}
	
	/**
	 * Shows every current hello message, not only new ones. It returns early when no dialog layout
	 * is configured or the app state is missing or invalid. Normal and update messages are marked
	 * as shown whether or not they exist.
	 */
	public void layoutShowAllHelloMessages(View view) 
	{
		if (C.HELLO_MESSAGE_DIALOG_LAYOUT == 0) return;
		
		AppState appState = App.get().getState();
		if (appState == null || appState.isValid() == false) return;
		
		HelloMessage helloMessage = null;
		
		helloMessage = App.get().getState().getMainJSON().getHelloMessageObject();
		if (helloMessage == null) 
		{
			return;
		}
		String message = helloMessage.getNormalMessage();
		helloMessage.setNormalMessageShowed();
		
		String updateMessage = helloMessage.getUpdateMessage();
		helloMessage.setUpdateMessageShowed();
		
		String eolMessage = helloMessage.getEolMessage();
		// The EOL text is kept only when a valid subscription points at an EOL group; otherwise it
		// is set to null so the dialog leaves it out.
		if (eolMessage != null) 
		{
			boolean shoulld = false;
			try 
			{
				for (AboModel.Item item : App.get().abo().getAllValidAbos(Settings.get().getTime())) 
				{
					if ((item instanceof AboModel.AboItem || item instanceof AboModel.PrintAboItem) 
						&& App.get().getState().getPdfPlaces().findEolGroupById(item.getGroupId()) != null) 
					{
						shoulld = true;
					}
				}
			} catch (Throwable t) {}
			if (shoulld) 
			{
				helloMessage.setEolMessageShowed();
			} 
			else 
			{
				eolMessage = null;
			}
		}
		// The fragment gets the three texts under fixed argument keys, and a null value means that
		// section is absent.
		if (updateMessage != null || message != null || eolMessage != null) 
		{
			InAppMessageDialogFragment mDialogFragment = createInAppMessageDialogFragment(
					C.HELLO_MESSAGE_DIALOG_LAYOUT);
			Bundle args = new Bundle();
			args.putInt("dialogLayoutResId", C.HELLO_MESSAGE_DIALOG_LAYOUT);
			args.putString("updateMessageString", updateMessage);
			args.putString("helloMessageString", message);
			args.putString("eolMessageString", eolMessage);
			
			if (helloMessageDialogShouldBeFullScreen()) 
			{
				args.putBoolean("shouldDialogBeFullScreen", true);
			}
			
			mDialogFragment.setArguments(args);
			mDialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle);
			
			// With a configured container the fragment replaces what the container holds;
			// otherwise it shows as a floating dialog with an empty tag.
			if (C.HELLO_MESSAGE_CONTAINER_ID != 0) 
			{
				getSupportFragmentManager().beginTransaction()
					.replace(C.HELLO_MESSAGE_CONTAINER_ID, mDialogFragment)
					.commit();
			} 
			else 
			{		
				mDialogFragment.show(getSupportFragmentManager(), "");
			}

		}
	}
	

	public void layoutShowAllInappMessages(View view) 
	{
		if (C.INAPP_MESSAGE_DIALOG_LAYOUT == 0) return;
		
		AppState appState = App.get().getState();
		if (appState == null || appState.isValid() == false) return;
		
		// The cast requires the service to return an ArrayList, which putParcelableArrayList
		// needs.
		ArrayList<InappMessage> pendingMessages = (ArrayList<InappMessage>) InappMsgService.get().getAllMessages();
		if (pendingMessages == null) 
		{
			return;
		}
		// An empty list shows nothing; otherwise every message is passed to the fragment.
		if (pendingMessages.size() > 0)
		{
			InAppMessageDialogFragment mDialogFragment = createInAppMessageDialogFragment(
					C.INAPP_MESSAGE_DIALOG_LAYOUT);
			Bundle args = new Bundle();
			args.putInt("dialogLayoutResId", C.INAPP_MESSAGE_DIALOG_LAYOUT);
			args.putParcelableArrayList("pendingMessages", pendingMessages);
			if (inAppDialogShouldBeFullScreen()) 
			{
				args.putBoolean("shouldDialogBeFullScreen", true);
			}
			mDialogFragment.setArguments(args);
			mDialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle);
		
			// Added to the container rather than replacing its content.
			if (C.INAPP_MESSAGE_CONTAINER_ID != 0) 
			{
				getSupportFragmentManager().beginTransaction()
					.add(C.INAPP_MESSAGE_CONTAINER_ID, mDialogFragment)
					.commit();
			}
			else 
			{		
				mDialogFragment.show(getSupportFragmentManager(), "");
			}
			
		}
	}
	

	/**
	 * Shows only the messages that their HelloMessage checks report as due, and marks each one it
	 * picks as shown.
	 */
	public void layoutShowNewHelloMessages(View view) 
	{
		if (C.HELLO_MESSAGE_DIALOG_LAYOUT == 0) return;
		
		AppState appState = App.get().getState();
		if (appState == null || appState.isValid() == false) return;
		
		HelloMessage helloMessage = null;
		
		helloMessage = App.get().getState().getMainJSON().getHelloMessageObject();
		if (helloMessage == null) 
		{
			return;
		}
		String message = null;
		// On the first app start a first-start message takes precedence over the normal one, and
		// the normal message is also marked as shown.
		if (helloMessage.getFirstStartMessage() != null && App.get().isAppFirstStart())
		{
			message = helloMessage.getFirstStartMessage();
			helloMessage.setNormalMessageShowed();
		}
		else if (helloMessage.shouldShowNormalMessage()) 
		{
			message = helloMessage.getNormalMessage();
			helloMessage.setNormalMessageShowed();
		}
		String eolMessage = null;
		// The EOL text needs both its should-show check and a valid subscription to an EOL group.
		if (helloMessage.shouldShowEolMessage())
		{
			eolMessage = helloMessage.getEolMessage();
			
			if (eolMessage != null) 
			{
				boolean shoulld = false;
				try 
				{
					for (AboModel.Item item : App.get().abo().getAllValidAbos(Settings.get().getTime())) 
					{
						if ((item instanceof AboModel.AboItem || item instanceof AboModel.PrintAboItem) 
							&& App.get().getState().getPdfPlaces().findEolGroupById(item.getGroupId()) != null) 
						{
							shoulld = true;
						}
					}
				} catch (Throwable t) {}
				if (shoulld) 
				{
					helloMessage.setEolMessageShowed();
				} 
				else 
				{
					eolMessage = null;
				}
				
			}
		}
		String updateMessage = null;
		if (helloMessage.shouldShowUpdateMessage())
		{
			updateMessage = helloMessage.getUpdateMessage();
			helloMessage.setUpdateMessageShowed();
		}
		if (updateMessage != null || message != null || eolMessage != null) 
		{
			InAppMessageDialogFragment mDialogFragment = createInAppMessageDialogFragment(
					C.HELLO_MESSAGE_DIALOG_LAYOUT);
			Bundle args = new Bundle();
			args.putInt("dialogLayoutResId", C.HELLO_MESSAGE_DIALOG_LAYOUT);
			args.putString("updateMessageString", updateMessage);
			args.putString("helloMessageString", message);
			args.putString("eolMessageString", eolMessage);
			
			if (helloMessageDialogShouldBeFullScreen()) 
			{
				args.putBoolean("shouldDialogBeFullScreen", true);
			}
			
			mDialogFragment.setArguments(args);
			mDialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle);
			
			// Added to the container rather than replacing its content, unlike
			// layoutShowAllHelloMessages.
			if (C.HELLO_MESSAGE_CONTAINER_ID != 0) 
			{
				getSupportFragmentManager().beginTransaction()
					.add(C.HELLO_MESSAGE_CONTAINER_ID, mDialogFragment)
					.commit();
			} 
			else 
			{		
				mDialogFragment.show(getSupportFragmentManager(), "");
			}

		}
	}
	
	
	public void layoutShowNewInappMessages(View view) 
	{
		if (C.INAPP_MESSAGE_DIALOG_LAYOUT == 0) return;
		
		// A floating dialog from the previous call that is still attached is dismissed first, so
		// only one such dialog shows at a time.
		if (mCurrentlyShownInappMessagesDialogFragment != null 
				&& mCurrentlyShownInappMessagesDialogFragment.isAdded()) 
		{
			mCurrentlyShownInappMessagesDialogFragment.dismiss();
			mCurrentlyShownInappMessagesDialogFragment = null;
		}
		
		AppState appState = App.get().getState();
		if (appState == null || appState.isValid() == false) return;
		
		// Takes pending messages only. COUPON messages are removed through the iterator, which
		// edits the returned list itself before display.
		ArrayList<InappMessage> pendingMessages = (ArrayList<InappMessage>) InappMsgService.get().getPendingMessages();
		Iterator<InappMessage> iterator = pendingMessages.iterator();
		while (iterator.hasNext())
		{
		    InappMessage message = iterator.next();
		    String type = message.getType();
		    if (type.equals("COUPON"))
		    {
		    	iterator.remove();
		    }
		}
		if (pendingMessages.size() > 0)
		{
			InAppMessageDialogFragment mDialogFragment = createInAppMessageDialogFragment(
					C.INAPP_MESSAGE_DIALOG_LAYOUT);
			Bundle args = new Bundle();
			args.putInt("dialogLayoutResId", C.INAPP_MESSAGE_DIALOG_LAYOUT);
			args.putParcelableArrayList("pendingMessages", pendingMessages);
			if (inAppDialogShouldBeFullScreen()) 
			{
				args.putBoolean("shouldDialogBeFullScreen", true);
			}
			mDialogFragment.setArguments(args);
			mDialogFragment.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.CustomDialogStyle);
		
			// In container mode the fragment is not tracked, so the next call does not dismiss it.
			if (C.INAPP_MESSAGE_CONTAINER_ID != 0) 
			{
				getSupportFragmentManager().beginTransaction()
					.replace(C.INAPP_MESSAGE_CONTAINER_ID, mDialogFragment)
					.commit();
			}
			else 
			{		
				mDialogFragment.show(getSupportFragmentManager(), "");
				mCurrentlyShownInappMessagesDialogFragment = mDialogFragment;
			}
			
		}
	}

	
	/**
	 * Returns null only for a preview of a group with zero preview pages; every other path returns
	 * an opener. A startPage of -1 means resume, any value of 0 or more is used directly, and
	 * other values leave the reader's default.
	 */
	public HtmlReader.Opener prepareHtmlOpener(PdfDocument doc, int startPage, boolean isPreview) {
			
			PdfGroup grp = doc.getGroup();
			if (isPreview && grp.getProperties().getPagesReview() == 0)
			{
				return null;
			}
			
			App app = App.get();
			// Preview and full content are read from separate zip directories.
			ZipDir zipDir = isPreview ? app.getPreviewZipDirForDoc(doc) : app.getZipDirForDoc(doc);
			
			
			HtmlReader.Opener opener = HtmlReader.opener(P4PActivity.this, zipDir.getDir());
			opener.setPdfDocument(doc);
			
			opener.setHtmlBookmarksPreffix(BookmarksManager.genFileNamePreffixForDoc(doc
					.getGroupId(), doc.getId(), doc
					.getReleaseDateFull().getTime()));
			
			// On resume, the local last-read page is set first and an enabled cloud bookmark
			// overrides it. For example, local 4 and cloud 7 gives start page 7; a negative result
			// from either source is ignored.
			if (startPage == -1)
			{
				if (C.USES_LOCAL_LAST_READ_PAGE)
				{
					int lastPage = HtmlReader.get()
									.getLastReadPageIdx(doc.getId(), 0);
					if (lastPage >= 0)
					{
						opener.setHtmlStartPageIdx(lastPage);
					}
				}
				
				if (C.USES_CLOUD_BOOKMARKS)
				{
					int lastPage = CloudBookmarksManager.get().getLastReadRawPageIdx(doc.getId());
					if (lastPage >= 0)
					{
						opener.setHtmlStartPageIdx(lastPage);
					}					
				}
			}
			else if (startPage >= 0)
			{
				opener.setHtmlStartPageIdx(startPage);
			}
			
			if (isPreview)
			{
				// Zero was rejected above, so this branch sees positive limits or negative values;
				// a negative value opens the full HTML in preview mode.
				int previewPages = grp.getProperties().getPagesReview();
				if (previewPages > 0)
				{
					opener.setHtmlPreviewModeMaxPages(previewPages);
				}
				else
				{
					opener.setHtmlPreviewModeFullHtml();
				}
			}
			
			// Group id, release time in milliseconds and issue id go to the reader as intent
			// extras.
			opener.getIntent().putExtra("HTML_GROUP_ID", doc.getGroupId());
			opener.getIntent().putExtra("HTML_RELEASE_DATE", doc.getReleaseDateFull().getTime());
			opener.getIntent().putExtra("HTML_ISSUE_ID", doc.getId());
			
			boolean secureDownload = App.get().isSecureDownload();
			
			// Page-by-page URL data is added only for full reads when the document, its group and
			// the build all enable it; the alternate template is added only when the document
			// reports it.
			if (!isPreview && doc.getFlagPageByPage() && doc.getGroup().getProperties().getFlagPageByPageDownload() && C.USES_PAGE_BY_PAGE_PDF)
			{	
				opener.getIntent().putExtra("ppdUrlTemplate",doc.getPdfZipPPDUrlTemplate());
				if (doc.isOnAkamai())
				{
					opener.getIntent().putExtra("ppdAkamaiUrlTemplate",doc.getPdfAkamaiZipPPDUrlTemplate());
				}
				opener.getIntent().putExtra("ppdSecureDownload", secureDownload);
			}
			
			return opener;
			
		}
	
	
	/**
	 * isPreview is false, so prepareHtmlOpener cannot return null here; the bookmark itself goes
	 * along as JSON.
	 */
	public boolean openHtml(CloudBookmark cb)
	{
		PdfDocument doc = cb.getPdfDocument();
		
		HtmlReader.Opener opener = prepareHtmlOpener(doc, cb.getRawPageIdx(), false);
		
		opener.getIntent().putExtra("HTML_CLOUD_BOOKMARK_JSON", cb.toJSONObject().toString());
		return opener.open();
	}
	

	/**
	 * False when no opener could be prepared; otherwise the result of Opener.open.
	 */
	public boolean openHtml(PdfDocument doc, int startPage, boolean isPreview) {
		HtmlReader.Opener opener = prepareHtmlOpener(doc, startPage, isPreview);
		if (opener == null)
		{
			return false;
		}

		return opener.open();

	}
	
	public boolean openPdf(PdfDocument doc, int startPage, boolean isPreview) 
	{
		PdfReader.Opener opener = preparePdfOpener(doc, startPage, isPreview);
		
		if (opener == null)
		{
			return false;
		}
		
		return opener.open();
	}

	/**
	 * startPage is taken as a logical page index.
	 */
	public PdfReader.Opener preparePdfOpener(PdfDocument doc, int startPage, boolean isPreview) {
		return preparePdfOpener(doc, startPage, false, isPreview);
	}
	
	/**
	 * Returns null for a zero-page preview, or when the directory holds neither the PDF nor a
	 * pages map. The group's article-view template update starts first, even when null is
	 * returned.
	 */
	public PdfReader.Opener preparePdfOpener(PdfDocument doc, int startPage, boolean startPageIsRawIdx, boolean isPreview) 
	{			
		PdfGroup	grp = doc.getGroup();
		
		AvHtmlTemplateUpdateTask templateTask = new AvHtmlTemplateUpdateTask(grp.getParentGroupOrSelf());
		templateTask.start();
		if (isPreview && grp.getProperties().getPagesReview() == 0)
		{
			return null;
		}
		
		App app = App.get();
		ZipDir zipDir = isPreview ? app.getPreviewZipDirForDoc(doc) : app.getZipDirForDoc(doc);
		File pdfFile = null;
				
		boolean secureDownload = App.get().isSecureDownload();
		
		PdfReader.Opener opener = null;		
		// The single-file path runs when any page-by-page condition fails, including a directory
		// without PagesMap.json. The first matching file decides: the file named "<id>.pdf", for
		// example 1234.pdf for id 1234, opens that file, while PagesMap.json opens the directory
		// with page-by-page extras. Which one comes first depends on the order of listFiles.
		if (isPreview || !doc.getFlagPageByPage() || !doc.getGroup().getProperties().getFlagPageByPageDownload() 
				|| !C.USES_PAGE_BY_PAGE_PDF || !pdfDirContainsPagesMapFile(zipDir)) {
			
			String 		search = Integer.toString(doc.getId()) + ".pdf";
			boolean		found = false;
			
			File[] files = zipDir.listFiles();
			for (int i = 0; i < files.length; i++)
			{
				File f = files[i];
				if (f.getName().equals(search))
				{
					pdfFile = f;
					opener = PdfReader.opener(P4PActivity.this, pdfFile);
					found = true;
					break;
				}
				else if (f.getName().equals("PagesMap.json"))
				{
					opener = PdfReader.opener(P4PActivity.this, zipDir.getDir());
					found = true;
					opener.getIntent().putExtra("ppdUrlTemplate", doc.getPdfZipPPDUrlTemplate());
					if (doc.isOnAkamai())
					{
						opener.getIntent().putExtra("ppdAkamaiUrlTemplate", doc.getPdfAkamaiZipPPDUrlTemplate());
					}
					opener.getIntent().putExtra("ppdSecureDownload", secureDownload);
					break;
				}
			}
			
			// Neither file exists, so there is nothing to open.
			if (found == false)
			{
				return null;
			}
		}
		else {
			// On the page-by-page path the reader gets the directory together with the URL
			// templates and the secure-download flag.
			opener = PdfReader.opener(P4PActivity.this, zipDir.getDir());			
			opener.getIntent().putExtra("ppdUrlTemplate", doc.getPdfZipPPDUrlTemplate());
			if (doc.isOnAkamai())
			{
				opener.getIntent().putExtra("ppdAkamaiUrlTemplate", doc.getPdfAkamaiZipPPDUrlTemplate());
			}
			opener.getIntent().putExtra("ppdSecureDownload", secureDownload);
		}

		if (opener == null) 
		{
			return null;
		}
		
		// Display options come from the group properties; the media flag comes from the document.
		opener.setPdfDocument(doc);
		opener.setPdfPortrait50Zoom(doc.getGroup().getProperties()
				.getFlagPdfPortrait50Zoom());
		opener.setPdfLandscape50Zoom(doc.getGroup().getProperties()
				.getFlagPdfLandscape50Zoom());
		opener.setPdfHasMedia(doc.getFlagHasMedia());
		opener.setPdfSendPageByEmail(doc.getGroup().getProperties()
				.getFlagSendPageViaEmail());
		opener.setPdfBookmarksPreffix(BookmarksManager.genFileNamePreffixForDoc(doc
							.getGroupId(), doc.getId(), doc
							.getReleaseDateFull().getTime()));
		// On resume the local logical page and the cloud raw page are both set when available, the
		// logical one first and the raw one second.
		if (startPage == -1)
		{
			if (C.USES_LOCAL_LAST_READ_PAGE)
			{
				int lastPage = PdfReader.get()
								.getLastReadPageIdx(doc.getId(), 0);
				if (lastPage >= 0)
				{
					opener.setPdfStartLogicalPageIdx(lastPage);
				}
			}
			
			if (C.USES_CLOUD_BOOKMARKS)
			{
				int lastRawPage = CloudBookmarksManager.get().getLastReadRawPageIdx(doc.getId());
				if (lastRawPage >= 0)
				{
					opener.setPdfStartRawPageIdx(lastRawPage);
				}
			}
		}
		else if (startPage >= 0)
		{
			// startPageIsRawIdx chooses between raw and logical indexing; openPdf(CloudBookmark)
			// passes raw indexes.
			if (startPageIsRawIdx)
			{
				opener.setPdfStartRawPageIdx(startPage);
			}
			else
			{
				opener.setPdfStartLogicalPageIdx(startPage);
			}
		}
		
		// Same preview rule as the HTML opener: a positive value caps the pages, and a negative
		// value opens the full PDF.
		if (isPreview)
		{
			int previewPages = grp.getProperties().getPagesReview();
			if (previewPages > 0)
			{
				opener.setPdfPreviewModeMaxPages(previewPages);
			}
			else
			{
				opener.setPdfPreviewModeFullPdf();
			}
		}
		
		// The title is the group name plus the release date formatted by C.SDF_dd_dot_MM_dot_yyyy.
		opener.setPdfTitle(grp.getName() + " "
				+ C.SDF_dd_dot_MM_dot_yyyy.format(doc
						.getReleaseDateFull()));
		opener.getIntent().putExtra("PDF_GROUP_ID", doc.getGroupId());
		opener.getIntent().putExtra("PDF_RELEASE_DATE", doc.getReleaseDateFull().getTime());
		opener.getIntent().putExtra("PDF_ISSUE_ID", doc.getId());
		
		// A custom article-view template directory is passed only when the group has a template
		// URL. The directory is keyed by the parent group id, or by the group's own id when it has
		// no parent.
		if (grp.getAvTemplateUrl() != null)
		{
			opener.getIntent().putExtra("pdfAVCustomTemplatePath", 
					PdfReader.getArticleViewHtmlTemplateDir(grp.getParentGroupIdOrSelfId()).getAbsolutePath());
		}
		
		return opener;
	}

	
	/**
	 * Hook that creates the message fragment; the default ignores the layout id, which reaches the
	 * fragment through its arguments instead.
	 */
	protected InAppMessageDialogFragment createInAppMessageDialogFragment(int layoutResId) 
	{
		return new InAppMessageDialogFragment();
	}
	
	/**
	 * Dispatches on document type; a null document, or one that is neither PDF nor HTML, gives
	 * false.
	 */
	public boolean openReader(PdfDocument doc, int page, boolean isPreview) {

		if (doc == null) 
		{
			return false;
		}

		if (doc.isTypePdf()) 
		{
			return openPdf(doc, page, isPreview);
		} 
		else if (doc.isTypeHtml()) 
		{
			return openHtml(doc, page, isPreview);
		}
		return false;
	}
	
	
	/**
	 * Same dispatch for a cloud bookmark, which opens at the bookmark's raw page.
	 */
	public boolean openReader(CloudBookmark cb) 
	{
		PdfDocument doc = cb.getPdfDocument();
		if (doc == null) 
		{
			return false;
		}

		if (doc.isTypePdf()) 
		{
			return openPdf(cb);
		} 
		else if (doc.isTypeHtml()) 
		{
			return openHtml(cb);
		}
		return false;
	}
	
	public boolean openPdf(CloudBookmark cb) 
	{
		PdfDocument doc = cb.getPdfDocument();
		// The bookmark page is passed as a raw index, with preview off.
		PdfReader.Opener opener = preparePdfOpener(doc, cb.getRawPageIdx(), true, false);
		if (opener == null)
		{
			return false;
		}
		return opener.open();
	}
	
	public void setUiNightMode(boolean nightMode)
	{
		App.get().setUiNightMode(nightMode);
	}
	
	/**
	 * Exact, case-sensitive match on the file name.
	 */
	private boolean pdfDirContainsPagesMapFile(ZipDir dir)
	{
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++)
		{
			File f = files[i];
			if (f.getName().equals("PagesMap.json"))
			{
				return true;
			}
		}
		
		return false;
	}
	
	
	/**
	 * True only when the configured in-app layout is the full-screen one.
	 */
	private boolean inAppDialogShouldBeFullScreen() 
	{
		boolean shouldBeFullScreen = false;
		
		if (C.INAPP_MESSAGE_DIALOG_LAYOUT 
				== R.layout.in_app_message_dialog_fullscreen) 
		{
			shouldBeFullScreen = true;
		}
		return shouldBeFullScreen;
	}

	/**
	 * Same rule for the hello message layout.
	 */
	protected boolean helloMessageDialogShouldBeFullScreen() 
	{
		boolean shouldBeFullScreen = false;
		
		if (C.HELLO_MESSAGE_DIALOG_LAYOUT 
				== R.layout.hello_message_dialog_fullscreen) 
		{
			shouldBeFullScreen = true;
		}
		return shouldBeFullScreen;
	}

	private void setDialogFullScreen(InAppMessageDialogFragment mDialogFragment) 
	{
	}

	/**
	 * PayLib sees every result first; when it consumes one, the superclass is not called.
	 */
	@Override
	protected void onActivityResult(int req, int res, Intent data) 
	{
		if (PayLib.get().handleOnActivityResult(req, res, data)) 
		{
			return;
		}
		super.onActivityResult(req, res, data);
	}
	
}
