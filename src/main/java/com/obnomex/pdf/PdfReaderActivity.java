/*
 * Runs a paged PDF reader: a background task opens the document, either a single PDF or a PPD
 * directory whose page files are downloaded as needed, and the raw pages are then grouped into
 * view pages for the current orientation and handed to a ViewPager through a fragment adapter. The
 * opened library, bookmarks, media and search controller sit in static fields, so a recreated
 * activity for the same file reuses them instead of loading again. Page changes flow from the
 * adapter's setPrimaryItem into the current raw and logical indexes, the overlay, last-read
 * tracking, auto-launched HTML5 media and download requests for missing PPD pages. Bookmarks go
 * either to a cloud manager or to local document bookmarks whose thumbnails the tile manager
 * renders to files. Download progress from the page service drives two progress bars, one in the
 * overlay and one on the reader. A state bundle that arrives before loading finishes is held back
 * and replayed once the adapter exists.
 */
package com.obnomex.pdf;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.bookmarks.Bookmark;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.bookmarks.DocBookmarks;
import com.obnomex.p4p.bookmarks.DocBookmarksDisabled;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4p.tracking.PdfMediaGestureTracker;
import com.obnomex.p4p.tracking.PdfMediaItemArticleGestureTracker;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.engine.GalleryRect;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PPDCore;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.PdfViewPageFragment;
import com.obnomex.pdf.engine.search.PdfServerWordIndexSearchProvider;
import com.obnomex.pdf.engine.search.PdfTextSearchController;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.android.InteractiveObjectsManager;
import com.obnomex.util.TextImageRenderer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Pdf reader built upon {@link PdfReaderBaseActivity}: loads the pdf document, pages it in a view pager,
 * and handles overlay, bookmarks, rich media and ppd page downloads.
 */
public class PdfReaderActivity extends PdfReaderBaseActivity implements PdfPPDService.PPDListener, EvReceiver {
    public static final int CUT_MODE_BTN_BOOKMARK = 1;
    public static final int CUT_MODE_BTN_CANCEL = 0;
    public static final int CUT_MODE_BTN_SHARE = 2;
    public static final String TAG = PdfReaderActivity.class.getSimpleName();
    /**
     * Keys for the saved-state bundle; STATE_VIEW_PAGE_IDX is read back by the PdfPagerAdapter
     * constructor, the other two by onRestoreInstanceState.
     */
    public static final String EXTRA_IS_OVERLAY_SHOWN = "isOverlayShown";
    public static final String EXTRA_LOGICAL_PAGE_IDX = "logicalPageIdx";
    public static final String STATE_VIEW_PAGE_IDX = "viewPageIdx";

    /**
     * Latest instance set in onCreate and returned by get(); onDestroy clears it only when no load
     * task is pending.
     */
    private static PdfReaderActivity mInstance = null;

    /**
     * Static, so the opened library outlives a single activity instance; onCreate keeps it when
     * its path matches getPdfFilePath() and closes it otherwise, and exit() or a failed load sets
     * it back to null.
     */
    static protected PdfLib mPdfLib = null;
    static protected PdfTextSearchController mTextSearchController = null;
    static protected PdfMedia mPdfMedia = null;
    static protected DocBookmarks mDocBookmarks = null;

    /**
     * Orientation fixed once in onCreate; it decides whether fireOnPdfLoadingFinished groups pages
     * for portrait or landscape.
     */
    private boolean mIsPortrait = true;
    /**
     * Becomes true only at the end of a successful fireOnPdfLoadingFinished; until then
     * onRestoreInstanceState stores its bundle instead of applying it.
     */
    private boolean mIsLoaded = false;
    /**
     * Bundle held back by onRestoreInstanceState during loading, replayed and cleared once loading
     * finishes.
     */
    private Bundle mStateToRestoreOnLoadingFinished=null;

    /**
     * onCreate replaces this default with a boolean resource; when false, showOverlay and
     * hideOverlay do nothing and Back skips the overlay step.
     */
    protected boolean mOverlayToggleEnabled = true;     /* enabled by default */

    protected ViewPager mPager;
    protected List<PdfViewPage> mPages;     /* mapping: view page -> raw page(s) -> logical page(s) */
    protected PdfPagerAdapter mAdapter;
    /**
     * Latest insets seen by the listener that updateSoftInputMode installs; it stays null unless a
     * crossword page switched the window to adjust-resize.
     */
    protected WindowInsetsCompat mCurrentWindowInsets;

    /** normal thumbs sizes */
    protected int mPdfPageDoubleThumbWidth;
    protected int mPdfPageThumbWidth;
    protected int mPdfPageThumbHeight;

    /** bookmark thumbs sizes */
    protected int mPdfPageBookmarkWidth;
    protected int mPdfPageDoubleBookmarkWidth;
    protected int mPdfPageBookmarkbHeight;

    /**
     * Lower bound from an integer resource; when it exceeds the normal or bookmark width, onCreate
     * widens those sizes and scales their heights to keep the aspect ratio.
     */
    protected int mPdfSinglePageThumbMinPixelWidth;

    /** overlay and tile management */
    protected PdfOverlayController mOverlayController;
    /**
     * Static and created only once, in the first successful fireOnPdfLoadingFinished; later
     * instances reuse it with the memory limits computed at that time.
     */
    protected static PdfTileManager mTileManager;

    /** rich media */
    protected TextImageRenderer mPhotoDescriptionImageRenderer;
    /**
     * Two dot bitmaps, decoded on first request and kept for the life of the activity.
     */
    protected Bitmap[] mMediaIndicatorDots;
    protected Bitmap mMediaCloseBtnBitmap;
    protected PdfMediaGestureTracker mPdfMediaGestureTracker;

    protected PPDProgressController mPPDProgressController;

    /* ppd service framework */
    private PdfPPDService.PPDBroadcastReceiver mPPDBroadcastReceiver;

    /**
     * Set by setBookmark for local bookmarks and cleared again by the task's finished() or
     * error().
     */
    protected SetBookmarkTask mCurrSetBookmarkTask = null;      /* WATCH OUT! refering to inner class instance at runtime! */
    /**
     * Non-null from firePdfLoadingStart until onPostExecute; onDestroy checks it to leave the
     * shared state alone while a load is still running.
     */
    protected PdfLoadTask mPdfLoadingTask = null;               /* WATCH OUT! refering to inner class instance at runtime! */

    /**
     * Set in getMaxAllTilesSizeBytes when display density exceeds 1.6 and reported by
     * useRetinaRMicons; nothing sets it back to false.
     */
    private boolean mIsRetinaScreen = false;

    /**
     * Makes trackOpeningIssue report at most once per activity instance.
     */
    protected boolean mOpeningIssueTracked = false;

    // -------------------------------------------------------------------------
    //			utils
    // -------------------------------------------------------------------------

    public static PdfReaderActivity get() {
        // Returns the instance stored by onCreate, or null after onDestroy cleared it, so callers
        // must handle null.
        return mInstance;
    }

    /**
     *
     * @return
     * @see {@link #mPdfLib}
     */
    public static PdfLib getLib() {
        // Static access to the shared library; null before loading finishes, after a failed load
        // and after exit().
        return mPdfLib;
    }

    // -------------------------------------------------------------------------
    //			activity lifecycle
    // -------------------------------------------------------------------------

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // onCreate is final, so subclasses hook in through the pre- and post-create hooks. The
        // order matters: shared state is reset before the hooks run, the pager must exist before
        // loading can finish, and loading either starts a background task or, when a library for
        // this path is already open, finishes right here with the saved bundle.
        super.onCreate(savedInstanceState);

        mInstance = this;

        /* close a library still open for another file */
        if(mPdfLib != null && (mPdfLib.getPdfFilePath() == null || !mPdfLib.getPdfFilePath().equals(
                getPdfFilePath()))) {
            // The library is closed when its stored path is null or differs from this activity's
            // path; errors are printed and ignored, so the old library, bookmarks and media are
            // dropped in every such case.
            try {
                mPdfLib.closeFile(true);
            } catch (Throwable t) {
                t.printStackTrace();
            }
            mPdfLib = null;
            mDocBookmarks = null;
            mPdfMedia = null;
        }
        // A new instance starts unloaded even when it reuses the library, because pages, adapter
        // and overlay are rebuilt for it.
        mIsLoaded = false;
        mStateToRestoreOnLoadingFinished=null;

        /**
         * hook for info access here
         */
        onPdfReaderActivityPreCreate(savedInstanceState);
        
        /* ini */
        final Resources res = getResources();

        /* ini thumbnails sizes */
        mPdfPageDoubleThumbWidth = res.getDimensionPixelSize(R.dimen.pdfPageDoubleThumbWidth);
        mPdfPageThumbWidth = res.getDimensionPixelSize(R.dimen.pdfPageThumbWidth);
        mPdfPageThumbHeight = res.getDimensionPixelSize(R.dimen.pdfPageThumbHeight);

        mPdfPageBookmarkWidth = res.getDimensionPixelSize(R.dimen.pdfBookmarkPageWidth);
        mPdfPageDoubleBookmarkWidth = res.getDimensionPixelSize(R.dimen.pdfBookmarkPageDoubleWidth);
        mPdfPageBookmarkbHeight = res.getDimensionPixelSize(R.dimen.pdfBookmarkPageHeight);

        /* set min thumb width (for single page only) */
        mPdfSinglePageThumbMinPixelWidth = res.getInteger(R.integer.pdfSinglePageThumbMinPixelWidth);

