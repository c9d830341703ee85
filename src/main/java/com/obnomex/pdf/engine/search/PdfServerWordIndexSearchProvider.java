/*
 * Answers text searches from per-page JSON word indexes kept in a wordindex folder under the
 * library directory. scanPage lazily parses and caches one page's index and finds every occurrence
 * of the lowercased phrase in its lowercased text. It turns each occurrence into a
 * PdfTextSearchResult with a snippet and the word rectangles the match covers. searchText runs
 * scanPage over all pages on a background ScanThread, which reports progress to the listener page
 * by page. Only one scan is tracked at a time, and starting a new one or calling cancel asks the
 * previous one to stop.
 */
package com.obnomex.pdf.engine.search;

import android.util.Log;

import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfLib;
import com.obnomex.pdf.engine.PdfRawPage;
import com.obnomex.pdf.engine.PdfTextRect;
import com.obnomex.util.FilesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PdfServerWordIndexSearchProvider implements PdfTextSearchProvider {
    private boolean mSearchAvailable = false;
    private File mWordindexDir;
    private PdfRawPageWordIndex[] mWordIndexSet;
    private PdfRawPage[] mRawPages;
    private int mMinCharsPerResult = 80;


    public PdfServerWordIndexSearchProvider(File libDir, PdfLib libAll) {
        try {
            mRawPages = libAll.getAllPages();
            mWordIndexSet = new PdfRawPageWordIndex[mRawPages.length];
            mWordindexDir = new File(libDir, "wordindex");
            // Search counts as available only when the folder exists and holds at least one file
            // accepted by the JSON filter. Any exception during setup turns it off.
            mSearchAvailable = mWordindexDir.exists() && mWordindexDir.isDirectory();
            if (mSearchAvailable){
                File[] jsonFiles = mWordindexDir.listFiles(FilesUtil.JSON_FILENAME_FILTER);
                mSearchAvailable = jsonFiles.length > 0;
            }
            mMinCharsPerResult = PdfReaderActivity.get().getResources().getInteger(R.integer.pdfTextSearchMinCharsInResult);
        }catch (Throwable e){
            Log.e(getClass().getSimpleName(), "Error PdfServerWordIndexSearchProvider init", e);
            mSearchAvailable = false;
        }
    }

    @Override
    public void cancel() {
        // This only sets a flag on the thread, which stops at its next page check. The field is
        // dropped afterwards.
        if (mCurrScan != null){
            mCurrScan.cancel();
        }
        mCurrScan = null;
    }

    @Override
    public boolean isSearchAvailable() {
        return mSearchAvailable;
    }

    @Override
    public List<PdfTextSearchResult> scanPage(int rawPageIdx, String searchPhrase) {
        List<PdfTextSearchResult> pageResults = new ArrayList<PdfTextSearchResult>();
        if (rawPageIdx >= 0 && rawPageIdx < mWordIndexSet.length) {
            // Page files are numbered from 1, so raw page 0 loads 1.json. The parsed index is kept
            // for later searches, including the empty one left by a failed parse.
            if (mWordIndexSet[rawPageIdx] == null){
                mWordIndexSet[rawPageIdx] = PdfRawPageWordIndex.parseJsonFile( new File(mWordindexDir, (rawPageIdx+1)+".json" ) );
            }
            PdfRawPageWordIndex wordIndex = mWordIndexSet[rawPageIdx];

            String searchPhraseLLcase = searchPhrase.toLowerCase();

            int offset = wordIndex.mText.indexOf(searchPhraseLLcase);
            ArrayList<PdfTextRect> wordRectsForSingleResult = new ArrayList<PdfTextRect>();
            while (offset >= 0) {

                wordRectsForSingleResult.clear();

                // Finds the word holding the match start: the first word that starts after the
                // offset, stepped back by one, or the last word when none starts after it. In
                // "hello world ", a match at 2 picks word 0 and a match at 8 picks word 1.
                int rectAtIdx = -1;
                for (int i=0; i<wordIndex.mWords.length; i++){
                    if (wordIndex.mWords[i].offsetInPageText > offset){
                        rectAtIdx = i;
                        if (rectAtIdx > 0){
                            rectAtIdx--;
                        }
                        break;
                    }
                }
                if (rectAtIdx < 0){
                    rectAtIdx = wordIndex.mWords.length-1;
                }
                // collect the words covered by the match
                int searchEndOffset = offset+searchPhrase.length();
                PdfTextRect currWord = wordIndex.mWords[rectAtIdx];
                // Words are added until one starts at or past the match end. For "lo wo" at offset
                // 3 (end 8), it takes "hello" at 0 and "world" at 6, then stops at the end of the
                // array.
                while (currWord.offsetInPageText < searchEndOffset){
                    wordRectsForSingleResult.add(currWord);
                    rectAtIdx++;
                    if (rectAtIdx < wordIndex.mWords.length) {
                        currWord = wordIndex.mWords[rectAtIdx];
                    }else{
                        break;
                    }
                }

                PdfTextSearchResult existingResult;

                // The snippet starts at the match and keeps the original casing. It is capped at
                // mMinCharsPerResult characters or at the end of the page text.
                existingResult = new PdfTextSearchResult(
                        searchPhrase, offset,
                        wordIndex.mTextUnchanged.substring(offset, Math.min(offset + mMinCharsPerResult, wordIndex.mTextUnchanged.length())),
                        mRawPages[rawPageIdx],
                        wordRectsForSingleResult.toArray(new PdfTextRect[wordRectsForSingleResult.size()])
                );

                pageResults.add(existingResult);

                // Searching again from offset+1 lets overlapping matches count: "aa" in "aaa" is
                // found at 0 and at 1.
                offset = wordIndex.mText.indexOf(searchPhraseLLcase, offset+1);
            }
        }

        return pageResults;
    }

    private class ScanThread extends Thread implements PdfTextSearchTask {
        private PdfTextSearchListener listener;
        private String searchPhrase;
        private boolean cancelRequested = false;
        private boolean completed = false;
        private List<PdfTextSearchResult> results = new ArrayList<PdfTextSearchResult>();

        ScanThread(String searchPhrase, PdfTextSearchListener listener){
            this.searchPhrase = searchPhrase;
            this.listener = listener;
            this.start();
        }

        @Override
        public void cancel() {
            this.cancelRequested = true;
        }

        @Override
        public List<PdfTextSearchResult> getResults(){
            return results;
        }

        @Override
        public String getSearchPhrase() {
            return searchPhrase;
        }

        @Override
        public boolean isCompleted() {
            return completed;
        }

        /**
         * Pages are scanned in order, with a page-scan callback before each page, a new-results
         * callback after it and a completed callback at the end. A cancel seen before a page
         * returns at once without marking the task completed. Once cancel is set, the new-results
         * and completed callbacks are skipped.
         */
        @Override
        public void run() {

            if (PdfReaderActivity.getLib() == null){
                return;
            }

            PdfRawPage[] rawPages = PdfReaderActivity.getLib().getAllPages();
            for (int i=0; i<rawPages.length; i++){
                if (cancelRequested){
                    return;
                }

                if (listener != null){
                    listener.pdfTextSearchOnPageScan(this, rawPages[i], this.results);
                }

                List<PdfTextSearchResult> singleRawPageResults = PdfServerWordIndexSearchProvider.this.scanPage(i, searchPhrase);

                // results keeps growing across pages and is passed to every callback as the
                // running total.
                this.results.addAll(singleRawPageResults);

                if (listener != null && !cancelRequested){
                    listener.pdfTextSearchOnNewResults(this, singleRawPageResults, this.results);
                }

            }

            this.completed = true;
            if (listener != null && !cancelRequested){
                listener.pdfTextSearchOnSearchCompleted(this, this.results);
            }

        }

        @Override
        public void setListener(PdfTextSearchListener l) {
            listener = l;
        }
    }

    private ScanThread mCurrScan = null;
    @Override
    public PdfTextSearchTask searchText(String searchPhrase, PdfTextSearchListener listener) {

        // The previous scan is cancelled before the next one is created, although the old thread
        // may still finish the page it is on.
        if (mCurrScan != null){
            mCurrScan.cancel();
        }

        mCurrScan = new ScanThread(searchPhrase, listener);
        return mCurrScan;
    }

}
