/*
 * Shows a swipeable pager of JSON-backed text articles from a PDF issue. Each page is a WebView
 * fragment that loads the article HTML, adds an image gallery and places a native ad container at
 * the spot the page's JavaScript reports back. The activity owns the top bar (index drawer, share,
 * print, pin, text size) and keeps mCurrentArticle and mSelectedArticleIdx in step through
 * onPageSelected, setCurrentArticle and onResume. When the article changes, it sends screen and
 * event tracking. Font steps index into mArticleJsonHtmlTemplateFontSizes and are saved after each
 * change. Bookmark state is read and written on AsyncTasks whose boolean result sets the pin
 * button's activated state.
 */
package com.obnomex.epaper.reader;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.epaper.WebViewFragment;
import com.obnomex.epaper.base.BaseWebViewClient;
import com.obnomex.epaper.gui.PopupsHelper;
import com.obnomex.epaper.model.PopupRatingManager;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.pdfmedia.PdfArticleJsonHtmlLoader;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.tracking.ArticleTimeTracker;
import com.obnomex.p4p.tracking.PdfMediaItemArticleTimeTracker;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.util.TextUtils;
import com.obnomex.util.print.PrintUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Article reader activity. It listens to its own drawer for the index button state and to the
 * top-bar buttons, which onClick tells apart by view identity.
 */
public class MOLArticleActivity extends PdfArticleViewActivity implements DrawerLayout.DrawerListener, View.OnClickListener
{

