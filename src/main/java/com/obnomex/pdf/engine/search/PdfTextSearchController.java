/*
 * Drives the search panel: it is the list adapter for results, the watcher of the search box and
 * the listener for the provider's scan callbacks. Typing at least mMinSearchPhraseLen characters
 * starts a provider search whose task becomes mCurrentTask, and callbacks from any other task are
 * ignored. Callbacks arrive on the scan thread, update shared fields under the object lock and
 * post mNotifyDataSetChanged to the main looper. That runnable recomputes the row count so the
 * adapter changes only on the UI thread. The list shows one row per result plus a trailing status
 * row that names either the page being scanned or the final count.
 */
package com.obnomex.pdf.engine.search;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.PdfTileListener;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTileManager;

import java.util.ArrayList;
import java.util.List;

public class PdfTextSearchController extends BaseAdapter
        implements PdfTextSearchListener, AdapterView.OnItemClickListener, TextWatcher {

    protected ListView mResultsList;

    protected PdfTextSearchProvider mProvider;
    protected PdfTextSearchTask mCurrentTask; //'this' sync
    protected String mScanningText;
    protected EditText mSearchEdit; //'this' sync
    protected int[] mCurrentScanTargetLogicalPageNo; //'this' sync
    protected String mScanCompletedTextTemplate;
    protected List<PdfTextSearchResult> mCurrentResults = new ArrayList<PdfTextSearchResult>(); //'this' sync
    protected PdfTextSearchResult mSelectedResult; //'this' sync
    protected int mMinSearchPhraseLen = 3;
    protected boolean mScanComplete = false;
    /**
     * The row count reported to the list. It is written only by code run on the main thread, so it
     * changes together with notifyDataSetChanged.
     */
    protected int mCount = 0;

    public PdfTextSearchController(PdfTextSearchProvider provider){
        mProvider = provider;
        mMinSearchPhraseLen = PdfReaderActivity.get().getResources().getInteger(R.integer.pdfTextSearchMinPhraseLen);
        mScanCompletedTextTemplate = PdfReaderActivity.get().getResources().getString(R.string.pdf_text_search_scanning_completed);
    }

    public synchronized PdfTextSearchResult getSelectedResult(){
        return mSelectedResult;
    }

    public synchronized void clearSelectedResult(){
        mSelectedResult = null;
    }

    @Override
    public synchronized void pdfTextSearchOnPageScan(PdfTextSearchTask task, PdfRawPage page, List<PdfTextSearchResult> results) {
        try {
            if (task != mCurrentTask) {
                return;
            }
            // Remembers the page being scanned so the status row can name it.
            mCurrentScanTargetLogicalPageNo = page.getLogicalPageNumber();
            new Handler(Looper.getMainLooper()).post(mNotifyDataSetChanged);
            mResultsList.postInvalidateDelayed(500);
        }catch (Throwable e){}
    }

    @Override
    public synchronized void pdfTextSearchOnNewResults(PdfTextSearchTask task, List<PdfTextSearchResult> newResults, List<PdfTextSearchResult> allResults) {
        try {
            if (task != mCurrentTask) {
                return;
            }
            // Only this page's results are appended; the full list arrives again on completion.
            mCurrentResults.addAll(newResults);
            new Handler(Looper.getMainLooper()).post(mNotifyDataSetChanged);
            mResultsList.postInvalidateDelayed(500);
        }catch (Throwable e){}
    }

    @Override
    public synchronized void pdfTextSearchOnSearchCompleted(PdfTextSearchTask task, List<PdfTextSearchResult> results) {
        try {
            if (task != mCurrentTask) {
                return;
            }

            // Replaces the incrementally built list with the provider's final list. Clearing
            // mCurrentTask makes any later callback from this task count as stale.
            mCurrentResults.clear();
            mCurrentResults.addAll(results);
            mCurrentTask = null;
            mScanComplete = true;
            // A null page number with mScanComplete set makes the status row show the completed
            // count.
            mCurrentScanTargetLogicalPageNo = null;
            new Handler(Looper.getMainLooper()).post(mNotifyDataSetChanged);
            mResultsList.postInvalidateDelayed(500);
        }catch (Throwable e){}
    }

    public synchronized void setSearchEdit(EditText searchEdit) {
        this.mSearchEdit = searchEdit;
        // The phrase of a running task is put into the box before the watcher is attached, so
        // restoring it does not start a new search.
        if (mCurrentTask != null){
            searchEdit.setText(mCurrentTask.getSearchPhrase());
        }
        this.mSearchEdit.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public synchronized void afterTextChanged(Editable editable) {
        try {
            // Any edit drops the selection and hides the completed status row until a new scan
            // reports.
            clearSelectedResult();
            mScanComplete = false;
            String text = editable.toString();
            if (mCurrentTask != null) {
                // Only a task for a different phrase, compared ignoring case, is cancelled here.
                // The provider's searchText below also cancels its previous scan.
                if (mCurrentTask.getSearchPhrase().equalsIgnoreCase(text) == false) {
                    mCurrentTask.cancel();
                    mCurrentScanTargetLogicalPageNo = null;
                }
            }
            PdfReaderActivity.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mCount = mCurrentResults.size();
                    // Shorter text keeps the current results without a status row. Text that is
                    // long enough clears them and starts a new search whose task becomes current.
                    // With a minimum of 3, "ab" keeps the list and "abc" starts a scan.
                    if (text.length() >= mMinSearchPhraseLen) {
                        mCount = 0;
                        mCurrentResults.clear();
                        mCurrentTask = mProvider.searchText(text, PdfTextSearchController.this);
                    }
                    notifyDataSetChanged();
                }
            });
        }catch (Throwable e){

        }
    }

    @Override
    public synchronized int getCount() {
        return mCount;
    }

    @Override
    public synchronized Object getItem(int i) {
        return null;
    }

    @Override
    public synchronized long getItemId(int i) {
        return i;
    }

    protected int getItemLayoutId(){
        return R.layout.pdf_text_search_result_item;
    }

    protected ItemViewHolder createItemViewHolder(View itemView){
        return new ItemViewHolder(itemView);
    }

    @Override
    public synchronized View getView(int i, View view, final ViewGroup viewGroup) {
        if (view == null){
            view = LayoutInflater.from(viewGroup.getContext()).inflate( getItemLayoutId(), viewGroup, false );
            view.setTag( createItemViewHolder(view) );
        }
        ItemViewHolder h = (ItemViewHolder)view.getTag();
        // Position mCurrentResults.size() is the extra status row counted by
        // mNotifyDataSetChanged. A null scan page there means the scan has completed.
        if (i == mCurrentResults.size()){
            if (mCurrentScanTargetLogicalPageNo == null) {
                //scan completed
                h.setupAsScanCompletedIndicator(mCurrentResults.size());
            }else{
                //scan for page: NNN
                h.setupAsScannedPageIndicator(mCurrentScanTargetLogicalPageNo);
            }
        }else{
            h.setup( mCurrentResults.get(i) );
        }
        return view;
    }

    @Override
    public synchronized void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        ItemViewHolder h = (ItemViewHolder)view.getTag();
        // Clicks act only on rows whose holder carries a result.
        if (h == null || h.mResult == null){
            return;
        }


        try {
            // The running scan is stopped before navigating. The selection and page change are
            // posted to the main thread because they touch the reader's views.
            mProvider.cancel();
        }catch (Throwable e){}

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mSelectedResult = h.mResult;
                PdfReaderActivity.get().getOverlayController().hideClouds();
                PdfReaderActivity.get().getOverlayController().hide();
                PdfReaderActivity.get().selectLogicalPageIdx( h.mResult.getRawPage().getLogicalPageIdx(), false);
                PdfReaderActivity.get().postInvalidate(500);
            }
        });
        adapterView.postInvalidateDelayed(200);
    }

    protected Runnable mNotifyDataSetChanged = new Runnable() {
        @Override
        public void run() {
            // With 5 results and a scan in progress or completed, the list gets 6 rows, and the
            // last one is the status row.
            mCount = mCurrentResults.size();
            // one extra row for the scan status indicator
            if (mScanComplete || mCurrentScanTargetLogicalPageNo != null) {
                mCount++;
            }
            notifyDataSetChanged();
        }
    };


    /**
     * Holds the views of one recycled list row and fills them either from a result or as a status
     * row. It also receives thumbnail tiles for its result's page.
     */
    public class ItemViewHolder implements PdfTileListener {

        protected ImageView mThumbImg;
        protected ImageView mThumbDoubleImg;
        protected TextView mTitle;
        protected TextView mText;
        protected PdfTextSearchResult mResult;

        public ItemViewHolder(View view){
            mTitle = view.findViewById(R.id.pdfTextSearchResultTitle);
            mText = view.findViewById(R.id.pdfTextSearchResultText);
            mThumbImg = view.findViewById(R.id.pdfTextSearchResultThumbImg);
            mThumbDoubleImg = view.findViewById(R.id.pdfTextSearchResultDoubleThumbImg);
        }

        public PdfTextSearchResult getResult(){
            return mResult;
        }

        @Override
        public void onTileAvailable(final PdfTileManager.Tile loadedTile, boolean memOnly) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The holder may have been reused for another result by the time the tile
                    // loads, so the bitmap is set only when the tile's page still matches.
                    if (loadedTile.getRawPageIdx() == mResult.getRawPage().getIdx()) {
                        if (mResult.getRawPage().isSinglePage()) {
                            mThumbImg.setImageBitmap( loadedTile != null ? loadedTile.getBitmap() : null );
                        }else{
                            mThumbDoubleImg.setImageBitmap( loadedTile != null ? loadedTile.getBitmap() : null );
                        }
                    }
                }
            });


        }

        public void setup(PdfTextSearchResult result) {
            mResult = result;
            // Requests the page thumbnail with this holder as its listener. A tile returned here
            // is shown at once, and a null tile clears the image.
            PdfTileManager.Tile tile = PdfReaderActivity.get().getTileManager().requestThumbTile(mResult.getRawPage().getIdx(), this);
            // Single pages and double spreads use separate image views; one is shown and the other
            // hidden.
            if (mResult.getRawPage().isSinglePage()) {
                mThumbImg.setVisibility(View.VISIBLE);
                mThumbDoubleImg.setVisibility(View.GONE);

                mThumbImg.setImageBitmap(tile != null ? tile.getBitmap() : null);
            }else{
                mThumbImg.setVisibility(View.GONE);
                mThumbDoubleImg.setVisibility(View.VISIBLE);

                mThumbDoubleImg.setImageBitmap(tile != null ? tile.getBitmap() : null);
            }

            mTitle.setVisibility(View.VISIBLE);
            mText.setVisibility(View.VISIBLE);

            mTitle.setText( PdfReaderActivity.get().getOverlayController().formatThumbPageIdxText(mResult.getRawPage().getLogicalPageNumber()) );
            mText.setText( mResult.getResultText() );
        }

        public void setupAsScanCompletedIndicator(int resultCount){
            try {

                mThumbImg.setVisibility(View.GONE);
                mThumbDoubleImg.setVisibility(View.GONE);

                mTitle.setVisibility(View.GONE);
                mText.setVisibility(View.VISIBLE);

                // The resource template is formatted with the result count.
                mText.setText(String.format(mScanCompletedTextTemplate, resultCount) );
            }catch (Throwable e){}
        }

        public void setupAsScannedPageIndicator(int[] pageLogicalIdx){
            try {
                mThumbImg.setVisibility(View.GONE);
                mThumbDoubleImg.setVisibility(View.GONE);

                mTitle.setVisibility(View.VISIBLE);
                mText.setVisibility(View.VISIBLE);

                mTitle.setText(R.string.pdf_text_search_item_scanning);
                mText.setText(PdfReaderActivity.get().getOverlayController().formatThumbPageIdxText(mCurrentScanTargetLogicalPageNo));
            }catch (Throwable e) {}
        }
    }

    public int getMinSearchPhraseLen() {
        return mMinSearchPhraseLen;
    }

    public void cancel(){
        try {
            mProvider.cancel();
        }catch (Throwable e){}
    }

    /**
     * The search callbacks invalidate this list, so it must be set before a search runs.
     */
    public synchronized void setResultsListView(ListView resultsList) {
        this.mResultsList = resultsList;
        mResultsList.setAdapter(this);
        this.mResultsList.setOnItemClickListener(PdfTextSearchController.this);
    }
}
