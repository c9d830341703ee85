/*
 * Drives the overlay shown over the PDF reader: a horizontal strip of page thumbnails, a title bar
 * and toolbar buttons that open pop-up "clouds" for bookmarks, sharing, cutting and text search.
 * The controller is both the adapter and the click listener of the thumbnail strip, and one
 * onClick dispatches every toolbar and cloud button by comparing the clicked view. The raw page
 * indices on screen, held in mCurrRawPageIdx, are set by show, onPdfPageChanged or refreshState
 * and read by the bookmark, share and thumbnail code. Thumbnails come from the activity's tile
 * manager, which may answer later through a callback. Sharing renders each visible page to a JPEG
 * and, once all are written, opens a mail chooser.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.obnomex.p4p.App;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;
import com.obnomex.pdf.engine.search.PdfTextSearchController;
import com.obnomex.uilib.HorizontalListView;

import java.io.File;
import java.util.ArrayList;

public class PdfOverlayController extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnClickListener {
    public static final String TAG = PdfOverlayController.class.getSimpleName();


    /**
     * Caches the views of one thumbnail item and receives tile callbacks for the page it currently
     * shows; the list reuses holders, so the page changes with each setup call.
     */
    protected class PageThumbItemViewHolder
            implements PdfTileListener {
        protected ImageView mSinglePageThumbImage;
        protected ImageView mDoublePageThumbImage;
        protected TextView mPageNoText;
        protected PdfRawPage mPage;
        protected View mBookmark;
        protected View mBg;


        public PageThumbItemViewHolder(View v) {
            mPageNoText = (TextView) v.findViewById(R.id.pdfOThumbPageNoTextView);
            mSinglePageThumbImage = (ImageView) v.findViewById(R.id.pdfOThumbSinglePageImage);
            mDoublePageThumbImage = (ImageView) v.findViewById(R.id.pdfOThumbDoublePageImage);
            mBookmark = v.findViewById(R.id.pdfOThumbBookmark);
            mBg = v.findViewById(R.id.pdfOThumbCurrMarkLayout);
        }

        /**
         * Sets bookmark mark, current-page highlight, page label and thumbnail for the page at
         * this list position. A tile already cached is shown at once; otherwise the image is
         * cleared and onTileAvailable fills it when rendering ends.
         */
        public void setup(PdfRawPage page, int pagePosition) {
            mPage = page;

            // INVISIBLE rather than GONE keeps the bookmark's space, so items keep the same layout
            // either way.
            if (hasBookmark(page)) mBookmark.setVisibility(View.VISIBLE);
            else mBookmark.setVisibility(View.INVISIBLE);

            // Highlight colour 0 is fully transparent, which clears a highlight left over from the
            // page this recycled view showed before.
            if (isCurrentPage(page))
                mBg.setBackgroundColor(getPdfActivity().getResources().getColor(R.color.pdf_page_thumb_curr_mark));


            else mBg.setBackgroundColor(0);


            mPageNoText.setText(formatThumbPageIdxText(mPage.getLogicalPageNumber()));

            // Exactly one of the two image views shows: a single page uses the narrow image and
            // hides the wide one with GONE, a double page keeps the narrow one INVISIBLE so it
            // still takes its space.
            if (mPage.isSinglePage()) {
                mDoublePageThumbImage.setVisibility(View.GONE);
                mSinglePageThumbImage.setVisibility(View.VISIBLE);


                PdfTileManager.Tile thumbTile = getPdfActivity().getTileManager().requestThumbTile(pagePosition, this);
                if (thumbTile != null && thumbTile.getBitmap() != null)
                    mSinglePageThumbImage.setImageBitmap(thumbTile.getBitmap());
                else mSinglePageThumbImage.setImageBitmap(null);

            } else {
                mDoublePageThumbImage.setVisibility(View.VISIBLE);
                PdfTileManager.Tile thumbTile = getPdfActivity().getTileManager().requestThumbTile(pagePosition, this);
                if (thumbTile != null && thumbTile.getBitmap() != null)
                    mDoublePageThumbImage.setImageBitmap(thumbTile.getBitmap());
                else mDoublePageThumbImage.setImageBitmap(null);
                mSinglePageThumbImage.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * May run on a rendering thread, so image updates are posted to the main looper. The raw
         * index check drops tiles requested for an earlier page after the holder was reused for
         * another position.
         */
        @Override
        public void onTileAvailable(final PdfTileManager.Tile tile, boolean fromCache) {
            if (mPage.getIdx() == tile.getRawPageIdx()) {
                if (tile.getBitmap() != null) {
                    if (mPage.isSinglePage()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                mSinglePageThumbImage.setImageBitmap(tile.getBitmap());
                                mSinglePageThumbImage.postInvalidate();
                            }
                        });
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                mDoublePageThumbImage.setImageBitmap(tile.getBitmap());
                                mDoublePageThumbImage.postInvalidate();
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * The current raw index holds one element for a single page or two for a spread, so a page
     * counts as current when it matches either entry; false until an index has been set.
     */
    protected boolean isCurrentPage(PdfRawPage page) {
        int[] currIdx = mCurrRawPageIdx;
        if (currIdx == null) return false;

        if (currIdx[0] == page.getIdx()) return true;
        if (currIdx.length > 1 && currIdx[1] == page.getIdx()) return true;

        return false;
    }

    protected boolean hasBookmark(PdfRawPage page) {
        return getPdfActivity().hasBookmark(page);
    }

    protected void setBookmark(int[] idx) {
        getPdfActivity().setBookmark(idx);
    }

    protected void unsetBookmark(int[] idx) {
        getPdfActivity().unsetBookmark(idx);
    }

    protected boolean hasBookmark(int[] idx) {
        return getPdfActivity().hasBookmark(idx);
    }


    protected PageThumbItemViewHolder createPageThumbItemViewHolder(View view) {
        return new PageThumbItemViewHolder(view);
    }

    /**
     * One logical number uses the single-page format; otherwise the first two entries fill the
     * double format, e.g. {4, 5} gives the double format with 4 and 5.
     */
    public String formatThumbPageIdxText(int[] logicalIdx) {
        if (logicalIdx.length == 1)
            return String.format(mSinglePageFormatStr, logicalIdx[0]);
        return String.format(mDoublePageFormatStr, logicalIdx[0], logicalIdx[1]);
    }

    /**
     * Wraps the single logical index into the one-element array the activity expects.
     */
    protected boolean selectLogicalPage(int logicalPageIdx, boolean quick) {
        return PdfReaderActivity.get().selectLogicalPageIdx(new int[] { logicalPageIdx }, quick);
    }


    /**
     * Collects the JPEG files rendered for sharing and sends them once all exist. It counts
     * pending files down as each render finishes, and a cancelled progress dialog stops the send.
     */
    public class SendPageByMailRequest
            implements PdfTileFileListener, Runnable, DialogInterface.OnCancelListener {

        /**
         * Target files, one per raw page shown; their order matches the render requests.
         */
        File[] files;
        /**
         * Starts at files.length and reaches zero when the last render callback arrives, which
         * triggers the send.
         */
        int pendingFileCount;
        // logical page numbers used in the mail subject
        int[] pageIndexes;
        /**
         * Set from the progress dialog's cancel; after that, finished files are only scheduled for
         * deletion.
         */
        boolean cancelled = false;

        public SendPageByMailRequest(File[] f, int[] logicalPageIndexes) {
            files = f;
            pendingFileCount = f.length;
            this.pageIndexes = logicalPageIndexes;
        }

        /**
         * Fills the subject format with the app name and the page list from getFormatPageNoString,
         * e.g. pages {7, 8} give "7, 8".
         */
        protected String getSubject(int[] pageIndexes) {
            return String.format(mPdfActivity.getString(R.string.pdf_share_page_email_subject),
                    mPdfActivity.getString(R.string.app_name),
                    getFormatPageNoString(pageIndexes));
        }

        /**
         * A null body makes run leave out EXTRA_TEXT; an override can return HTML, which run
         * converts with Html.fromHtml.
         */
        protected String getBody(int[] pageIndexes) {
            return null;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            cancelled = true;
        }


        /**
         * Counts down one pending file per callback. Only the callback that reaches zero posts run
         * to the UI thread, so the chooser opens once, after every file exists.
         */
        @Override
        public void onPdfTileFileReady(File f, int width, int height) {
            if (cancelled) {
                f.deleteOnExit();
                return;
            }

            pendingFileCount--;
            if (pendingFileCount == 0) {
                mPdfActivity.runOnUiThread(this);
            }
        }

        @Override
        public void run() {
            // Runs on the UI thread, so the blocking progress can be hidden here before the
            // chooser appears.
            mPdfActivity.hideBlockingProgress();
            try {
                if (!cancelled) {
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);

                    emailIntent.setType("text/html");
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getSubject(pageIndexes));
                    String body = getBody(pageIndexes);
                    if (body != null) emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(body));

                    ArrayList<Uri> fileUris = new ArrayList<Uri>();
                    for (int fIdx = 0; fIdx < files.length; fIdx++) {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            fileUris.add(Uri.fromFile(files[fIdx]));
                        } else {
                            android.net.Uri fileURI = FileProvider.getUriForFile(getPdfActivity().getApplicationContext(),
                                    getPdfActivity().getPackageName() + ".fileprovider", files[fIdx]);
                            fileUris.add(fileURI);
                        }
                    }

                    emailIntent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, fileUris);

                    try {
                        mPdfActivity.startActivity(Intent.createChooser(emailIntent,
                                mPdfActivity.getString(R.string.share_mail_choose_app)));
                    } catch (ActivityNotFoundException ex) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mPdfActivity);
                        builder.setMessage(R.string.NoEmail);
                        builder.setPositiveButton(R.string.OK, null);
                        AlertDialog ad = builder.create();
                        if (!mPdfActivity.isFinishing()) ad.show();
                    }
                }
                // Files are scheduled for deletion when the VM exits, both after a send and after
                // a cancel, so the receiving app can still read them meanwhile.
                for (int i = 0; i < files.length; i++)
                    files[i].deleteOnExit();

            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }


    private PdfReaderActivity mPdfActivity;
    protected View mOverlayContainer;
    protected HorizontalListView mOverlayThumbsList;
    protected TextView mPdfTitleTextView;

    protected String mSinglePageFormatStr;
    protected String mDoublePageFormatStr;
    protected String mTitlePageNumberStr;

    /**
     * Raw indices of the page or spread on screen: one element for a single page, two for a
     * spread; null until first shown or refreshed.
     */
    protected int[] mCurrRawPageIdx;
    /**
     * Read from a resource; when false, show, hide and onBack leave the overlay's visibility
     * unchanged.
     */
    protected boolean mOverlayToggleEnabled = true;

    protected ImageView mBookmarkBtn;
    protected ImageView mThumbGridBtn;

    protected ImageView mSharePageBtn;
    protected View mOverlayOuterLayout;

    protected View mSharePageCloud;
    protected View mSharePageByEmailBtn;
    /**
     * Snapshot of all raw pages taken at construction; thumbnail positions index straight into it.
     */
    protected PdfRawPage[] mRawPages;

    protected View mCutOptBtn;
    protected View mCutOptCloud;
    protected View mCutRectBtn;
    protected View mCutFreeShapeBtn;

    protected View mBookmarkSetCloud;
    protected View mBookmarkUnsetCloud;
    protected View mBookmarkSetBtn;
    protected View mBookmarkUnsetBtn;

    protected View mSearchCloud;
    protected ListView mSearchResultsList;
    protected EditText mSearchEdit;
    protected ImageView mSearchOptBtn;
    protected InputMethodManager mInputMethodManager;

    /**
     * Render widths in pixels for shared single pages and for spreads, which need a wider image at
     * the same height.
     */
    protected int mSharePageImgDoubleWidth;
    protected int mSharePageImgWidth;
    protected int mSharePageImgHeight;

    /**
     * Takes the activity from PdfReaderActivity.get() and looks its views up by id, so it must be
     * built after the activity's content view holds the overlay layout.
     */
    public PdfOverlayController() {
        mPdfActivity = PdfReaderActivity.get();

        mSinglePageFormatStr = mPdfActivity.getString(R.string.pdf_singlePageFormat);
        mDoublePageFormatStr = mPdfActivity.getString(R.string.pdf_doublePageFormat);
        mTitlePageNumberStr = mPdfActivity.getString(R.string.pdf_firstPage);

        mSharePageImgWidth = mPdfActivity.getResources().getInteger(R.integer.pdfSharePageImgWidthPx);
        mSharePageImgDoubleWidth = mPdfActivity.getResources().getInteger(R.integer.pdfSharePageImgDoubleWidthPx);
        mSharePageImgHeight = mPdfActivity.getResources().getInteger(R.integer.pdfSharePageImgHeightPx);

        mRawPages = mPdfActivity.getAllPdfRawPages();

        mOverlayToggleEnabled = mPdfActivity.getResources().getBoolean(R.bool.pdfOverlayToggleEnabled);

        mOverlayContainer = init();
    }

    /**
     * Finds every optional overlay view, hides buttons whose feature is off and registers this
     * controller as listener on the rest. It returns the overlay container for show and hide to
     * toggle.
     */
    protected View init() {
        View overlayContainer = mPdfActivity.findViewById(R.id.pdfReaderOverlayViewContainer);
        mInputMethodManager =
                (InputMethodManager) mPdfActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // In preview mode the toolbar stays hidden though it stays in the layout.
        if (getPdfActivity().isPdfPreviewMode()) {
            View overlayToolbar = mPdfActivity.findViewById(R.id.pdfOverlayToolbarLayout);
            if (overlayToolbar != null)
                overlayToolbar.setVisibility(View.INVISIBLE);
        }


        mOverlayThumbsList = (HorizontalListView) mPdfActivity.findViewById(R.id.pdfOverlayThumbsListView);
        if (mOverlayThumbsList != null) {
            mOverlayThumbsList.setAdapter(this);
            mOverlayThumbsList.setOnItemClickListener(this);
        }

        mBookmarkBtn = (ImageView) mPdfActivity.findViewById(R.id.pdfOverlayBookmarkBtn);
        if (mBookmarkBtn != null) {
            // A null bookmark prefix means bookmarks are unsupported, so the button is removed
            // from layout.
            if (getPdfActivity().getPdfBookmarksPreffix() == null) {
                mBookmarkBtn.setVisibility(View.GONE);
            } else {
                mBookmarkBtn.setOnClickListener(this);
            }
        }

        mThumbGridBtn = (ImageView) mPdfActivity.findViewById(R.id.pdfOverlayThumbGridBtn);
        if (mThumbGridBtn != null) {
            if (PdfReader.get().getPdfIndexActivityClass() == null) {
                mThumbGridBtn.setVisibility(View.GONE);
            } else {
                mThumbGridBtn.setOnClickListener(this);
            }
        }


        mSharePageBtn = (ImageView) mPdfActivity.findViewById(R.id.pdfOverlayShareBtn);
        if (mSharePageBtn != null) {
            if (mPdfActivity.getPdfSendPageByEmail()) {
                mSharePageBtn.setVisibility(View.VISIBLE);
                mSharePageBtn.setOnClickListener(this);
            } else {
                mSharePageBtn.setVisibility(View.INVISIBLE);
            }
        }

        mSharePageCloud = mPdfActivity.findViewById(R.id.pdfShareOptionsCloud);
        mSharePageByEmailBtn = mPdfActivity.findViewById(R.id.pdfSharePageByEmailBtn);
        if (mSharePageByEmailBtn != null) {
            mSharePageByEmailBtn.setOnClickListener(this);
        }

        mCutOptBtn = mPdfActivity.findViewById(R.id.pdfOverlayCutOptionBtn);
        // When the cut button exists, its cloud and both cut buttons are assumed to exist too;
        // their listeners are set with no null check.
        if (mCutOptBtn != null) {
            mCutOptBtn.setOnClickListener(this);
            mCutOptCloud = mPdfActivity.findViewById(R.id.pdfCutOptionsCloud);

            mCutRectBtn = mPdfActivity.findViewById(R.id.pdfRectCutBtn);
            mCutRectBtn.setOnClickListener(this);
            mCutFreeShapeBtn = mPdfActivity.findViewById(R.id.pdfFreeCutBtn);
            mCutFreeShapeBtn.setOnClickListener(this);
        }

        mOverlayOuterLayout = mPdfActivity.findViewById(R.id.pdfOverlayOuterLayout);
        if (mOverlayOuterLayout != null)
            mOverlayOuterLayout.setOnClickListener(this);


        mBookmarkSetCloud = mPdfActivity.findViewById(R.id.pdfBookmarkSetCloud);
        mBookmarkUnsetCloud = mPdfActivity.findViewById(R.id.pdfBookmarkUnsetCloud);

        mBookmarkSetBtn = mPdfActivity.findViewById(R.id.pdfSetBookmarkBtn);

        if (mBookmarkSetBtn != null) {
            mBookmarkSetBtn.setOnClickListener(this);
        }

        mBookmarkUnsetBtn = mPdfActivity.findViewById(R.id.pdfUnsetBookmarkBtn);

        if (mBookmarkUnsetBtn != null) {
            mBookmarkUnsetBtn.setOnClickListener(this);
        }

        mPdfTitleTextView = (TextView) mPdfActivity.findViewById(R.id.pdfOverlayTopBarTitleTextView);
        if (mPdfTitleTextView != null && mPdfActivity.getPdfTitle() != null) {
            mPdfTitleTextView.setText(mPdfActivity.getPdfTitle());
        }

        mSearchOptBtn = (ImageView) mPdfActivity.findViewById(R.id.pdfOverlaySearchOptionBtn);
        if (mSearchOptBtn != null) {
            PdfTextSearchController pdfTextSearch = mPdfActivity.getTextSearch();
            if (pdfTextSearch == null) mSearchOptBtn.setVisibility(View.GONE);
            else {
                mSearchOptBtn.setOnClickListener(this);

                mSearchCloud = mPdfActivity.findViewById(R.id.pdfSearchCloud);
                mSearchEdit = (EditText) mSearchCloud.findViewById(R.id.pdfSearchEditText);
                mSearchResultsList = (ListView) mSearchCloud.findViewById(R.id.pdfSearchListView);

                // Touching the results hides the soft keyboard so it doesn't cover them; returning
                // false leaves scrolling and item clicks to the list.
                mSearchResultsList.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        mInputMethodManager.hideSoftInputFromWindow(mSearchEdit.getApplicationWindowToken(), 0);

                        return false;
                    }
                });

                pdfTextSearch.setSearchEdit(mSearchEdit);
                pdfTextSearch.setResultsListView(mSearchResultsList);

                // Text already in the field reopens the search cloud at once, through the same
                // click path as the button.
                if (mSearchEdit.getText().length() > 0)
                    mSearchOptBtn.performClick();
            }
        }

        // Each hidden toolbar button shrinks the right margins of the clouds and title by its
        // width, so they shift by the same amount. The title and search cloud are reduced only
        // when the margin is at least that width, which keeps them from going negative. Before a
        // layout pass getWidth returns 0 and the margins stay as they are.
        if (mSharePageBtn != null && mSharePageBtn.getVisibility() == View.GONE) {
            if (mCutOptCloud != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mCutOptCloud.getLayoutParams();
                params.rightMargin -= mSharePageBtn.getWidth();
                mCutOptCloud.setLayoutParams(params);
            }

            if (mBookmarkSetCloud != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mBookmarkSetCloud.getLayoutParams();
                params.rightMargin -= mSharePageBtn.getWidth();
                mBookmarkSetCloud.setLayoutParams(params);
            }

            if (mBookmarkUnsetCloud != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mBookmarkUnsetCloud.getLayoutParams();
                params.rightMargin -= mSharePageBtn.getWidth();
                mBookmarkUnsetCloud.setLayoutParams(params);
            }

            if (mPdfTitleTextView != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mPdfTitleTextView.getLayoutParams();
                if (params.rightMargin >= mSharePageBtn.getWidth())
                    params.rightMargin -= mSharePageBtn.getWidth();

                mPdfTitleTextView.setLayoutParams(params);
            }

            if (mSearchCloud != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mSearchCloud.getLayoutParams();
                if (params.rightMargin >= mSharePageBtn.getWidth())
                    params.rightMargin -= mSharePageBtn.getWidth();

                mSearchCloud.setLayoutParams(params);
            }
        }

        if (mBookmarkBtn != null && mBookmarkBtn.getVisibility() == View.GONE) {
            if (mCutOptCloud != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mCutOptCloud.getLayoutParams();
                params.rightMargin -= mBookmarkBtn.getWidth();
                mCutOptCloud.setLayoutParams(params);
            }

            if (mPdfTitleTextView != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mPdfTitleTextView.getLayoutParams();
                if (params.rightMargin >= mBookmarkBtn.getWidth())
                    params.rightMargin -= mBookmarkBtn.getWidth();

                mPdfTitleTextView.setLayoutParams(params);
            }

            if (mSearchCloud != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mSearchCloud.getLayoutParams();
                if (params.rightMargin >= mBookmarkBtn.getWidth())
                    params.rightMargin -= mBookmarkBtn.getWidth();

                mSearchCloud.setLayoutParams(params);
            }
        }

        if (mSearchOptBtn != null && mSearchOptBtn.getVisibility() == View.GONE) {
            if (mCutOptCloud != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mCutOptCloud.getLayoutParams();
                params.rightMargin -= mSearchOptBtn.getWidth();
                mCutOptCloud.setLayoutParams(params);
            }

            if (mPdfTitleTextView != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mPdfTitleTextView.getLayoutParams();
                if (params.rightMargin >= mSearchOptBtn.getWidth())
                    params.rightMargin -= mSearchOptBtn.getWidth();

                mPdfTitleTextView.setLayoutParams(params);

            }
        }

        return overlayContainer;
    }

    public PdfReaderActivity getPdfActivity() {
        return mPdfActivity;
    }


    /**
     * A null index is ignored. The index must be set and the container made visible before onShow,
     * because getCount returns 0 while the overlay is hidden and onShow reloads the adapter.
     */
    public final void show(int[] rawPageIdx) {
        if (rawPageIdx == null) return;

        if (mOverlayToggleEnabled) {
            mCurrRawPageIdx = rawPageIdx;
            mOverlayContainer.setVisibility(View.VISIBLE);
            onShow();
        }
    }


    public void hide() {
        if (mOverlayToggleEnabled) {
            mOverlayContainer.setVisibility(View.INVISIBLE);
            onHide();
        }
    }

    /**
     * Routes through the outer layout's click branch, which closes every open cloud and the
     * keyboard and cancels search; it does nothing when no cloud is open.
     */
    public void hideClouds() {
        if (mOverlayOuterLayout != null && mOverlayOuterLayout.getVisibility() == View.VISIBLE)
            mOverlayOuterLayout.performClick();
    }

    /**
     * Reloading the adapter brings the highlight up to date, and the strip scrolls to the first
     * page of the spread. The bookmark icon shows whether the current index is bookmarked.
     */
    protected void onShow() {
        this.notifyDataSetChanged();
        if (mOverlayThumbsList != null)
            mOverlayThumbsList.scrollToItem(mCurrRawPageIdx[0]);

        if (mBookmarkBtn != null) {
            if (hasBookmark(mCurrRawPageIdx)) {
                mBookmarkBtn.setImageResource(R.drawable.btn_pdf_bookmark_checked);
            } else mBookmarkBtn.setImageResource(R.drawable.btn_pdf_bookmark_unchecked);
        }
    }

    /**
     * Empty hook for subclasses, called after the container is hidden.
     */
    protected void onHide() {

    }

    public boolean isShown() {
        if (mOverlayContainer == null) return false;
        return (mOverlayContainer.getVisibility() == View.VISIBLE);
    }

    /**
     * Closes the open clouds if any, otherwise hides the overlay.
     */
    public void onBack() {
        // A visible outer layout means a cloud is open, so Back closes the clouds first and hides
        // the overlay on a second press.
        if (mOverlayToggleEnabled) {
            if (mOverlayOuterLayout != null && mOverlayOuterLayout.getVisibility() == View.VISIBLE)
                mOverlayOuterLayout.performClick();
            else hide();
        }
    }

    /**
     * Only acts while the overlay is shown, since a hidden overlay lists no items. It repeats the
     * onShow refresh for the new index, and any exception during it is ignored.
     */
    public void onPdfPageChanged(int[] rawPageIdx) {
        try {
            if (isShown()) {
                mCurrRawPageIdx = rawPageIdx;

                this.notifyDataSetChanged();

                if (mOverlayThumbsList != null)
                    mOverlayThumbsList.scrollToItem(mCurrRawPageIdx[0]);

                if (mBookmarkBtn != null) {
                    if (hasBookmark(rawPageIdx)) {
                        mBookmarkBtn.setImageResource(R.drawable.btn_pdf_bookmark_checked);
                    } else mBookmarkBtn.setImageResource(R.drawable.btn_pdf_bookmark_unchecked);
                }
            }
        } catch (Throwable ex) {
        }
    }

    /**
     * After this, mCurrRawPageIdx holds the activity's current index whenever an activity exists:
     * it is taken when unset or when the activity returns a different array object. A non-null
     * index then triggers the same refresh as a page change.
     */
    public void refreshState() {
        if (mCurrRawPageIdx == null && getPdfActivity() != null) {
            mCurrRawPageIdx = getPdfActivity().getCurrRawPageIdx();
        } else if (mCurrRawPageIdx != null && getPdfActivity() != null
                && mCurrRawPageIdx != getPdfActivity().getCurrRawPageIdx()) {
            mCurrRawPageIdx = getPdfActivity().getCurrRawPageIdx();
        }

        if (mCurrRawPageIdx != null)
            onPdfPageChanged(mCurrRawPageIdx);
    }


    /**
     * Zero while hidden, so the strip builds no items and requests no thumbnails until the overlay
     * appears.
     */
    @Override
    public int getCount() {
        if (!isShown()) return 0;
        return mRawPages.length;
    }


    /**
     * Items are addressed only by position, so no item object or id is given.
     */
    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Inflates an item only when no recycled view is given and keeps its holder in the tag; each
     * call then rebinds the holder to the raw page at this position.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getPdfActivity()).inflate(R.layout.pdf_page_thumb_item, parent, false);
            view.setTag(createPageThumbItemViewHolder(view));
        }

        PageThumbItemViewHolder tag = (PageThumbItemViewHolder) view.getTag();
        tag.setup(mRawPages[position], position);

        return view;
    }

    /**
     * Out-of-range positions return false without selecting; otherwise the page's own logical
     * index, one or two entries, is passed to the activity.
     */
    protected boolean selectRawPage(int position, boolean quick) {

        if (position < 0 || position >= mRawPages.length)
            return false;

        return PdfReaderActivity.get().selectLogicalPageIdx(mRawPages[position].getLogicalPageIdx(), quick);
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        selectRawPage(i, false);
    }


    @Override
    public void onClick(View view) {

        // Opens whichever bookmark cloud fits: unset if the current index is already bookmarked,
        // set otherwise, over the outer layout that catches taps outside.
        if (view == mBookmarkBtn) {
            mOverlayOuterLayout.setVisibility(View.VISIBLE);
            if (hasBookmark(mCurrRawPageIdx))
                mBookmarkUnsetCloud.setVisibility(View.VISIBLE);
            else mBookmarkSetCloud.setVisibility(View.VISIBLE);
        } else if (view == mBookmarkSetBtn) {
            mOverlayOuterLayout.setVisibility(View.GONE);
            mBookmarkSetCloud.setVisibility(View.GONE);
            setBookmark(mCurrRawPageIdx);
        } else if (view == mBookmarkUnsetBtn) {
            mOverlayOuterLayout.setVisibility(View.GONE);
            mBookmarkUnsetCloud.setVisibility(View.GONE);
            unsetBookmark(mCurrRawPageIdx);
        } else if (view == mThumbGridBtn) {
            // Opens the page index screen; its result comes back through handleOnActivityResult
            // under INDEX_REQUEST_CODE.
            Intent intent = new Intent(getPdfActivity(), PdfReader.get().getPdfIndexActivityClass());
            getPdfActivity().startActivityForResult(intent, PdfIndexActivity.INDEX_REQUEST_CODE);
            getPdfActivity().overridePendingTransition(R.anim.slide_in, 0);

        } else if (view == mSharePageBtn) {
            mOverlayOuterLayout.setVisibility(View.VISIBLE);
            mSharePageCloud.setVisibility(View.VISIBLE);
        } else if (view == mSharePageByEmailBtn) {
            mOverlayOuterLayout.setVisibility(View.GONE);
            mSharePageCloud.setVisibility(View.GONE);

            // One file per raw page shown, named by filling the share name format with the raw
            // index, e.g. spread {6, 7} gives two files in the external cache directory.
            File outputDir = App.get().getExternalCacheDir();

            File[] files = new File[mCurrRawPageIdx.length];

            for (int j = 0; j < files.length; j++) {
                files[j] = new File(outputDir,
                        String.format(mPdfActivity.getString(R.string.pdf_share_document_name),
                                mCurrRawPageIdx[j]));
            }

            // The subject uses the activity's logical page numbers, not the raw indices used for
            // the file names.
            SendPageByMailRequest req = createSendPageByMailRequest(files, getPdfActivity().getCurrLogicalPageNo());

            // The request is created and handed to the progress dialog before any render starts,
            // so every callback already finds it and a cancel can reach its flag.
            mPdfActivity.showBlockingProgress(R.string.pdf_generating_page_to_share, req);

            for (int j = 0; j < files.length; j++) {
                PdfRawPage page = PdfReaderActivity.get().getPdfLib().getPage(mCurrRawPageIdx[j]);
                // Each page renders at the single or double width to fit its layout, at a fixed
                // height, as JPEG at quality 85; completion calls the request's
                // onPdfTileFileReady.
                getPdfActivity().getTileManager().requestRenderToFile(mCurrRawPageIdx[j],
                        page.isSinglePage() ? mSharePageImgWidth : mSharePageImgDoubleWidth, mSharePageImgHeight,
                        files[j],
                        Bitmap.CompressFormat.JPEG,
                        85,
                        req);
            }

        } else if (view == mCutOptBtn) {
            mOverlayOuterLayout.setVisibility(View.VISIBLE);
            mCutOptCloud.setVisibility(View.VISIBLE);
        } else if (view == mCutRectBtn) {
            mOverlayOuterLayout.setVisibility(View.GONE);
            mCutOptCloud.setVisibility(View.GONE);
            // The overlay hides only if the activity actually entered rectangle cut mode.
            if (mPdfActivity.initCutRectMode()) {
                if (mOverlayToggleEnabled) hide();
            }

        } else if (view == mCutFreeShapeBtn) {
            mOverlayOuterLayout.setVisibility(View.GONE);
            mCutOptCloud.setVisibility(View.GONE);
            if (mPdfActivity.initCutFreeShapeMode()) {
                if (mOverlayToggleEnabled) hide();
            }

        } else if (view == mSearchOptBtn) {
            if (mOverlayOuterLayout != null) mOverlayOuterLayout.setVisibility(View.VISIBLE);
            mSearchCloud.setVisibility(View.VISIBLE);
            mSearchEdit.requestFocus();

            // The keyboard opens only when there is nothing to show yet: a phrase shorter than the
            // minimum length or no results. Existing results stay visible without the keyboard
            // over them.
            if (mSearchEdit.getText().length() < mPdfActivity.getTextSearch().getMinSearchPhraseLen() ||
                    mPdfActivity.getTextSearch().getCount() == 0) {
                mInputMethodManager.showSoftInput(mSearchEdit, 0);
            }
        } else if (view == mOverlayOuterLayout) {
            // Tapping outside a cloud closes every cloud that exists. When search exists it also
            // hides the keyboard and cancels a search still running.
            mOverlayOuterLayout.setVisibility(View.GONE);
            if (mBookmarkSetCloud != null)
                mBookmarkSetCloud.setVisibility(View.GONE);
            if (mBookmarkUnsetCloud != null)
                mBookmarkUnsetCloud.setVisibility(View.GONE);
            if (mSharePageCloud != null)
                mSharePageCloud.setVisibility(View.GONE);
            if (mCutOptCloud != null)
                mCutOptCloud.setVisibility(View.GONE);
            if (mSearchCloud != null)
                mSearchCloud.setVisibility(View.GONE);
            if (mSearchEdit != null) {
                mInputMethodManager.hideSoftInputFromWindow(mSearchEdit.getApplicationWindowToken(), 0);
                mPdfActivity.getTextSearch().cancel();
            }
        }
    }

    /**
     * Handles the result of the page index activity by selecting the returned raw page.
     *
     * @param requestCode The requestCode given to startActivityForResult.
     * @param resultCode  The result; the selected raw page index plus one.
     * @param data        The returned Intent.
     */
    public boolean handleOnActivityResult(int requestCode, int resultCode, Intent data) {

        // resultCode carries the chosen raw index plus one, e.g. 5 selects raw page 4.
        // RESULT_CANCELED is 0 and is skipped, and any value giving a negative index, such as
        // RESULT_OK (-1), returns false.
        if (requestCode == PdfIndexActivity.INDEX_REQUEST_CODE) {
            if (resultCode != Activity.RESULT_CANCELED) {
                int pageIdx = resultCode - 1;
                if (pageIdx >= 0) {
                    selectRawPage(pageIdx, false);
                    return true;
                }
            }
        }

        return false;
    }


    /**
     * Factory hook so a subclass can supply a request with its own subject or body.
     */
    protected SendPageByMailRequest createSendPageByMailRequest(File[] files, int[] pageIndex) {
        return new SendPageByMailRequest(files, pageIndex);
    }

    /**
     * Joins the numbers with ", ", e.g. {3} gives "3" and {3, 4} gives "3, 4"; the loop appends in
     * its update clause and has no body. The array must hold at least one entry.
     */
    public String getFormatPageNoString(int[] pageIdx) {
        String pageNo;
        pageNo = Integer.toString(pageIdx[0]) ;
        for (int count=1;count<pageIdx.length;pageNo +=  ", " + pageIdx[count++]);

        return pageNo;
    }

}
