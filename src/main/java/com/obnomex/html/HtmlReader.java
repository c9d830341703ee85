package com.obnomex.html;

import android.content.Context;
import android.content.Intent;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.model.PdfDocument;

import java.io.File;

/**
 * To open: HtmlReader.opener(context, htmlRootDir).setPdfDocument(pdfDocument).open();
 * The issue is shown by DefaultHtmlReaderActivity, which must be declared in the AndroidManifest.
 */
public class HtmlReader {
	private static final String LAST_READ_PAGE_PREFS = "htmlReaderLastReadPagePrefs";

	/**
	 * Created when the class loads; get() never returns null.
	 */
	protected static final HtmlReader singleton = new HtmlReader();

	public static HtmlReader get() {
		return singleton;
	}

	public static Opener opener(Context context, File htmlRootDir) {
		return new Opener(context, htmlRootDir);
	}

	public int getLastReadPageIdx(int issueId, int defaultPageIdx) {
		final Context context = App.get();
		// Keyed by the issue id as a string. Gives defaultPageIdx when nothing is stored for the
		// issue.
		return context.getSharedPreferences(LAST_READ_PAGE_PREFS,
				Context.MODE_MULTI_PROCESS).getInt(Integer.toString(issueId), defaultPageIdx);
	}

	public void setLastReadPageIdx(int issueId, int lastReadPageIdx) {
		// Writes only when C.USES_LOCAL_LAST_READ_PAGE is set. Otherwise reads return an older
		// value or the default.
		if (C.USES_LOCAL_LAST_READ_PAGE) {
			final Context context = App.get();
			// commit() finishes the write before it returns.
			context.getSharedPreferences(LAST_READ_PAGE_PREFS,
					Context.MODE_MULTI_PROCESS).edit().putInt(Integer.toString(issueId), lastReadPageIdx).commit();
		}
	}

	public static class Opener {
		Intent intent;
		Context context;

		/**
		 *
		 * @param context where opening happens
		 * @param htmlRootDir dir of the unzipped HTML issue
		 */
		protected Opener(Context context, File htmlRootDir) {
			this.context = context;
			intent = new Intent(context, DefaultHtmlReaderActivity.class);
			// Holds the issue's root dir, which HtmlInterface scans for its pages.
			intent.putExtra(HtmlReaderActivity.EXTRA_HTML_INDEX_FILE_PATH, htmlRootDir.getAbsolutePath());
		}

		/**
		 *
		 * @return the intent corresponding to this object's internal state
		 */
		public Intent getIntent() {
			return intent;
		}

		public boolean open() {
			try {
				// Any failure to start the activity gives false instead of an exception.
				context.startActivity(intent);
				return true;
			} catch (Throwable throwable) {
				return false;
			}
		}

		public Opener setHtmlBookmarksPreffix(String htmlBookmarksPreffix) {
			intent.putExtra(HtmlReaderActivity.EXTRA_BOOKMARKS_PREFFIX, htmlBookmarksPreffix);
			return this;
		}

		public Opener setHtmlPreviewModeFullHtml() {
			// PREVIEW_MODE_ALL_PAGES sets no page cap; HtmlInterface cuts pages only for values
			// above it.
			intent.putExtra(HtmlReaderActivity.EXTRA_HTML_PREVIEW_MAX_PAGES, HtmlReaderActivity.PREVIEW_MODE_ALL_PAGES);
			return this;
		}

		public Opener setHtmlPreviewModeMaxPages(int maxPages) {
			intent.putExtra(HtmlReaderActivity.EXTRA_HTML_PREVIEW_MAX_PAGES, maxPages);
			return this;
		}

		public Opener setHtmlStartPageIdx(int startPageIdx) {
			// Values of 0 or less leave the reader on the first page.
			intent.putExtra(HtmlReaderActivity.EXTRA_HTML_START_PAGE_IDX, startPageIdx);
			return this;
		}

		public Opener setPdfDocument(PdfDocument pdfDocument) {
			// Only the document name is passed, as the title; pdfDocument must not be null.
			intent.putExtra(HtmlReaderActivity.EXTRA_HTML_TITLE, pdfDocument.getName());
			return this;
		}
	}
}
