package com.obnomex.html;

import com.obnomex.p4p.C;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;

/**
 * Reader of HTML issues opened by HtmlReader.Opener.
 */
public class DefaultHtmlReaderActivity extends HtmlReaderActivity {

	@Override
	protected HtmlInterface initHtmlInterface(PdfGroup group, PdfDocument doc, String rootDirPath) {
		return new HtmlInterface(this, rootDirPath);
	}

	@Override
	protected void onHtmlLoadingDone(boolean result) {
		if (!result) {
			// An issue without pages closes the reader.
			finish();
			return;
		}
		int startPageIdx = getIntent().getIntExtra(EXTRA_HTML_START_PAGE_IDX, 0);
		// The extra is removed so a later load does not jump to the start page again.
		getIntent().removeExtra(EXTRA_HTML_START_PAGE_IDX);
		// The pager is on index 0 already, so 0 and negative values leave it there.
		if (startPageIdx > 0) {
			mPager.setCurrentItem(startPageIdx, false);
		}
	}

	@Override
	public void onPageSelected(int position) {
		super.onPageSelected(position);

		HtmlPagerAdapter adapter = getCurrentHtmlPagerAdapter();
		if (adapter == null) return;
		int pageIdx = adapter.getCurrPageIdx();
		// A negative issue id stores no last read page.
		if (mIssueId >= 0) {
			if (C.USES_CLOUD_BOOKMARKS) {
				CloudBookmarksManager.get().setLastReadPage(mIssueId, pageIdx);
			}
			HtmlReader.get().setLastReadPageIdx(mIssueId, pageIdx);
		}
		// Reaching the last page in preview mode shows the preview dialog.
		if (isHtmlPreviewMode() && pageIdx == adapter.getPageCount() - 1) {
			getPreviewModeDialog().show();
		}
	}
}
