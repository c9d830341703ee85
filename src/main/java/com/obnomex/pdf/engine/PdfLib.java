/*
 * Common interface for one PDF file or a directory of per-page files: load, page queries,
 * rendering page regions into bitmaps, selection hints, closing and text search.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.engine.search.PdfTextSearchProvider;

import java.io.File;

public interface PdfLib extends PdfTextSearchProvider {

    void closeFile(boolean pullToRefresh);

    PdfRawPage[] getAllPages();

    PdfRawPage getPage(int pageNum);

    int getPageCount();

    File getPdfDir();

    String getPdfFilePath();

    boolean load();

    boolean render(int pageNo, Bitmap mFullBMP, int w, int h,
                   int scaledX, int scaledY, int w2, int h2);

    void selectPageHint(int pageNo);

}
