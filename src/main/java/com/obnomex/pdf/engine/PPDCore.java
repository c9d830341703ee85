/*
 * Presents a directory of per-page PDF files as one document. load reads the page list and sizes
 * from PPDPagesMap and sets up a four-entry LRU cache of PDFCore instances. getPdfLibForPage then
 * finds the file "<dir>.<n>.pdf" for a page, loads it and returns it for rendering, since this
 * class does not render by itself. A three-slot ring of recently selected pages, filled by
 * selectPageHint, is touched on every lookup so those files stay cached. An availability array
 * from updateSingleFilesAvailabilityMap can hide pages whose files are not ready.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.util.SparseArray;

import androidx.collection.LruCache;

import com.obnomex.pdf.engine.search.PdfTextSearchListener;
import com.obnomex.pdf.engine.search.PdfTextSearchResult;
import com.obnomex.pdf.engine.search.PdfTextSearchTask;

import java.io.File;
import java.util.List;

public class PPDCore implements PdfLib {

    private static final boolean DBG = false;
    private static final String TAG = PPDCore.class.getSimpleName();

    /**
     * Created in load. Entries that are evicted get closeFile(false), which releases their native
     * files.
     */
    private LruCache<Integer, PDFCore> mLoadedPdfs;
    private File mPdfDir;

    private String mFilename;

    private int mNumPages;

    private PdfRawPage[] mPages;
    private boolean[] mPagesAvailable;
    private PPDPagesMap mPagesMap;

    private String mSingleFileNameTemplate;

    /**
     * Keeps every PDFCore ever created, by page index, so an evicted one is loaded again instead
     * of being built again.
     */
    private SparseArray<PDFCore> mPdfs = new SparseArray<PDFCore>();

    private int mMRSPageIdx = 0;
    /**
     * -1 marks an empty slot, and looking it up in the cache finds nothing.
     */
    private int[] mMostRecentSelectedPages = new int[] { -1, -1, -1 };

    public PPDCore(File pdfDir) {
        mPdfDir = pdfDir;
        mFilename = mPdfDir.getAbsolutePath();

        mSingleFileNameTemplate = mPdfDir.getName() + ".%d.pdf";
    }

    @Override
    public void closeFile(boolean forPullToRefresh) {
        if (forPullToRefresh)
            return;

        // evictAll reports each entry as evicted, so every cached PDFCore has its native file
        // closed.
        if (mLoadedPdfs != null)
            mLoadedPdfs.evictAll();

        mPages = null;
        // After a full close, getPdfFilePath returns null.
        mFilename = null;
        mNumPages = -1;
    }

    @Override
    public PdfRawPage[] getAllPages() {
        return mPages;
    }

    public int getPPDPageNo(int pageIdx) {
        // Needs a successful load, because mPagesMap is set there.
        if (pageIdx < 0 || pageIdx >= mPagesMap.mPageCount)
            return -1;

        PPDPagesMap.PPDPage p = mPagesMap.getPageAt(pageIdx);
        if (p != null)
            return p.getPageNo();
        else
            return -1;
    }

    @Override
    public PdfRawPage getPage(int index) {
        if (mPages == null)
            return null;
        return mPages[index];
    }

    @Override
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

    /**
     * Example: with recent pages 5, 7 and 9 and a request for page 12, the touched pages stay at
     * the recent end, so 5, 7, 9 and 12 are the four entries kept.
     */
    public synchronized PdfLib getPdfLibForPage(int pageIdx) {
        // touch the most recently selected pages so the LRU cache keeps them
        for (int i = 0; i < mMostRecentSelectedPages.length; i++) {
            mLoadedPdfs.get(mMostRecentSelectedPages[i]);
        }

        // Needs a successful load first, because mLoadedPdfs is null before then. A cache hit
        // returns an instance that is already loaded.
        PDFCore pdf = mLoadedPdfs.get(pageIdx);
        if (pdf != null) {
            return pdf;
        }

        pdf = mPdfs.get(pageIdx);
        if (pdf == null) {

            try {
                File pdfFile = getSingleFile(pageIdx);
                if (pdfFile == null) {
                    return null;
                } else {
                    pdf = new PDFCore(this, pdfFile, 16);
                    mPdfs.put(pageIdx, pdf);
                }
            } catch (Throwable t) {
                pdf = null;
            }
        }

        if (pdf == null) {
            return null;
        }
        // The instance is put in before loading, so it counts toward the cache limit. On failure
        // it is closed before removal, because remove does not report eviction and so would not
        // close it.
        mLoadedPdfs.put(pageIdx, pdf);
        boolean loaded = pdf.load();
        if (loaded) {
            return pdf;
        } else {
            pdf.closeFile(false);
            mLoadedPdfs.remove(pageIdx);
            pdf = null;
        }

        return null;
    }

    public synchronized File getSingleFile(int pageIdx) {
        // With an availability array, pageIdx must lie within its length. Without one, only the
        // file's existence decides.
        if (mPagesAvailable != null && !mPagesAvailable[pageIdx])
            return null;

        // File names count from one, so in directory "abc" index 0 maps to "abc.1.pdf".
        String filename = String.format(mSingleFileNameTemplate,
                (pageIdx + 1));
        File pdfFile = new File(mPdfDir, filename);
        if (pdfFile.exists()) {
            return pdfFile;
        } else
            return null;
    }

    public boolean isPageReady(int pageIdx) {
        if (mPagesAvailable == null)
            return false;

        if (pageIdx < 0 || pageIdx >= mPagesAvailable.length)
            return false;

        return mPagesAvailable[pageIdx];
    }

    public boolean load() {

        try {
            mPagesMap = new PPDPagesMap(mPdfDir);
            if (mPagesMap == null)
                return false;

            mNumPages = mPagesMap.getPageCount();
            if (mNumPages <= 0)
                return false;

            mPages = new PdfRawPage[mNumPages];
            for (int i = 0; i < mNumPages; i++) {
                PPDPagesMap.PPDPage page = mPagesMap.getPageAt(i);
                mPages[i] = new PdfRawPage(this, i, page.getBox().width(), page
                        .getBox().height());
            }

            mLoadedPdfs = new LruCache<Integer, PDFCore>(4) {
                @Override
                protected void entryRemoved(boolean evicted, Integer key,
                                            PDFCore oldValue, PDFCore newValue) {

                    if (evicted)
                        oldValue.closeFile(false);
                }
            };

            return true;
        } catch (Throwable t) {
            return false;
        }

    }

    /**
     * Rendering is done by the PDFCore returned from getPdfLibForPage, and calling this always
     * throws.
     */
    public boolean render(int pageNo, Bitmap bitmap, int pageWidth,
            int pageHeight, int x, int y, int pageSliceWidth,
            int pageSliceHeight) {
        throw new IllegalStateException("should not ever get in here..");
    }

    @Override
    public void selectPageHint(int pageNo) {

        // maintain the most recently selected pages.

        boolean exists = false;
        for (int i = 0; i < mMostRecentSelectedPages.length; i++) {
            // A page already in the ring is not added again, so the ring holds distinct pages.
            if (mMostRecentSelectedPages[i] == pageNo) {
                exists = true;
            }
        }

        if (!exists) {
            // Example: hints 5, 7 and 9 fill slots 0 to 2. A hint for 11 then overwrites slot 0
            // and drops 5.
            mMostRecentSelectedPages[mMRSPageIdx] = pageNo;
            mMRSPageIdx++;
            mMRSPageIdx = mMRSPageIdx % mMostRecentSelectedPages.length;
        }

    }

    /**
     * @param pagesAvailable
     *            array indicating which pages have been downloaded and are
     *            ready to render
     */
    public synchronized void updateSingleFilesAvailabilityMap(
            boolean[] pagesAvailable) {

        // The first array fixes the size. Later arrays are copied over its start, so they must not
        // be longer than the first.
        if (mPagesAvailable == null)
            mPagesAvailable = new boolean[pagesAvailable.length];

        System.arraycopy(pagesAvailable, 0, mPagesAvailable, 0,
                pagesAvailable.length);
    }

    @Override
    public void cancel() {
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
