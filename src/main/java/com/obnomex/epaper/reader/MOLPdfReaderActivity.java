/*
 * Extends the generic PDF reader with an overlay that holds a thumbnail strip, a left index
 * drawer, a text-search cloud and share, print and bookmark buttons. It also forwards launch
 * extras to the reader, to analytics and to the rating popup. initOverlay creates a
 * MOLPdfOverlayController, and the activity reaches it through getMOLOverlayController, which
 * returns null when the overlay is of another type. The activity and the controller share
 * mDrawerLayout, the tracking labels and the static mOpenedArticleIdTag. When loading finishes,
 * the menu button is shown only if some page carries an article, and an article named by the
 * launch intent is opened once.
 */
package com.obnomex.epaper.reader;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.epaper.gui.PopupsHelper;
import com.obnomex.epaper.model.PopupRatingManager;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfArticleViewActivity;
import com.obnomex.pdf.PdfOverlayController;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTileListener;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;
import com.obnomex.pdf.engine.PdfViewPage;
import com.obnomex.pdf.engine.PdfViewPageFragment;
import com.obnomex.pdf.engine.search.PdfServerWordIndexSearchProvider;
import com.obnomex.pdf.engine.search.PdfTextSearchController;
import com.obnomex.pdf.engine.search.PdfTextSearchProvider;
import com.obnomex.pdf.engine.search.PdfTextSearchResult;
import com.obnomex.pdf.engine.search.PdfTextSearchTask;
import com.obnomex.permissions.PermissionHandler;
import com.obnomex.util.ShareUtil;
import com.obnomex.util.print.PrintUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

/**
 * RtlHardcoded is suppressed because the drawer is always addressed with Gravity.LEFT rather than
 * a start/end gravity.
 */
@SuppressLint("RtlHardcoded")
public class MOLPdfReaderActivity extends PdfReaderActivity {

    /**
     * Intent keys read in readPropertiesFromIntent and written back in writePropertiesToIntent, so
     * a relaunched reader keeps its cover URL, supplement flag and group name.
     */
    public final static String EXTRA_COVER_URL = "PDF_COVER_URL";
    public final static String EXTRA_IS_BEILAGE = "PDF_IS_BEILAGE";
    public final static String EXTRA_GROUP_NAME = "GROUP_NAME";

    /**
     * Feedback keys whose values readPropertiesFromIntent passes one by one to the
     * PopupRatingManager singleton.
     */
    public final static String EXTRA_FEEDBACK_STORAGE_REMAINING = "extra_feedback_storage_remaining";
    public final static String EXTRA_FEEDBACK_APP_NAME = "extra_feedback_app_name";
    public final static String EXTRA_FEEDBACK_APP_VERSION = "extra_feedback_app_version";
    public final static String EXTRA_FEEDBACK_DEVICE_ID = "extra_feedback_device_id";
    public final static String EXTRA_FEEDBACK_APP_ID = "extra_feedback_app_id";
    public final static String EXTRA_FEEDBACK_OS_VERSION = "extra_feedback_os_version";
    public final static String EXTRA_FEEDBACK_HARDWARE_NAME = "extra_feedback_hardware_name";
    public final static String EXTRA_ADS_SUPPORTED = "ADS_SUPPORTED";


