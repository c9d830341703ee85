/*
 * Auto-download action that decides which issues to fetch, requests their covers, downloads them
 * and builds the progress and finish notifications. preRunAction must run first, because it fills
 * the document list that runAction and both notification builders read. It takes documents from
 * the given pdf ids, then the latest issue of each given group. Only if both yield nothing does it
 * use the first of the latest documents. A chosen document is replaced by its regional counterpart
 * when the region model returns one.
 */
package com.obnomex.epaper.model;

import androidx.core.app.NotificationCompat;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.thumbs.Thumb;
import com.obnomex.util.thumbs.ThumbListener;
import com.obnomex.util.thumbs.ThumbsManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Basisklasse für das automatische Herunterladen
 * aktualisiert die Ausgabe
 */
public class BaseAutoDownloadAction extends AutoDownloadService.Action implements ThumbListener {

    /**
     * Formats the first document's release date for the notification texts.
     */
    private SimpleDateFormat mSdf = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

    /**
     * Either id array may be null and is then skipped.
     */
    private int[] mPdfIds;
    private int[] mPdfGroupIds;
    /**
     * Rebuilt on each preRunAction in the order documents were found; its first entry supplies the
     * notification date.
     */
    private List<PdfDocument> mDocs;

    public BaseAutoDownloadAction(int[] pdfIds, int[] pdfGroupIds) {
        super("FAZAutoDownloadAction", true);
        mPdfIds = pdfIds;
        mPdfGroupIds = pdfGroupIds;
        mDocs = new ArrayList<PdfDocument>();
    }

    /**
     * fügt normalerweise nur die Regionalausgabe hinzu,
     * gibt es keine Regionalausgabe, wird die empfangene Ausgabe hinzugefügt
     */
    private void addDocumentToList(PdfDocument doc) {
        if (doc == null) return;

        PdfDocument regionDoc = BaseApp.get().regionModel().getRegionalDocument(doc);
        if (regionDoc == null) {
            regionDoc = doc;
        }

        mDocs.add(regionDoc);
    }

    @Override
    public void preRunAction(AppState state) {

        // Cleared so a repeated run does not carry documents over from the previous one.
        mDocs.clear();
        PdfDocument doc;
        PdfGroup group;
        if (mPdfIds != null) {
            for (int pdfId : mPdfIds) {
                if ((doc = state.getPdfPlaces().findDocumentById(pdfId)) != null) {
                    addDocumentToList(doc);
                }
            }
        }

        if (mPdfGroupIds != null) {
            for (int pdfGroupId : mPdfGroupIds) {
                // Groups that are unknown or have no latest document add nothing.
                if ((group = state.getPdfPlaces().findGroupById(pdfGroupId)) != null && group.getLatestDoc() != null) {
                    addDocumentToList(group.getLatestDoc());
                }
            }
        }

        // no download issues found to download, so check which latest should be downloaded (focus on the first one in the list)
        if (mDocs.size() == 0 && state.getPdfPlaces().getLatestDocs() != null && state.getPdfPlaces().getLatestDocs().size() > 0) {
            // The fallback runs only when neither the ids nor the groups produced a document.
            addDocumentToList(state.getPdfPlaces().getLatestDocs().get(0));
        }

        // Requests both cover variants of each document with this action as listener; the
        // callbacks below ignore the result.
        for (PdfDocument pdfDoc : mDocs) {
            ThumbsManager.get().getThumb(pdfDoc.getCoverUrl(true), pdfDoc.getCoverVersion(), this);
            ThumbsManager.get().getThumb(pdfDoc.getCoverUrl(false), pdfDoc.getCoverVersion(), this);
        }
    }

    @Override
    public NotificationCompat.Builder prepareAutoDownloadFinishedNotification(boolean success) {
        // Returns null when preRunAction found nothing, so no notification is built; the text
        // carries the first document's date as dd.MM.yyyy.
        if (mDocs.size() == 0) return null;

        NotificationCompat.Builder b = new NotificationCompat.Builder(App.get(), BaseApp.get().getAutoDownloadNotificationChannelId());
        b.setSmallIcon(R.drawable.ic_stat_name);
        b.setContentTitle(App.get().getString(R.string.app_name));

        String notifyText = App.get().getString(
                success ? R.string.autoDownloadNotifyDownloadSuccess : R.string.autoDownloadNotifyDownloadFailed, mSdf.format(mDocs.get(0).getReleaseDateFull()));

        b.setTicker(notifyText);
        b.setContentText(notifyText);

        b.setStyle(new NotificationCompat.BigTextStyle().bigText(notifyText));
        b.setContentIntent(App.get().getSimpleAppStartPendingIntent(null));

        return b;
    }

    @Override
    public NotificationCompat.Builder prepareAutoDownloadProgressNotification() {
        // Same rule as the finish notification: nothing found means no progress notification.
        if (mDocs.size() == 0) return null;

        NotificationCompat.Builder b = new NotificationCompat.Builder(App.get(), BaseApp.get().getAutoDownloadNotificationChannelId());
        b.setSmallIcon(android.R.drawable.stat_sys_download);
        b.setContentTitle(App.get().getString(R.string.app_name));

        String downloadingText = App.get().getString(R.string.autoDownloadNotifyDownloading, mSdf.format(mDocs.get(0).getReleaseDateFull()));
        b.setTicker(downloadingText);
        b.setContentText(downloadingText);
        b.setStyle(new NotificationCompat.BigTextStyle().bigText(downloadingText));
        b.setContentIntent(App.get().getSimpleAppStartPendingIntent(null));

        return b;
    }

    @Override
    public PdfDocument[] runAction(AppState appState) {
        // evtl müssen in der endausführung mehrere ausgaben heruntergeladen werden
        if (mDocs != null && mDocs.size() > 0) {
            // Starts a download for each document and returns them in list order; an empty array
            // means nothing was selected.
            for (PdfDocument doc : mDocs) {
                App.get().downloadDoc(doc);
            }
            PdfDocument[] docArr = new PdfDocument[mDocs.size()];
            docArr = mDocs.toArray(docArr);
            return docArr;
        }
        return new PdfDocument[0];
    }

    @Override
    public boolean thumbAvailable(Thumb thumb) {
        // Returns true regardless of the thumb.
        return true;
    }

    @Override
    public void thumbError(Thumb thumb, int error) {
    }

}
