package com.obnomex.html;

import androidx.viewpager.widget.ViewPager;

/**
 * Pager adapter of the HtmlReaderActivity; it registers itself as page change listener of the pager it is attached to.
 */
public interface HtmlPagerAdapter extends ViewPager.OnPageChangeListener {

	void attach(ViewPager pager, int pagePosition);

	void dettach(ViewPager pager);

	int getPageCount();

	/**
	 * Index of the page shown now; it is stored as the last read page.
	 */
	int getCurrPageIdx();

	void requestReloadVisiblePages();

	void destroyCache();

	/**
	 * pageNo is the page index PagesAdapter compares with its visible views; pageCount and
	 * availablePages are not used there.
	 */
	void ppdPagePdfReady(int pageCount, int pageNo, boolean[] availablePages);

	boolean fontSizeAdjustEnabled(int position);

	boolean incFontSize();

	boolean decFontSize();

	int getFontSizeAdjustCurrLvl();

	int getFontSizeAdjustLvlCount();

	boolean printPageEnabled(int position);

	boolean printPage(int position);

	boolean bookmarksEnabled(int position);

	boolean isBookmarked(int pageIdx);

	void setBookmark(int pageIdx, boolean val);

	boolean sharePageEnabled(int pageIdx);

	boolean sharePage(int pageIdx);

	boolean speechEnabled(int pageIdx);

	String getSpeechTextData(int pageIdx);

	HtmlInterface getHtmlInterface();
}
