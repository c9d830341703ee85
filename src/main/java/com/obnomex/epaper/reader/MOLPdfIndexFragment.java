/*
 * Shows a PDF issue's table of contents in a RecyclerView: a cover entry first, then a section
 * entry wherever the section name changes from one page to the next. Subclasses can add article
 * rows. List items are plain Objects: a String cover URL, a Ressort, or a PdfArticleJson. Each
 * view type is the layout resource id itself, which onCreateViewHolder inflates directly and maps
 * back to a holder class. onResume creates the adapter once and reloads it each time. Taps go back
 * to the fragment's protected hooks; in the base class a section tap jumps to its first page and
 * closes the index.
 */
package com.obnomex.epaper.reader;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.epaper.gui.PdfDocumentViewHolder;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.util.thumbs.ThumbsManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MOLPdfIndexFragment extends Fragment {
    protected RecyclerView mRecyclerView;
    protected PdfIndexAdapter mAdapter;


    /**
     * Trims, strips HTML markup via Html.fromHtml, turns newlines into spaces and trims again; for
     * example " <b>Title</b> " becomes "Title". Returns null instead of an empty string for a null
     * article, a missing title, or a title that is empty after cleaning.
     */
    public static String getTitleForArticle(PdfMedia.PdfArticleJson article) {
        if (article != null) {
            String title = article.getContent("title");
            if (title != null) {
                title = Html.fromHtml(title.trim()).toString().replace("\n", " ").trim();
            }
            if (title != null && title.length() > 0)
                return title;
        }
        return null;
    }


    /**
     * Factory hook, called from onResume only while mAdapter is still null.
     */
    protected PdfIndexAdapter createAdapter() {
        return new PdfIndexAdapter();
    }



    protected String getCoverUrl() {
        if (getActivity() instanceof MOLPdfReaderActivity)
            return ((MOLPdfReaderActivity) getActivity()).getCoverUrl();
        return null;
    }

    protected boolean isBeilagePdf() {
        if (getActivity() instanceof MOLPdfReaderActivity)
            return ((MOLPdfReaderActivity) getActivity()).isBeilagePdf();
        return false;
    }

    protected boolean isArticleSelected(PdfMedia.PdfArticleJson article) {
        return false;
    }



    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pdf_index_fragment, container, false);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.pdfIndex_recyclerView);

        return view;
    }



    /**
     * No-op in the base class, which never creates article rows.
     */
    protected void onArticleClicked(PdfMedia.PdfArticleJson article) {
    }

    protected void onRessortClicked(Ressort ressort) {
        // Passes the Ressort's int array directly to selectRawPageIdx. In non-MOLPdfReaderActivity
        // hosts the tap does nothing.
        if (getActivity() instanceof MOLPdfReaderActivity) {
            ((MOLPdfReaderActivity) getActivity()).selectRawPageIdx(ressort.getStartingPage(), true);
            ((MOLPdfReaderActivity) getActivity()).hideIndex();

            BaseApp.get().getGA().trackEvent("buttonClick", "Zeitung", ressort.mTitle,
                    ((MOLPdfReaderActivity) getActivity()).getGATrackingLabel());
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // A throw from ThumbsManager.get() is taken to mean the manager is not initialised yet.
        // The size limits are assigned before init so the new instance uses them.
        try {
            ThumbsManager.get();
        } catch (Throwable error) {
            ThumbsManager.DEFAULT_MAX_THUMB_FILE_SIZE_TO_DOWNLOAD_KB = 1000;
            ThumbsManager.DEFAULT_MAX_RAM_PER_BITMAP_KB = 1000;
            ThumbsManager.init(App.get().getApplicationContext(), App.get().getExternalCacheDir());
        }

        // The adapter survives view recreation. A new RecyclerView from onCreateView has no
        // adapter and gets the existing one reattached. mRecyclerView must already be set, which
        // holds because onResume runs after onCreateView.
        if (mAdapter == null)
            mAdapter = createAdapter();
        if (mRecyclerView.getAdapter() == null)
            mRecyclerView.setAdapter(mAdapter);
        reloadContent();
    }

    public void reloadContent() {
        if (mAdapter != null)
            mAdapter.reloadContent();
    }



    protected class PdfIndexRessortViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mTitleTextView;
        private View mSeparatorView;
        private Ressort mRessort;

        public PdfIndexRessortViewHolder(View itemView) {
            super(itemView);
            mTitleTextView = (TextView) itemView.findViewById(R.id.pdfIndexRessort_text);
            // Only the title text reacts to taps, not the whole row.
            mTitleTextView.setOnClickListener(this);
            mSeparatorView = itemView.findViewById(R.id.pdfIndexRessort_separator);
        }

        @Override
        public void onClick(View view) {
            onRessortClicked(mRessort);
        }

        public void setRessort(Ressort ressort, boolean firstRessort, boolean isExpanded) {
            mRessort = ressort;
            mTitleTextView.setText(ressort.getTitle());
            mTitleTextView.setActivated(isExpanded);
            // INVISIBLE keeps the separator's space, so the first header stays aligned with the
            // others.
            if (firstRessort)
                mSeparatorView.setVisibility(View.INVISIBLE);
            else
                mSeparatorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reuses the document cover holder for the index head: it shows no date text and ignores taps.
     */
    protected class PdfIndexCoverViewHolder extends PdfDocumentViewHolder {
        public PdfIndexCoverViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected Fragment getFragment() {
            return MOLPdfIndexFragment.this;
        }

        @Override
        protected String getDateText(PdfDocument pdf) {
            return null;
        }

        public void setCover(String url) {
            // Clears the image first so a recycled holder does not show the previous cover while
            // the new one loads. With no URL the progress bar is hidden and the image stays empty.
            mCoverImageView.setImageDrawable(null);
            if (url != null && url.length() > 0) {
                mCoverProgressBar.setVisibility(View.VISIBLE);
                // The URL serves as both cache key and source, and the holder itself receives the
                // load callback.
                ThumbsManager.get().loadImage(getFragment(), url, url, mCoverImageView, this);
            } else
                mCoverProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onViewClicked(View view) {}
    }

    protected class PdfIndexArticleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mTitleTextView;
        private View mSelectedView;
        private PdfMedia.PdfArticleJson mArticle;

        public PdfIndexArticleViewHolder(View itemView) {
            super(itemView);
            mTitleTextView = (TextView) itemView.findViewById(R.id.pdfIndexArticle_text);
            mTitleTextView.setOnClickListener(this);
            mSelectedView = itemView.findViewById(R.id.pdfIndexArticle_selectedView);
        }

        @Override
        public void onClick(View view) {
            onArticleClicked(mArticle);
        }

        public void setArticle(PdfMedia.PdfArticleJson article, boolean isSelected) {
            mArticle = article;
            String title = getTitleForArticle(article);
            mTitleTextView.setText(title);
            // INVISIBLE rather than GONE, so selected and unselected rows keep the same layout.
            if (isSelected)
                mSelectedView.setVisibility(View.VISIBLE);
            else
                mSelectedView.setVisibility(View.INVISIBLE);
        }
    }




    protected class Ressort {
        private String mTitle;
        /**
         * Stored as a one-element array, which onRessortClicked passes unchanged to
         * selectRawPageIdx.
         */
        private int[] mStartingPage;

        public Ressort(String titel, int startingPage) {
            mTitle = titel;
            mStartingPage = new int[1];
            mStartingPage[0] = startingPage;
        }

        public int[] getStartingPage() {
            return mStartingPage;
        }

        public String getTitle() {
            return mTitle;
        }
    }

    protected class PdfIndexAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        protected List<Object> mObjects = new ArrayList<>();

        public PdfIndexAdapter() {
            // With stable ids, getItemId identifies rows: a section gets the negated starting
            // page, an article its id, and anything else 0.
            setHasStableIds(true);
        }

        private Object getItem(int position) {
            // Out-of-range positions yield null, which getItemViewType treats like the cover.
            if (position >= 0 && position < mObjects.size())
                return mObjects.get(position);
            return null;
        }

        /**
         * Walks every page and opens a section when a non-empty name differs case-insensitively
         * from the last one. Pages with no name keep the previous section. Example: "Politik",
         * "politik", "", "Sport" gives Politik at page 0 and Sport at page 3.
         */
        private Collection<Object> parseContent() {
            List<Object> result = new ArrayList<>();
            if (getActivity() instanceof MOLPdfReaderActivity && ((MOLPdfReaderActivity) getActivity()).getPdfLib() != null) {
                String lastRessort = null;
                for (int i = 0; i < ((MOLPdfReaderActivity) getActivity()).getPdfLib().getPageCount(); i++) {
                    // Ressort auslesen
                    String newRessort = ((MOLPdfReaderActivity) getActivity()).getRessortForPage(i);
                    if (newRessort != null && newRessort.length() > 0) {
                        if (!newRessort.equalsIgnoreCase(lastRessort)) {
                            Ressort ressort = new Ressort(newRessort, i);
                            result.add(ressort);
                            lastRessort = newRessort;
                        }
                    }
                }
            }
            return result;
        }

        protected int getCoverItemLayoutId() {
            return R.layout.pdf_index_cover_item;
        }
        protected int getBeilageCoverItemLayoutId() {
            return R.layout.pdf_index_beilage_cover_item;
        }

        protected int getRessortItemLayoutId() {
            return R.layout.pdf_index_ressort_item;
        }

        protected int getArticleItemLayoutId() {
            // -1 marks that the base class has no article layout; its lists never contain
            // articles.
            return -1;
        }

        protected boolean isEpanded(Ressort ressort) {
            return false;
        }


        @Override
        public int getItemCount() {
            return mObjects.size();
        }

        @Override
        public long getItemId(int position) {
            Object item = getItem(position);
            if (item instanceof Ressort)
                return -(((Ressort) item).getStartingPage()[0]);
            else if (item instanceof PdfMedia.PdfArticleJson)
                return ((PdfMedia.PdfArticleJson) item).getArticleId();
            return 0;
        }

        @Override
        public synchronized int getItemViewType(int position) {
            Object item = getItem(position);
            if (item instanceof Ressort)
                return getRessortItemLayoutId();
            else if (item instanceof PdfMedia.PdfArticleJson)
                return getArticleItemLayoutId();
            else {
                if (isBeilagePdf())
                    return getBeilageCoverItemLayoutId();
                return getCoverItemLayoutId();
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Object item = getItem(position);
            if (item instanceof Ressort && holder instanceof PdfIndexRessortViewHolder) {
                Ressort ressort = (Ressort) item;
                ((PdfIndexRessortViewHolder) holder).setRessort(ressort, position <= 1, isEpanded(ressort));
            } else if (item instanceof PdfMedia.PdfArticleJson && holder instanceof PdfIndexArticleViewHolder)
                ((PdfIndexArticleViewHolder) holder).setArticle((PdfMedia.PdfArticleJson) item, isArticleSelected((PdfMedia.PdfArticleJson) item));
            else if (item instanceof String && holder instanceof PdfIndexCoverViewHolder)
                ((PdfIndexCoverViewHolder) holder).setCover((String) item);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view = inflater.inflate(viewType, parent, false);
            // Layout ids that are neither section nor article layouts, which covers both cover
            // layouts, fall through to the cover holder.
            if (viewType == getRessortItemLayoutId())
                return new PdfIndexRessortViewHolder(view);
            else if (viewType == getArticleItemLayoutId())
                return new PdfIndexArticleViewHolder(view);
            return new PdfIndexCoverViewHolder(view);
        }

        public void reloadContent() {
            List<Object> newItems = new ArrayList<>();
            newItems.add(getCoverUrl());
            newItems.addAll(parseContent());
            // The list is replaced in one step and fully redrawn; no individual inserts or
            // removals are reported.
            mObjects = newItems;
            notifyDataSetChanged();
        }
    }


}
