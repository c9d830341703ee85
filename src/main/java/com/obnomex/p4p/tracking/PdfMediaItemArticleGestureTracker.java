/*
 * Turns gestures on article items of a PDF page into "<gesture>_article" events for
 * P4PLifeTracker. trackGesture accepts only article items, then fills the event from the lookup
 * methods here, most of which try several sources in a fixed order and take the first non-empty
 * one. The document id prefers the issue id of the reader activity, which is held weakly and may
 * be gone. Local status and issue type are fixed at 0.
 */
package com.obnomex.p4p.tracking;

import androidx.annotation.Nullable;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.TextUtils;

public class PdfMediaItemArticleGestureTracker extends PdfMediaGestureTracker {

    public PdfMediaItemArticleGestureTracker(PdfReaderActivity pdfReaderActivity) {
        super(pdfReaderActivity);
    }


    /**
     * Returns the document id for the given {@link PdfMedia.PdfMediaItem}: the issue id of the reader activity,
     * else the document id of the article.
     * Returns -1 if not available.
     * @return Document ID or -1 if not available
     */
    @Override
    public int getArticleDocId(PdfMedia.PdfMediaItem pdfMedia) {
        // A live activity with a positive issue id wins; for example, an issue id of 0 and an
        // article document id of 42 yields 42, and when neither is positive the result is -1.
        if((mActivity.get()) != null && mActivity.get().getPdfIssueId() > 0) {
            return mActivity.get().getPdfIssueId();
        }

        if(pdfMedia instanceof PdfMedia.PdfArticleJson) {
            int docId = ((PdfMedia.PdfArticleJson) pdfMedia).getDocumentId();
            if(docId > 0) {
                return docId;
            }
        }


        return -1;
    }

    /**
     * Returns the {@link PdfMedia.PdfArticleJson} ID.
     * Returns null if not available.
     * @return Article ID or null if not available
     */
    @Nullable
    @Override
    public String getArticleId(PdfMedia.PdfArticleJson pdfArticleJson) {

        // An empty string id falls through to the "articleId" content value, which may itself be
        // null or empty.
        String articleStringId = pdfArticleJson.getArticleStringId();
        if(articleStringId != null && articleStringId.length() > 0) {
            return articleStringId;
        }

        return pdfArticleJson.getContent("articleId");
    }

    /**
     * Returns the {@link PdfMedia.PdfArticleJson} ressort.
     * Returns null if not available.
     * @return Article ressort or null if not available
     */
    @Nullable
    @Override
    public String getArticleRessort(PdfMedia.PdfArticleJson pdfArticleJson) {

        // Eight sources are tried in this order and the first non-empty one is returned; only the
        // final "category" value can come back null or empty.
        String ressort = pdfArticleJson.getContent("resortTracking");
        if(ressort !=null && ressort.length() > 0) {
            return ressort;
        }

        ressort = pdfArticleJson.getResort();
        if(ressort != null && ressort.length() > 0) {
            return ressort;
        }

        ressort = pdfArticleJson.getContent("resort");
        if(ressort != null && ressort.length() > 0) {
            return ressort;
        }

        ressort = pdfArticleJson.getContent("subheadline");
        if(ressort != null && ressort.length() > 0) {
            return ressort;
        }

        ressort = pdfArticleJson.getContent("ressort");
        if(ressort != null && ressort.length() > 0) {
            return ressort;
        }

        ressort = pdfArticleJson.getRessort();
        if(ressort != null && ressort.length() > 0) {
            return ressort;
        }

        ressort = pdfArticleJson.getMainRessort();
        if(ressort != null && ressort.length() > 0) {
            return ressort;
        }

        return pdfArticleJson.getContent("category");
    }

    /**
     * Returns the {@link PdfMedia.PdfArticleJson} title.
     * Returns null if not available.
     * @return Article title or null if not available
     */
    @Nullable
    @Override
    public String getArticleTitle(PdfMedia.PdfArticleJson pdfArticleJson) {
        // Title sources in order: the "title" content, then getTitle, then getFullTitle, which is
        // returned as is and may be null.
        String articleTitle = pdfArticleJson.getContent("title");
        if(articleTitle != null && articleTitle.length() > 0) {
            return articleTitle;
        }

        articleTitle = pdfArticleJson.getTitle();
        if(articleTitle != null && articleTitle.length() > 0) {
            return articleTitle;
        }

        return pdfArticleJson.getFullTitle();
    }

    @Override
    public int isLocal(PdfMedia.PdfArticleJson pdfArticleJson) {
        return 0; // always online
    }

    @Override
    public int issueType(PdfMedia.PdfMediaItem pdfMediaItem) {
        return 0;
    }

    @Override
    public boolean trackGesture(PdfMedia.PdfMediaItem mediaItem, String gestureName) {
        // Non-article items are skipped and report false, so the caller can tell no event was
        // sent.
        if(!(mediaItem instanceof PdfMedia.PdfArticleJson)) {
            return false;
        }

        PdfMedia.PdfArticleJson article = (PdfMedia.PdfArticleJson)mediaItem;

        String articleTrackingId = getArticleId(article);
        // Only a null id stops tracking; an empty id is still sent.
        if(articleTrackingId == null) {
            return false;
        }

        int documentId = getArticleDocId(article);

        String articleRessort = getArticleRessort(article);
        String articleTitle = getArticleTitle(article);

        // A missing ressort is sent as an empty string; any other is upper-cased, as in the rich
        // media event.
        if(articleRessort == null) {
            articleRessort = "";
        }

        articleRessort = articleRessort.toUpperCase();
        // HTML tags are stripped from the title before sending; a null title stays null.
        if(articleTitle != null) {
            articleTitle = TextUtils.removeHtmlTags(articleTitle);
        }

        // For a gestureName of "swipe" the event is "swipe_article"; the timestamp is in Unix
        // seconds, followed by a fixed 0, the issue type and the local flag.
        P4PLifeTracker.get().trackEvent(gestureName + "_article",
                articleTrackingId,
                documentId,
                articleRessort,
                articleTitle,
                (System.currentTimeMillis() / 1000),
                0,
                issueType(article),
                isLocal(article)
        );

        return true;
    }
}