        /* add min thumb width (for single page only) */
        if (mPdfSinglePageThumbMinPixelWidth > mPdfPageThumbWidth) {
            // Example: width 100, height 140 and minimum 150 give height 140*150/100 = 210, width
            // 150 and double width 300 (the minimum shifted left by one).
            mPdfPageThumbHeight = mPdfPageThumbHeight * mPdfSinglePageThumbMinPixelWidth / mPdfPageThumbWidth;
            mPdfPageThumbWidth = mPdfSinglePageThumbMinPixelWidth;
            mPdfPageDoubleThumbWidth = mPdfSinglePageThumbMinPixelWidth << 1;
        }

        // Same widening for bookmark thumbnails, which SetBookmarkTask and SetBookmarkBitmapTask
        // use as their target size.
        if (mPdfSinglePageThumbMinPixelWidth > mPdfPageBookmarkWidth) {     //minimal limit
            mPdfPageBookmarkbHeight = mPdfPageBookmarkbHeight * mPdfSinglePageThumbMinPixelWidth / mPdfPageBookmarkWidth;
            mPdfPageBookmarkWidth = mPdfSinglePageThumbMinPixelWidth;
            mPdfPageDoubleBookmarkWidth = mPdfSinglePageThumbMinPixelWidth << 1;
        }

        /* overlay toggling is enabled or not - by default should be enabled */
        mOverlayToggleEnabled = res.getBoolean(R.bool.pdfOverlayToggleEnabled);

        /* setup layout */
        mPager = setupLayoutOnCreate();
        mPager.setSaveEnabled(false);       /* Pdf Reader handles saved state on its own */

        /* null implies something wrong with layout setup */
        if (mPager == null) {
            finish();
            return;
        }

        // Read once the layout is set; it stays fixed for this instance because the page grouping
        // depends on it.
        mIsPortrait = determineIsPortrait();

        // Created before the post-create hook, so the hook and onStart can use it; outside PPD
        // mode both progress views are hidden at once.
        mPPDProgressController = initPPDProgressController();
        if (!isPPDMode()) {//do we need the progress bar or not
            mPPDProgressController.hideProgress();
        }

