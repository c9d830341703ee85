package com.obnomex.pdf.engine.search;

import java.util.List;

/**
 * Each searchText call stops the running search. Results arrive through the listener.
 */
public interface PdfTextSearchProvider {
    //allow search requests/ will return tasks
    boolean isSearchAvailable();
    PdfTextSearchTask searchText(String searchPhrase, PdfTextSearchListener listener);
    List<PdfTextSearchResult> scanPage(int rawPageIdx, String searchPhrase); //synch op
    void cancel(); //cancels current search operations
}
