/*
 * Turns a fixed set of document ids and group ids into the documents an auto-download run should
 * fetch. runAction looks each document id up in the app's current pdf places and, for each group
 * id, takes that group's latest document. Either array may be null. Both notification hooks return
 * null rather than a builder.
 */
package com.obnomex.p4p.autodownload;

import androidx.core.app.NotificationCompat;

import com.obnomex.p4p.AppState;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;

import java.util.ArrayList;
import java.util.List;

public class DefaultAutoDownloadAction extends AutoDownloadService.Action {

    private int[] mPdfIds;
    private int[] mPdfGroupIds;

    public DefaultAutoDownloadAction (int[] pdfIds, int[] pdfGroupIds) {
        super(DefaultAutoDownloadAction.class.getSimpleName(), true);
        mPdfIds = pdfIds;
        mPdfGroupIds = pdfGroupIds;
    }

    @Override
    public PdfDocument[] runAction(AppState appState) {
        final List<PdfDocument> docs = new ArrayList<PdfDocument>();

        if (mPdfIds != null) {
            for (int i = 0; i < mPdfIds.length; ++i) {
                final PdfDocument doc = appState.getPdfPlaces().findDocumentById(mPdfIds[i]);
                // Ids with no matching document are dropped without error, so the result can be
                // shorter than the input.
                if (doc != null) {
                    docs.add(doc);
                }
            }
        }

        // find the latest doc from given group ids
        if (mPdfGroupIds != null) {
            for (int i = 0; i < mPdfGroupIds.length; ++i) {
                final PdfGroup group = appState.getPdfPlaces().findGroupById(mPdfGroupIds[i]);
                if (group != null && group.getLatestDoc() != null) {
                    // Duplicates are not removed: a document listed by id that is also the latest
                    // of a listed group appears twice.
                    docs.add(group.getLatestDoc());
                }
            }
        }

        // When nothing matches, or both arrays are null, this returns an empty array rather than
        // null.
        return docs.toArray(new PdfDocument[docs.size()]);
    }

    @Override
    public NotificationCompat.Builder prepareAutoDownloadProgressNotification() {
        return null;
    }

    @Override
    public NotificationCompat.Builder prepareAutoDownloadFinishedNotification(boolean success) {
        return null;
    }
}