    /**
     * The reader overlay for this activity. It listens to the drawer so the menu button and
     * overlay follow the drawer state. It also listens to layout changes of the thumbnail list so
     * the slide animation matches the list's height.
     */
    private class MOLPdfOverlayController extends PdfOverlayController
            implements DrawerLayout.DrawerListener, View.OnLayoutChangeListener {

        private View thumbsButton;
        private View menuButton;
        private View shareButton;
        private View printButton;
        private RecyclerView thumbsRecyclerView;

        /**
         * Last translation used to build the overlay LayoutTransition; -1 means none has been
         * built yet. The animators are rebuilt only when the measured height gives a different
         * value.
         */
        private int overlayTranslation = -1;

        private ThumbAdapter thumbsAdapter;

        /**
         * One row of the thumbnail strip. It requests its page thumbnail from the tile manager and
         * receives the bitmap later through onTileAvailable.
         */
        private class ThumbViewHolder extends RecyclerView.ViewHolder implements
                PdfTileListener, View.OnClickListener {
            private PdfRawPage page;
            private TextView pageNoText;
            private ImageView singleImage;
            private ImageView doubleImage;
            private View bookmarkIcon;
            private View currentMark;
            private TextView ressortText;

            ThumbViewHolder(View itemView) {
                super(itemView);
                pageNoText =  (TextView) itemView.findViewById(R.id.pdfOThumbPageNoTextView);
                ressortText = itemView.findViewById(R.id.pdfOThumbRessortTextView);
                singleImage = (ImageView) itemView.findViewById(R.id.pdfOThumbSinglePageImage);
                singleImage.setOnClickListener(this);
                doubleImage = (ImageView) itemView.findViewById(R.id.pdfOThumbDoublePageImage);
                doubleImage.setOnClickListener(this);
                bookmarkIcon = itemView.findViewById(R.id.pdfOThumbBookmark);
                currentMark = itemView.findViewById(R.id.pdfOThumbCurrMarkLayout);

                // The section label is shown only when the menu button is visible, which
                // onPdfLoadingFinished allows only for PDFs with articles. The check runs once per
                // holder, so holders created earlier keep the state they saw then.
                if (menuButton.getVisibility() == View.VISIBLE) {
                    ressortText.setVisibility(View.VISIBLE);
                } else {
                    ressortText.setVisibility(View.GONE);
                }
            }

            /**
             * Returns a section name only on the first page of a new section, and null otherwise.
             * It walks back to the nearest earlier page that has a section name: the same name
             * ignoring case gives null, and a different name gives the current one. If no earlier
             * page has a name, the current name is returned, which may itself be null. Page 0
             * always gets null. Example: sections [A, null, A, B] give null for index 2, because
             * index 1 has none and index 0 is A, and give B for index 3.
             */
            private String getRessortLabel(int pageIdx) {
                if (pageIdx > 0) {
                    String prevRessort = null;
                    String currRessort = getRessortForPage(pageIdx);

                    for (int i = pageIdx - 1; i >= 0; i --) {
                        prevRessort = getRessortForPage(i);
                        if (prevRessort != null && prevRessort.equalsIgnoreCase(currRessort)) {
                            return null;
                        } else if (prevRessort != null && !prevRessort.equalsIgnoreCase(currRessort)) {
                            return currRessort;
                        }
                    }
                    return currRessort;
                }
                return null;
            }

            /**
             * Refreshes every part of a row for the page it now shows. The bookmark icon and the
             * current-page mark are set first. The page number and section label come next, then
             * the thumbnail, which goes into the single or double image view depending on the page
             * type.
             */
            void bind(PdfRawPage page, int idx) {
                this.page = page;
                if (hasBookmark(page)) {
                    bookmarkIcon.setVisibility(View.VISIBLE);
                } else {
                    bookmarkIcon.setVisibility(View.INVISIBLE);
                }

                // Rows that are not current get a transparent mark, so a recycled row does not
                // keep the highlight of the page it showed before.
                if (isCurrentPage(page)) {
                    currentMark.setBackgroundColor(
                            getPdfActivity().getResources().getColor(R.color.pdf_page_thumb_curr_mark));
                } else {
                    currentMark.setBackgroundColor(
                            getPdfActivity().getResources().getColor(R.color.transparent));
                }

                // The label is built from the logical page numbers, but the section lookup below
                // uses the raw page index.
                pageNoText.setText(formatThumbPageIdxText(page.getLogicalPageNumber()));				
				ressortText.setText(getRessortLabel(page.getIdx()));

                if (page.isSinglePage()) {
                    doubleImage.setVisibility(View.GONE);
                    singleImage.setVisibility(View.VISIBLE);

                    // This holder is passed as the listener, so a thumbnail that is not rendered
                    // yet arrives later through onTileAvailable.
                    PdfTileManager.Tile thumb = getPdfActivity().getTileManager()
                            .requestThumbTile(idx, this);
                    // With no bitmap ready, the image is cleared so a recycled row does not show
                    // the previous page's thumbnail while it waits.
                    if (thumb == null || thumb.getBitmap() == null) {
                        singleImage.setImageBitmap(null);
                    } else {
                        singleImage.setImageBitmap(thumb.getBitmap());
                    }
                } else {
                    doubleImage.setVisibility(View.VISIBLE);

                    PdfTileManager.Tile thumb = getPdfActivity().getTileManager()
                            .requestThumbTile(idx, this);
                    if (thumb == null || thumb.getBitmap() == null) {
                        doubleImage.setImageBitmap(null);
                    } else {
                        doubleImage.setImageBitmap(thumb.getBitmap());

                    }
                    // INVISIBLE rather than GONE keeps the single-image view's layout space while
                    // the double image is shown.
                    singleImage.setVisibility(View.INVISIBLE);
                }
            }

            /**
             * Jumps to the first logical page of this row. On smartphones it also closes the
             * overlay so the page becomes visible.
             */
            @Override
            public void onClick(View v) {
                selectLogicalPageIdx(page.getLogicalPageIdx(), true);
                if (BaseApp.get().isSmartphone()) {
                    if (MOLPdfOverlayController.this.isShown()) {
                        hideOverlay();
                    }
                }
            }

            /**
             * The row may have been rebound to another page while the tile was rendering, so the
             * tile is used only if its raw page index still matches. The image is set through the
             * main looper, so the view is touched on the UI thread whichever thread calls back.
             */
            @Override
            public void onTileAvailable(final PdfTileManager.Tile tile, boolean isPreview) {
                if (this.page.getIdx() == tile.getRawPageIdx() &&
                        tile.getBitmap() != null) {

                    if (this.page.isSinglePage()) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                singleImage.setImageBitmap(tile.getBitmap());
                                singleImage.postInvalidate();
                            }
                        });
                    } else {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                doubleImage.setImageBitmap(tile.getBitmap());
                                doubleImage.postInvalidate();
                            }
                        });
                    }
                }
            }
        }

        /**
         * Shows one item per entry of mRawPages, in array order. The array is read on every call,
         * so notifyDataSetChanged is enough after it changes.
         */
        private class ThumbAdapter extends RecyclerView.Adapter<ThumbViewHolder> {

            public ThumbAdapter() {
                // With stable IDs, RecyclerView can match existing rows to pages across
                // notifyDataSetChanged calls instead of treating every row as new.
                setHasStableIds(true);
            }

            PdfRawPage getPageAt(int position) {
                return mRawPages[position];
            }

            @Override
            public void onBindViewHolder(@NonNull ThumbViewHolder holder, int position) {
                holder.bind(getPageAt(position), position);
            }

            @NonNull
            @Override
            public ThumbViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(getPdfActivity());
                // getItemViewType returns the layout resource id itself, so the view type can be
                // passed directly to inflate.
                View view = inflater.inflate(viewType, parent, false);

                return new ThumbViewHolder(view);
            }

            @Override
            public int getItemCount() {
                return mRawPages.length;
            }

            @Override
            public long getItemId(int position) {
                // The raw page index serves as the stable ID, so it must be unique across the
                // pages in mRawPages.
                return getPageAt(position).getIdx();
            }

            @Override
            public int getItemViewType(int position) {
                return R.layout.pdf_page_thumb_item;
            }
        }

        /**
         * Expects one or two page numbers. A single number of 1 or less shows the first-page
         * string, any other single number fills the single-page format, and two numbers fill the
         * double-page format. Example: [5] gives format(single, 5) and [2, 3] gives format(double,
         * 2, 3).
         */
        @Override
        public String formatThumbPageIdxText(int[] rawPgIdx) {
            if (rawPgIdx.length == 1) {
                if (rawPgIdx[0] <= 1) {
                    return getString(R.string.pdf_first_page);
                } else {
                    return String.format(this.mSinglePageFormatStr, rawPgIdx[0]);
                }
            } else {
                return String.format(this.mDoublePageFormatStr, rawPgIdx[0], rawPgIdx[1]);
            }
        }

        /**
         * The overlay slides down from above by the height of the thumbnail list's parent and
         * fades in over 300 ms, and it reverses on hide. Example: a parent 240 px tall gives
         * transY -240, so appearing animates translationY from -240 to 0 and alpha from 0 to 1. It
         * is called from init, on every layout change of the list, and in onResume.
         */
        protected void updateOverlayTransition() {
            int transY = -((View) thumbsRecyclerView.getParent()).getMeasuredHeight();

            if (overlayTranslation != transY) {
                PropertyValuesHolder transAnimIn = PropertyValuesHolder.ofFloat("translationY", transY, 0);
                PropertyValuesHolder alphaAnimIn = PropertyValuesHolder.ofFloat("alpha", 0, 1);
                // The target is null because LayoutTransition sets the appearing or disappearing
                // child as the animator's target when it runs.
                Animator animIn = ObjectAnimator.ofPropertyValuesHolder((Object) null, transAnimIn, alphaAnimIn);
                animIn.setDuration(300);

                PropertyValuesHolder transAnimOut = PropertyValuesHolder.ofFloat("translationY", 0, transY);
                PropertyValuesHolder alphaAnimOut = PropertyValuesHolder.ofFloat("alpha", 1, 0);
                Animator animOut = ObjectAnimator.ofPropertyValuesHolder((Object) null, transAnimOut, alphaAnimOut);
                animOut.setDuration(300);
                LayoutTransition layoutTransition = new LayoutTransition();
                layoutTransition.setAnimator(LayoutTransition.APPEARING, animIn);
                // The transition is installed on the parent of the overlay container, so it
                // animates the container as it is added or removed there.
                layoutTransition.setAnimator(LayoutTransition.DISAPPEARING, animOut);
                ((ViewGroup) MOLPdfReaderActivity.this
                        .findViewById(R.id.pdfReaderOverlayViewContainer).getParent())
                        .setLayoutTransition(layoutTransition);

                overlayTranslation = transY;
            }
        }

        /**
         * Does nothing if the search cloud is already visible. It focuses the search field and
         * raises the keyboard only while the phrase is shorter than the minimum length or the last
         * search found nothing. A usable phrase with results therefore shows the results without
         * the keyboard.
         */
        private void showSearch() {
            if (mSearchCloud.getVisibility() != View.VISIBLE) {
                if (mSearchOptBtn != null) {
                    mSearchOptBtn.setActivated(true);
                }
                mSearchCloud.setVisibility(View.VISIBLE);

                mSearchEdit.requestFocus();
                if (mSearchEdit.getText().length()
                        < MOLPdfReaderActivity.this.getTextSearch().getMinSearchPhraseLen()
                        || MOLPdfReaderActivity.this.getTextSearch().getCount() == 0) {
                    mInputMethodManager.showSoftInput(mSearchEdit, 0);
                }
                PdfReaderActivity.mTextSearchController.notifyDataSetChanged();
            }
        }

        /**
         * Hiding the cloud also hides the keyboard and cancels any running search. Both this
         * method and showSearch expect mSearchCloud to be present.
         */
        private void hideSearch() {
            if (mSearchCloud.getVisibility() == View.VISIBLE) {
                if (mSearchOptBtn != null) {
                    mSearchOptBtn.setActivated(false);
                }
                mSearchCloud.setVisibility(View.GONE);

                mInputMethodManager.hideSoftInputFromWindow(
                        mSearchEdit.getApplicationWindowToken(), 0);

                MOLPdfReaderActivity.this.getTextSearch().cancel();
            }
        }

        /**
         * The search cloud is closed together with the base controller's clouds.
         */
        @Override
        public void hideClouds() {
            super.hideClouds();
            hideSearch();
        }

        /**
         * Runs after the base overlay view is built. It wires the buttons to this controller and
         * attaches the thumbnail adapter. It sets the bookmark and print buttons' enabled state,
         * locks or unlocks the drawer to match the menu button, and builds the first slide
         * transition.
         */
        @Override
        protected View init() {
            View view = super.init();

            thumbsRecyclerView = (RecyclerView) findViewById(R.id.pdf_thumbsRecyclerView);
            thumbsAdapter = new MOLPdfReaderActivity.MOLPdfOverlayController.ThumbAdapter();
            thumbsRecyclerView.setAdapter(thumbsAdapter);

			menuButton = findViewById(R.id.pdf_menuButton);
            menuButton.setOnClickListener(this);

            thumbsButton = findViewById(R.id.pdf_thumbsButton);
            thumbsButton.setOnClickListener(this);

            shareButton = findViewById(R.id.pdf_shareButton);
            shareButton.setOnClickListener(this);

            printButton = findViewById(R.id.pdf_printButton);
            printButton.setOnClickListener(this);
            // The print button stays disabled when PrintUtils reports that printing is not
            // available.
            printButton.setEnabled(PrintUtils.isPrintingAvailable());

            if (mBookmarkBtn != null) {
                // Without a bookmarks prefix no bookmark can be stored for this PDF, so the button
                // is disabled and shown as not set.
                if (getPdfActivity().getPdfBookmarksPreffix() == null) {
                    mBookmarkBtn.setActivated(false);
                    mBookmarkBtn.setEnabled(false);
                } else {
                    mBookmarkBtn.setActivated(hasBookmark(MOLPdfReaderActivity.this.getCurrRawPageIdx()));
                    mBookmarkBtn.setEnabled(true);
                }
            }

            // With the menu button hidden, the drawer is locked closed so it cannot be swiped open
            // either.
            if (mDrawerLayout != null) {
				if (menuButton.getVisibility() == View.VISIBLE) {
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
				} else {
					mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
				}
                // onResume removes and re-adds this same listener, so the listener stays
                // registered only once.
                mDrawerLayout.addDrawerListener(this);
            }

			updateOverlayTransition();

			if (mSearchCloud != null) {
			    mSearchCloud.setOnClickListener(this);
            }

            thumbsRecyclerView.addOnLayoutChangeListener(this);

            // Points the search controller's clear button, hit count and progress bar at the
            // search cloud found in this activity. Only PdfCloudSearchController has these views.
            if (MOLPdfReaderActivity.this.getTextSearch() instanceof
                    MOLPdfReaderActivity.PdfCloudSearchController) {
                ((MOLPdfReaderActivity.PdfCloudSearchController)
                        MOLPdfReaderActivity.this.getTextSearch()).
                        bindViews(getPdfActivity().findViewById(R.id.pdfSearchCloud));
            }

			return view;
        }

        /**
         * A layout pass can change the list's height. updateOverlayTransition rebuilds the
         * animators only when the height really changed.
         */
        @Override
        public void onLayoutChange(View v, int left, int top, int right,
                int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            updateOverlayTransition();
		}

		/**
		 * Stores the shown raw page indexes and then refreshes the strip and bookmark button. Any
		 * Throwable raised here is swallowed, so a page change never fails because of the overlay.
		 */
		@Override
        public void onPdfPageChanged(int[] rawPgIdx) {
            try {
                mCurrRawPageIdx = rawPgIdx;

                if (isShown()) {
                    notifyDataSetChanged();
                    // The first raw page index is used directly as the adapter position.
                    thumbsRecyclerView.smoothScrollToPosition(mCurrRawPageIdx[0]);
                }

                if (mBookmarkBtn != null) {
                    mBookmarkBtn.setActivated(hasBookmark(MOLPdfReaderActivity.this.getCurrRawPageIdx()));
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * Refreshing the thumbnail adapter as well redraws each row's bookmark icon and
         * current-page mark.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            thumbsAdapter.notifyDataSetChanged();
        }

        /**
         * The thumbnails button shows as active exactly while the overlay is shown.
         */
        @Override
        protected void onHide() {
            thumbsButton.setActivated(false);
        }

        @Override
        protected void onShow() {
            notifyDataSetChanged();
            // scrollToPosition jumps without animation, so the current page's thumbnail is in view
            // as soon as the overlay opens.
            thumbsRecyclerView.scrollToPosition(mCurrRawPageIdx[0]);
            thumbsButton.setActivated(true);
        }

        /**
         * The menu button is switched only between VISIBLE and INVISIBLE. A menu button that
         * onPdfLoadingFinished set to GONE stays GONE either way. Hiding the buttons also closes
         * search, the index drawer and the overlay.
         */
        public void setButtonsHidden(boolean hideButtons) {
            if (hideButtons) {
                thumbsButton.setVisibility(View.INVISIBLE);

				if (menuButton.getVisibility() == View.VISIBLE) {
					menuButton.setVisibility(View.INVISIBLE);
				}

                shareButton.setVisibility(View.INVISIBLE);
                printButton.setVisibility(View.INVISIBLE);
                mBookmarkBtn.setVisibility(View.INVISIBLE);
                mSearchOptBtn.setVisibility(View.INVISIBLE);

                hideSearch();
                closeIndex();

                hideOverlay();
            } else {
                thumbsButton.setVisibility(View.VISIBLE);

				if (menuButton.getVisibility() == View.INVISIBLE) {
					menuButton.setVisibility(View.VISIBLE);
				}

                shareButton.setVisibility(View.VISIBLE);
                printButton.setVisibility(View.VISIBLE);
                if (mBookmarkBtn != null) {
                    mBookmarkBtn.setVisibility(View.VISIBLE);
                }
                if (mSearchOptBtn != null) {
                    mSearchOptBtn.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Opens the drawer only if it is closed. The overlay is hidden only when search is open,
         * and the second check then closes search as well.
         */
        public void openIndex() {
            if (mDrawerLayout != null && !mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mDrawerLayout.openDrawer(Gravity.LEFT, true);
				menuButton.setActivated(true);

                if (isSearchOpen()) {
                    hideOverlay();
                }

                if (isSearchOpen()) {
                    hideSearch();
                }
            }
        }

        /**
         * Does nothing when the drawer is already closed or absent, so the menu button state
         * changes only along with the drawer.
         */
        public void closeIndex() {
            if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mDrawerLayout.closeDrawer(Gravity.LEFT, true);
				menuButton.setActivated(false);
            }
        }

        public boolean isIndexOpen() {
            return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.LEFT);
        }

        /**
         * The search cloud's visibility is the only record of whether search is open. It is also
         * what onSaveInstanceState stores.
         */
        public boolean isSearchOpen() {
            return (mSearchCloud.getVisibility() == View.VISIBLE);
        }

        /**
         * Dispatches the overlay buttons. Most branches close the other panels so that the
         * overlay, search and index do not stay open together. Each branch sends an analytics
         * event that carries the PDF tracking label. Unknown views go to the base controller.
         */
        @Override
        public void onClick(View v) {
            if (v == thumbsButton) {
                if (isShown()) {
                    hideOverlay();
                } else {
                    showOverlay();
                }

                if (isSearchOpen()) {
                    hideSearch();
                }

                if (isIndexOpen()) {
                    closeIndex();
                }

                BaseApp.get().getGA().trackEvent("buttonClick", "Zeitung", "Seitenvorschau", mGApdfTrackingLabel);
            } else if (v == mBookmarkBtn) {
                if (hasBookmark(MOLPdfReaderActivity.this.getCurrRawPageIdx())) {
                    unsetBookmark(MOLPdfReaderActivity.this.getCurrRawPageIdx());
                } else {
                    setBookmark(MOLPdfReaderActivity.this.getCurrRawPageIdx());
                    BaseApp.get().popups().newMsg(getString(R.string.pdf_bookmark_added))
                            .setNegativeBtn(getString(R.string.ok), null)
                            .show(MOLPdfReaderActivity.this);
                }

                if (mBookmarkBtn != null) {
                    mBookmarkBtn.setActivated(hasBookmark(MOLPdfReaderActivity.this.getCurrRawPageIdx()));
                }

                BaseApp.get().getGA().trackEvent("buttonClick", "Zeitung", "Speichern auf Merkliste", mGApdfTrackingLabel);
            } else if (v == shareButton) {
                if (isSearchOpen()) {
                    hideSearch();
                }
                if (isShown()) {
                    hideOverlay();
                }
                if (isIndexOpen()) {
                    closeIndex();
                }
                new SharePopup(getPdfActivity()).showAt(v);

                BaseApp.get().getGA().trackEvent("buttonClick", "Zeitung", "Teilen", mGApdfTrackingLabel);
            } else if (v == menuButton) {
				if (mDrawerLayout != null) {
					if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
						mDrawerLayout.closeDrawer(Gravity.LEFT, true);
						menuButton.setActivated(false);
					}
					else {
						mDrawerLayout.openDrawer(Gravity.LEFT, true);
						menuButton.setActivated(true);
					}
				}

                BaseApp.get().getGA().trackEvent("buttonClick", "Zeitung", "Index", mGApdfTrackingLabel);
            } else if (v == printButton) {
                try {
                    int pageWidth = mSharePageImgWidth;
                    int pageHeight = mSharePageImgHeight;

                    int[] pageIdxs = MOLPdfReaderActivity.this.getCurrRawPageIdx();
                    if (pageIdxs.length == 1 && getPdfLib().getPage(pageIdxs[0]).isDoublePage()) {
                        pageWidth = mSharePageImgDoubleWidth;
                    }

                    new PagePrintTask(pageIdxs, pageWidth, pageHeight);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                BaseApp.get().getGA().trackEvent("buttonClick", "Zeitung", "Print", mGApdfTrackingLabel);
            } else if (v == mSearchOptBtn || v == mSearchCloud) {
                if (isSearchOpen()) {
                    hideSearch();
                } else {
                    showSearch();
                }

                if (isShown()) {
                    hideOverlay();
                }
                if (isIndexOpen()) {
                    closeIndex();
                }

                BaseApp.get().getGA().trackEvent("buttonClick", "Zeitung", "Suchen", mGApdfTrackingLabel);
            } else {
                super.onClick(v);
            }
        }

        /**
         * The mail subject fills the share format with the app name, group name, release date as
         * dd.MM.yyyy in the default locale, and the formatted page numbers.
         */
        @Override
        protected PdfOverlayController.SendPageByMailRequest createSendPageByMailRequest(File[] files,
                int[] pages) {
            return new PdfOverlayController.SendPageByMailRequest(files, pages) {
                @Override
                protected String getSubject(int[] pageNo) {
                    String formattedDate = new SimpleDateFormat("dd.MM.yyyy",
                            Locale.getDefault()).format(getPdfReleaseDate());
                    return getString(R.string.pdf_share_page_email_subject,
                            getString(R.string.app_name), mGroupName,
                            formattedDate, getFormatPageNoString(pageNo));
                }
            };
        }

        @Override
        public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

        }

        /**
         * Opening the drawer by swipe or by button always hides the thumbnail overlay.
         */
        @Override
        public void onDrawerOpened(@NonNull View drawerView) {
            menuButton.setActivated(true);
            hideOverlay();
        }

        @Override
        public void onDrawerClosed(@NonNull View drawerView) {
            menuButton.setActivated(false);
        }

        /**
         * When the user starts dragging the drawer while search is open, the overlay and search
         * are closed before the drawer can cover them.
         */
        @Override
        public void onDrawerStateChanged(int newState) {
            if (newState == DrawerLayout.STATE_DRAGGING) {
                if (isSearchOpen()) {
                    hideOverlay();
                }

                if (isSearchOpen()) {
                    hideSearch();
                }
            }
        }

        /**
         * Prints the given raw pages one after another. Each fit-page tile is requested, printed
         * on arrival, and then the next page is requested. After the last page, the blocking
         * progress is hidden on the UI thread. Cancelling the progress dialog sets cancelled,
         * after which arriving tiles are ignored.
         */
        class PagePrintTask implements PdfTileListener, Runnable, DialogInterface.OnCancelListener {
            int[] pageIndexes;
            int pageIndex = 0;
            int width;
            int height;
            Rect bounds;
            String title;
            boolean cancelled = false;

            public PagePrintTask(int[] pageIndexes, int width, int height) {
                this.pageIndexes = pageIndexes;
                this.width = width;
                this.height = height;

                // The task passes itself as the cancel listener, so cancelling the dialog reaches
                // onCancel.
                MOLPdfReaderActivity.this.showBlockingProgress(
                        R.string.printGeneratingPage, this);

                this.bounds = new Rect(0, 0, width, height);
                // Each print job is named with this prefix plus the 1-based page number. Example:
                // raw index 4 gives "<title>: 5".
                this.title = getPdfTitle() + ": ";

                // If the tile manager returns a tile with a ready bitmap, it is handled right away
                // instead of waiting for the listener.
                PdfTileManager.Tile tile = getTileManager().requestFitPageTile(
                        pageIndexes[pageIndex], false, true, width, height, this);
                if (tile != null && tile.getBitmap() != null) {
                    onTileAvailable(tile, tile.isFullPage());
                }

            }

            @Override
            public void onCancel(DialogInterface dialog) {
                this.cancelled = true;
            }

            @Override
            public void onTileAvailable(PdfTileManager.Tile tile, boolean isPreview) {
                if (this.cancelled) {
                    return;
                }

                // A tile without a bitmap is skipped, but the index still advances, so one missing
                // page does not stop the rest.
                if (tile.getBitmap() != null) {
                    PrintUtils.printBitmapContent(title + (pageIndexes[pageIndex] + 1),
                            tile.getBitmap(), MOLPdfReaderActivity.this, 1);
                }

                pageIndex++;
                if (pageIndex < pageIndexes.length) {
                    tile = getTileManager().requestFitPageTile(pageIndexes[pageIndex], false, true,
                            width, height, this);
                    if (tile != null && tile.getBitmap() != null) {
                        onTileAvailable(tile, tile.isFullPage());
                    }
                } else {
                    // Posted with runOnUiThread so the progress dialog is touched on the UI thread
                    // whichever thread delivered the last tile.
                    runOnUiThread(this);
                }
            }

            @Override
            public void run() {
                MOLPdfReaderActivity.this.hideBlockingProgress();
            }
        }

        /**
         * Popup under the share button with three choices: export whole pages for mail, cut a
         * free-hand shape, or cut a rectangle.
         */
        class SharePopup implements View.OnClickListener {
            protected View rootView;
            protected View fullPageButton;
            protected View freeHandButton;
            protected View rectButton;
            protected PopupWindow popup;

            public SharePopup(Context context) {
                rootView = LayoutInflater.from(context).
                        inflate(R.layout.pdf_share_popup, null);

                fullPageButton = rootView.findViewById(R.id.pdfShare_fullPageButton);
                fullPageButton.setOnClickListener(this);

                freeHandButton = rootView.findViewById(R.id.pdfShare_freeHandCutButton);
                freeHandButton.setOnClickListener(this);

                rectButton = rootView.findViewById(R.id.pdfShare_rectCutButton);
                rectButton.setOnClickListener(this);

                // Whole-page export is enabled only when getPdfSendPageByEmail allows sending
                // pages by mail.
                fullPageButton.setEnabled(getPdfSendPageByEmail());
            }

            protected void dismissPopup() {
                popup.dismiss();
            }

            /**
             * Renders each current raw page to a JPEG in the public Pictures directory and hands
             * the files to a mail request. File names fill the share-name format with the group
             * name (spaces replaced by hyphens), the release date as dd-MM-yyyy, and the raw page
             * index. Single pages use the single share width and double pages use the double
             * width, both at the share height.
             */
            private void exportPages() {
                File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

                File files[] = new File[getCurrRawPageIdx().length];

                String groupName = mGroupName.replace(" ", "-");
                String date = new SimpleDateFormat("dd-MM-yyyy", Locale.GERMANY).format(getPdfReleaseDate());

                for (int i = 0; i < files.length; i++) {
                    files[i] = new File(path, getString(R.string.custom_pdf_share_document_name,
                            groupName, date, getCurrRawPageIdx()[i]));
                }

                PdfOverlayController.SendPageByMailRequest request =
                        createSendPageByMailRequest(files,
                                getPdfActivity().getCurrLogicalPageNo());

                // The mail request is passed with the progress call, just as PagePrintTask passes
                // itself as the cancel listener. It is also the listener of each render below.
                showBlockingProgress(R.string.pdf_generating_page_to_share, request);

                for (int i = 0; i < files.length; i++) {
                    PdfRawPage rawPage = PdfReaderActivity.get().getPdfLib()
                            .getPage(getCurrRawPageIdx()[i]);

                    getTileManager().requestRenderToFile(getCurrRawPageIdx()[i], rawPage.isSinglePage() ? mSharePageImgWidth : mSharePageImgDoubleWidth, mSharePageImgHeight, files[i], Bitmap.CompressFormat.JPEG, ShareUtil.IMG_COMPRESSION_LVL, request);
                }
            }

            @Override
            public void onClick(View v) {
                if (v == fullPageButton) {
                    // Above API level S the export runs at once. On older versions the storage
                    // permission is requested first, and export runs only once it is granted. The
                    // popup is dismissed in both cases.
                    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.S) {
                        exportPages();
                    } else {
                        PermissionHandler.get().execWithPermissions(PermissionHandler.STORAGE_PERMISSION)
                                .onGranted(this::exportPages)
                                .execute(getPdfActivity());
                    }

                    dismissPopup();
                } else if (v == freeHandButton) {
                    // If the cut mode does not start, the popup and the open panels are left as
                    // they are.
                    if (initCutFreeShapeMode()) {
                        if (isShown()) {
                            hideOverlay();
                        }
                        if (isIndexOpen()) {
                            closeIndex();
                        }

                        if (isSearchOpen()) {
                            hideSearch();
                        }

						dismissPopup();
                    }
                } else if (v == rectButton) {
                    if (initCutRectMode()) {
                        if (isShown()) {
                            hideOverlay();
                        }
                        if (isIndexOpen()) {
                            closeIndex();
                        }

                        if (isSearchOpen()) {
                            hideSearch();
                        }
                        dismissPopup();
                    }
                }
            }

            public View getRootView() {
                return rootView;
            }

            /**
             * Builds an anchored popup with the share width and popup margins, and shows it below
             * the anchor, centred. The anchor stays activated while the popup is open. Tapping the
             * popup's background or dismissing it in any other way clears the activated state.
             */
            public void showAt(final View anchor) {
                PopupsHelper.AnchoredPopup popAnchor = BaseApp.get().popups().windowPopup(getRootView(),
                        getResources().getDimensionPixelSize(R.dimen.share_popup_width),
                        0,
                        getResources().getDimensionPixelSize(R.dimen.popup_margin_vertical),
                        getResources().getDimensionPixelSize(R.dimen.popup_margin_horizontal))
                        ;

                popup = popAnchor.build(getPdfActivity(), anchor);

                rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissPopup();
                        anchor.setActivated(false);
                    }
                });

                popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        anchor.setActivated(false);
                    }
                });

                popAnchor.showAsDropdown(getPdfActivity(), anchor, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
                anchor.setActivated(true);
            }
        }
    }

    /**
     * Static, so it is shared by every instance of this activity. It is taken from the intent only
     * while empty and set to "" once autoOpenArticle opens the article, so each tag opens at most
     * once. While it is set, the loading view stays visible.
     */
    protected static String mOpenedArticleIdTag = null;

    public final static String EXTRA_PDF_ARTICLE_ID_TAG = "extra_pdf_article_id_tag";

    /**
     * Passes the window insets on to each child of the main layout. The drawer layout's copy has
     * its bottom system-window inset set to zero. If any child consumes its insets, the
     * system-window insets are returned consumed, and otherwise unchanged.
     */
    private View.OnApplyWindowInsetsListener mInsetListener =
            (v, insets) -> {
                int insetsConsumed = 0;

                if (v instanceof ViewGroup) {
                    ViewGroup viewGroup = (ViewGroup) v;
                    for (int i = 0; i < viewGroup.getChildCount(); i++) {
                        View childView = viewGroup.getChildAt(i);
                        WindowInsets childInsets = insets;
                        if (childView == this.mDrawerLayout) {
                            childInsets = insets.replaceSystemWindowInsets(
                                    insets.getSystemWindowInsetLeft(),
                                    insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), 0);

                        }
                        WindowInsets result = childView.dispatchApplyWindowInsets(childInsets);
                        if (result.isConsumed()) {
                            insetsConsumed = 1;
                        }
                    }
                }
                if (insetsConsumed != 0) {
                    return insets.consumeSystemWindowInsets();
                }
                return insets;
            };

    private View mPdfLoading;

    private DrawerLayout mDrawerLayout;

    private String mCoverUrl;

    private boolean mIsBeilage;

    private String mGroupName;

    /**
     * PDF tracking label appended to every analytics button event and screen name.
     */
    private String mGApdfTrackingLabel;

    private String mGAarticleTrackingLabel;

    /**
     * Besides the reader properties, the feedback values from the intent go to PopupRatingManager.
     * The article tag is taken only when none is pending. The tracking-label keys must match the
     * ones used in writePropertiesToIntent, including the "LAbel" spelling.
     */
    @Override
    protected void readPropertiesFromIntent() {
        super.readPropertiesFromIntent();

        Intent i = getIntent();
        mCoverUrl = i.getStringExtra(MOLPdfReaderActivity.EXTRA_COVER_URL);
        mIsBeilage = i.getBooleanExtra(MOLPdfReaderActivity.EXTRA_IS_BEILAGE, false);
        mGroupName = i.getStringExtra(MOLPdfReaderActivity.EXTRA_GROUP_NAME);

        mGApdfTrackingLabel = getIntent().getStringExtra("gaPdfTrackingLabel");
        mGAarticleTrackingLabel = getIntent().getStringExtra("gaArticleTrackingLAbel");

        if (mOpenedArticleIdTag == null || mOpenedArticleIdTag.isEmpty()) {
            mOpenedArticleIdTag = getIntent().getStringExtra(EXTRA_PDF_ARTICLE_ID_TAG);
        }

        PopupRatingManager.INSTANCE.setFeedbackAndroidHardwareName(getIntent().getStringExtra(MOLPdfReaderActivity.EXTRA_FEEDBACK_HARDWARE_NAME));
        PopupRatingManager.INSTANCE.setFeedbackAndroidOSVersion(getIntent().getStringExtra(MOLPdfReaderActivity.EXTRA_FEEDBACK_OS_VERSION));
        PopupRatingManager.INSTANCE.setFeedbackAppID(getIntent().getStringExtra(MOLPdfReaderActivity.EXTRA_FEEDBACK_APP_ID));
        PopupRatingManager.INSTANCE.setFeedbackDeviceID(getIntent().getStringExtra(MOLPdfReaderActivity.EXTRA_FEEDBACK_DEVICE_ID));
        PopupRatingManager.INSTANCE.setFeedbackStorageRemaining(getIntent().getStringExtra(MOLPdfReaderActivity.EXTRA_FEEDBACK_STORAGE_REMAINING));
        PopupRatingManager.INSTANCE.setFeedbackAppVersion(getIntent().getStringExtra(MOLPdfReaderActivity.EXTRA_FEEDBACK_APP_VERSION));
        PopupRatingManager.INSTANCE.setFeedbackAppName(getIntent().getStringExtra(MOLPdfReaderActivity.EXTRA_FEEDBACK_APP_NAME));
    }

    /**
     * Mirrors readPropertiesFromIntent and also adds a fixed "CustomSetOfArticles" value of
     * "allItems". The article tag written here may be "" once the article has been opened.
     */
    @Override
    protected void writePropertiesToIntent(Intent i) {
        super.writePropertiesToIntent(i);

        i.putExtra(MOLPdfReaderActivity.EXTRA_COVER_URL, mCoverUrl);
        i.putExtra(MOLPdfReaderActivity.EXTRA_IS_BEILAGE, mIsBeilage);
        i.putExtra(MOLPdfReaderActivity.EXTRA_GROUP_NAME, mGroupName);

        i.putExtra("CustomSetOfArticles", "allItems");

        i.putExtra("gaPdfTrackingLabel", mGApdfTrackingLabel);
        i.putExtra("gaArticleTrackingLAbel", mGAarticleTrackingLabel);

        i.putExtra(MOLPdfReaderActivity.EXTRA_PDF_ARTICLE_ID_TAG, mOpenedArticleIdTag);
    }

    @Override
    protected boolean supportsCustomAnimations() {
        return false;
    }

    /**
     * While this returns false, processPagesForAds returns its list unchanged.
     */
    protected boolean adsSupported() {
        return false;
    }

    public String getCoverUrl() {
        return mCoverUrl;
    }

    public boolean isBeilagePdf() {
        return mIsBeilage;
    }

    public String getGATrackingLabel() {
        return mGApdfTrackingLabel;
    }

    /**
     * Returns the first non-empty "resort" value among the article items on the given page. It
     * returns null when there is no media, no item list, or no article with that value.
     */
    public String getRessortForPage(int pageIdx) {
        PdfMedia media = getPdfMedia();
        if (media != null) {

            List<PdfMedia.PdfMediaItem> items = media.getMediaForPage(pageIdx);
            if (items != null) {
                for (PdfMedia.PdfMediaItem item : items) {
                    if (item instanceof PdfMedia.PdfArticleJson) {

                        PdfMedia.PdfArticleJson article = (PdfMedia.PdfArticleJson) item;

                        // optString with a null fallback means an article without the key is
                        // skipped rather than contributing an empty name.
                        String resort = article.getContent() != null ? article.getContent().optString("resort", null) : null;
                        if (resort != null && resort.length() > 0) {
                            return resort;
                        }
                    }
                }
            }
        }

        return null;
    }

    @Override
    protected PdfOverlayController initOverlay() {
        return new MOLPdfReaderActivity.MOLPdfOverlayController();
    }

    /**
     * Returns null when the base class holds no overlay of this type, so every caller checks for
     * null first.
     */
    private MOLPdfOverlayController getMOLOverlayController() {
        if (getOverlayController() instanceof MOLPdfOverlayController) {
            return (MOLPdfOverlayController) getOverlayController();
        }
        return null;
    }

    /**
     * The drawer listener is removed before the base class tears down, so the drawer no longer
     * calls this controller.
     */
    @Override
    protected void onDestroy() {
        if (getMOLOverlayController() != null) {
            if (mDrawerLayout != null) {
                mDrawerLayout.removeDrawerListener(getMOLOverlayController());
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        PopupRatingManager.INSTANCE.onApplicationPause(this);

        super.onPause();
    }

    /**
     * Sets up the status bar colour, the inset listener and the drawer scrim. It then restores the
     * open state of the index and search from the saved bundle. mDrawerLayout is assigned only
     * here.
     */
    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.colorPrimary));
        }

        findViewById(R.id.pdfMainLayout).setOnApplyWindowInsetsListener(mInsetListener);

        mDrawerLayout = findViewById(R.id.pdfDrawerLayout);

        if (mDrawerLayout != null) {
            mDrawerLayout.setScrimColor(ResourcesCompat.getColor(getResources(),
                    R.color.semi_transparent_black_light, getTheme()));
        }

        // Restore runs only after recreation; a fresh start leaves search and index as the overlay
        // set them.
        if (savedInstanceState != null) {

            if (savedInstanceState.getBoolean("indexOpened", false)) {
                showIndex();
            }

            if (getMOLOverlayController() != null) {
                if (savedInstanceState.getBoolean("searchOpened", false)) {
                    getMOLOverlayController().showSearch();
                } else {
                    getMOLOverlayController().hideSearch();
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("indexOpened", isIndexShown());
        if (getMOLOverlayController() != null) {
            outState.putBoolean("searchOpened", getMOLOverlayController().isSearchOpen());
        }
    }

    /**
     * An open search cloud takes the back press and is closed instead of leaving the reader.
     */
    @Override
    public void onBackPressed() {
        if (getMOLOverlayController() != null && getMOLOverlayController().isSearchOpen()) {
            getMOLOverlayController().hideSearch();
            return;
        }

        super.onBackPressed();
    }

    /**
     * The menu button stays visible only when XML features are on, the PDF has media and at least
     * one page holds an article item. The scan stops at the first article found. Once loading is
     * done, an article requested at launch is opened.
     */
    @Override
    protected void onPdfLoadingFinished(boolean cancelled) {
        super.onPdfLoadingFinished(cancelled);

        View btn = findViewById(R.id.pdf_menuButton);
        if (btn != null) {
            if (BaseApp.get().hasXmlFeatures() && getPdfHasMedia() && getPdfMedia() != null) {
                boolean hasArticles = false;

                for (int i = 0; i < getPdfMedia().getPagesCount(); i ++) {

                    List<PdfMedia.PdfMediaItem> items = getPdfMedia().getMediaForPage(i);
                    if (items != null && items.size() > 0) {

                        for (PdfMedia.PdfMediaItem item : items) {
                            if (item instanceof PdfMedia.PdfArticleJson) {
                                hasArticles = true;
                                break;
                            }
                        }
                    }

                    if (hasArticles) {
                        break;
                    }
                }

                btn.setVisibility(hasArticles ? View.VISIBLE : View.GONE);

            } else {
                btn.setVisibility(View.GONE);
            }
        }

        if (getPdfHasMedia()) {
            autoOpenArticle();
        }
    }

    public void showIndex() {
        if (getMOLOverlayController() != null) {
            getMOLOverlayController().openIndex();
        }
    }

    public void hideIndex() {
        if (getMOLOverlayController() != null) {
            getMOLOverlayController().closeIndex();
        }
    }

    public boolean isIndexShown() {
        if (getMOLOverlayController() != null) {
            return getMOLOverlayController().isIndexOpen();
        }
        return false;
    }

    /**
     * Looks the index fragment up by its tag string; returns null when it is not attached.
     */
    public MOLPdfIndexFragment getIndexFragment() {
        return (MOLPdfIndexFragment) getSupportFragmentManager().findFragmentByTag(getString(R.string.pdf_index_tag));
    }

    /**
     * The index fragment is reloaded after each load so it lists the media of the PDF that just
     * finished loading.
     */
    @Override
    protected void fireOnPdfLoadingFinished(boolean isReady, Bundle savedInstanceState) {
        super.fireOnPdfLoadingFinished(isReady, savedInstanceState);

        MOLPdfIndexFragment indexFragment = getIndexFragment();

        if (indexFragment != null) {
            indexFragment.reloadContent();
        }
    }

    /**
     * Rebuilds the overlay transition and re-registers the drawer listener, removing it first so
     * it is registered only once. The loading view is hidden unless an article is still waiting to
     * be opened.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (getMOLOverlayController() != null) {
            getMOLOverlayController().updateOverlayTransition();

            if (mDrawerLayout != null) {
                mDrawerLayout.removeDrawerListener(getMOLOverlayController());
                mDrawerLayout.addDrawerListener(getMOLOverlayController());
            }
        }

        if (mPdfLoading != null) {
            if (mOpenedArticleIdTag == null || mOpenedArticleIdTag.isEmpty()) {
                mPdfLoading.setVisibility(View.GONE);
            }
        }

        PopupRatingManager.INSTANCE.onApplicationResume(this);
    }

    /**
     * Bookmark changes are synchronized with the cloud whenever the activity stops.
     */
    @Override
    protected void onStop() {
        super.onStop();
        CloudBookmarksManager.get().synchronize();
    }

    /**
     * Reads the same two tracking-label extras as readPropertiesFromIntent, so the labels are set
     * during this pre-create step too.
     */
    @Override
    protected void onPdfReaderActivityPreCreate(Bundle savedInstanceState) {
        mGApdfTrackingLabel = getIntent().getStringExtra("gaPdfTrackingLabel");
        mGAarticleTrackingLabel = getIntent().getStringExtra("gaArticleTrackingLAbel");
    }

    /**
     * The loading view covers the reader while an article from the launch intent is pending;
     * onResume and autoOpenArticle govern when it goes.
     */
    @Override
    protected void onPdfReaderActivityPostCreate(Bundle savedInstanceState) {
        mPdfLoading = findViewById(R.id.pdfLoadingView);

        if (mPdfLoading != null) {
            if (mOpenedArticleIdTag != null && !mOpenedArticleIdTag.isEmpty()) {
                mPdfLoading.setVisibility(View.VISIBLE);
            } else {
                mPdfLoading.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Left empty, so a tap on the page does not open the overlay; the thumbnails button opens it
     * instead.
     */
    @Override
    public void showOverlayFromClick() {
    }

    /**
     * Showing the thumbnail overlay closes the index drawer so the two are not open together.
     */
    @Override
    public void showOverlay() {
        super.showOverlay();
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
            mDrawerLayout.closeDrawer(Gravity.LEFT, true);
        }
    }

    @Override
    public void exit() {
        super.exit();
        overridePendingTransition(R.anim.pop_in, R.anim.pop_out);
    }

    /**
     * Logical page indexes after which ads are inserted. The position k in this array gives the ad
     * slot name "inlist-rectangle-" + (k + 1).
     */
    private int[] AD_PAGES = new int[] {2,  4, 10};

    // inserts an ad page after every logical page listed in AD_PAGES
    private List<PdfViewPage> processPagesForAds(List<PdfViewPage> pages) {
        // After an insertion, i is moved onto the new ad page, and the loop's own increment then
        // skips it. Example: for pages with logical indexes [0], [1, 2], [3, 4], the page at i = 1
        // holds 2, so an ad with logical [3] goes in at index 2 and the scan continues with [3,
        // 4]. No ad is added when no ad unit id is found for the page's section.
        if (BaseApp.get().usesGoogleAdsInPdfReader() && adsSupported()) {
            for (int i = 0; i < pages.size(); i++) {
                PdfViewPage page = pages.get(i);
                for (int j = 0; j < page.getLogicalPageIdx().length; j++) {
                    int logicalIdx = page.getLogicalPageIdx()[j];
                    for (int k = 0; k < AD_PAGES.length; k++) {
                        if (logicalIdx == AD_PAGES[k]) {
                            String ressort = getRessortForPage(logicalIdx);
                            String adUnitId = BaseApp.get()
                                    .getGoogleAdUnitId(ressort, "inlist-rectangle-" + (k + 1));
                            if (adUnitId != null) {
                                PdfViewPage adPage = new PdfViewPage(i, new int[] {logicalIdx + 1}, adUnitId);
                                i++;
                                pages.add(i, adPage);
                            }
                        }
                    }
                }
            }
        }
        return pages;
    }

    /**
     * Search controller that also drives the cloud's clear button, hit count and progress bar. It
     * keeps the last searched phrase so a new search field can be filled again.
     */
    class PdfCloudSearchController extends PdfTextSearchController implements View.OnClickListener {
        protected View clearButton;
        protected View hitCountView;
        protected TextView hitCountText;
        protected View progressBar;
        protected String lastSearchPhrase;

        public PdfCloudSearchController(PdfTextSearchProvider provider, View parentView) {
            super(provider);
            bindViews(parentView);
        }

        class SearchResultViewHolder extends ItemViewHolder {
            private View rootView;

            public SearchResultViewHolder(View itemView) {
                super(itemView);
                this.rootView = itemView;
            }

            /**
             * The scan-completed row is hidden; the total is shown in the hit count view instead.
             */
            public void setupAsScanCompletedIndicator(int totalResultCount) {
                rootView.setVisibility(View.GONE);
            }

            public void setupAsScannedPageIndicator(int[] rawPageIdxs) {
                rootView.setVisibility(View.VISIBLE);
                mText.setText(R.string.pdf_text_search_item_scanning);
            }

            public void setup(PdfTextSearchResult result) {
                rootView.setVisibility(View.VISIBLE);
                this.mResult = result;
                // strip the HTML markup from the result text
                String resultText = mResult.getResultText();
                if (resultText != null) {
                    resultText = Html.fromHtml(resultText).toString();
                }

                mText.setText(resultText);
            }
        }

        @Override
        protected ItemViewHolder createItemViewHolder(View itemView) {
            return new SearchResultViewHolder(itemView);
        }

        /**
         * Clears the results, the task reference and the remembered phrase, and marks the scan
         * complete. It then empties the field, refreshes the list and hides it along with the hit
         * count and progress bar. The list refresh is posted to the main looper, with a redraw 500
         * ms later. Any Throwable is swallowed.
         */
        private void resetSearch() {
            try {
                mCurrentResults.clear();

                mCurrentTask = null;
                lastSearchPhrase = null;
                mScanComplete = true;
                mCurrentScanTargetLogicalPageNo = null;

                if (mSearchEdit != null) {
                    mSearchEdit.setText(null);
                }

                if (mResultsList != null) {
                    new Handler(Looper.getMainLooper())
                            .post(mNotifyDataSetChanged);
                    mResultsList.postInvalidateDelayed(500);

                    mResultsList.setVisibility(View.GONE);
                }

                // A set hitCountText is taken as a sign that bindViews ran; hitCountView and
                // progressBar are used on the same assumption.
                if (hitCountText != null) {
                    hitCountView.setVisibility(View.GONE);
                    hitCountText.setText(null);
                    progressBar.setVisibility(View.GONE);
                }
            } catch (Throwable ex) {
            }
        }

        /**
         * The clear button is visible only while the field has text. It is INVISIBLE rather than
         * GONE, so the field's layout does not move.
         */
        @Override
        public synchronized void afterTextChanged(Editable s) {
            super.afterTextChanged(s);

            clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * A new search field gets the last searched phrase, so the query is not lost when views
         * are bound again.
         */
        @Override
        public synchronized void setSearchEdit(EditText searchEdit) {
            super.setSearchEdit(searchEdit);

            if (lastSearchPhrase != null) {
                searchEdit.setText(lastSearchPhrase);
            }
        }

        /**
         * A new results list is shown at once when results already exist, with the hit count and
         * progress bar beside it.
         */
        @Override
        public synchronized void setResultsListView(ListView resultsList) {
            super.setResultsListView(resultsList);

            if (mCount > 0) {
                mResultsList.setVisibility(View.VISIBLE);
                hitCountView.setVisibility(View.VISIBLE);
                hitCountText.setText(Html.fromHtml(getString(R.string.pdf_text_search_format, "" + mCount)),
                        TextView.BufferType.SPANNABLE);
                progressBar.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Results still arriving: the count comes from allResults and the progress bar stays
         * visible. The views are changed through runOnUiThread because the callback may come from
         * the search task.
         */
        @Override
        public synchronized void pdfTextSearchOnNewResults(PdfTextSearchTask task, List<PdfTextSearchResult> newResults, List<PdfTextSearchResult> allResults) {
            super.pdfTextSearchOnNewResults(task, newResults, allResults);

            lastSearchPhrase = task.getSearchPhrase();
            final int count = allResults.size();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mResultsList.setVisibility(View.VISIBLE);
                    hitCountView.setVisibility(View.VISIBLE);
                    hitCountText.setText(Html.fromHtml(getString(R.string.pdf_text_search_format, "" + count)),
                            TextView.BufferType.SPANNABLE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            });
        }

        /**
         * Same as for new results, except that the progress bar is hidden now the search has
         * ended. Example: 12 results put "12" into the hit-count format.
         */
        @Override
        public synchronized void pdfTextSearchOnSearchCompleted(PdfTextSearchTask task, List<PdfTextSearchResult> results) {
            super.pdfTextSearchOnSearchCompleted(task, results);

            lastSearchPhrase = task.getSearchPhrase();
            final int count = results.size();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mResultsList.setVisibility(View.VISIBLE);
                    hitCountView.setVisibility(View.VISIBLE);
                    hitCountText.setText(Html.fromHtml(getString(R.string.pdf_text_search_format, "" + count)),
                            TextView.BufferType.SPANNABLE);
                    progressBar.setVisibility(View.GONE);
                }
            });
        }

        @Override
        protected int getItemLayoutId() {
            return R.layout.pdf_search_result_item;
        }

        /**
         * Must run before any text change or click reaches this controller, because clearButton is
         * used without a null check. It is called from the constructor and again from the
         * overlay's init.
         */
        public void bindViews(View parentView) {
            clearButton = parentView.findViewById(R.id.pdfSearchEditTextClearBtn);
            clearButton.setOnClickListener(PdfCloudSearchController.this);

            hitCountView = parentView.findViewById(R.id.pdfSearchHitCount);
            hitCountText = parentView.findViewById(R.id.pdfSearchHitCountText);
            progressBar = parentView.findViewById(R.id.pdfSearchLoadingProgressBar);
        }

        @Override
        public void onClick(View v) {
            if (v == clearButton) {
                resetSearch();
            }
        }
    }

    /**
     * Prefers the server word index when server search is enabled and the index is available. It
     * falls back to the library's own search when local search is enabled and available. When
     * server search is enabled but neither is available, the field is left as it is and its
     * current value is returned.
     */
    @Override
    protected PdfTextSearchController initTextSearch(PdfLib lib) {
        if (isServerTextSearchEnabled()) {
            PdfServerWordIndexSearchProvider cloudProvider = new PdfServerWordIndexSearchProvider(
                    getPdfDir(), lib);
            if (cloudProvider.isSearchAvailable()) {
                mTextSearchController = new PdfCloudSearchController(
                        cloudProvider, findViewById(R.id.pdfSearchCloud));
            } else if (isLocalTextSearchEnabled() && lib.isSearchAvailable()) {
                mTextSearchController = new PdfCloudSearchController(
                        lib, findViewById(R.id.pdfSearchCloud));
            }
        } else if (isLocalTextSearchEnabled() && lib.isSearchAvailable()) {
            mTextSearchController = new PdfCloudSearchController(
                    lib, findViewById(R.id.pdfSearchCloud));
        } else {
            mTextSearchController = null;
        }

        return mTextSearchController;
    }

    /**
     * Finds the first article item whose string id equals the pending tag and opens it in the
     * article view. The tag is then set to "" so the article is not reopened. If nothing matches,
     * the tag stays set.
     */
    private void autoOpenArticle() {
        if (mOpenedArticleIdTag == null || mOpenedArticleIdTag.isEmpty()) {
            return;
        }

        for (int i = 0; i < getPdfMedia().getPagesCount(); i++) {

            List<PdfMedia.PdfMediaItem> items = getPdfMedia().getMediaForPage(i);

            if (items != null) {
                for (PdfMedia.PdfMediaItem item : items) {
                    if (item instanceof PdfMedia.PdfArticleJson
                            && ((PdfMedia.PdfArticleJson)item).getArticleStringId().equals(mOpenedArticleIdTag)) {
                        PdfArticleViewActivity.showArticle(this, item, mPdfMedia);

                        mOpenedArticleIdTag = "";
                        return;
                    }
                }
            }
        }
    }

    /**
     * Each page selection makes the overlay buttons visible again and tracks one screen view per
     * human page number. A double spread therefore sends two views, one for each page.
     */
    @Override
    protected void onPdfPageSelected(PdfViewPageFragment viewFragment, int pageIdx,
            int[] rawPages, int[] logicalPages, int[] humanPages) {
        // The cast assumes the overlay was created by initOverlay in this class.
        if (mOverlayController != null) {
            ((MOLPdfOverlayController)mOverlayController).setButtonsHidden(false);
        }

        BaseApp.get().getGA().trackScreen("Lesemodus|Seitenansicht|" + mGApdfTrackingLabel + "|S." + humanPages[0]);
        if (humanPages.length > 1) {
            BaseApp.get().getGA().trackScreen("Lesemodus|Seitenansicht|" + mGApdfTrackingLabel + "|S." + humanPages[1]);
        }
    }
}
