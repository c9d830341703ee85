package com.obnomex.pdf.engine.search;

import java.util.List;

/**
 * getResults may be read while searching; only after isCompleted returns true is the list final.
 */
public interface PdfTextSearchTask {

    void setListener(PdfTextSearchListener listener);

    void cancel();

    boolean isCompleted();

    String getSearchPhrase();

    /**
     * Method returns currently available results.
     * If search has started, but is still in progress
     * it can return just partialy complete list
     *
     * @return List of the results
     */
    List<PdfTextSearchResult> getResults();

}
