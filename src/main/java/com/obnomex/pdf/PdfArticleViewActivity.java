/*
 * Shows the articles of one PDF page as swipeable WebView pages with a page-dot control, and lets
 * the user step the font size between three levels. showArticle packs the page media JSON, the
 * selected index and the media directory into an Intent. onCreate rebuilds the article list from
 * those extras, with the selected article first. onCreateSpec then builds the views and the pager
 * adapter, whose fragments read the shared article list, font level and JSON loader from the
 * hosting activity. The font level survives rotation through the saved state and later launches
 * through shared preferences. A back press can end the whole process in onDestroy.
 */
package com.obnomex.pdf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager.widget.ViewPager.OnPageChangeListener;

import com.obnomex.p4p.App;
import com.obnomex.p4p.pdfmedia.PdfArticleJsonHtmlLoader;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfArticleHtml;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfArticleJson;
import com.obnomex.p4p.pdfmedia.PdfMedia.PdfMediaItem;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4p.tracking.ArticleTimeTracker;
import com.obnomex.p4p.tracking.DisabledArticleTimeTracker;
import com.obnomex.p4plib.R;
import com.obnomex.util.gui.PageControl;
import com.obnomex.util.gui.PageControl.PageControlDelegate;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PdfArticleViewActivity extends PdfReaderBaseActivity implements PageControlDelegate, OnPageChangeListener
{


	public static final String EXTRA_MEDIA_DIR_PATH                   = "pdfMediaDirPath";
	public static final String EXTRA_RAW_PAGE_IDX                     = "pdfRawPageIdx";
	public static final String EXTRA_PAGE_MEDIA_JSON                  = "pdfMediaJson";

	public static final String EXTRA_CUSTOM_ARTICLE_LIST_FILE = "CustomSetOfArticlesFilePath";
	public static final String EXTRA_KILL_PROCESS_ON_EXIT             = "killProcessOnExit";

	public static final String EXTRA_CUSTOM_ARTICLE_JSON_LIST       = "CustomSetOfArticles";
	public static final String EXTRA_SELECTED_MEDIA_IDX = "pdfSelectedMediaIdx";
	public static final String EXTRA_READ_PAGE_DATA_FROM_MEDIA     = "readPageDataFromMedia";

	public static final int SIZE_SMALL  = 0;
	public static final int SIZE_MEDIUM = 1;
	public static final int SIZE_BIG    = 2;

	/**
	 * Static, so it is reset to null in each onCreate and rebuilt lazily with the current media
	 * directory and font level.
	 */
	protected static PdfArticleJsonHtmlLoader mArticleJsonHtmlLoader;

	protected ViewPager mPager;
	protected PageControl mPageCtrl;
	protected File     mMediaDir;
	protected PdfMedia mPdfMedia;
	protected int mPageNo;
	protected int mRawPageIdx;
	/**
	 * Index into mArticleJsonHtmlTemplateFontSizes and the selector for the small, medium or big
	 * HTML file, so valid values are 0 to 2.
	 */
	protected int mSize         = SIZE_MEDIUM;
	protected int mJsonArticleSize    = SIZE_SMALL;
	protected int mSelectedArticleIdx = 0;

	protected     String mPageTextTemplate;
	protected TextView   mPageNoText;
	protected List<PdfMediaItem> mArticles;

	protected ViewGroup mPageCtrlContainer;
	protected SparseArray<String> mModifiedArticles = new SparseArray<>();

	/**
	 * Returns false without starting anything when no article activity class is registered on
	 * PdfReader. Non-runtime throwables also return false.
	 */
	public static boolean showArticle(Activity a, PdfMediaItem item, PdfMedia pdfMedia)
	{
		if (PdfReader.get() != null && PdfReader.get().mArticleViewActivityClass != null) {
			Intent i = new Intent(a, PdfReader.get().mArticleViewActivityClass);
			try {
				String json = pdfMedia.getPageMediaJSON(item.getRawPageIdx()).toString();
				i.putExtra(PdfArticleViewActivity.EXTRA_PAGE_MEDIA_JSON, json);
				i.putExtra(PdfArticleViewActivity.EXTRA_SELECTED_MEDIA_IDX, item.getIdx());
				i.putExtra(PdfArticleViewActivity.EXTRA_MEDIA_DIR_PATH, pdfMedia.getMediaDir().getAbsolutePath());
				i.putExtra(PdfArticleViewActivity.EXTRA_RAW_PAGE_IDX, item.getRawPageIdx());
				a.startActivity(i);
				// The show animation runs when the caller is not a PdfReaderBaseActivity, or when
				// it reports support for custom animations.
				if ((a instanceof PdfReaderBaseActivity) == false || ((PdfReaderBaseActivity) a)
						.supportsCustomAnimations()) {
					a.overridePendingTransition(R.anim.pdf_av_show_in, R.anim.pdf_av_show_out); //trasition
				}
				return true;
			} catch (Throwable e) {
				// A RuntimeException anywhere above, including from startActivity, triggers a
				// second attempt that passes no page JSON.
				if (e instanceof RuntimeException) {
					return showArticleWithoutPageJson(a, i);
				}
			}
		}

		return false;
	}

	private static boolean showArticleWithoutPageJson(Activity a, Intent i)
	{
		try {
			// Tells the new activity to read the page media itself from mRawPageIdx, since the
			// JSON extra is dropped.
			i.putExtra(EXTRA_READ_PAGE_DATA_FROM_MEDIA, true);
			i.removeExtra(EXTRA_PAGE_MEDIA_JSON);
			a.startActivity(i);
			if ((a instanceof PdfReaderBaseActivity) == false
					|| ((PdfReaderBaseActivity) a).supportsCustomAnimations()) {
				a.overridePendingTransition(R.anim.pdf_av_show_in, R.anim.pdf_av_show_out); //trasition
			}
			return true;
		} catch (Throwable e) {
		}
		return false;
	}

	public static class ArticleFragment extends Fragment
	{

		public static final String ARG_IDX = "fragmentIdxARG";
		protected WebView mWebView;
		/**
		 * Starts at -1, which no font level equals, so the first setup always loads the article.
		 */
		protected int fontSizeUsed = -1;

		protected int mIdx = 0;

		public WebView getArticleWebView()
		{
			return mWebView;
		}

		@Override public void onCreate(Bundle savedInstanceState)
		{
			super.onCreate(savedInstanceState);
			if (savedInstanceState != null) {
				mIdx = savedInstanceState.getInt(ARG_IDX);
			}
		}

		@SuppressLint("SetJavaScriptEnabled") @Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			// Saved state wins over the arguments so the restored fragment keeps its own article
			// index.
			if (savedInstanceState != null) {
				mIdx = savedInstanceState.getInt(ARG_IDX);
			} else {
				mIdx = getArguments().getInt(ARG_IDX);
			}

			mWebView = new WebView(getActivity());
			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setAllowFileAccess(true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				// Script and file access are on, but file URLs may not reach other files or other
				// origins.
				mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
				mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
			}

			setup();

			return mWebView;
		}

		@Override
		public void onDestroyView()
		{
			super.onDestroyView();
			mWebView.stopLoading();
			mWebView.destroy();
			// Nulling the view makes a later reloadArticle return early instead of using a
			// destroyed WebView.
			mWebView = null;
		}

		@Override
		public void onSaveInstanceState(Bundle outState)
		{
			super.onSaveInstanceState(outState);
			outState.putInt(ARG_IDX, mIdx);
		}

		protected void reloadArticle(int articleIdx)
		{
			try {
				PdfArticleViewActivity a = (PdfArticleViewActivity) getActivity();
				if (mWebView == null || a == null) {
					return;
				}
				PdfMediaItem item = a.mArticles.get(articleIdx);
				// The font level is recorded before loading, so setup will not reload again until
				// the activity level changes.
				fontSizeUsed = a.mSize;
				// HTML articles load a per-size file URI, JSON articles are rendered by the shared
				// loader at the given level, and other item types leave the WebView unchanged.
				if (item instanceof PdfArticleHtml) {
					String path = a.getArticleFileUri(articleIdx);
					mWebView.loadUrl(path);
				} else if (item instanceof PdfArticleJson) {
					a.getArticleJsonLoader().loadToWebView((PdfArticleJson) item, mWebView, fontSizeUsed);
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		protected void setup()
		{
			PdfArticleViewActivity a = (PdfArticleViewActivity) getActivity();
			if (a == null) {
				return;
			}
			// Called each time the pager makes this fragment primary. For example, with
			// fontSizeUsed 1 and a.mSize changed to 2 while the fragment was off screen, the
			// article reloads at the big size.
			if (fontSizeUsed != a.mSize) {
				reloadArticle(mIdx);
			}

		}

	}

	protected boolean decFontSize()
	{
		if (mSize > SIZE_SMALL) {
			mSize--;
			return true;
		}
		return false;
	}

	protected boolean incFontSize()
	{
		// The upper bound comes from the template size table, so with its three entries the level
		// stops at 2.
		if (mSize < mArticleJsonHtmlTemplateFontSizes.length - 1) {
			mSize++;
			return true;
		}
		return false;
	}

	public class ArticlePagerAdapter extends FragmentStatePagerAdapter
	{

		public ArticlePagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		public ArticlePagerAdapter(@NonNull FragmentManager fm, int behavior) {
			super(fm, behavior);
		}

		@Override
		public int getCount()
		{
			// Reads the activity's list live, so the list must be filled before the adapter is set
			// in onCreateSpec.
			return PdfArticleViewActivity.this.mArticles.size();
		}

		@Override
		public Fragment getItem(int position)
		{
			return PdfArticleViewActivity.this.createArticleFragment(position);
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object)
		{
			super.setPrimaryItem(container, position, object);
			if (object != null) {
				// Tracks the visible fragment so the font buttons reload the page the user sees.
				PdfArticleViewActivity.this.mCurrArticleFragment = ((ArticleFragment) object);
				PdfArticleViewActivity.this.mCurrArticleFragment.setup();
			}
		}

	}

	protected ArticleFragment mCurrArticleFragment;

	protected ArticlePagerAdapter mAdapter;

	protected String[] mArticleJsonHtmlTemplateFontSizes = {"100%", "130%", "160%"};

	protected int loadFontSize()
	{
		try {
			return getSharedPreferences("pdfAV", Activity.MODE_PRIVATE).getInt("pdfAvFontSize", SIZE_MEDIUM);
		} catch (Throwable t) {
		}
		return SIZE_MEDIUM;
	}

	protected void saveFontSize(int fontSize)
	{
		try {
			SharedPreferences prefs = getSharedPreferences("pdfAV", Activity.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("pdfAvFontSize", fontSize);
			edit.commit();
		} catch (Throwable t) {
		}
	}

	protected void setFontSize(int level)
	{
		try {
			// Levels outside 0 to the table length minus one are ignored; any exception during the
			// reload is swallowed.
			if (level >= SIZE_SMALL && level < mArticleJsonHtmlTemplateFontSizes.length) {
				mSize = level;
				mCurrArticleFragment.reloadArticle(mPager.getCurrentItem());
			}
		} catch (Throwable t) {
		}
	}

	protected File getMediaDir()
	{
		return mMediaDir;
	}

	public PdfMedia getPdfMedia()
	{
		return mPdfMedia;
	}

	protected String getArticleFileUri(int i)
	{
		if (mArticles.get(i) instanceof PdfArticleHtml) {
			// Level 0 maps to the small file, 1 to medium, and any other value to big. Non-HTML
			// items give null.
			if (mSize == SIZE_SMALL) {
				return ((PdfArticleHtml) mArticles.get(i)).getFileUriSmall();
			} else if (mSize == SIZE_MEDIUM) {
				return ((PdfArticleHtml) mArticles.get(i)).getFileUriMedium();
			} else {
				return ((PdfArticleHtml) mArticles.get(i)).getFileUriBig();
			}
		}
		return null;
	}

	@Override
	public void onBackPressed()
	{
		finish();
		if (supportsCustomAnimations()) {
			overridePendingTransition(R.anim.pdf_av_hide_in, R.anim.pdf_av_hide_out); //trasition
		}
		// Only a back press arms the process exit; other destroys, such as a configuration change,
		// leave it off.
		mKillProcessOnDestroy = mShouldKillProcessOnExit;
	}

	public void layoutOnBackBtn(View v)
	{
		onBackPressed();
	}

	public void layoutOnDecFontSize(View v)
	{
		try {
			if (decFontSize()) {
				mCurrArticleFragment.reloadArticle(mPager.getCurrentItem());
			}
		} catch (Throwable t) {
		}
	}

	public void layoutOnIncFontSize(View v)
	{
		try {
			if (incFontSize()) {
				mCurrArticleFragment.reloadArticle(mPager.getCurrentItem());
			}

		} catch (Throwable t) {
		}
	}

	protected int getArticleCount()
	{
		return mArticles.size();
	}

	public List<PdfMediaItem> getArticles()
	{
		return mArticles;

	}

	protected PdfArticleJsonHtmlLoader getArticleJsonLoader()
	{
		// If creation throws, exit is called and the field stays null, which is what this method
		// then returns.
		if (mArticleJsonHtmlLoader == null) {
			try {
				mArticleJsonHtmlLoader = createPdfArticleJsonHtmlLoader();
			} catch (Throwable t) {
				t.printStackTrace();
				exit();
			}
		}
		return mArticleJsonHtmlLoader;
	}

	protected PdfArticleJsonHtmlLoader createPdfArticleJsonHtmlLoader(){
		return new PdfArticleJsonHtmlLoader(getArticleViewHtmlTemplateDir(), mMediaDir,
				mArticleJsonHtmlTemplateFontSizes, mSize);
	}

	/**
	 * Overridable factory; the indexed overload below wraps it and stores the index in the
	 * arguments that onCreateView reads.
	 */
	public ArticleFragment createArticleFragment(){
		return new ArticleFragment();
	}

	public ArticleFragment createArticleFragment(int idx)
	{
		ArticleFragment f = createArticleFragment();
		Bundle args = new Bundle();
		args.putInt(ArticleFragment.ARG_IDX, idx);
		f.setArguments(args);
		return f;
	}

	protected int getPageNo()
	{
		return mPageNo;
	}

	protected JSONArray mPageMedia;

	public JSONArray getPageMedia(){
		return mPageMedia;
	}

	@Override protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before the try, so the flag is set even if the rest of setup fails.
		mShouldKillProcessOnExit = getIntent().getBooleanExtra(EXTRA_KILL_PROCESS_ON_EXIT, false);
		try {
			if (savedInstanceState != null) {
				mSize = savedInstanceState.getInt("mSize", SIZE_MEDIUM);
			} else {
				mSize = loadFontSize();
			}
			mArticles = new ArrayList<>();
			mMediaDir = new File(getIntent().getStringExtra(EXTRA_MEDIA_DIR_PATH));
			// Clears a loader left from an earlier instance, which may have been built for another
			// media directory or size.
			mArticleJsonHtmlLoader = null;
			mPdfMedia = PdfMediaManager.getMedia(mMediaDir);

			String raw = getIntent().getStringExtra(EXTRA_PAGE_MEDIA_JSON);
			mRawPageIdx = getIntent().getIntExtra(EXTRA_RAW_PAGE_IDX, 0);
			boolean readPageFromMedia = getIntent().getBooleanExtra(EXTRA_READ_PAGE_DATA_FROM_MEDIA, false);

			// With no JSON extra, the list starts empty and is only filled from the media when the
			// fallback flag from showArticleWithoutPageJson is set.
			mPageMedia = (raw == null ? new JSONArray() : new JSONArray(raw));
			if (raw == null && readPageFromMedia) {
				mPageMedia = mPdfMedia.getPageMediaJSON(mRawPageIdx);
			}
			List<PdfMediaItem> pageMedia = mPdfMedia.decodeMediaFromJson(mPageMedia, mRawPageIdx);

			if (!getIntent().hasExtra(EXTRA_CUSTOM_ARTICLE_JSON_LIST) && !getIntent()
					.hasExtra(EXTRA_CUSTOM_ARTICLE_LIST_FILE)) {
				// The selected item is removed and placed first, so pager page 0 is the chosen
				// article. For example, decoded items [image, artA, artB] with selected index 1
				// give mArticles [artA, artB] and page number from artA.
				PdfMediaItem selectedArticleMediaItem = pageMedia
						.remove(getIntent().getIntExtra(EXTRA_SELECTED_MEDIA_IDX, 0));
				mPageNo = selectedArticleMediaItem.getPageNo();
				mArticles.add(selectedArticleMediaItem);
				for (int i = 0; i < pageMedia.size(); i++) {
					PdfMediaItem pmi = pageMedia.get(i);
					// Non-article media on the page, such as other item types, are left out of the
					// pager.
					if (pmi instanceof PdfArticleHtml || pmi instanceof PdfArticleJson) {
						mArticles.add(pmi);
					}
				}
			}else{
				// The base decodeCustomArticleJsonList always returns false, so without an
				// override a custom list closes the activity through the back path.
				if(decodeCustomArticleJsonList(mArticles, getIntent())){
					mSelectedArticleIdx=getIntent().getIntExtra(EXTRA_SELECTED_MEDIA_IDX, 0);
				}else{
					layoutOnBackBtn(null);
				}
			}

			// A restored pager position overrides the selection taken from the extras.
			if (savedInstanceState != null) {
				mSelectedArticleIdx = savedInstanceState.getInt("artIdx", 0);
			}

			onCreateSpec(savedInstanceState);
		} catch (Throwable t) {
			Log.e("PDF", "Error launching article act", t);
			// Any failure while reading extras or decoding media ends the activity instead of
			// showing a partial pager.
			finish();
		}
	}

	protected boolean decodeCustomArticleJsonList(List<PdfMediaItem> articleList, Intent i){
		return false;
	}

	protected void onCreateSpec(Bundle savedInstanceState)
	{
		// Skips the views when onCreate already called finish, for example after a failed custom
		// list.
		if (isFinishing()) {
			return;
		}
		setContentView(R.layout.pdf_article_activity);

		mTablet = App.get().ANDROID_TABLET();

		mPageCtrlContainer = (ViewGroup) findViewById(R.id.pdfArticlePageCtrlContainer);

		mPageCtrl = new PageControl(mPageCtrlContainer, this, getArticleCount());
		if (savedInstanceState != null) {
			mPageCtrl.select(savedInstanceState.getInt("artIdx", 0), false);
		}
		mPageNoText = (TextView) findViewById(R.id.pdfArticlePageNoTextView);
		mPageTextTemplate = getString(R.string.pdf_singlePageFormat);
		if (mPageNoText != null) {
			mPageNoText.setText(String.format(mPageTextTemplate, getPageNo()));
		}

		mAdapter = createArticlePagerAdapter();
		mPager = (ViewPager) findViewById(R.id.pdfArticleViewPager);
		// The pager does not restore its own state; the restored position is applied in onResume
		// from mSelectedArticleIdx instead.
		mPager.setSaveEnabled(false);

		mPager.setAdapter(mAdapter);
		mPager.setOnPageChangeListener(this);
	}

	public ArticlePagerAdapter createArticlePagerAdapter(){
		return new ArticlePagerAdapter(getSupportFragmentManager());
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The pager starts at page 0, so only a nonzero selection needs a jump, done without
		// animation.
		if (mSelectedArticleIdx > 0) {
			mPager.setCurrentItem(mSelectedArticleIdx, false);
		}
		getTimeTracker().startReading(mSelectedArticleIdx);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		getTimeTracker().stopReading();
	}

	/**
	 * Returns a new tracker on each call, so start and stop go to separate instances unless a
	 * subclass overrides this.
	 */
	public ArticleTimeTracker getTimeTracker(){
		return new DisabledArticleTimeTracker();
	}

	public static boolean USE_HTML_TEMPLATE_DIR_AS_BASE_URL;

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("mSize", mSize);
		// The key artIdx is read back both in onCreate for the selection and in onCreateSpec for
		// the page control.
		outState.putInt("artIdx", mPager.getCurrentItem());
	}

	protected boolean mTablet = true;
	@Override
	public View onPageControlRequestItemView(int index) {
		return LayoutInflater.from(this).inflate(R.layout.pdf_article_page_ctrl_item, mPageCtrlContainer, false);
	}

	@Override
	public void onPageControlPageSelect(int i)
	{
		// Moving the pager fires onPageSelected, which updates the selection, the page control and
		// the tracker.
		mPager.setCurrentItem(i);
	}

	@Override
	public void onPageSelected(int position)
	{
		mSelectedArticleIdx = position;
		mPageCtrl.select(position, false);
		getTimeTracker().startReading(position);
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{

	}

	protected boolean mShouldKillProcessOnExit = false;
	protected boolean mKillProcessOnDestroy = false;

	@Override protected void onDestroy() {
		super.onDestroy();
		if (mKillProcessOnDestroy) {
			// Runs only after a back press in an activity launched with the kill-process extra set
			// to true.
			System.exit(0);
		}
	}

	@Override
	protected void onStop(){
		super.onStop();
		// Writing on every stop lets a fresh launch, which has no saved state, start at the last
		// chosen font level.
		saveFontSize(mSize);
	}


}
