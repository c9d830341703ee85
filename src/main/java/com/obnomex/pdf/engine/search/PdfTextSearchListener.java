/*
 * Callbacks that a search task makes while scanning: one before each page, one after each page
 * with its new and accumulated results, and one at the end.
 */
package com.obnomex.pdf.engine.search;

import com.obnomex.pdf.engine.PdfRawPage;

import java.util.List;

public interface PdfTextSearchListener {
    void pdfTextSearchOnNewResults(PdfTextSearchTask task, List<PdfTextSearchResult> newResults, List<PdfTextSearchResult> allResults);
    void pdfTextSearchOnPageScan(PdfTextSearchTask task, PdfRawPage page, List<PdfTextSearchResult> results);
    void pdfTextSearchOnSearchCompleted(PdfTextSearchTask task, List<PdfTextSearchResult> results);
}
