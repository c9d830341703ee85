/*
 * Wraps a native PDF library, loaded as "pdf", that opens one file, reports its page count and
 * page sizes, and renders page regions into bitmaps. load must succeed before pages are read or
 * rendered, and it builds one PdfRawPage per page from the native sizes. selectPageHint and render
 * share mSelectedPage, so rendering the page that was last selected goes through the native
 * selected-page path. An instance created by a PPDCore forwards its hints to that PPDCore, and
 * render and selection always use page 0 of its own file. The public methods that touch native
 * state are synchronized on the instance.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.util.Log;

import com.obnomex.pdf.engine.search.PdfTextSearchListener;
import com.obnomex.pdf.engine.search.PdfTextSearchResult;
import com.obnomex.pdf.engine.search.PdfTextSearchTask;

import java.io.File;
import java.util.List;

public class PDFCore implements PdfLib {

    public static final boolean DBG = false;

    private static final String TAG = PDFCore.class.getSimpleName();

    /**
     * Static, so all instances share it. It holds the id parsed by the most recent
     * string-constructor instance, and the PPDCore constructor leaves it unchanged.
     */
    public static int mPdfId = -1;

    // name of the parent directory up to the first '.', plus ".pdf"
    private String pdfName;
    private PPDCore mPPDCore = null;
    private int mMaxNativeMemUsedMB = 16;
    private String mFilename;
    private File mPdfDir;
    private File mPdfFile;
    private PdfRawPage[] mPages;
    private int mNumPages;
    private int mSelectedPage = -1;
    private static boolean mNativePixelCacheInitialized = false;

    /**
     * The name comes from the parent directory. For "/books/123.v2/doc.pdf", the directory
     * "123.v2" is cut at its first dot to "123", mPdfId becomes 123 and pdfName becomes "123.pdf".
     * A dot at index 0 is not cut, and a name that is not an integer leaves mPdfId as it was.
     */
    public PDFCore(String filename, int maxNativeMemUsedMB) {
        mFilename = filename;
        this.mPdfFile = new File(filename);
        this.mPdfDir = mPdfFile.getParentFile();
        this.pdfName = mPdfDir.getName();
        if(pdfName.indexOf('.') > 0){
            pdfName = pdfName.substring(0,pdfName.indexOf('.'));
        }
        try {
            mPdfId = Integer.parseInt(pdfName);
        } catch (Throwable t) {
        }
        this.pdfName +=".pdf";
        mMaxNativeMemUsedMB = maxNativeMemUsedMB;
    }

    /**
     * PPDCore uses this for one of its per-page files. pdfName is the whole directory name plus
     * ".pdf" with no dot trimming, mPdfId is not touched, and the non-null caller makes isPPD
     * return true.
     */
    public PDFCore(PPDCore caller, File filename, int maxNativeMemUsedMB) {
        mPdfFile = filename;
        mFilename = mPdfFile.getAbsolutePath();
        this.mPdfDir = mPdfFile.getParentFile();
        this.pdfName = mPdfDir.getName();
        this.pdfName +=".pdf";
        mMaxNativeMemUsedMB = maxNativeMemUsedMB;
        mPPDCore = caller;
    }

    static {
        System.loadLibrary("pdf");
    }

    private long nativeHandle;

    private native int openFile(String filename, int maxMem);

    private native void releaseFile();

    private native int getPageWidth(int pageIndex);

    private native int getPageHeight(int pageIndex);

    private native double getPageAspect(int pageIndex);

    private native boolean renderPage(int pageNo, Bitmap bitmap,
                                      int width, int height, int x, int y, int pageSliceWidth, int pageSliceHeight);

    private native boolean renderSelectedPage(Bitmap bitmap, int width, int height,
                                              int x, int y, int pageSliceWidth, int pageSliceHeight);

    private native void selectPage(int pageNo);

    /**
     * A pull-to-refresh close keeps the native file and pages as they are. Any other close
     * releases the native file and resets pages, count and selection, so load must run again
     * before further use.
     */
    public synchronized void closeFile(boolean forPullToRefresh) {
        if (forPullToRefresh)
            return;

        releaseFile();

        mPages = null;
        mNumPages = -1;
        mSelectedPage = -1;
    }

    public PdfRawPage[] getAllPages() {
        return mPages;
    }

    @Override
    public PdfRawPage getPage(int index) {
        if (mPages == null)
            return null;
        // index must lie between 0 and getPageCount()-1, because no bounds check is done here.
        return mPages[index];
    }

    public int getPageCount() {
        return mNumPages;
    }

    @Override
    public File getPdfDir() {
        return mPdfDir;
    }

    @Override
    public String getPdfFilePath() {
        return mFilename;
    }

    public boolean isPPD() {
        if (mPPDCore != null) return true;
        return false;
    }

    public synchronized boolean load() {

        try {
            // openFile returns the page count. Zero or a negative value means failure, and
            // mNumPages is left holding that value.
            mNumPages = openFile(mFilename, mMaxNativeMemUsedMB);
            if (mNumPages <= 0) return false;
            mPages = new PdfRawPage[mNumPages];
            for (int i = 0; i < mNumPages; i++) {
                mPages[i] = new PdfRawPage(this, i, getPageWidth(i), getPageHeight(i));
            }
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public synchronized boolean render(int pageNo, Bitmap bitmap,
                                    int pageWidth, int pageHeight, int x,
                                     int y, int pageSliceWidth,
                                     int pageSliceHeight) {

        // Per-page PPD files are always drawn from their page 0, whatever index the caller passes.
        if (isPPD())
            pageNo = 0;
        long start = System.currentTimeMillis();
        boolean ret = false;
        // The page last passed to selectPage takes the native selected-page path, and any other
        // page is rendered by number.
        if (pageNo == mSelectedPage) {
            ret = renderSelectedPage(bitmap,
                    pageWidth, pageHeight, x, y, pageSliceWidth,
                    pageSliceHeight);
            long end = System.currentTimeMillis();
            if(DBG)Log.d(TAG, "page render(sel): " + (end-start) +" at " + pageWidth + " x " + pageHeight);
        } else {
            ret = renderPage(pageNo, bitmap,
                    pageWidth, pageHeight, x, y, pageSliceWidth,
                    pageSliceHeight);
            long end = System.currentTimeMillis();
            if(DBG)Log.d(TAG, "page render(unsel): " + (end-start) +" at " + pageWidth + " x " + pageHeight);
        }
        return ret;
    }

    @Override
    public synchronized void selectPageHint(int pageNo) {
        // The hint goes first into the owning PPDCore's recent-page list, which keeps those files
        // in its cache, and then page 0 is selected locally.
        if (isPPD()) {
            mPPDCore.selectPageHint(pageNo);
            pageNo = 0;
        }
        // The native call is skipped when the page is already selected. closeFile resets
        // mSelectedPage to -1, so the next hint after a close selects again.
        if (mSelectedPage == pageNo) {
            return;
        }

        selectPage(pageNo);

        mSelectedPage = pageNo;
    }

    @Override
    public void cancel() {
        if (DBG) Log.d(TAG, this + " cancelled...");
    }

    @Override
    public PdfTextSearchTask searchText(String text, PdfTextSearchListener listener) {
                return null;
    }

    @Override
    public boolean isSearchAvailable() {
        return false;
    }

    @Override
    public List<PdfTextSearchResult> scanPage(int pageNo, String text) {
        return null;
    }
}