    /**
     * One pager page. mIdx, from the arguments or from saved state, picks the item from the
     * activity's article list. The ad container is only shown when both mContentLoaded and
     * mAdIsLoaded are true.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static class MOLArticleFragment extends ArticleFragment implements View.OnLayoutChangeListener
    {

        /**
         * Connects page loading to the fragment's flags: onPageStarted clears mContentLoaded, and
         * onPageFinished sets it and then runs the ad and gallery scripts.
         */
        private BaseWebViewClient mWebViewClient = new BaseWebViewClient()
        {

            @Override
            public FragmentActivity getActivity()
            {
                // Lets the base client reach the host activity through the fragment; this is null
                // while the fragment is detached, which onPageFinished checks for.
                return MOLArticleFragment.this.getActivity();
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                super.onPageFinished(view, url);

                // Set before the posted runnable runs, so the guard inside showAdContainer already
                // sees the page as loaded.
                mContentLoaded = true;
                final PdfArticleViewActivity activity = (PdfArticleViewActivity) getActivity();
                if (mWebView != null && activity != null)
                {
                    // Posted so the ad script runs after this callback returns. Without a loaded
                    // ad, the page's own hideAdvertisement is called; otherwise the container is
                    // sized and shown.
                    mWebView.post(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            if (!mAdIsLoaded)
                            {
                                mWebView.loadUrl("javascript:hideAdvertisement()");
                            }
                            else
                            {
                                showAdContainer();
                            }
                        }
                    });

                    final PdfMedia.PdfMediaItem item = activity.getArticles().get(mIdx);
                    try
                    {

                        int imageCount = 0;
                        final JSONObject jsonItemObj = item.getItemJsonObject();
                        // The item's "content" field holds JSON as a string, so it is parsed a
                        // second time. A parse or cast failure lands in the empty catch, and no
                        // gallery script is run.
                        final JSONObject content = new JSONObject(jsonItemObj.getString("content"));
                        // All gallery calls are gathered into one javascript: URL, so the whole
                        // gallery is set up by a single loadUrl.
                        final StringBuilder sb = new StringBuilder("javascript:");

                        //image stuff
                        final JSONArray images = content.optJSONArray("images");
                        if (images != null)
                        {
                            MOLArticleActivity mol = (MOLArticleActivity) getActivity();
                            for (int i = 0; i < images.length(); i++)
                            {
                                final JSONObject jsonImg = images.optJSONObject(i);
                                if (jsonImg != null)
                                {
                                    final String imgFileName = jsonImg.optString("src", "");
                                    // Single quotes are escaped because the caption sits inside a
                                    // single-quoted JS string literal. For example, desc It's
                                    // becomes It\'s in the script.
                                    final String imgCaption = jsonImg.optString("desc", "").replace("'", "\\'");

                                    // Image names are relative to the activity's media directory.
                                    // Entries whose file is not on disk are skipped and not
                                    // counted, and an entry without "src" resolves to the
                                    // directory itself.
                                    final File imgFile = new File(mol.getMediaDir(), imgFileName);
                                    if (imgFile.exists())
                                    {
                                        final String imgFileURL = "file://" + imgFile.getAbsolutePath();
                                        sb.append("addGalleryImage('" + imgFileURL + "', '" + imgCaption + "');\n");
                                        imageCount++;
                                    }
                                }
                            }

                            // The gallery only starts with at least two images present. Example:
                            // three entries with one missing file gives imageCount 2, so
                            // runGallery is appended. With zero or one image, the built script is
                            // dropped and never loaded.
                            if (imageCount > 1)
                            {
                                sb.append("runGallery();\n");
                                view.loadUrl(sb.toString());
                            }

                        }
                    }
                    catch (Exception e)
                    {
                    }


                }
            }


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                super.onPageStarted(view, url, favicon);
                // Cleared so that setup and layout changes during a reload do not call page
                // scripts before the new page has defined them.
                mContentLoaded = false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // The base client gets the first chance at the URL. Any URL it does not take opens
                // in a WebViewFragment dialog instead, and true is returned, so the article
                // WebView itself never navigates away.
                if (super.shouldOverrideUrlLoading(view, url))
                {
                    return true;
                }
                else
                {
                    WebViewFragment xf = new WebViewFragment();
                    Bundle args = new Bundle();
                    args.putString("extraUrl", url);
                    xf.setArguments(args);

                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    // The back-stack entry lets the back button close the dialog before it closes
                    // the activity.
                    ft.addToBackStack(null);

                    xf.show(ft, "articleModalDialog");
                    return true;
                }
            }
        };

        /**
         * Overlay view for the ad, placed over the WebView with AbsoluteLayout params from the
         * coordinates the page reports.
         */
        private FrameLayout mAdContainer;
        /**
         * True once an ad is available for this page; reset in onDestroyView so a rebuilt view
         * starts without one.
         */
        private boolean mAdIsLoaded;
        /**
         * True between onPageFinished and the next onPageStarted; guards every call into page
         * scripts.
         */
        private boolean mContentLoaded;

        public MOLArticleFragment()
        {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // Inflate the layout for this fragment
            if (savedInstanceState != null)
            {
                // Uses the same "fragmentIdxARG" key as the arguments, so the page index survives
                // recreation.
                mIdx = savedInstanceState.getInt("fragmentIdxARG");
            }
            else
            {
                mIdx = getArguments().getInt("fragmentIdxARG");
            }

            final View view = inflater.inflate(R.layout.fragment_pdf_article, container, false);

            mWebView = (WebView) view.findViewById(R.id.webView);
            mWebView.setBackgroundResource(R.color.white);
            mWebView.setWebViewClient(mWebViewClient);
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.getSettings().setAllowContentAccess(true);
            mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
            mWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            mWebView.getSettings().setDomStorageEnabled(true);
            mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);

            mWebView.setWebChromeClient(new WebChromeClient());
            // Exposes AppInterface to page scripts under the name given here. showAdContainer
            // calls its onAdPositionChanged through that name.
            mWebView.addJavascriptInterface(new AppInterface(), "obnoMex");

            return view;
        }

        @Override
        public void onDestroyView()
        {
            super.onDestroyView();
            // Forgets the ad along with the view, so setup on a new view hides the advertisement
            // again until an ad is ready.
            mAdIsLoaded = false;
        }


        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
        {
            // A relayout can change the container's measured size, so the ad is sent again with
            // the new dp size once both flags hold.
            if (mContentLoaded && mAdIsLoaded)
            {
                showAdContainer();
            }
        }

        @Override
        public void onResume()
        {
            super.onResume();

            if (mContentLoaded && getActivity() != null && getActivity() instanceof MOLArticleActivity)
            {
                MOLArticleActivity mol = (MOLArticleActivity) getActivity();
                // Reloads the article when the stored font step is one of the top five. With 14
                // sizes the threshold is 14 - 5 = 9, so steps from "193%" upward trigger a reload.
                if (mol.loadFontSize() >= mol.mArticleJsonHtmlTemplateFontSizes.length - 5)
                    this.reloadArticle(mIdx);
            }

        }

        @Override
        protected void setup()
        {
            super.setup();

            final PdfArticleViewActivity activity = (PdfArticleViewActivity) getActivity();
            // Runs only if the container exists, no ad has been loaded yet, and mIdx lies inside
            // the article list.
            if (mAdContainer != null && activity != null && !mAdIsLoaded && activity.getArticles() != null && mIdx < activity.getArticles().size() && mIdx >= 0)
            {
                PdfMedia.PdfMediaItem mediaItem = activity.getArticles().get(mIdx);
                if (mediaItem instanceof PdfMedia.PdfArticleJson)
                {
                    // INVISIBLE rather than GONE keeps the container in the layout, so it still
                    // gets measured for the size that showAdContainer reads later.
                    mAdContainer.setVisibility(View.INVISIBLE);

                    // Calls the page script only once the page is loaded. Before that,
                    // onPageFinished calls hideAdvertisement itself, because mAdIsLoaded is still
                    // false.
                    if (mContentLoaded)
                    {
                        mWebView.loadUrl("javascript:hideAdvertisement()");
                    }
                }
            }
        }

        /**
         * Sends the container size to the page in dp and asks the page to report the ad slot back.
         * Example: 900 px measured at density 3 gives 300 dp. An unmeasured side falls back to 300
         * by 250.
         */
        private void showAdContainer()
        {
            if (mContentLoaded && mAdIsLoaded)
            {
                final float density = getResources().getDisplayMetrics().density;

                int adWidth = (int) (mAdContainer.getMeasuredWidth() / density);
                int adHeight = (int) (mAdContainer.getMeasuredHeight() / density);

                // fall back to a default ad size while the container is not measured yet
                boolean usesDefaultAdSize = false;
                if (adWidth <= 0)
                {
                    adWidth = 300;
                    usesDefaultAdSize = true;
                }

                if (adHeight <= 0)
                {
                    adHeight = 250;
                    usesDefaultAdSize = true;
                }


                final String showAdTemplate = "javascript:showAdvertisement(" + adWidth + "," + adHeight + ");";


                mWebView.loadUrl(showAdTemplate);
                // The page's ad slot is serialised with JSON.stringify and passed back to
                // AppInterface.onAdPositionChanged, which moves the native container onto that
                // slot.
                mWebView.loadUrl("javascript:obnoMex.onAdPositionChanged(JSON.stringify(getAdvertisement()));");

                if (usesDefaultAdSize)
                {
                    // With a fallback size in use, a layout is requested so the container gets
                    // real measurements for a later call.
                    mWebView.requestLayout();
                }
            }
        }

        /**
         * Bridge object for page scripts. JavascriptInterface methods are not called on the UI
         * thread, so view changes are posted to the WebView.
         */
        public final class AppInterface
        {
            @JavascriptInterface
            public void onAdPositionChanged(final String jsonStr)
            {
                try
                {
                    // Malformed JSON from the page is caught by the outer catch, and the container
                    // keeps its current position.
                    final JSONObject obj = new JSONObject(jsonStr);

                    mWebView.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                //convert to absolute layout params
                                final float density = getResources().getDisplayMetrics().density;
                                // The page reports CSS pixels, which are multiplied by density to
                                // get view pixels. Example: width "300px" at density 2 becomes
                                // 600. A non-numeric width throws and is swallowed by the
                                // Throwable catch, so the params stay as they were.
                                int x = (int) (obj.optInt("x") * density);
                                int y = (int) (obj.optInt("y") * density);
                                String sWidth = obj.optString("width");
                                String sHeight = obj.optString("height");
                                int w = (int) (Integer.parseInt(sWidth.replace("px", "")) * density);
                                int h = (int) (Integer.parseInt(sHeight.replace("px", "")) * density);

                                // Requires the container to sit in an AbsoluteLayout; any other
                                // params type fails the cast inside the same catch.
                                AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) mAdContainer.getLayoutParams();
                                // Writes the params only on a real change, so an unchanged report
                                // does not start another layout pass.
                                if (params.x != x || params.y != y || params.width != w || params.height != h)
                                {
                                    params.x = x;
                                    params.y = y;
                                    params.width = w;
                                    params.height = h;
                                    mAdContainer.setLayoutParams(params);
                                }
                            }
                            catch (Throwable e)
                            {
                            }

                        }
                    });


                }
                catch (JSONException e)
                {
                }

            }
        }

    }

    /**
     * Popup with increase and decrease buttons for the article font. The open instance is tracked
     * through the weak mTextSizePopup, so onConfigurationChanged can dismiss it.
     */
    class TextSizePopup implements View.OnClickListener
    {
        protected PopupWindow popupWindow;

        protected View contentView;
        protected View fontIncButton, fontDecButton;

        /**
         * Inflated with no parent because PopupsHelper attaches the content; both buttons report
         * to this object's onClick.
         */
        public TextSizePopup(Context context)
        {
            contentView = LayoutInflater.from(context).inflate(R.layout.article_textsize_popup, null);

            fontIncButton = contentView.findViewById(R.id.articleTextSize_fontIncButton);
            fontIncButton.setOnClickListener(this);

            fontDecButton = contentView.findViewById(R.id.articleTextSize_fontDecButton);
            fontDecButton.setOnClickListener(this);
        }

        /**
         * Needs show2 to have run first, because popupWindow is only assigned there. The tracking
         * reference is cleared only if it still points at this popup, so a newer popup stays
         * tracked.
         */
        protected void dismissPopup()
        {
            popupWindow.dismiss();
            if (mTextSizePopup != null && mTextSizePopup.get() == this)
                mTextSizePopup = null;
        }

        public View getContentView()
        {
            return (contentView);
        }

        /**
         * Builds the anchored popup from dimension resources, shows it below the anchor and marks
         * the anchor activated while it is open.
         */
        public void show2(final View anchor)
        {
            PopupsHelper.AnchoredPopup popup = BaseApp.get().popups().windowPopup(
                    getContentView(),
                    getResources().getDimensionPixelSize(R.dimen.share_popup_width),
                    0,
                    getResources().getDimensionPixelSize(R.dimen.popup_margin_vertical),
                    getResources().getDimensionPixelSize(R.dimen.popup_margin_horizontal)
            );

            this.popupWindow = popup.build(MOLArticleActivity.this, anchor);

            // Tapping the popup's background, outside both buttons, closes it and resets the
            // anchor.
            contentView.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    dismissPopup();
                    anchor.setActivated(false);
                }

            });

            // Covers dismissals that skip dismissPopup, so the anchor and the tracking reference
            // are always reset.
            popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener()
            {

                @Override
                public void onDismiss()
                {
                    anchor.setActivated(false);
                    if (mTextSizePopup != null && mTextSizePopup.get() == TextSizePopup.this)
                        mTextSizePopup = null;
                }

            });

            popup.showAsDropdown(MOLArticleActivity.this, anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

            anchor.setActivated(true);
            // A weak reference, so tracking the popup does not keep it reachable after it is gone.
            mTextSizePopup = new WeakReference<TextSizePopup>(this);

        }

        @Override
        public void onClick(View v)
        {
            // The activity's handler changes mSize first, then the button states follow. Increase
            // is disabled at the last index, 13 with the 14 sizes, and decrease at 0. Each step
            // re-enables the opposite button.
            if (v == fontIncButton)
            {
                layoutOnIncFontSize(v);
                if (mSize == mArticleJsonHtmlTemplateFontSizes.length - 1)
                {
                    fontIncButton.setEnabled(false);
                }

                if (!fontDecButton.isEnabled())
                {
                    fontDecButton.setEnabled(true);
                }
            }
            else if (v == fontDecButton)
            {
                layoutOnDecFontSize(v);
                if (mSize == 0)
                {
                    fontDecButton.setEnabled(false);
                }
                if (!fontIncButton.isEnabled())
                {
                    fontIncButton.setEnabled(true);
                }
            }
        }
    }

    /**
     * Value of the "CustomSetOfArticles" extra that makes decodeCustomArticleJsonList load every
     * article of the issue.
     */
    public static final String EXTRA_OPEN_ALL_ITEMS = "allItems";
    public static final boolean DBG = false;
    public static final String DBG_TAG = "MOLArticleActivity";
    protected DrawerLayout mDrawerLayout;
    /**
     * Base tracking label from the intent; getGALabel appends the page to it.
     */
    protected String mGaTrackingLabel;
    private View mIndexButton, mShareButton, mPrintButton, mPinButton, mTextSizeButton;
    private View mPdfArticleFontMin, mPdfArticleFontMax;
    /**
     * Currently open text-size popup, or null; cleared by the popup itself on dismissal.
     */
    private WeakReference<TextSizePopup> mTextSizePopup = null;
    /**
     * Article shown in the pager. It is null until onPageSelected, setCurrentArticle or onResume
     * sets it.
     */
    private PdfMedia.PdfArticleJson mCurrentArticle = null;
    /**
     * Group name from the intent, used in the share footer.
     */
    private String mGroupName;
    /**
     * Created lazily by getTimeTracker.
     */
    private ArticleTimeTracker mTimeTracker;

    @Override
    public ArticleFragment createArticleFragment()
    {
        return new MOLArticleFragment();
    }

    /**
     * When the extra equals "allItems", fills articles with every PdfArticleJson of the issue in
     * page order. It then rewrites "pdfSelectedMediaIdx" from an index within one page to an index
     * in that full list. Returns true only in that case.
     */
    @Override
    protected boolean decodeCustomArticleJsonList(List<PdfMedia.PdfMediaItem> articles, Intent intent)
    {
        final String customSetOfArticles = intent.getStringExtra("CustomSetOfArticles");

        if (EXTRA_OPEN_ALL_ITEMS.equals(customSetOfArticles) && mPdfMedia != null)
        {

            //get all visible articles
            for (int i = 0; i < mPdfMedia.getPagesCount(); i++)
            {
                // Pages without media are skipped so the inner loop never iterates over null.
                if (mPdfMedia.getMediaForPage(i) == null)
                    continue;

                for (PdfMedia.PdfMediaItem item : mPdfMedia.getMediaForPage(i))
                {
                    if (item instanceof PdfMedia.PdfArticleJson)
                    {
                        articles.add((PdfMedia.PdfArticleJson) item);
                    }
                }
            }

            //find the selected article
            List<PdfMedia.PdfMediaItem> decodeMediaFromJson = mPdfMedia.decodeMediaFromJson(mPageMedia, mRawPageIdx);
            // The incoming index counts within the current page's decoded media and must be in
            // range for remove. Example: the page has [A, B] and the index is 1, so B is selected.
            // If B is the seventh article in the issue, the extra becomes 6.
            final int mediaIdx = getIntent().getIntExtra("pdfSelectedMediaIdx", 0);
            PdfMedia.PdfMediaItem selectedArticle = decodeMediaFromJson.remove(mediaIdx);

            //fix replacement

            for (PdfMedia.PdfMediaItem item : articles)
            {
                if (item instanceof PdfMedia.PdfArticleJson && selectedArticle instanceof PdfMedia.PdfArticleJson)
                {
                    // Matched by article id rather than identity, because the selected item comes
                    // from a separate decode of the page JSON. The first match wins; with no
                    // match, the extra keeps its page-local value.
                    if (((PdfMedia.PdfArticleJson) item).getArticleId() == ((PdfMedia.PdfArticleJson) selectedArticle).getArticleId())
                    {
                        int idx = articles.indexOf(item);
                        intent.putExtra("pdfSelectedMediaIdx", idx);
                        break;
                    }
                }
            }


            return true;
        }

        return false;
    }

    public String getCoverUrl()
    {
        return getIntent().getStringExtra("PDF_COVER_URL");
    }

    /**
     * Falls back to the first article before any selection. Returns null only when nothing is
     * selected and the list is empty. The cast expects every list entry to be a PdfArticleJson.
     */
    public PdfMedia.PdfArticleJson getCurrentArticle()
    {
        if (mCurrentArticle == null && mArticles.size() > 0)
        {
            return (PdfMedia.PdfArticleJson) mArticles.get(0);
        }

        return mCurrentArticle;
    }

    public String getGALabel(PdfMedia.PdfArticleJson article)
    {
        // Appends the 1-based page to the base label. Example: page 0 with label L gives "L|S.1".
        // A null article gives an empty string.
        return (article != null ? mGaTrackingLabel + "|S." + (article.getPageNo() + 1) : "");
    }

    public MOLArticleIndexFragment getIndexFragment()
    {
        // Looked up by a tag from resources; this is null while the index fragment is not added,
        // which some callers check for.
        return (MOLArticleIndexFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.pdf_index_tag));
    }

    @Override
    public ArticleTimeTracker getTimeTracker()
    {
        if (mTimeTracker == null)
        {
            // Built on first use from the article list and issue id held at that moment.
            mTimeTracker = new PdfMediaItemArticleTimeTracker(mArticles, getPdfIssueId());
        }
        return mTimeTracker;
    }

    /**
     * Only acts when the left drawer is open. onDrawerClosed also resets the button once the close
     * animation ends.
     */
    public void hideIndex()
    {
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT))
        {
            mDrawerLayout.closeDrawer(Gravity.LEFT, true);
            mIndexButton.setActivated(false);
        }
    }

    public boolean isBeilagePdf()
    {
        return getIntent().getBooleanExtra("PDF_IS_BEILAGE", false);
    }

    public boolean isIndexShown()
    {
        return mDrawerLayout.isDrawerOpen(Gravity.LEFT);
    }

    @Override
    public void layoutOnDecFontSize(View v)
    {
        // super changes mSize first. The minimum button is then disabled at step 0 and the maximum
        // re-enabled. Saving the step lets loadFontSize return it later, for example in the
        // fragments' onResume.
        super.layoutOnDecFontSize(v);
        if (mPdfArticleFontMin != null)
        {
            if (mSize == 0)
                mPdfArticleFontMin.setEnabled(false);
        }
        if (mPdfArticleFontMax != null)
        {
            if (!mPdfArticleFontMax.isEnabled())
                mPdfArticleFontMax.setEnabled(true);
        }
        BaseApp.get().getGA().trackEvent("buttonClick", "Leseansicht", "Font+", mGaTrackingLabel);
        saveFontSize(mSize);
    }

    @Override
    public void layoutOnIncFontSize(View v)
    {
        // Mirror of layoutOnDecFontSize: the maximum button is disabled at the last step and the
        // minimum re-enabled, then the step is saved.
        super.layoutOnIncFontSize(v);
        if (mPdfArticleFontMax != null)
        {
            if (mSize == mArticleJsonHtmlTemplateFontSizes.length - 1)
                mPdfArticleFontMax.setEnabled(false);
        }
        if (mPdfArticleFontMin != null)
        {
            if (!mPdfArticleFontMin.isEnabled())
                mPdfArticleFontMin.setEnabled(true);
        }
        BaseApp.get().getGA().trackEvent("buttonClick", "Leseansicht", "Font-", mGaTrackingLabel);
        saveFontSize(mSize);
    }

    @Override
    public void onBackPressed()
    {
        if (mCurrentArticle != null)
        {
            // Returns the current article's raw page index plus one as the result code; raw index
            // 4 gives 5. With no current article, the result is left as it was.
            setResult(mCurrentArticle.getRawPageIdx() + 1);
        }

        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // Views are compared by identity; onConfigurationChanged reassigns these fields, so the
        // comparisons always use the buttons currently on screen.
        if (v == mIndexButton)
        {
            if (isIndexShown())
            {
                hideIndex();
            }
            else
            {
                showIndex();
            }

            BaseApp.get().getGA().trackEvent("buttonClick", "Leseansicht", "Index", mGaTrackingLabel);
        }
        else if (v == mShareButton)
        {
            try
            {
                //title, text, file
                PdfMedia.PdfArticleJson currArticle = getCurrentArticle();
                // optString with a null fallback yields null for missing keys, and those parts are
                // left out of the share text below.
                final String topline = TextUtils.removeHtmlTags(currArticle.getContent().optString("topline", null));
                final String title = TextUtils.removeHtmlTags(currArticle.getContent().optString("title", null));
                final String subtitle = TextUtils.removeHtmlTags(currArticle.getContent().optString("subtitle", null));
                final String teaser = TextUtils.removeHtmlTags(currArticle.getContent().optString("teaser", null));
                // The body HTML is flattened to text, then newlines become <br/> again, because
                // bodyText goes through Html.fromHtml once more, which would treat raw newlines as
                // plain spaces.
                String body = Html.fromHtml(currArticle.getContent().optString("body", "")).toString().replaceAll("\n", "<br/>").trim();
                final String imageName = currArticle.getContent().optString("image", null);
                String imageFilePath = null;

                if (imageName != null)
                {
                    File f = new File(getMediaDir(), imageName);
                    if (f.exists())
                    {
                        imageFilePath = f.getAbsolutePath();
                    }
                }

                //check if body starts with subtitle, if so, discard subtitle


                String bodyText = "";
                if (topline != null)
                {
                    bodyText += topline + "<br/><br/>";
                }
                if (title != null)
                {
                    bodyText += title + "<br/><br/>";
                }
                // The subtitle is dropped when the body already begins with it, so the same line
                // does not appear twice.
                if (subtitle != null && (body == null || !body.startsWith(subtitle)))
                {
                    bodyText += subtitle + "<br/><br/>";
                }

                if (teaser != null)
                {
                    bodyText += teaser + "<br/><br/>";
                }
                if (body != null)
                {
                    bodyText += body + "<br/><br/>";
                }

                // The footer comes from a string resource filled with the group name, the release
                // date as dd.MM.yyyy and getPageNo() as stored.
                if (bodyText.length() > 0)
                {
                    final String pdfDateStr = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(getPdfReleaseDate());
                    bodyText += getString(R.string.av_share_page_email_subject, mGroupName, pdfDateStr, ((currArticle.getPageNo()) + ""));
                }

                final String articleHTML;
                {
                    String html = null;
                    // An HTML version is attached only if the loader has this article cached;
                    // otherwise the mail gets only the plain text.
                    PdfArticleJsonHtmlLoader.Article a = this.getArticleJsonLoader().getCachedArticleByUniqueId(currArticle.getUniqueKey());
                    if (a != null)
                    {
                        html = a.getHtml(false);
                    }
                    articleHTML = html;
                }

                final String emailTitle;
                {
                    String title_ = currArticle.getContent().optString("title", null);
                    // Falls back to the subtitle when the title is missing or empty. <br> variants
                    // become newlines before the tags are stripped. If both are absent, replaceAll
                    // throws, and the outer catch shows the NoEmail dialog.
                    if (title_ == null || title_.length() == 0)
                    {
                        title_ = currArticle.getContent().optString("subtitle", null);
                    }
                    title_ = title_.replaceAll("<br\\s*/?>", "\n");
                    title_ = TextUtils.removeHtmlTags(title_);
                    emailTitle = title_;
                }


                // The mailto intent is only used to find apps that handle mail. Each app found
                // then gets its own ACTION_SEND intent aimed at its component, carrying the same
                // subject, text, HTML and attachment.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null));
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailTitle);
                intent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(bodyText));

                if (articleHTML != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    intent.putExtra(Intent.EXTRA_HTML_TEXT, articleHTML);

                if (imageFilePath != null && imageFilePath.length() > 0)
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    {
                        File f = new File(imageFilePath);
                        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
                        intent.putExtra(Intent.EXTRA_STREAM, uri);
                    }
                    else
                    {
                        intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imageFilePath));
                    }
                }

                PackageManager pm = getPackageManager();
                List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);

                List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();

                for (ResolveInfo info : resolveInfos)
                {
                    Intent appIntent = new Intent(android.content.Intent.ACTION_SEND);
                    appIntent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                    appIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, emailTitle);
                    appIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(bodyText));

                    if (articleHTML != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        appIntent.putExtra(Intent.EXTRA_HTML_TEXT, articleHTML);

                    if (imageFilePath != null && imageFilePath.length() > 0)
                    {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        {
                            File f = new File(imageFilePath);
                            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", f);
                            appIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        }
                        else
                        {
                            appIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imageFilePath));
                        }
                    }

                    // LabeledIntent keeps each app's label and icon in the chooser list.
                    intentList.add(new LabeledIntent(appIntent, info.activityInfo.packageName, info.loadLabel(pm), info.icon));
                }


                // The last app's intent becomes the chooser target, and the rest go in
                // EXTRA_INITIAL_INTENTS. Example: with three mail apps, the third is the target
                // and the first two are listed extra. With none, remove(-1) throws and the NoEmail
                // dialog appears.
                Intent openInChooser = Intent.createChooser(intentList.remove(intentList.size() - 1), getString(R.string.share_mail_choose_app));

                // convert intentList to array
                LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);

                openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
                startActivity(openInChooser);

            }
            catch (Throwable e)
            {
                showMsgOkDialog(0, R.string.NoEmail, R.string.OK, null);
            }
            BaseApp.get().getGA().trackEvent("buttonClick", "Leseansicht", "Teilen", mGaTrackingLabel);
        }
        else if (v == mPrintButton)
        {
            try
            {

                // Prints whatever the current fragment's WebView shows. Example: a title "Big
                // News\n" becomes the job name "Big_News". With no title, the name falls back to
                // the app name plus "_article".
                WebView wv = mCurrArticleFragment.getArticleWebView();
                String title = mCurrentArticle != null ? MOLPdfIndexFragment.getTitleForArticle(mCurrentArticle) : null;
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.app_name) + "_article";
                }

                title = title.replace("\n", "").trim().replace(" ", "_").trim();
                PrintUtils.printHTMLContent(title, this, wv);
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
            BaseApp.get().getGA().trackEvent("buttonClick", "Leseansicht", "Print", mGaTrackingLabel);
        }
        else if (v == mPinButton)
        {
            // The pin button flips at once for feedback. The task's read-back result then sets the
            // real state.
            if (mPinButton.isActivated())
            {
                mPinButton.setActivated(false);
                new UnpinArticleTask().execute(mCurrentArticle);
            }
            else
            {
                mPinButton.setActivated(true);
                new PinArticleTask().execute(mCurrentArticle);
            }
            BaseApp.get().getGA().trackEvent("buttonClick", "Leseansicht", "Speichern auf Merkliste", mGaTrackingLabel);
        }
        else if (v == mTextSizeButton)
        {
            // The index drawer is closed first so it does not cover the popup.
            if (isIndexShown())
            {
                hideIndex();
            }
            TextSizePopup textSizePopup = new TextSizePopup(MOLArticleActivity.this);
            textSizePopup.show2(mTextSizeButton);

        }
    }

    /**
     * Swaps the top bar for a freshly inflated article_topbar at the same child index, so the
     * layout matches the new configuration without recreating the activity. Every button field is
     * then re-bound, because the old views are discarded.
     */
    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);

        final View topBarContainer = findViewById(R.id.pdfOverlayTopBarLayout);

        if (topBarContainer != null)
        {
            final ViewGroup topBarParent = (ViewGroup) topBarContainer.getParent();
            final View newTopBar = LayoutInflater.from(this).inflate(R.layout.article_topbar, topBarParent, false);
            // The new bar gets the old id, so this lookup still finds it on the next configuration
            // change.
            newTopBar.setId(R.id.pdfOverlayTopBarLayout);

            final ViewGroup.LayoutParams lp = newTopBar.getLayoutParams();
            // SCROLL with ENTER_ALWAYS makes the bar scroll away with the content and come back as
            // soon as the user scrolls back.
            if (lp instanceof AppBarLayout.LayoutParams)
                ((AppBarLayout.LayoutParams) lp).setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);


            // The index is taken before removal, so the new bar takes the old bar's place among
            // its siblings.
            final int idxAtParent = topBarParent.indexOfChild(topBarContainer);

            topBarParent.removeView(topBarContainer);
            topBarParent.addView(newTopBar, idxAtParent);

            mIndexButton = findViewById(R.id.article_menuButton);
            mIndexButton.setOnClickListener(this);
            mIndexButton.setActivated(mDrawerLayout.isDrawerOpen(Gravity.LEFT));

            mShareButton = findViewById(R.id.article_shareButton);
            mShareButton.setOnClickListener(this);

            mPrintButton = findViewById(R.id.article_printButton);
            mPrintButton.setOnClickListener(this);
            mPrintButton.setEnabled(PrintUtils.isPrintingAvailable());

            mPinButton = findViewById(R.id.article_pinButton);
            mPinButton.setOnClickListener(this);

            // The pin state is copied from the removed bar's button, which is still readable. Only
            // if that button is missing is the state queried again in the background.
            final View oldPinBtn = topBarContainer.findViewById(R.id.article_pinButton);
            if (oldPinBtn != null)
            {
                mPinButton.setActivated(oldPinBtn.isActivated());
            }
            else
            {
                new BookmarkStateTask().execute(mCurrentArticle);
            }

            mTextSizeButton = findViewById(R.id.article_fontSizeButton);
            if (mTextSizeButton != null)
                mTextSizeButton.setOnClickListener(this);
            //Textgröße klein / groß <----
            if (mTextSizePopup != null && mTextSizePopup.get() != null)
            {
                mTextSizePopup.get().dismissPopup();
            }

            mPdfArticleFontMax = (findViewById(R.id.pdfArticleFontMax));
            mPdfArticleFontMin = (findViewById(R.id.pdfArticleFontMin));

            // Only the end steps disable a button; middle steps leave both as inflated.
            if (loadFontSize() == mArticleJsonHtmlTemplateFontSizes.length - 1)
            {
                if (mPdfArticleFontMax != null)
                    mPdfArticleFontMax.setEnabled(false);
            }
            else if (loadFontSize() == 0)
            {
                if (mPdfArticleFontMin != null)
                    mPdfArticleFontMin.setEnabled(false);
            }

        }
    }


    @Override
    protected boolean supportsCustomAnimations()
    {
        return false;
    }

    @Override
    protected void onCreateSpec(Bundle savedInstanceState)
    {
        if (isFinishing())
            return;
        // 14 font steps, index 0 ("73%") to 13 ("246%"). mSize and loadFontSize index into this
        // array, so it must be set before the limit checks below.
        mArticleJsonHtmlTemplateFontSizes = new String[]{"73%", "86%", "100%", "113%", "126%", "140%", "153%", "166%", "180%", "193%", "206%", "220%", "233%", "246%"};
        setContentView(R.layout.article_activity);

        mTablet = App.get().ANDROID_TABLET();

        mIndexButton = findViewById(R.id.article_menuButton);
        mIndexButton.setOnClickListener(this);

        mShareButton = findViewById(R.id.article_shareButton);
        mShareButton.setOnClickListener(this);

        mPrintButton = findViewById(R.id.article_printButton);
        mPrintButton.setOnClickListener(this);
        mPrintButton.setEnabled(PrintUtils.isPrintingAvailable());

        mPinButton = findViewById(R.id.article_pinButton);
        mPinButton.setOnClickListener(this);

        mTextSizeButton = findViewById(R.id.article_fontSizeButton);
        if (mTextSizeButton != null)
            mTextSizeButton.setOnClickListener(this);

        mPdfArticleFontMax = (findViewById(R.id.pdfArticleFontMax));
        mPdfArticleFontMin = (findViewById(R.id.pdfArticleFontMin));

        if (loadFontSize() == mArticleJsonHtmlTemplateFontSizes.length - 1)
        {
            if (mPdfArticleFontMax != null)
                mPdfArticleFontMax.setEnabled(false);
        }
        else if (loadFontSize() == 0)
        {
            if (mPdfArticleFontMin != null)
                mPdfArticleFontMin.setEnabled(false);
        }

        mDrawerLayout = (DrawerLayout) findViewById(R.id.articleDrawerLayout);
        mDrawerLayout.setScrimColor(ResourcesCompat.getColor(getResources(), R.color.semi_transparent_black_light, getTheme()));
        mDrawerLayout.addDrawerListener(this);

        mAdapter = createArticlePagerAdapter();

        mPager = (ViewPager) findViewById(R.id.pdfArticleViewPager);
        // Saving is off, so the pager does not restore its own position; the activity's selected
        // index decides the page.
        mPager.setSaveEnabled(false);
        mPager.setAdapter(mAdapter);
        mPager.setOnPageChangeListener(this);

    }

    @Override
    protected void onDestroy()
    {
        if (mDrawerLayout != null)
        {
            mDrawerLayout.removeDrawerListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onDrawerClosed(View drawerView)
    {
        mIndexButton.setActivated(false);
    }

    @Override
    public void onDrawerOpened(View drawerView)
    {
        // Keeps the index list's highlight in step with the pager whenever the drawer is opened by
        // a swipe. This assumes the index fragment is present.
        mIndexButton.setActivated(true);
        MOLArticleIndexFragment f = getIndexFragment();
        f.updateCurrentArticle(getCurrentArticle());
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset)
    {
    }

    @Override
    public void onDrawerStateChanged(int newState)
    {
    }

    /**
     * Updates the current article, the selected index, the index highlight, the bookmark state and
     * the time tracking for the page the pager settles on. Tracking events are only sent when the
     * article id differs from the previous one, and the first selection always counts as a change.
     */
    @Override
    public void onPageSelected(final int position)
    {

        if (mArticles != null && position >= 0 && position < mArticles.size())
        {

            PdfMedia.PdfArticleJson currentArticle = mCurrentArticle;
            mCurrentArticle = (PdfMedia.PdfArticleJson) mArticles.get(position);

            // Compares ids rather than objects, so re-selecting the same article does not send
            // tracking again.
            boolean hasChanged = (currentArticle == null || mCurrentArticle == null || mCurrentArticle.getArticleId() != currentArticle.getArticleId());

            mSelectedArticleIdx = position;
            mPageNo = mCurrentArticle.getPageNo();

            if (getIndexFragment() != null)
                getIndexFragment().updateCurrentArticle(mCurrentArticle);

            //bookmark
            new BookmarkStateTask().execute(mCurrentArticle);

            // Tracking
            getTimeTracker().startReading(mSelectedArticleIdx);

            // screentracks
            if (hasChanged && mCurrentArticle != null)
            {
                final String currTitle;
                if (mCurrentArticle != null)
                {
                    currTitle = MOLPdfIndexFragment.getTitleForArticle(mCurrentArticle);
                }
                else
                {
                    currTitle = "";
                }

                // The title is appended with a "|" separator only when it is non-empty; otherwise
                // the label ends at the page.
                final String aTitle = (currTitle != null && currTitle.length() != 0 ? "|" + currTitle : "");
                BaseApp.get().getGA().trackScreen("Lesemodus|Textansicht|" + getGALabel(mCurrentArticle) + aTitle);

                final String authorStr;
                final String author = mCurrentArticle.getContent("author");
                if (author != null && author.length() > 0)
                {
                    // The author field may hold HTML and is flattened to text before it goes into
                    // the label.
                    authorStr = "|" + Html.fromHtml(author.trim()).toString();
                }
                else
                {
                    authorStr = "";
                }
                BaseApp.get().getGA().trackEvent("buttonClick", "Leseansicht", "Leseansicht", getGALabel(mCurrentArticle) + aTitle + authorStr);

            }

        }

    }

    @Override
    protected void onPause()
    {
        super.onPause();
        PopupRatingManager.INSTANCE.onApplicationPause(this);
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        USE_HTML_TEMPLATE_DIR_AS_BASE_URL = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));

    }

    @Override
    protected void onPostResume()
    {
        // Tracks the screen again on every resume with a current article, unlike onPageSelected,
        // which tracks only on change.
        super.onPostResume();
        if (getIndexFragment() != null)
            getIndexFragment().updateCurrentArticle(getCurrentArticle());

        //screentracks
        if (mCurrentArticle != null)
        {
            final String currTitle;
            if (mCurrentArticle != null)
            {
                currTitle = MOLPdfIndexFragment.getTitleForArticle(mCurrentArticle);
            }
            else
            {
                currTitle = "";
            }

            final String aTitle = (currTitle != null && currTitle.length() != 0 ? "|" + currTitle : "");
            BaseApp.get().getGA().trackScreen("Lesemodus|Textansicht|" + getGALabel(mCurrentArticle) + aTitle);

            final String authorStr;
            final String author = mCurrentArticle.getContent("author");
            if (author != null && author.length() > 0)
            {
                authorStr = "|" + Html.fromHtml(author.trim()).toString();
            }
            else
            {
                authorStr = "";
            }
            BaseApp.get().getGA().trackEvent("buttonClick", "Leseansicht", "Leseansicht", getGALabel(mCurrentArticle) + aTitle + authorStr);

        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Rebuilds mCurrentArticle from mSelectedArticleIdx when it is still unset, for example
        // after recreation. The bounds check keeps an empty or shorter list from throwing.
        if (mCurrentArticle == null && mArticles != null && mArticles.size() > mSelectedArticleIdx && mSelectedArticleIdx >= 0)
        {
            mCurrentArticle = (PdfMedia.PdfArticleJson) mArticles.get(mSelectedArticleIdx);
            mPageNo = mCurrentArticle.getPageNo();
        }

        PopupRatingManager.INSTANCE.onApplicationResume(this);
    }

    @Override
    protected void readPropertiesFromIntent()
    {
        super.readPropertiesFromIntent();

        final Intent intent = getIntent();
        // Extra keys must match those used by the caller exactly, including the spelling
        // "gaArticleTrackingLAbel".
        mGaTrackingLabel = intent.getStringExtra("gaArticleTrackingLAbel");
        mGroupName = intent.getStringExtra("GROUP_NAME");

    }

    /**
     * Selects an article from outside the pager, such as the index, and does nothing if it is not
     * in the list. The fields are set before setCurrentItem, so if the pager then calls
     * onPageSelected, it finds the same id and skips the tracking events.
     */
    public void setCurrentArticle(PdfMedia.PdfArticleJson article)
    {
        int position = mArticles.indexOf(article);
        if (position != -1)
        {

            PdfMedia.PdfArticleJson currentArticle = mCurrentArticle;
            mSelectedArticleIdx = position;
            mCurrentArticle = article;

            boolean hasChanged = (currentArticle == null || mCurrentArticle == null || mCurrentArticle.getArticleId() != currentArticle.getArticleId());
            mPageNo = mCurrentArticle.getPageNo();

            // Scrolls the pager with animation to the chosen position.
            mPager.setCurrentItem(position, true);

            //bookmark
            new BookmarkStateTask().execute(mCurrentArticle);
            if (getIndexFragment() != null)
                getIndexFragment().updateCurrentArticle(mCurrentArticle);

            // Tracking
            getTimeTracker().startReading(mSelectedArticleIdx);

            // screentracks
            if (hasChanged && mCurrentArticle != null)
            {
                final String currTitle;
                if (mCurrentArticle != null)
                {
                    currTitle = MOLPdfIndexFragment.getTitleForArticle(mCurrentArticle);
                }
                else
                {
                    currTitle = "";
                }

                final String aTitle = (currTitle != null && currTitle.length() != 0 ? "|" + currTitle : "");
                BaseApp.get().getGA().trackScreen("Lesemodus|Textansicht|" + getGALabel(mCurrentArticle) + aTitle);

                final String authorStr;
                final String author = mCurrentArticle.getContent("author");
                if (author != null && author.length() > 0)
                {
                    authorStr = "|" + Html.fromHtml(author.trim()).toString();
                }
                else
                {
                    authorStr = "";
                }
                BaseApp.get().getGA().trackEvent("buttonClick", "Leseansicht", "Leseansicht", getGALabel(mCurrentArticle) + aTitle + authorStr);

            }

        }
    }

    /**
     * Only opens the drawer if it is closed, then highlights the current article in the index.
     * This assumes the index fragment exists.
     */
    public void showIndex()
    {
        if (!mDrawerLayout.isDrawerOpen(Gravity.LEFT))
        {
            mDrawerLayout.openDrawer(Gravity.LEFT, true);

            MOLArticleIndexFragment f = getIndexFragment();
            f.updateCurrentArticle(getCurrentArticle());
            mIndexButton.setActivated(true);
        }
    }

    /**
     * Reads off the UI thread whether the article is bookmarked. It needs the cloud-bookmark flag,
     * a group id, a document id and an article string id; the document id falls back to the issue
     * id when it is -1. Any missing part or exception gives FALSE.
     */
    class BookmarkStateTask extends AsyncTask<Object, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Object... params)
        {
            try
            {
                if (C.USES_CLOUD_BOOKMARKS)
                {
                    int groupId = -1;
                    int documentId = -1;
                    String articleId = null;
                    if (params[0] instanceof PdfMedia.PdfArticleJson)
                    {
                        final PdfMedia.PdfArticleJson bookmark = (PdfMedia.PdfArticleJson) params[0];
                        groupId = getPdfGroupId();
                        documentId = bookmark.getDocumentId();
                        if (documentId == -1)
                        {
                            documentId = getPdfIssueId();
                        }
                        articleId = bookmark.getArticleStringId();
                    }
                    else
                    {
                        groupId = -1;
                        documentId = -1;
                        articleId = null;
                    }

                    // All three keys must be known; otherwise the lookup is skipped and the button
                    // ends up not activated.
                    if (groupId != -1 && documentId != -1 && articleId != null)
                    {
                        return CloudBookmarksManager.get().hasAvBookmark(groupId, documentId, articleId);
                    }
                }
            }
            catch (Throwable t)
            {
            }

            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Runs on the UI thread and overwrites the optimistic state set in onClick with the
            // stored state.
            mPinButton.setActivated(result);
        }

    }


    /**
     * Adds the bookmark and then reads it back, so the result reflects what is stored rather than
     * whether the call returned. Uses the same key rules as BookmarkStateTask.
     */
    class PinArticleTask extends AsyncTask<Object, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Object... params)
        {
            try
            {
                if (C.USES_CLOUD_BOOKMARKS)
                {
                    int groupId = -1;
                    int documentId = -1;
                    String articleId = null;
                    if (params[0] instanceof PdfMedia.PdfArticleJson)
                    {
                        final PdfMedia.PdfArticleJson bookmark = (PdfMedia.PdfArticleJson) params[0];
                        groupId = getPdfGroupId();
                        documentId = bookmark.getDocumentId();
                        if (documentId == -1)
                        {
                            documentId = getPdfIssueId();
                        }
                        articleId = bookmark.getArticleStringId();
                    }
                    else
                    {
                        groupId = -1;
                        documentId = -1;
                        articleId = null;
                    }

                    if (groupId != -1 && documentId != -1 && articleId != null)
                    {
                        CloudBookmarksManager.get().setAvBookmark(groupId, documentId, articleId);

                        return CloudBookmarksManager.get().hasAvBookmark(groupId, documentId, articleId);
                    }
                }
            }
            catch (Throwable t)
            {
            }

            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            mPinButton.setActivated(result);

            // Confirms with a message only when the read-back shows the bookmark present.
            if (Boolean.TRUE.equals(result))
                BaseApp.get().popups().newMsg(R.string.pdf_bookmark_added).setNegativeBtn(getString(R.string.ok), null).show(MOLArticleActivity.this);

        }
    }

    /**
     * Removes the bookmark, then reads it back. A TRUE result means it is still stored, and the
     * pin button stays activated.
     */
    class UnpinArticleTask extends AsyncTask<Object, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(Object... params)
        {
            try
            {
                if (C.USES_CLOUD_BOOKMARKS)
                {
                    int groupId = -1;
                    int documentId = -1;
                    String articleId = null;
                    if (params[0] instanceof PdfMedia.PdfArticleJson)
                    {
                        final PdfMedia.PdfArticleJson bookmark = (PdfMedia.PdfArticleJson) params[0];
                        groupId = getPdfGroupId();
                        documentId = bookmark.getDocumentId();
                        if (documentId == -1)
                        {
                            documentId = getPdfIssueId();
                        }
                        articleId = bookmark.getArticleStringId();
                    }
                    else
                    {
                        groupId = -1;
                        documentId = -1;
                        articleId = null;
                    }

                    if (groupId != -1 && documentId != -1 && articleId != null)
                    {
                        CloudBookmarksManager.get().unsetAvBookmark(groupId, documentId, articleId);
                        return CloudBookmarksManager.get().hasAvBookmark(groupId, documentId, articleId);
                    }
                }
            }
            catch (Throwable t)
            {
            }

            return Boolean.FALSE;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            mPinButton.setActivated(result);
        }
    }

}
