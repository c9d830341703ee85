package com.obnomex.html;

import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

/**
 * Loads an unzipped HTML issue: its pages are the .html/.htm files of the issue root dir, in file name order.
 */
public class HtmlInterface {

	protected HtmlReaderActivity mActivity;
	protected File mRootDir;
	protected HtmlPagerAdapter mMainAdapter;

	public HtmlInterface(HtmlReaderActivity activity, String rootDirPath) {
		mActivity = activity;
		mRootDir = new File(rootDirPath);
	}

	public HtmlReaderActivity getHtmlReaderActivity() {
		return mActivity;
	}

	public HtmlPagerAdapter getMainAdapter() {
		return mMainAdapter;
	}

	/**
	 * runs off the UI thread
	 * @return true if the issue has pages to show
	 */
	public boolean performLoadingHtmlIssue() {
		// Only plain files ending in .html or .htm, in any case; subdirectories are ignored.
		File[] pages = mRootDir.listFiles(new FileFilter() {

			@Override
			public boolean accept(File file) {
				String name = file.getName().toLowerCase();
				return file.isFile() && (name.endsWith(".html") || name.endsWith(".htm"));
			}
		});
		// listFiles() gives null when the dir is missing or cannot be read.
		if (pages == null || pages.length == 0) return false;
		// File order compares path names as strings, so "10.html" sorts before "2.html".
		Arrays.sort(pages);

		int count = pages.length;
		int maxPreviewPages = mActivity.getHtmlMaxPreviewPages();
		// A cap above PREVIEW_MODE_ALL_PAGES cuts the pages: 12 pages with a cap of 3 show 3. A
		// cap of 12 or more shows all 12.
		if (maxPreviewPages > HtmlReaderActivity.PREVIEW_MODE_ALL_PAGES && maxPreviewPages < count) {
			count = maxPreviewPages;
		}
		mMainAdapter = new PagesAdapter(Arrays.copyOf(pages, count));
		return true;
	}

	public void release() {
		// Safe to call twice; after release() getMainAdapter() returns null.
		if (mMainAdapter != null) {
			mMainAdapter.destroyCache();
			mMainAdapter = null;
		}
	}

	protected class PagesAdapter extends WebViewBasePagerAdapter {

		private final File[] mPages;

		public PagesAdapter(File[] pages) {
			super(HtmlInterface.this, false);
			mPages = pages;
		}

		@Override
		public int getPageCount() {
			return mPages.length;
		}

		@Override
		protected void loadContentToView(View view, int position) {
			WebView wv = findWebView(view);
			if (wv != null) {
				wv.loadUrl(Uri.fromFile(mPages[position]).toString());
			}
		}

		@Override
		public void ppdPagePdfReady(int pageCount, int pageNo, boolean[] availablePages) {
			// reload the page whose content just arrived if it is on screen
			for (VisibleView v : mVisibleViews) {
				if (v.getPageIdx() == pageNo) {
					loadContentToView(v.getView(), pageNo);
				}
			}
		}
	}
}