        /* Hide soft keyboard while opening reader */
        if (getWindow() != null) {
            // updateSoftInputMode later switches between pan and resize for each selected page.
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
            );
        }

        /* process viewer mode */
        onPdfReaderActivityPostCreate(savedInstanceState);

        /* start loading */
        if (mPdfLib == null) {      //load if not loaded yet
            // A load starts only when no shared library exists; a missing file or a failure to
            // start the task ends the activity.
            if (!firePdfLoadingStart()) {
                finish();
                return;
            }
        }
        if (mPdfLib != null) {
            // Reached only when a library for this path survived from an earlier instance; the
            // asynchronous path finishes instead from PdfLoadTask.onPostExecute, with no bundle.
            fireOnPdfLoadingFinished(true, savedInstanceState);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves both logical indexes of the current view page and the overlay state; the adapter
        // position goes under STATE_VIEW_PAGE_IDX only once an adapter exists.
        outState.putIntArray(EXTRA_LOGICAL_PAGE_IDX, getCurrLogicalPageIdx());
        outState.putBoolean(EXTRA_IS_OVERLAY_SHOWN, isOverlayShown());
        if(mAdapter!=null){
            outState.putInt(STATE_VIEW_PAGE_IDX, mAdapter.currentPosition);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // With no pages loaded there is nothing to select, so the bundle is kept and
        // fireOnPdfLoadingFinished calls this method again once mIsLoaded is true.
        if(!mIsLoaded){
            this.mStateToRestoreOnLoadingFinished=savedInstanceState;
            return;
        }

        final int[] sel = savedInstanceState.getIntArray(EXTRA_LOGICAL_PAGE_IDX);
        if (sel != null) {
            selectLogicalPageIdx(sel, false);
        }

        if (savedInstanceState.getBoolean(EXTRA_IS_OVERLAY_SHOWN, false)) {
            showOverlay();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered on each resume; uiEvent returns false for events that arrive while the
        // activity is not resumed.
        EV.register("evBookmarksUpdated", this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        /* register to appropriate broadcast */
        if (isPPDMode()) {
            // In PPD mode the receiver delivers ppdPagePdfReady callbacks and a
            // verify-and-download pass is requested on every start; onStop unregisters the
            // receiver.
            mPPDBroadcastReceiver = PdfPPDService.registerPPDBroadcastReciever(this, getPdfFile(), this);
            PdfPPDService.requestVerifyAndDownloadPagePdfs(this, getPdfFile(), getPPDAkamaiZipUrlTemplate(), getPPDZipUrlTemplate(), isSecureDownload(), true);
        }
        // Puts the PPD bar in the layout that matches the overlay state when the activity becomes
        // visible again.
        if(mPPDProgressController!=null)
            mPPDProgressController.onOverlayVisibilityChange(isOverlayShown());
    }

    @Override
    protected void onStop() {
        try {
            super.onStop();
            // Any exception from stopping or unregistering is swallowed, so onStop never throws.
            if (mPPDBroadcastReceiver != null) {
                unregisterReceiver(mPPDBroadcastReceiver);
                mPPDBroadcastReceiver = null;
            }
        } catch (Throwable t) {

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        /* in case activity is destroyed before loading finished, do not
		 * reset stuff */
        if (mPdfLoadingTask == null) {
            // While PdfLoadTask is still pending, the instance and the interactive-object state
            // are left alone, since its onPostExecute still calls into this activity.
            mInstance = null;

            try {
                // A null library, as exit() leaves it, triggers a final save of interactive
                // content, and a false result from saveOnExit terminates the process with
                // System.exit(0); with a library still open, only the cell being edited is closed.
                if (mPdfLib == null) {
                    /* store remaining content */
                    if (!InteractiveObjectsManager.get().saveOnExit()) {
                        System.exit(0);
                    }
                } else {
                    /* last save of interactive cell, through expiration of editing */
                    InteractiveObjectsManager.get().markEditedCell(null, null);
                }
            } catch (Throwable e) {
            }
        }

        try {
            // Runs on every destroy, even during loading, to release the cache of any fullscreen
            // gallery still active; errors are ignored.
            final GalleryRect fs = GalleryRect.getCurrActiveFullscreenGallery();
            if (fs != null) {
                fs.destroyCache();
            }
        } catch (Throwable t) {
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The overlay controller gets the first chance at every result; only results it does not
        // handle reach the base class.
        if (mOverlayController != null && mOverlayController.handleOnActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        /* allow overlay handling */
        if (mOverlayToggleEnabled && isOverlayShown() && mOverlayController != null) {
            if (mOverlayController != null) {
                mOverlayController.onBack();
            }
            return;
        }

        // Back order: an open overlay closes first (only when toggling is enabled), then the
        // selected page fragment may consume the event, and only then does the reader exit.
        if (mAdapter != null && mAdapter.primaryFragment != null) {
            if (mAdapter.primaryFragment.onBackPressed()) return;
        }

        exit();
    }

    protected int getMaxAllTilesSizeBytes() {
        // Budget for all tiles: half the VM heap limit, capped to int range first, but at least 32
        // bytes per screen pixel and never below 24,000,000.
        long maxMem = Runtime.getRuntime().maxMemory();
        if (maxMem > Integer.MAX_VALUE) {
            maxMem = Integer.MAX_VALUE;
        }
        long allTilesBytes = maxMem >> 1;

        /* device specs for estimation screen size buffer */
        final Display dw = getWindowManager().getDefaultDisplay();
        final DisplayMetrics dm = new DisplayMetrics();
        dw.getMetrics(dm);

		/* check if retina screen */
        if (dm.density > 1.6f) {
            // Side effect: querying the display here also sets the retina flag read by
            // useRetinaRMicons.
            mIsRetinaScreen = true;
        }

        final int screenW = dm.widthPixels;
        final int screenH = dm.heightPixels;

        // Example: a 268,435,456-byte heap and a 1080x1920 screen give max(24,000,000,
        // max(1080*1920*32 = 66,355,200, 134,217,728)) = 134,217,728 bytes.
        return Math.max(
                24000000,
                Math.max(
                        screenW * screenH << 2 << 3,
                        (int) (allTilesBytes)));
    }

    protected int getMaxSingleTileSizeBytes() {
        // The smallest of a third of the total budget, the per-page limit from PdfReader in MB
        // (shifted left by 20 into bytes) and 67,108,864 bytes; with the 134,217,728-byte budget
        // above, the third is 44,739,242.
        return Math.min(
                getMaxAllTilesSizeBytes() / 3,
                Math.min(
                        PdfReader.MAX_LARGE_TILE_SINGLE_PAGE_MEM_MB << 20,
                        67108864));
    }

    // -------------------------------------------------------------------------
    //			text search
    // -------------------------------------------------------------------------

    protected PdfTextSearchController initTextSearch(PdfLib lib) {
        // Server word-index search wins when enabled and available; otherwise local search is used
        // when enabled and the library supports it. The chosen controller is also written to the
        // static field.
        if (isServerTextSearchEnabled()) {
            PdfServerWordIndexSearchProvider server;
            server = new PdfServerWordIndexSearchProvider(getPdfDir(), lib);
            if (server.isSearchAvailable()) {
                mTextSearchController = new PdfTextSearchController(server);
            } else if (isLocalTextSearchEnabled() && lib.isSearchAvailable()) {
                mTextSearchController = new PdfTextSearchController(lib);
            }
        } else if (isLocalTextSearchEnabled() && lib.isSearchAvailable()) {
            mTextSearchController = new PdfTextSearchController(lib);
        } else {
            mTextSearchController = null;
        }
        return mTextSearchController;
    }

    // -------------------------------------------------------------------------
    //			pdf loading and processing and rendering
    // -------------------------------------------------------------------------

    protected boolean firePdfLoadingStart() {
        try {
            // Only an existing path starts loading; a false result makes onCreate finish the
            // activity.
            File f = new File(getPdfFilePath());
            if (!f.exists()) {
                return false;
            }
            (mPdfLoadingTask = new PdfLoadTask()).execute(f);
            // The task runs on a background thread; this hook runs right after on the UI thread,
            // and therefore before onPostExecute.
            pdfLoadingStart();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    protected void fireOnPdfLoadingFinished(boolean success, Bundle savedInstanceState) {
        // Success rebuilds everything that belongs to this instance: view pages for the current
        // orientation, adapter, overlay and initial page. Failure finishes the activity without
        // calling onPdfLoadingFinished.
        if (success) {

            if (mIsPortrait) {
                mPages = pdfProcessPagesForPortrait(mPdfLib);
            } else {
                mPages = pdfProcessPagesForLandscape(mPdfLib);
            }

            if (mTileManager == null) {
                mTileManager = new PdfTileManager(
                        getPdfDir(),
                        getMaxAllTilesSizeBytes(),
                        getMaxSingleTileSizeBytes());
            }

            // Static view state is reset before the new adapter creates fragments for the new
            // pages.
            PdfView.resetStatics();

            // The bundle lets the adapter start at the saved position; it is null when PdfLoadTask
            // finishes the load.
            mAdapter = new PdfPagerAdapter(savedInstanceState);
            mPager.setAdapter(mAdapter);

            mOverlayController = initOverlay();

            mTileManager.requestPreRenderAllThumbs();

            // Initial page from intent extras: a logical start index takes precedence over a raw
            // one, and raw page 0 is the default; the opening is then tracked. Without an intent
            // no page is selected here.
            if (getIntent() != null) {
                if (getIntent().hasExtra("PDF_START_LOGICAL_PAGE_IDX")) {
                    selectLogicalPageIdx(new int[]{getIntent().getIntExtra("PDF_START_LOGICAL_PAGE_IDX", 0)}, false);
                } else if (getIntent().hasExtra("PDF_START_RAW_PAGE_IDX")) {
                    selectRawPageIdx(new int[]{getIntent().getIntExtra("PDF_START_RAW_PAGE_IDX", 0)}, false);
                } else {
                    selectRawPageIdx(new int[]{0}, false);
                }

                trackOpeningIssue();
            }

            // Set before the held bundle is replayed, so onRestoreInstanceState applies it instead
            // of storing it again.
            mIsLoaded = true;

            if (mStateToRestoreOnLoadingFinished != null) {
                onRestoreInstanceState(mStateToRestoreOnLoadingFinished);
                mStateToRestoreOnLoadingFinished = null;
            }

            if (mOverlayController != null) {
                mOverlayController.refreshState();
            }

            // The overlay is refreshed again 1000 ms later; any error in that delayed refresh,
            // including a null controller, is ignored.
            mPager.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        mOverlayController.refreshState();
                    } catch (Throwable t) {
                    }
                }
            }, 1000);

        } else {
            finish();
            return;
        }

        onPdfLoadingFinished(success);
    }

    protected void pdfLoadingStart() {
    }

    protected void onPdfLoadingFinished(boolean success) {
    }

    protected PdfLib pdfLoadLibInstanceForFile(File pdf) {
        // Runs on the PdfLoadTask thread. A directory opens as PPD only when a PPD zip URL
        // template exists, and its missing page files are requested right away; anything else
        // opens in the native PDF core with the memory limit from PdfReader. A failed load returns
        // null, which fails the task.
        if (pdf.isDirectory() && getPPDZipUrlTemplate() != null) {
            PPDCore ppd = new PPDCore(pdf);
            final boolean ok = ppd.load();
            if (!ok) {
                return null;
            }
            /* fetch remaining files... */
            PdfPPDService.requestVerifyAndDownloadPagePdfs(this, getPdfFile(), getPPDAkamaiZipUrlTemplate(), getPPDZipUrlTemplate(), isSecureDownload(), true);
            return ppd;

        }

        PDFCore core = new PDFCore(pdf.getAbsolutePath(), PdfReader.MAX_MEM_PER_NATIVE_PDF_MB);
        final boolean success = core.load();

        if (!success) {
            return null;
        }
        return core;
    }

    // -------------------------------------------------------------------------
    //			action buttons
    // -------------------------------------------------------------------------

    public void layoutCloseReader(View v) {
        exit();
    }

    public void layoutShowOverlay(View v) {
        showOverlay();
    }

    public void layoutHideOverlay(View v) {
        hideOverlay();
    }

    public void layoutOverlayBack(View v) {
        if (mOverlayController != null) {
            mOverlayController.onBack();
        }
    }

    public void showOverlayFromClick() {
        showOverlay();
    }

    public void hideOverlayFromClick() {
        hideOverlay();
    }

    public void showOverlay() {
        // Needs a controller, a current raw page and toggling enabled; the overlay opens for the
        // current raw pages and the PPD bar moves into the overlay.
        if (mOverlayController != null && getCurrRawPageIdx() != null && mOverlayToggleEnabled) {
            mOverlayController.show(getCurrRawPageIdx());
            if(mPPDProgressController!=null)
                mPPDProgressController.onOverlayVisibilityChange(true);
        }
    }

    public void hideOverlay() {
        // Hiding needs no current page; the PPD bar moves back onto the reader.
        if (mOverlayController != null && mOverlayToggleEnabled) {
            mOverlayController.hide();
            if(mPPDProgressController!=null)
                mPPDProgressController.onOverlayVisibilityChange(false);
        }
    }

    public boolean isOverlayShown() {
        if (mOverlayController == null) {
            return false;
        } else {
            return mOverlayController.isShown();
        }
    }
    
    /* instantiate overlay */
    protected PdfOverlayController initOverlay() {
        return new PdfOverlayController();
    }

    protected void trackOpeningIssue() {
        if (mOpeningIssueTracked) {
            return;
        }
        try {
            // The page number reported is the first current raw index plus one, so raw 0 is page
            // 1. Any failure, such as having no current page yet, is swallowed and leaves the flag
            // unset, so a later call tries again.
            int pageNo = getCurrRawPageIdx()[0] + 1;
            App.get().p4pTracking().trackIssueOpened(getPdfIssueId(), getPdfGroupId(), pageNo, "pdf");
            mOpeningIssueTracked = true;
        } catch (Throwable ignored) {
        }
    }

    // -------------------------------------------------------------------------
    //			hooks
    // -------------------------------------------------------------------------

    /**
     * hook before layout setup
     */
    protected void onPdfReaderActivityPreCreate(final Bundle binst) {

    }

    /**
     * Decided from the resource configuration; subclasses can override it to choose the page
     * grouping.
     */
    protected boolean determineIsPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public boolean isPortrait() {
        return mIsPortrait;
    }

    /**
     * hook for any post init
     */
    protected void onPdfReaderActivityPostCreate(final Bundle binst) {

    }

    protected ViewPager setupLayoutOnCreate() {
        // Must return the pager of the layout it sets; onCreate keeps the result in mPager.
        setContentView(R.layout.pdf_reader_activity);
        return (ViewPager) findViewById(R.id.pdfViewPager);
    }

    @Override
    public void exit() {
        // Closes the library and, for cloud bookmarks, stores the last read raw page before the
        // cloud manager shuts down; errors are printed so finish() still runs. The nulled statics
        // then make onDestroy perform the final save.
        try {
            if (mPdfLib != null) {
                mPdfLib.closeFile(true);
            }
            mDocBookmarks = null;

            if (C.USES_CLOUD_BOOKMARKS) {
                CloudBookmarksManager.get().setLastReadPage(getPdfIssueId(), getCurrRawPageIdx()[0]);
                CloudBookmarksManager.get().shutdown();
            }
        } catch (Throwable t) {
            t.printStackTrace(); //any error here should not prevent the reader from at least attempting to finish
        }
        mPdfLib = null;
        mPdfMedia = null;
        finish();
    }

    // -------------------------------------------------------------------------
    //			uncategorized
    // -------------------------------------------------------------------------

    protected void initBookmarksManager() {
        BookmarksManager.init(getBaseContext());
    }

    /**
     * TODO: verify 1:1..1:N raw-logical relation
     */
    protected List<PdfViewPage> pdfProcessPagesForPortrait(PdfLib pdfLib) {
        // Portrait: one view page per raw page, with logical numbering chained through
        // getNextLogicalPageIdx so each page starts where the previous one ended.
        List<PdfViewPage> pages = new ArrayList<PdfViewPage>();
        int nextLogicalPageNo = 0;
        PdfViewPage tmp = null;
        for (int idx = 0; idx < pdfLib.getPageCount(); ++idx) {
            tmp = new PdfViewPage(pdfLib.getPage(idx), nextLogicalPageNo);
            pages.add(tmp);
            nextLogicalPageNo = tmp.getNextLogicalPageIdx();
        }
        return pages;
    }

    protected List<PdfViewPage> pdfProcessPagesForLandscape(PdfLib pdfLib) {
        // Landscape: with the 50-zoom option pages stay single; otherwise double pages, page 0 and
        // the last page stand alone and neighbouring single pages are paired. Example with five
        // single pages: [0], [1,2], [3,4]; the last page is taken as a partner because only the
        // current index is checked against the end.
        List<PdfViewPage> pages = new ArrayList<PdfViewPage>();
        int nextLogicalPageNo = 0;
        for (int idx = 0; idx < pdfLib.getPageCount(); ++idx) {
            if (getPdfLandscape50Zoom()) {
                final PdfViewPage tmp = new PdfViewPage(pdfLib.getPage(idx), nextLogicalPageNo);
                pages.add(tmp);
                nextLogicalPageNo = tmp.getNextLogicalPageIdx();
            } else {
                final PdfRawPage currRawPage = pdfLib.getPage(idx);
                if (currRawPage.isDoublePage() || idx == 0 || idx == pdfLib.getPageCount() - 1) {
                    /* double pages, first and last page stay alone */
                    final PdfViewPage tmp = new PdfViewPage(currRawPage, nextLogicalPageNo);
                    pages.add(tmp);
                    nextLogicalPageNo = tmp.getNextLogicalPageIdx();
                } else if (idx < pdfLib.getPageCount() - 1) {
                    /* two single pages combining */
                    final PdfRawPage nextRawPage = pdfLib.getPage(idx + 1);
                    // A single page followed by a double page stays alone; when pages pair, idx is
                    // incremented so the partner is not visited again.
                    if (nextRawPage.isSinglePage()) {
                        final PdfViewPage tmp = new PdfViewPage(currRawPage, nextRawPage, nextLogicalPageNo);
                        pages.add(tmp);
                        ++idx;
                        nextLogicalPageNo = tmp.getNextLogicalPageIdx();
                    } else {
                        final PdfViewPage tmp = new PdfViewPage(currRawPage, nextLogicalPageNo);
                        pages.add(tmp);
                        nextLogicalPageNo = tmp.getNextLogicalPageIdx();
                    }
                }
            }
        }

        return pages;
    }

    public DocBookmarks getBookmarks() {
        return mDocBookmarks;
    }

    public PdfLib getPdfLib() {
        return mPdfLib;
    }

    public PdfRawPage[] getAllPdfRawPages() {
        return mPdfLib.getAllPages();
    }

    public int getViewablePageCount() {
        return mPages.size();
    }

    public PdfTextSearchController getTextSearch() {
        return mTextSearchController;
    }

    public int getPdfPageThumbWidth() {
        return mPdfPageThumbWidth;
    }

    public int getPdfDoublePageThumbWidth() {
        return mPdfPageDoubleThumbWidth;
    }

    public int getPdfPageThumbHeight() {
        return mPdfPageThumbHeight;
    }

    public PdfTileManager getTileManager() {
        return mTileManager;
    }

    public WindowInsetsCompat getCurrentWindowInsets() {
        return mCurrentWindowInsets;
    }

    /**
     * Returns null for an index at or beyond the end, or before pages exist.
     */
    public PdfViewPage getViewPage(int idx) {
        if (mPages != null && idx < mPages.size())
            return mPages.get(idx);

        return null;
    }

    public PdfViewPage getCurrentViewPage() {
        if (mAdapter == null) {
            return null;
        }


        // currentPosition is -1 until the pager first sets a primary item, and it can lie past the
        // end after pages are removed; both cases give null.
        if (mAdapter.currentPosition < 0 || mAdapter.currentPosition >= mPages.size()) {
            return null;
        }


        return mPages.get(mAdapter.currentPosition);
    }

    // -------------------------------------------------------------------------
    //			view adapter
    // -------------------------------------------------------------------------

    protected class PdfPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Pager position of the primary item: -1 until set, or the saved value after recreation,
         * in which case the selection callbacks do not fire if the pager first shows that same
         * position.
         */
        int currentPosition = -1;

        /**
         * Fragment last passed to setPrimaryItem; Back handling, cut modes and postInvalidate
         * forward to it.
         */
        PageFragment primaryFragment;

        public PdfPagerAdapter(Bundle savedInstanceState) {
            super(getSupportFragmentManager());
            if(savedInstanceState != null && savedInstanceState.containsKey(STATE_VIEW_PAGE_IDX)) {
                currentPosition = savedInstanceState.getInt(STATE_VIEW_PAGE_IDX);
            }
        }

        @Override
        public int getCount() {
            return getViewablePageCount();
        }

        @Override
        public Fragment getItem(int pos) {
            // Custom view pages get their fragment from getCustomFragment, all others from
            // getFragment; every item must be a PageFragment because setPrimaryItem casts to that
            // type.
            PdfViewPage obj = mPages.get(pos);
            if (obj.isCustomPage()) {
                return getCustomFragment(pos, obj);
            } else {
                return getFragment(pos);
            }
        }

        @Override
        public int getItemPosition(@NonNull Object obj) {
            // Fragments report their own position in the current list, so after insertPage or
            // removePage the pager moves or drops them; any other object is treated as gone.
            if (obj instanceof PageFragment) {
                return ((PageFragment) obj).getPostion(mPages);
            }
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            super.setPrimaryItem(container, position, object);
            // The pager calls this on every update, so didChange makes the selection callbacks
            // fire only when the position actually changes.
            boolean didChange = currentPosition != position;
            currentPosition = position;

            final PageFragment prevPrimaryFragment = primaryFragment;
            primaryFragment = (PageFragment) object;

            if (object instanceof PdfViewPageFragment) {
                PdfViewPageFragment fragment = (PdfViewPageFragment) object;
                // The current raw and logical indexes are copied from the page on every call,
                // keeping them in step with what the pager shows.
                if (fragment.getPage() != null) {
                    /* update current page data */
                    mCurrRawPagesIdx = fragment.getPage().getRawPageIdx();
                    mCurrLogicalPagesIdx = fragment.getPage().getLogicalPageIdx();
                    mCurrLogicalPagesNo = fragment.getPage().getLogicalPageNo();
                }

                if (didChange) {
                    fireOnPdfPageSelected(fragment, position,
                            getCurrRawPageIdx(),
                            getCurrLogicalPageIdx(),
                            getCurrLogicalPageNo());
                }
            } else {
                // Other PageFragment types read their page through getViewPage and raise the
                // custom-page hook instead of the PDF page logic.
                final PageFragment selected = (PageFragment) object;
                if (selected.getViewPage() != null) {
                    /* update current page data */
                    mCurrRawPagesIdx = selected.getViewPage().getRawPageIdx();
                    mCurrLogicalPagesIdx = selected.getViewPage().getLogicalPageIdx();
                    mCurrLogicalPagesNo = selected.getViewPage().getLogicalPageNo();
                }
                if (didChange) {
                    fireOnCustomPageSelected((PageFragment) object, position);
                }
            }

            // On a change the old fragment is told first, then the new one; reaching the last
            // position also raises fireOnLastPageSelected.
            if (didChange) {
                if (prevPrimaryFragment != null) {
                    prevPrimaryFragment.onDeselected(primaryFragment);
                }

                if (primaryFragment != null) {
                    primaryFragment.onSelected(prevPrimaryFragment);
                }

                if (position >= getCount() - 1) {
                    fireOnLastPageSelected(primaryFragment);
                }
            }

        }
    }

    protected PdfViewPageFragment getFragment(int pos) {
        // Overridable factory used for every non-custom view page.
        return PdfViewPageFragment.createForPosition(pos);
    }

    protected PageFragment getCustomFragment(int pos, PdfViewPage page) {
        // Returns null here; a subclass that adds custom view pages must supply their fragments.
        return null;
    }

    private void fireOnCustomPageSelected(PageFragment fragment, int idx) {
        onCustomPageSelected(fragment, idx);
    }

    private void fireOnPdfPageSelected(PdfViewPageFragment fragment, int idx, int[] rawIdx, int[] logicalIdx, int[] logicalNo) {
        // All steps share one try block, so an exception in any step silently skips the ones after
        // it.
        try {

            fragment.postInvalidate(500);

            onPdfPageSelected(fragment, idx, rawIdx, logicalIdx, logicalNo);

            if (mOverlayController != null) {
                mOverlayController.onPdfPageChanged(rawIdx);
            }
            onPdfPageCheckAutoLaunchMedia(fragment, idx, rawIdx, logicalIdx, logicalNo);

            // Last-read tracking runs only for non-negative issue ids: the cloud store gets the
            // first raw index, the local store the first logical index.
            if (getPdfIssueId() >= 0) {
                if (C.USES_CLOUD_BOOKMARKS) {
                    CloudBookmarksManager.get().setLastReadPage(getPdfIssueId(), rawIdx[0]);
                }
                if (C.USES_LOCAL_LAST_READ_PAGE) {
                    PdfReader.get().setLastReadPageIdx(getPdfIssueId(), logicalIdx[0]);
                }
            }

			/* ppd page service */
            if (mPdfLib != null && mPdfLib instanceof PPDCore && getCurrRawPageIdx() != null) {
                // For PPD documents, download is requested for the current pages that are not
                // ready, plus as many raw pages following the highest current one. Example:
                // current raw [4,5] fills ireqs with the PPD numbers of 4, 5, 6 and 7, each
                // replaced by -1 when ready; nothing is sent when all are -1.
                final PPDCore ppd = (PPDCore) mPdfLib;
                final int[] ireqs = new int[getCurrRawPageIdx().length * 2];

                boolean atLeastOne = false;
                int lastIdx = -1;

                for (int oi = 0; oi < getCurrRawPageIdx().length; ++oi) {
                    ireqs[oi] = ppd.getPPDPageNo(getCurrRawPageIdx()[oi]);
                    if (ppd.isPageReady(ireqs[oi])) {
                        ireqs[oi] = -1;
                    }
                    if (ireqs[oi] > -1) {
                        atLeastOne = true;
                    }

                    if (getCurrRawPageIdx()[oi] > lastIdx) {
                        lastIdx = getCurrRawPageIdx()[oi];
                    }
                }

                if (lastIdx > -1) {
                    for (int ti = getCurrRawPageIdx().length; ti < getCurrRawPageIdx().length * 2; ++ti) {
                        ++lastIdx;

                        ireqs[ti] = ppd.getPPDPageNo(lastIdx);
                        if (ppd.isPageReady(ireqs[ti])) {
                            ireqs[ti] = -1;
                        }
                        if (ireqs[ti] > -1) {
                            atLeastOne = true;
                        }
                    }
                }

                if(atLeastOne)
                    PdfPPDService.requestDownloadCurrentPages(this, getPdfFile(), getPPDAkamaiZipUrlTemplate(), getPPDZipUrlTemplate(), isSecureDownload(), ireqs);
            }

            // wrapper to update soft input mode for crosswords
            if (hasCrosswords(fragment.getPage())) {
                updateSoftInputMode(true);
            } else {
                updateSoftInputMode(false);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * True when a part of the view page holds an interactive object of crossword type; a null view
     * page gives false.
     */
    private boolean hasCrosswords(PdfViewPage viewPage) {

        if (viewPage == null)
            return false;

        if (viewPage.getPage1() != null) {
            final InteractiveObjectsManager.InteractivePage firstPage = InteractiveObjectsManager.get().getInteractivePage(viewPage.getPage1().getIdx());
            if (firstPage == null) return false;

            for (InteractiveObject obj : firstPage.objects) {
                if (obj.getType() == InteractiveObject.TYPE.CROSSWORD) {
                    return true;
                }
            }
        }

        if (viewPage.getPage2() != null) {
            final InteractiveObjectsManager.InteractivePage secondPage = InteractiveObjectsManager.get().getInteractivePage(viewPage.getPage2().getIdx());
            if (secondPage == null) return false;

            for (InteractiveObject obj : secondPage.objects) {
                if (obj.getType() == InteractiveObject.TYPE.CROSSWORD) {
                    return true;
                }
            }
        }
        return false;
    }

    protected boolean onPdfPageCheckAutoLaunchMedia(PdfViewPageFragment fragment, int idx, int[] rawIdx, int[] logicalIdx, int[] logicalNo) {
        // Only the first HTML5 item found on the shown raw pages is launched, and its result is
        // returned; no other media type launches on its own.
        for (int r : rawIdx) {
            final List<PdfMedia.PdfMediaItem> mrl = fragment.getMediaForPage(r);
            if (mrl == null)
                continue;

            for (int ri = 0; ri < mrl.size(); ++ri) {
                final PdfMedia.PdfMediaItem mr = mrl.get(ri);
                if (mr instanceof PdfMedia.PdfHtml5) {  //auto launch html5
                    return PdfHTML5Activity.showHtml5Box(this, (PdfMedia.PdfHtml5) mr, getPdfMedia());
                }
            }
        }
        return false;
    }

    /**
     * hook
     *
     * @param fragment
     * @param idx
     * @param rawIdx
     * @param logicalIdx
     * @param logicalNo
     */
    protected void onPdfPageSelected(PdfViewPageFragment fragment, int idx, int[] rawIdx, int[] logicalIdx, int[] logicalNo) {
    }

    /**
     * hook
     *
     * @param fragment
     * @param idx
     */
    protected void onCustomPageSelected(PageFragment fragment, int idx) {
    }

    /**
     * hook
     *
     * @param fragment
     */
    protected boolean onLastPageSelected(PageFragment fragment) {
        return false;
    }

    private void fireOnLastPageSelected(PageFragment fragment) {
        // A subclass that consumes the event stops the default, which in preview mode shows the
        // preview dialog on the UI thread.
        boolean didConsume = onLastPageSelected(fragment);
        if (didConsume) return;

        if (isPdfPreviewMode()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getPreviewModeDialog().show();
                }
            });
        }
    }

    // -------------------------------------------------------------------------
    //			bookmarks support
    // -------------------------------------------------------------------------

    public boolean selectLogicalPageIdx(int[] logicalIdx, boolean smooth) {
        // Finds the first view page holding the requested logical page, moves the pager there and
        // updates the current indexes at once. A one-entry request matches on that entry, a
        // two-entry request on its second entry; other lengths starting with CUSTOM_VIEW_PAGE_ID
        // match only custom pages whose whole index array is equal. Example: with landscape pages
        // [0],[1,2], request {1,2} selects position 1.
        if (mPages == null) {
            return false;
        }

        if (logicalIdx.length == 1) {
            for (int pos = 0; pos < mPages.size(); ++pos) {
                PdfViewPage page = mPages.get(pos);
                if (page.isCustomPage()) continue;

                int[] pageLogicalIdx = page.getLogicalPageIdx();
                if (pageLogicalIdx.length == 1 && pageLogicalIdx[0] == logicalIdx[0]) {
                    mCurrRawPagesIdx = page.getRawPageIdx();
                    mCurrLogicalPagesIdx = page.getLogicalPageIdx();
                    mCurrLogicalPagesNo = page.getLogicalPageNo();

                    mPager.setCurrentItem(pos, smooth);

                    return true;
                } else if (pageLogicalIdx.length == 2
                        && (pageLogicalIdx[0] == logicalIdx[0] || pageLogicalIdx[1] == logicalIdx[0])) {

                    mCurrRawPagesIdx = page.getRawPageIdx();
                    mCurrLogicalPagesIdx = page.getLogicalPageIdx();
                    mCurrLogicalPagesNo = page.getLogicalPageNo();

                    mPager.setCurrentItem(pos, smooth);

                    return true;
                }
            }
        } else if (logicalIdx.length == 2) {
            for (int pos = 0; pos < mPages.size(); ++pos) {
                PdfViewPage page = mPages.get(pos);
                if (page.isCustomPage()) continue;

                int[] pageLogicalIdx = page.getLogicalPageIdx();
                if (pageLogicalIdx.length == 1 && pageLogicalIdx[0] == logicalIdx[1]) {
                    mCurrRawPagesIdx = page.getRawPageIdx();
                    mCurrLogicalPagesIdx = page.getLogicalPageIdx();
                    mCurrLogicalPagesNo = page.getLogicalPageNo();

                    mPager.setCurrentItem(pos, smooth);

                    return true;
                } else if (pageLogicalIdx.length == 2
                        && (pageLogicalIdx[0] == logicalIdx[1] || pageLogicalIdx[1] == logicalIdx[1])) {

                    mCurrRawPagesIdx = page.getRawPageIdx();
                    mCurrLogicalPagesIdx = page.getLogicalPageIdx();
                    mCurrLogicalPagesNo = page.getLogicalPageNo();

                    mPager.setCurrentItem(pos, smooth);

                    return true;
                }
            }
        } else if (logicalIdx[0] == CUSTOM_VIEW_PAGE_ID) {
            for (int pos = 0; pos < mPages.size(); ++pos) {
                PdfViewPage page = mPages.get(pos);
                if (!page.isCustomPage()) continue;
                if (Arrays.equals(logicalIdx, page.getLogicalPageIdx())) {
                    mCurrRawPagesIdx = page.getRawPageIdx();
                    mCurrLogicalPagesIdx = page.getLogicalPageIdx();
                    mCurrLogicalPagesNo = page.getLogicalPageNo();

                    mPager.setCurrentItem(pos, smooth);

                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Same search as selectLogicalPageIdx, but over raw page indexes; the raw start extra and the
     * default first page use it.
     */
    public boolean selectRawPageIdx(int[] rawIdx, boolean smooth) {
        if (mPages == null) {
            return false;
        }

        if (rawIdx.length == 1) {
            for (int pos = 0; pos < mPages.size(); ++pos) {
                PdfViewPage page = mPages.get(pos);
                if (page.isCustomPage()) continue;

                int[] pageRawIdx = page.getRawPageIdx();
                if (pageRawIdx.length == 1 && pageRawIdx[0] == rawIdx[0]) {
                    mCurrRawPagesIdx = page.getRawPageIdx();
                    mCurrLogicalPagesIdx = page.getLogicalPageIdx();
                    mCurrLogicalPagesNo = page.getLogicalPageNo();

                    mPager.setCurrentItem(pos, smooth);

                    return true;
                } else if (pageRawIdx.length == 2
                        && (pageRawIdx[0] == rawIdx[0] || pageRawIdx[1] == rawIdx[0])) {
                    mCurrRawPagesIdx = page.getRawPageIdx();
                    mCurrLogicalPagesIdx = page.getLogicalPageIdx();
                    mCurrLogicalPagesNo = page.getLogicalPageNo();

                    mPager.setCurrentItem(pos, smooth);

                    return true;
                }
            }
        } else if (rawIdx.length == 2) {
            for (int pos = 0; pos < mPages.size(); ++pos) {
                PdfViewPage page = mPages.get(pos);
                if (page.isCustomPage()) continue;

                int[] pageRawIdx = page.getRawPageIdx();
                if (pageRawIdx.length == 1 && pageRawIdx[0] == rawIdx[1]) {
                    mCurrRawPagesIdx = page.getRawPageIdx();
                    mCurrLogicalPagesIdx = page.getLogicalPageIdx();
                    mCurrLogicalPagesNo = page.getLogicalPageNo();

                    mPager.setCurrentItem(pos, smooth);

                    return true;
                } else if (pageRawIdx.length == 2
                        && (pageRawIdx[0] == rawIdx[1] || pageRawIdx[1] == rawIdx[1])) {
                    mCurrRawPagesIdx = page.getRawPageIdx();
                    mCurrLogicalPagesIdx = page.getLogicalPageIdx();
                    mCurrLogicalPagesNo = page.getLogicalPageNo();

                    mPager.setCurrentItem(pos, smooth);

                    return true;
                }
            }
        } else if (rawIdx[0] == CUSTOM_VIEW_PAGE_ID) {
            for (int pos = 0; pos < mPages.size(); ++pos) {
                PdfViewPage page = mPages.get(pos);
                if (!page.isCustomPage()) continue;
                if (Arrays.equals(rawIdx, page.getRawPageIdx())) {
                    mCurrRawPagesIdx = page.getRawPageIdx();
                    mCurrLogicalPagesIdx = page.getLogicalPageIdx();
                    mCurrLogicalPagesNo = page.getLogicalPageNo();

                    mPager.setCurrentItem(pos, smooth);

                    return true;
                }
            }
        }
        return false;
    }

    public void setBookmark(int[] rawIdx) {
        // Cloud bookmarks are set for each raw page directly; local ones go through
        // SetBookmarkTask, which renders a thumbnail file and hides the blocking progress when
        // done.
        if (C.USES_CLOUD_BOOKMARKS) {
            for (int idx = 0; idx < rawIdx.length; ++idx) {
                CloudBookmarksManager.get().setBookmark(getPdfIssueId(), getPdfGroupId(), getPdfReleaseDate(), rawIdx[idx]);
            }
        } else {
            // Without local bookmarks nothing happens and no progress is shown.
            if (mDocBookmarks == null) return;

            /* show modal progress and wait for render task to finish and update screen */
            showBlockingProgress(R.string.pinboardSetTask);

            // The constructor starts the renders and finishes at once when none can be requested.
            mCurrSetBookmarkTask = new SetBookmarkTask(rawIdx, mDocBookmarks);
        }
    }

    protected void unsetBookmark(int[] rawIdx) {

        if (C.USES_CLOUD_BOOKMARKS) {
            for (int idx = 0; idx < rawIdx.length; ++idx) {
                CloudBookmarksManager.get().unsetBookmark(getPdfIssueId(), rawIdx[idx]);
            }
        } else {
            if (mDocBookmarks == null) return;

            /* unset all bookmarks relative to the logical pages involved */
            for (int idx = 0; idx < rawIdx.length; ++idx) {
                // A raw page can carry several logical pages, and the bookmarks of all of them are
                // removed.
                PdfRawPage page = getAllPdfRawPages()[rawIdx[idx]];
                for (int nl = 0; nl < page.getLogicalPageIdx().length; ++nl) {
                    mDocBookmarks.removeBookmark(page.getLogicalPageIdx()[nl]);
                }
            }
        }

        /* to access extras after removal */
        onBookmarkRemoved(rawIdx);

        // The refresh goes through runOnUiThread, so the overlay updates on the UI thread
        // whichever thread calls this method.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (mOverlayController != null) {
                    mOverlayController.refreshState();
                }
            }
        });

    }

    protected void onBookmarkAdded(Bookmark bm) {
    }

    protected void onBookmarkRemoved(int[] rawIdx) {
    }

    protected boolean hasBookmark(int[] rawIdx) {
        try {
            // True only when every raw page has a bookmark; null, empty or out-of-range input and
            // any error give false.
            if (rawIdx == null || rawIdx.length < 1) return false;

            for (int idx = 0; idx < rawIdx.length; ++idx) {
                if (!hasBookmark(getAllPdfRawPages()[rawIdx[idx]])) {
                    return false;
                }
            }
        } catch (Throwable t) {
            return false;
        }
        return true;
    }

    protected boolean hasBookmark(PdfRawPage page) {
        // Local bookmarks are keyed by the page's first logical index, cloud ones by its raw
        // index.
        if (C.USES_CLOUD_BOOKMARKS) {
            return CloudBookmarksManager.get().hasBookmark(getPdfIssueId(), page.getIdx());
        } else {
            if (mDocBookmarks == null) return false;
            return mDocBookmarks.hasBookmark(page.getLogicalPageIdx()[0]);
        }
    }

    public void setBookmark(PdfRawPage rawPage, Bitmap initialBmp) {
        // Stores a given bitmap instead of rendering the page; see SetBookmarkBitmapTask.
        new SetBookmarkBitmapTask(initialBmp, rawPage).execute((Void) null);
    }

    /**
     * -------------------------------------------------------------------------
     * rich media features
     * -------------------------------------------------------------------------
     * <p/>
     * drawing
     */
    public Bitmap[] getMediaIndicatorDotsBitmaps(PdfMedia.PdfMediaItem mrl) {
        // Decoded once on first call and reused; the media item argument is not consulted.
        if (mMediaIndicatorDots == null) {
            mMediaIndicatorDots = new Bitmap[2];
            mMediaIndicatorDots[0] = BitmapFactory.decodeResource(getResources(), R.drawable.pdf_media_dot_e);
            mMediaIndicatorDots[1] = BitmapFactory.decodeResource(getResources(), R.drawable.pdf_media_dot_p);
        }
        return mMediaIndicatorDots;
    }

    public Bitmap getMediaCloseBtnBitmap(PdfMedia.PdfMediaItem mrl) {
        if (mMediaCloseBtnBitmap == null) {
            // Decoded once on first call and shared by all media items.
            mMediaCloseBtnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.close_x_btn);
        }
        return mMediaCloseBtnBitmap;
    }

    public TextImageRenderer getPhotoDescriptionImageRenderer(PdfMedia.PdfMediaItem mrl) {
        if (mPhotoDescriptionImageRenderer == null) {
            // Built once from the photo description layout and reused for every item.
            mPhotoDescriptionImageRenderer = TextImageRenderer.withLayout(R.layout.pdf_photo_description).create();
        }
        return mPhotoDescriptionImageRenderer;
    }

    /**
     * override to draw a decoration around a rich media box (draws nothing by default)
     *
     * @param c
     * @param rmr
     * @param rmrRect
     * @param scale
     */
    public void drawRichMediaRectDecoration(Canvas c, PdfMedia.PdfMediaItem rmr, RectF rmrRect, float scale) {
    }

    public boolean onPdfMediaClick(List<PdfMedia.PdfMediaItem> clickedRmrs) {

        /* only use first thing clicked on zero index by default */
        final PdfMedia.PdfMediaItem rmr = clickedRmrs.get(0);
        // Only the first clicked item is handled, and a null entry is not consumed.
        if (rmr == null) return false;

        // Created lazily and shared with onPdfMediaGestureEvent.
        if (mPdfMediaGestureTracker == null) {
            mPdfMediaGestureTracker = createPdfMediaGestureTracker();
        }

        // Video, viewable, page-jump and Brightcove items return true even when launching fails;
        // article and HTML5 items return true only when shown, so a false result lets the click
        // reach other handlers.
        if (rmr instanceof PdfMedia.PdfVideo) {
            if (((PdfMedia.PdfVideo) rmr).launchVideo(PdfReaderActivity.this, getText(R.string.pdf_pick_video_player))) {
                mPdfMediaGestureTracker.trackRichMedia(rmr, false);
            }
            return true;
        } else if (rmr instanceof PdfMedia.PdfArticleHtml
                || rmr instanceof PdfMedia.PdfArticleJson) {
            // Articles open only when an article activity class is configured in PdfReader.
            if (PdfReader.get().mArticleViewActivityClass != null &&
                    PdfArticleViewActivity.showArticle(PdfReaderActivity.this, rmr, mPdfMedia)) {
                mPdfMediaGestureTracker.trackRichMedia(rmr, true);
                return true;
            }
        } else if (rmr instanceof PdfMedia.PdfHtml5) {
            /* if not enabled return false to support clicking overlays */
            if (PdfHTML5Activity.showHtml5Box(PdfReaderActivity.this, (PdfMedia.PdfHtml5) rmr, getPdfMedia())) {
                mPdfMediaGestureTracker.trackRichMedia(rmr, true);
                return true;
            }
        } else if (rmr instanceof PdfMedia.PdfViewable) {
            if (((PdfMedia.PdfViewable) rmr).view(PdfReaderActivity.this)) {
                mPdfMediaGestureTracker.trackRichMedia(rmr, false);
            }
            return true;
        } else if (rmr instanceof PdfMedia.PdfPage) {
            // Page links jump without animation to the target logical page.
            selectLogicalPageIdx(new int[]{((PdfMedia.PdfPage) rmr).getGotoPageLogicalIdx()}, false);
            mPdfMediaGestureTracker.trackRichMedia(rmr, true);
            return true;
        } else if (rmr instanceof PdfMedia.PdfVideoBrightcove) {
            try {
                // The video URL opens in a browser; failures, such as no app to handle it, are
                // ignored.
                openUrlInBrowser(((PdfMedia.PdfVideoBrightcove) rmr).getVideoUrl());
                mPdfMediaGestureTracker.trackRichMedia(rmr, false);
            } catch (Throwable t) {
            }
            return true;
        }

        return false;
    }

    public boolean onPdfMediaGestureEvent(List<PdfMedia.PdfMediaItem> rmrs, String gesture) {
        if (mPdfMediaGestureTracker == null) {
            mPdfMediaGestureTracker = createPdfMediaGestureTracker();
        }

        for (PdfMedia.PdfMediaItem rmr : rmrs) {
            // Stops at the first item whose gesture the tracker accepts.
            if (mPdfMediaGestureTracker.trackGesture(rmr, gesture)) {
                return true;
            }
        }

        return false;
    }

    public List<PdfMedia.PdfMediaItem> getPdfMediaForPage(int rawIdx) {
        if (mPdfMedia == null) return null;
        return mPdfMedia.getMediaForPage(rawIdx);
    }

    public PdfMedia getPdfMedia() {
        return mPdfMedia;
    }

    public void openUrlInBrowser(String url) {
        // Opens the URL with ACTION_VIEW; startActivity throws when no app can handle it.
        final Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    public boolean initCutFreeShapeMode() {
        // Cut modes exist only on PDF page fragments; a custom page or no selection returns false.
        if (mAdapter.primaryFragment == null) return false;

        if (mAdapter.primaryFragment instanceof PdfViewPageFragment) {
            ((PdfViewPageFragment) mAdapter.primaryFragment).initCutFreeShapeMode();
            return true;
        }
        return false;
    }

    public boolean initCutRectMode() {
        if (mAdapter.primaryFragment == null) return false;

        if (mAdapter.primaryFragment instanceof PdfViewPageFragment) {
            ((PdfViewPageFragment) mAdapter.primaryFragment).initCutRectMode();
            return true;
        }
        return false;
    }

    public PdfMediaGestureTracker createPdfMediaGestureTracker() {
        return new PdfMediaItemArticleGestureTracker(this);
    }

    /**
     * -------------------------------------------------------------------------
     * other
     * -------------------------------------------------------------------------
     */

    public PdfOverlayController getOverlayController() {
        return mOverlayController;
    }

    /**
     * -------------------------------------------------------------------------
     * inner tasks
     * -------------------------------------------------------------------------
     */

    public class PdfLoadTask extends AsyncTask<File, Void, Boolean> {

        /**
         * Filled on the background thread and published to mPdfLib only in onPostExecute, on the
         * UI thread.
         */
        PdfLib lib = null;

        @Override
        protected Boolean doInBackground(File... params) {
            try {
                final File pdfFile = params[0];

                lib = pdfLoadLibInstanceForFile(pdfFile);
                if (lib == null) {
                    return false;
                }

                // Media, bookmarks and search are written to the static fields from the background
                // thread before the library itself is published.
                if (getPdfHasMedia()) {
                    /* load media */
                    PdfMediaManager.init(lib.getPdfDir().getParentFile());
                    mPdfMedia = PdfMediaManager.getMedia(lib.getPdfDir());
                }
                // With local bookmarks, data is loaded for the prefix only when none exist yet;
                // every other case installs DocBookmarksDisabled, so later calls always find an
                // object.
                if (!C.USES_CLOUD_BOOKMARKS) {
                    if (mDocBookmarks == null && getPdfBookmarksPreffix() != null) {
                        initBookmarksManager();
                        mDocBookmarks = BookmarksManager.get().loadDocData(getPdfBookmarksPreffix());
                    } else {
                        mDocBookmarks = new DocBookmarksDisabled();
                    }
                }

                // initTextSearch also writes the static field itself.
                mTextSearchController = initTextSearch(lib);

                return true;
            } catch (Throwable t) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Failure clears the shared state, so the next onCreate starts a fresh load.
            if (result) {
                mPdfLib = lib;
            } else {
                mDocBookmarks = null;
                mPdfLib = null;
                mPdfMedia = null;
            }

            // No bundle is passed, so the adapter starts without a saved position and any restore
            // comes through the held bundle.
            fireOnPdfLoadingFinished(result, null);

            // Cleared after finishing; from here on onDestroy resets the shared instance and
            // interactive state.
            mPdfLoadingTask = null;
        }
    }

    /**
     * note: a bitmap larger than {@link #mPdfPageBookmarkWidth}x{@link #mPdfPageBookmarkbHeight}
     * is downscaled before it is stored
     */
    public class SetBookmarkBitmapTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Bitmap to store, first logical index of the page, and the raw page for the cloud path.
         */
        Bitmap bitmap;
        int logicalIdx;
        PdfRawPage rawPage;

        public SetBookmarkBitmapTask(Bitmap bitmap, PdfRawPage rawPage) {
            this.bitmap = bitmap;
            // Only the first logical index is bookmarked locally, even when the raw page spans
            // several.
            this.logicalIdx = rawPage.getLogicalPageIdx()[0];
            this.rawPage = rawPage;
        }

        @Override
        protected void onPreExecute() {
            // Blocking progress is shown on the UI thread before the work starts, and
            // onPostExecute hides it whatever the result.
            showBlockingProgress(R.string.pdf_bookmark_adding);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Cloud bookmarks send the bitmap as a cut-out for the raw page; local bookmarks
            // downscale it first.
            if (C.USES_CLOUD_BOOKMARKS) {
                CloudBookmark cb = CloudBookmarksManager.getFactory().createCloudBookmarkCutOut(bitmap, getPdfIssueId(), getPdfGroupId(), getPdfReleaseDate(), rawPage.getIdx());
                return CloudBookmarksManager.get().addBookmark(cb);
            } else {
                if (mDocBookmarks == null) return false;

                try {
                    /* respect bookmarks size limits */
                    int w = mPdfPageBookmarkWidth;
                    int h = mPdfPageBookmarkbHeight;

                    final int initW = bitmap.getWidth();
                    final int initH = bitmap.getHeight();

                    /* wide bitmaps use the double page width */
                    if (initW > initH) {
                        w = mPdfPageDoubleBookmarkWidth;
                    }

                    Bitmap upBm = bitmap;
                    // Bitmaps already within the limits are stored unchanged.
                    if (initW > w || initH > h) {
                        // Scales to fit inside w x h with the aspect kept: a bitmap relatively
                        // wider than the box takes width w, otherwise height h. Example with box
                        // 200x280 and double width 400: 800x600 is wide, so the box is 400x280;
                        // 800/600 = 1.33 < 400/280 = 1.43, so it becomes 800*280/600 = 373 by 280.
                        if (((float) initW / initH) >= ((float) w / h)) {
                            upBm = Bitmap.createScaledBitmap(bitmap, w, initH * w / initW, true);
                        } else {
                            upBm = Bitmap.createScaledBitmap(bitmap, initW * h / initH, h, true);
                        }
                    }

                    // onBookmarkAdded is called here on the background thread.
                    final Bookmark bm = mDocBookmarks.putScreenCutBookmark(upBm, logicalIdx);
                    if (bm != null) {
                        onBookmarkAdded(bm);
                    }
                    return bm != null;
                } catch (Throwable t) {
                    return false;
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The confirmation dialog appears only for a true result; failures just close the
            // progress.
            hideBlockingProgress();
            if (Boolean.TRUE.equals(result))
                showMsgOkDialog(0, R.string.pdf_bookmark_added, R.string.OK, null);
        }
    }

    public class SetBookmarkTask implements PdfTileFileListener {

        /**
         * Raw pages to bookmark, and the bookmark files still waiting for their render; the list
         * shrinks as files arrive.
         */
        int rawPageIdxs[];
        List<File> bookmarkFiles = new ArrayList<File>();
        String label = "";

        public SetBookmarkTask(int[] rawPageIdxs, DocBookmarks bookmarks) {
            this.rawPageIdxs = rawPageIdxs;
            boolean requested = false;

            // The constructor starts all the work: for each raw page a local bookmark is created
            // for its first logical index, and a PNG render at bookmark size (double width for
            // double pages) is requested into that bookmark's file with this task as listener.
            for (int i = 0; i < rawPageIdxs.length; ++i) {
                final PdfRawPage rawPage = getAllPdfRawPages()[rawPageIdxs[i]];

                int logicalIdx = rawPage.getLogicalPageIdx()[0];
                final Bookmark bm = mDocBookmarks.putBookmark(null, logicalIdx);

                // Pages whose bookmark or file could not be created are skipped without a render
                // request.
                if (bm == null || bm.getBookmarkFile() == null) continue;

                final File bookmarkFile = bm.getBookmarkFile();
                bookmarkFiles.add(bookmarkFile);

                /* request cached render */
                getTileManager().requestRenderToFile(
                        rawPageIdxs[i],
                        rawPage.isDoublePage() ? mPdfPageDoubleBookmarkWidth : mPdfPageBookmarkWidth,
                        mPdfPageBookmarkbHeight,
                        bookmarkFile, Bitmap.CompressFormat.PNG, 100,
                        this);
                requested = true;

                onBookmarkAdded(bm);
            }

            // With no render requested no callback will come, so the task finishes at once.
            if (!requested) {
                finished();
            }
        }

        /**
         * Same cleanup as finished(): clears the running task, hides the progress and refreshes
         * the overlay on the UI thread.
         */
        public void error() {
            mCurrSetBookmarkTask = null;
            hideBlockingProgress();

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mOverlayController != null) {
                        mOverlayController.refreshState();
                    }
                }
            });
        }

        protected void finished() {
            mCurrSetBookmarkTask = null;
            hideBlockingProgress();

            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mOverlayController != null) {
                        mOverlayController.refreshState();
                    }
                }
            });
        }

        /**
         * Synchronized, so callbacks for different files update the pending list one at a time. A
         * null file aborts the whole task; otherwise the matching entry is removed, and the last
         * removal finishes the task.
         */
        @Override
        public synchronized void onPdfTileFileReady(File file, int w, int h) {
            if (file == null) {
                error();

                bookmarkFiles = null;
                rawPageIdxs = null;

                return;
            }

            // Every entry equal to the reported file is removed, so duplicates are cleared by one
            // callback.
            for (Iterator<File> it = bookmarkFiles.iterator(); it.hasNext(); ) {
                if (file.equals(it.next())) {
                    it.remove();
                }
            }

            if (bookmarkFiles.isEmpty()) {
                finished();
            }
        }
    }

    // -------------------------------------------------------------------------
    //			ppd progress
    // -------------------------------------------------------------------------

    public class PPDProgressController {

        /**
         * Each progress view pair exists twice, once in the reader layout and once in the overlay
         * layout; either may be missing, so every access checks for null.
         */
        protected View mReaderLayout, mOverlayLayout;
        protected ProgressBar mReaderProgressBar, mOverlayProgressBar;
        protected TextView mReaderProgressText, mOverlayProgressText;
        /**
         * True while the last update reported progress below max; while false both layouts stay
         * hidden.
         */
        protected boolean mIsPPDProgressShown = false;

        public PPDProgressController(int rootLayoutId, int overlayLayoutId) {

            mReaderLayout = findViewById(rootLayoutId);
            if (mReaderLayout != null) {
                mReaderProgressBar = (ProgressBar) mReaderLayout.findViewById(R.id.ppdProgressBar);
                mReaderProgressText = (TextView) mReaderLayout.findViewById(R.id.ppdProgressTextView);
            }

            mOverlayLayout = findViewById(overlayLayoutId);
            if (mOverlayLayout != null) {
                mOverlayProgressBar = (ProgressBar) mOverlayLayout.findViewById(R.id.ppdProgressBar);
                mOverlayProgressText = (TextView) mOverlayLayout.findViewById(R.id.ppdProgressTextView);
            }
        }

        /**
         * Shows at most one copy: the overlay copy while the overlay is open, the reader copy
         * otherwise, and neither when no progress is pending.
         */
        public void onOverlayVisibilityChange(boolean isOverlayShown) {
            if (!mIsPPDProgressShown) {
                if (mReaderLayout != null) {
                    mReaderLayout.setVisibility(View.GONE);
                }
                if (mOverlayLayout != null) {
                    mOverlayLayout.setVisibility(View.GONE);
                }
                return;
            }

            if (isOverlayShown) {
                if (mReaderLayout != null) {
                    mReaderLayout.setVisibility(View.GONE);
                }
                if (mOverlayLayout != null) {
                    mOverlayLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (mReaderLayout != null) {
                    mReaderLayout.setVisibility(View.VISIBLE);
                }
                if (mOverlayLayout != null) {
                    mOverlayLayout.setVisibility(View.GONE);
                }
            }
        }

        public void hideProgress() {
            mIsPPDProgressShown = false;
            if (mReaderLayout != null) {
                mReaderLayout.setVisibility(View.GONE);
            }
            if (mOverlayLayout != null) {
                mOverlayLayout.setVisibility(View.GONE);
            }
        }

        /**
         * @param max
         * @param progress
         */
        public void updateProgress(int max, int progress) {
            // Example: max 10 and progress 10 turn the flag off and hide both layouts; progress 7
            // shows "7 / 10" in whichever layout matches the overlay state.
            mIsPPDProgressShown = progress < max;

            if (mReaderProgressBar != null) {
                mReaderProgressBar.setMax(max);
                mReaderProgressBar.setProgress(progress);
            }
            if (mOverlayProgressBar != null) {
                mOverlayProgressBar.setMax(max);
                mOverlayProgressBar.setProgress(progress);
            }
            final String txt = progress + " / " + max;
            if (mReaderProgressText != null) {
                mReaderProgressText.setText(txt);
            }
            if (mOverlayProgressText != null) {
                mOverlayProgressText.setText(txt);
            }

            onOverlayVisibilityChange(isOverlayShown());
        }
    }

    /**
     * First logical indexes before an insert or remove; notifyPagesDataChanged selects them again,
     * so the reader stays on the same content.
     */
    int[] mPreModificationLogicalPageIdx;

    /**
     * Add a page to the adapter.
     *
     * @param position The position where to add the new vew page.
     * @param newPage  The new PdfViewPage to add.
     * @return True on success, false otherwise.
     */
    public boolean insertPage(int position, PdfViewPage newPage) {
        // insertPage opens an adapter update that notifyPagesDataChanged closes with finishUpdate,
        // so every insert must be followed by that call.
        mPreModificationLogicalPageIdx = getCurrLogicalPageIdx();
        mAdapter.startUpdate(mPager);
        // Positions from 0 to size, inclusive, insert the page; a larger position returns false.
        if (position <= mPages.size()) {
            mPages.add(position, newPage);
            return true;
        }
        return false;
    }

    public void removePage(PdfViewPage page) {
        // Removes the first equal page; the adapter learns of the change only through
        // notifyPagesDataChanged.
        mPreModificationLogicalPageIdx = getCurrLogicalPageIdx();
        mPages.remove(page);
    }


    /**
     * Remove a page from the adapter.
     *
     * @param position The position of the view page to remove.
     */
    public void removePage(int position) {
        mPreModificationLogicalPageIdx = getCurrLogicalPageIdx();

        // Only positions 1 to size-1 are removed; position 0 and out-of-range positions leave the
        // list as it is.
        if (position > 0 && position < mPages.size()) {
            mPages.remove(position);
        }
    }

    /**
     * Notify the adapter that a page was added or removed.
     */
    public void notifyPagesDataChanged() {
        if (mAdapter == null) {
            return;
        }
        // Closes the update from insertPage, lets getItemPosition relocate the fragments, then
        // selects the saved logical page again.
        mAdapter.finishUpdate(mPager);
        mAdapter.notifyDataSetChanged();
        if (mPreModificationLogicalPageIdx != null)
            selectLogicalPageIdx(mPreModificationLogicalPageIdx, false);
    }

    @Override
    public boolean uiEvent(String id, Object obj) {
        /* block if not on screen anymore */
        if (!isResumedAux()) return false;

        // Only evBookmarksUpdated, registered in onResume, triggers work: the overlay refreshes
        // its bookmark state. The result is false when not resumed, true otherwise.
        if (id.equals("evBookmarksUpdated")) {
            if (mOverlayController != null) {
                mOverlayController.refreshState();
            }
        }

        return true;
    }

    /**
     * Like the cut-mode starters, this expects the adapter to exist and answers only for PDF page
     * fragments.
     */
    public boolean isCutModeActive() {
        if (mAdapter.primaryFragment == null) return false;

        if (mAdapter.primaryFragment instanceof PdfViewPageFragment) {
            return ((PdfViewPageFragment) mAdapter.primaryFragment).isCutModeActive();
        }
        return false;
    }

    public void updateSoftInputMode(boolean hasCrosswords) {
        if (getWindow() == null) return;


        // Adjust-resize with inset tracking is used only on crossword pages, when the subclass
        // opts in and the platform is Lollipop or newer; every other case pans.
        if (hasCrosswords && windowSoftInputAdjustResizeCrosswordsPageOnly() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            /*
            use adjustResize on crossword pages and keep track of the window insets
             */
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // Each inset dispatch stores the insets in mCurrentWindowInsets and then continues
            // with the default handling.
            ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView().getRootView(), new OnApplyWindowInsetsListener() {
                @Override
                public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
                    mCurrentWindowInsets = insets;
                    return ViewCompat.onApplyWindowInsets(v, insets);
                }
            });
        } else {
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN |
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

            // On a page without crosswords the keyboard is hidden, with errors ignored; a
            // crossword page that only pans keeps it.
            if (!hasCrosswords) {
                try {
                    hideKeyboard(getWindow().getDecorView());
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Inheriting App should enable this if they want to use adjustResize flag for windows with crosswords details
     * which are underneath the keyboard (and hence not visible).
     * Default to disable - leaving PAN active for all crosswords.
     */
    public boolean windowSoftInputAdjustResizeCrosswordsPageOnly() {
        return false;
    }

    /**
     * True only after getMaxAllTilesSizeBytes has run in this instance and found a density above
     * 1.6.
     */
    public boolean useRetinaRMicons() {
        return mIsRetinaScreen;
    }

    /**
     * These view hooks return false unless a subclass overrides them.
     */
    public boolean pdfViewLongPressOverride(PdfView view) {
        return false;
    }

    public boolean pdfView2FingerTapOverride(PdfView view) {
        return false;
    }

    public boolean pdfViewCutModeBtnOverride(int cutModeBtn) {
        return false;
    }

    public void onPdfViewCutModeFinished() {

    }

    @Override
    public void ppdPagePdfReady(final int pageCount, final int pageNo, final boolean[] availablePages) {
        // The availability map goes straight to the PPD core on the calling thread; only the
        // progress and overlay updates are posted to the UI thread.
        if (PdfReaderActivity.getLib() != null && PdfReaderActivity.getLib() instanceof PPDCore) {
            final PPDCore core = (PPDCore) PdfReaderActivity.getLib();
            core.updateSingleFilesAvailabilityMap(availablePages);
        }
        runOnUiThread(new Runnable() {
            public void run() {
                // readyCount is the position after the last available page, not the number of
                // available pages, and is at least 1. Example: [true, true, false, true, false]
                // gives 4, shown as 4 / 5.
                int readyCount = 1;
                for (int i = 0; i < availablePages.length; ++i) {
                    if (availablePages[i]) {
                        readyCount = i + 1;
                    }
                }


                if (mPPDProgressController != null) {
                    mPPDProgressController.updateProgress(availablePages.length, readyCount);
                }
                // An open overlay redraws its page list, so newly available pages appear.
                if (isOverlayShown() && mOverlayController != null) {
                    mOverlayController.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * @return layout adapter view or null if error
     */
    protected PPDProgressController initPPDProgressController() {
        // Binds the progress views included in the reader and overlay layouts; subclasses with
        // other layouts override this.
        return new PPDProgressController(R.id.pdfReaderInclPPDBar, R.id.pdfReaderOverlayInclPPDBar);
    }

    public void postInvalidate( int delay ) {
        if( mPager == null ) {
            return;
        }

        // The delay applies twice: the pager post waits delay ms, then the fragment is asked to
        // invalidate after the same delay. Errors, such as having no primary fragment yet, are
        // ignored.
        mPager.postDelayed( new Runnable() {
            @Override
            public void run() {
                try {
                    mAdapter.primaryFragment.postInvalidate( delay );
                } catch( Throwable t ) {
                }
            }
        }, delay);
    }
}
