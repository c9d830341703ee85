/*
 * Reads PagesMap.json from a per-page PDF directory and holds one PPDPage per entry, with its page
 * number, logical page numbers, box and expected PDF and thumbnail files. The JSON keys must run
 * from "1" to the entry count. updateDownloadState checks pages on disk: a page is ready once its
 * PDF exists and any thumbnail has been moved into the "cache" subdirectory. The result is written
 * into the shared mPagesAvailable array. PPDPage is an inner class and uses the outer map's
 * directory, cache directory and availability array.
 */
package com.obnomex.pdf.engine;

import android.graphics.Rect;

import com.obnomex.util.TextUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class PPDPagesMap {

    /**
     * Example: issue "abc" page 3 gives "abc.3.pdf", the thumbnail "Page_3.png" and the cached
     * thumbnail "2.thumb".
     */
    protected static final String PDF_FILENAME_FORMAT = "%1$s.%2$s.pdf";
    protected static final String THUMB_FILENAME_FORMAT = "Page_%1$s.png";
    protected static final String THUMB_CACHE_FILENAME_FORMAT = "%1$s.thumb";

    protected int mPageCount = 0;
    /**
     * Raw index of the page most recently found ready.
     */
    protected int mLastVerifiedPage;
    protected PPDPage[] mPages;
    protected boolean[] mPagesAvailable;
    protected File mPdfDir;
    protected File mThumbsCacheDir;

    public class PPDPage {

        protected String mIssueId;
        protected int mPageNo;
        protected int mRawPageIdx;
        protected File mPdfFile;
        protected File mThumbFile;
        protected int[] mLogicalPageNumber;
        protected Rect mBox;
        protected boolean mIsDoublePage;
        protected boolean mPdfDataReady = false;

        /**
         * Leaves the files, box and logical page numbers null.
         */
        protected PPDPage(int index, int pages) {
            mRawPageIdx = index;
            mPageNo = pages;
        }

        public PPDPage(int index, String issueId, JSONObject json) throws JSONException {
            mIssueId = issueId;
            mRawPageIdx = index;
            mPageNo = json.getInt("PageNumber");
            mPdfFile = new File(mPdfDir, String.format(PDF_FILENAME_FORMAT, mIssueId, mPageNo));
            mThumbFile = new File(mPdfDir, String.format(THUMB_FILENAME_FORMAT, mPageNo));
            int realPageNo = json.getInt("RealPageNumber");
            mIsDoublePage = json.getBoolean("DoublePage");
            if (mIsDoublePage) {
                // A double page covers two logical pages, so RealPageNumber 4 gives {4, 5}.
                mLogicalPageNumber = new int[] { realPageNo, realPageNo + 1 };
            } else {
                mLogicalPageNumber = new int[] { realPageNo };
            }
            // box is given as "{left, top, right, bottom}"
            String[] box = json.getString("Box").replace(" ", "").replace("{", "").replace("}", "")
                    .split(",");
            // Example: "{0, 0, 600, 800}" becomes Rect(0, 0, 600, 800). Fewer than four numbers,
            // or a value that is not an integer, throws.
            mBox = new Rect(Integer.parseInt(box[0]), Integer.parseInt(box[1]), Integer.parseInt(box[2]),
                    Integer.parseInt(box[3]));
        }

        public Rect getBox() {
            return mBox;
        }

        public String getIssueId() {
            return mIssueId;
        }

        public int[] getLogicalPageNumber() {
            return mLogicalPageNumber;
        }

        public int getOrder() {
            return mPageNo;
        }

        public int getPageNo() {
            return mPageNo;
        }

        public File getPdfFile() {
            return mPdfFile;
        }

        public File getThumbFile() {
            return mThumbFile;
        }

        public boolean isPdfDataReady() {
            return mPdfDataReady;
        }

        public boolean ismIsDoublePage() {
            return mIsDoublePage;
        }

        /**
         * Returns false while the PDF is missing. After the thumbnail has been moved, a later call
         * finds no thumbnail and reports the page ready as long as the PDF exists.
         */
        public boolean verifyAndPreparePage() {
            if (mPdfFile.exists()) {

                // The page counts as ready only if its thumbnail is moved into the cache directory
                // as "<pageNo-1>.thumb". A failed rename leaves it not ready.
                if (mThumbFile.exists()) {
                    // move file to cached area
                    mPdfDataReady = mThumbFile.renameTo(new File(mThumbsCacheDir, String.format(
                            THUMB_CACHE_FILENAME_FORMAT, (mPageNo - 1))));
                } else {
                    mPdfDataReady = true;
                }
            }

            // record available pdf
            mPagesAvailable[mRawPageIdx] = mPdfDataReady;

            if (mPdfDataReady)
                mLastVerifiedPage = mRawPageIdx;

            return mPdfDataReady;
        }
    }

    protected PPDPagesMap() {
    }

    public PPDPagesMap(File dir) throws JSONException {

        mPdfDir = dir;

        mThumbsCacheDir = new File(mPdfDir, "cache/");
        if (!mThumbsCacheDir.exists())
            mThumbsCacheDir.mkdir();

        String issueId = dir.getName();
        String jsonStr = TextUtils
                .loadTextFile(new File(dir, "PagesMap.json"));
        JSONObject json = new JSONObject(jsonStr);
        // The number of top-level keys. Each key from "1" to that count must exist, or
        // JSONException is thrown.
        mPageCount = json.length();
        mPagesAvailable = new boolean[mPageCount];
        mPages = new PPDPage[mPageCount];
        for (int i = 0; i < mPageCount; i++) {
            mPages[i] = new PPDPage(i, issueId,
                    json.getJSONObject(Integer.toString(i + 1)));
        }
    }

    /**
     * A linear search by page number, not by position, returning null when no page matches.
     */
    public PPDPage getPage(int n) {
        for (int i = 0; i < mPages.length; i++) {
            if (mPages[i].mPageNo == n)
                return mPages[i];
        }

        return null;
    }

    public PPDPage getPageAt(int index) {
        return mPages[index];
    }

    public int getPageCount() {
        return mPageCount;
    }

    public boolean[] getPagesAvailable() {
        return mPagesAvailable;
    }

    /**
     * A negative argument checks every page. Otherwise the argument is matched as a page number
     * through getPage. Any error stops the loop silently, leaving later pages unchecked.
     */
    public void updateDownloadState(int lastVerifiedPageIdx) {

        try {
            if (lastVerifiedPageIdx < 0) {
                for (int i = 0; i < mPages.length; i++)
                    mPages[i].verifyAndPreparePage();
            } else {

                PPDPage p = getPage(lastVerifiedPageIdx);
                if (p != null)
                    p.verifyAndPreparePage();
            }

        } catch (Throwable t) {

        }
    }

}
