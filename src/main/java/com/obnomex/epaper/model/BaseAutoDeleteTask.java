/*
 * Chooses downloaded issues for automatic deletion and counts downloads for a one-time popup.
 * getDocsToRemove walks the archive sorted by release date and picks ready issues that are neither
 * prospekte nor beilagen, are older than the safety margin and carry no bookmarks. Age comes from
 * the release date, or from the PDF files' modification times when the release date is missing or
 * not before the cutoff. The download counter lives in the app's shared preferences.
 */
package com.obnomex.epaper.model;

import com.obnomex.epaper.BaseApp;
import com.obnomex.p4p.App;
import com.obnomex.p4p.OldIssuesAutoDeleteTask;
import com.obnomex.p4p.bookmarks.BookmarksManager;
import com.obnomex.p4p.bookmarks.DocBookmarks;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.ZipDir;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class BaseAutoDeleteTask extends OldIssuesAutoDeleteTask {

    public static final int AUTO_DELETE_ISSUES_DOWNLOADED_POPUP = 14;
    private static final String AUTO_DELETE_ISSUES_DOWNLOADED_COUNTER = "prefAutoDeleteIssueDownloaded";



    /**
     * Checks cloud bookmarks first, then local ones; an exception counts as no bookmarks, which
     * leaves the issue eligible for deletion.
     */
    private boolean pdfHasBookmarks(int pdfId) {
        try {
            if (CloudBookmarksManager.get().getBookmarksForPdf(pdfId).size() > 0) {
                return true;
            }
            DocBookmarks docBookmarks = BookmarksManager.get().getBookmarksByDocId(pdfId);
            if (docBookmarks != null && docBookmarks.getBookmarks() != null && !docBookmarks.getBookmarks().isEmpty()) {
                return true;
            } else {
                return false;
            }
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * Returns true only on the call that raises the stored counter to 14. Example: stored 13
     * becomes 14, is saved, and the call returns true; stored 14 becomes 15, which is not saved,
     * so later calls return false while the stored value stays 14.
     */
    public static boolean shouldDisplayPopupAfterDocumentDownloaded(ZipDir zipDir) {
        int counter = App.getPreferences().getInt(AUTO_DELETE_ISSUES_DOWNLOADED_COUNTER, 0);
        counter = counter + 1;
        if (counter == AUTO_DELETE_ISSUES_DOWNLOADED_POPUP) {
            App.editPreferences().putInt(AUTO_DELETE_ISSUES_DOWNLOADED_COUNTER, counter).commit();
            return true;
        }
        if (counter < AUTO_DELETE_ISSUES_DOWNLOADED_POPUP) {
            App.editPreferences().putInt(AUTO_DELETE_ISSUES_DOWNLOADED_COUNTER, counter).commit();
        }
        return false;
    }

    @Override
    protected List<PdfDocument> getDocsToRemove(Date currentDate, int oldIssueSafetyMarginInDays) {
        ArrayList<PdfDocument> list = new ArrayList<PdfDocument>(App.get().archive().getDocuments());
        Collections.sort(list, PdfDocument.RELEASE_DATE_COMPARATOR);

        List<PdfDocument> docsToDelete = new ArrayList<PdfDocument>();

        BaseRegionModel regionModel = BaseApp.get().regionModel();

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(currentDate);
        // The cutoff is the current date minus the margin, e.g. a margin of 3 on the 10th gives
        // the 7th at the same time of day.
        calendar.add(Calendar.DAY_OF_MONTH, -oldIssueSafetyMarginInDays);
        Date storeUntilDate = calendar.getTime();

        for (PdfDocument pdfDocument : list) {
            ZipDir zipDir = App.get().getZipDirForDoc(pdfDocument);
            // Issues whose zip dir is not READY are never picked.
            if (zipDir.getStatus() == ZipDir.READY) {
                // no prospekt or beilage
                if (regionModel == null || (!regionModel.isProspekte(pdfDocument.getGroup()) && !regionModel.isBeilage(pdfDocument.getGroup()))) {

                    if (pdfDocument.getReleaseDateFull() != null && pdfDocument.getReleaseDateFull().before(storeUntilDate)) {
                        if (!pdfHasBookmarks(pdfDocument.getId())) {
                            docsToDelete.add(pdfDocument);
                        }
                    } else {
                        // Falls back to file times: a PDF of this issue modified before the cutoff
                        // puts the issue on the list, unless it has bookmarks.
                        File[] files = zipDir.listFiles(String.valueOf(pdfDocument.getId()), "pdf");
                        for (File f : files) {
                            Date fileDate = new Date(f.lastModified());
                            if (fileDate.before(storeUntilDate)) {
                                if (!pdfHasBookmarks(pdfDocument.getId())) {
                                    docsToDelete.add(pdfDocument);
                                }
                            }
                        }
                    }

                }
            }
        }
        return docsToDelete;
    }
}
