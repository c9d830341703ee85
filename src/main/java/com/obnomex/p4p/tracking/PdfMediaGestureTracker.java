package com.obnomex.p4p.tracking;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.pdf.PdfReaderActivity;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONObject;

/**
 * Base class for the implementation of abstract classes to track
 * gestures/actions on kiosk specific media items.
 */
public abstract class PdfMediaGestureTracker {

    /**
     * Held weakly so the tracker does not keep a finished reader activity alive. Once the activity
     * is gone, the ressort lookup is skipped and an empty ressort is sent.
     */
    protected WeakReference<PdfReaderActivity> mActivity;

    /**
     * Constructor
     * @param pdfReaderActivity The reader activity, held weakly.
     */
    public PdfMediaGestureTracker(@NonNull PdfReaderActivity pdfReaderActivity) {
        mActivity = new WeakReference<PdfReaderActivity>(pdfReaderActivity);
    }

    /**
     * Returns the document id for the given {@link PdfMedia.PdfMediaItem}. This value can be retrieved or needs to be determined
     * by the implementing subclass to identify the issue/document the given item belongs to.
     * Usually the document PDF ID.
     * @return Document ID
     */
    public abstract int getArticleDocId(PdfMedia.PdfMediaItem pdfMedia);

    /**
     * Returns the {@link PdfMedia.PdfArticleJson} ID.
     * Returns null if not available.
     * @return Article ID or null if not available
     */
    @Nullable
    public abstract String getArticleId(PdfMedia.PdfArticleJson pdfArticleJson);


    /**
     * Returns the {@link PdfMedia.PdfArticleJson} ressort.
     * Returns null if not available.
     * @return Article ressort or null if not available
     */
    @Nullable
    public abstract String getArticleRessort(PdfMedia.PdfArticleJson pdfArticleJson);


    /**
     * Returns the {@link PdfMedia.PdfArticleJson} title.
     * Returns null if not available.
     * @return Article title or null if not available
     */
    @Nullable
    public abstract String getArticleTitle(PdfMedia.PdfArticleJson pdfArticleJson);

    /**
     * Indicates if the PdfMedia.PdfArticleJson is available online or local.
     * 0 for online, 1 for local.
     */
    public abstract int isLocal(PdfMedia.PdfArticleJson pdfArticleJson);

    /**
     * Indicates the issue status.
     */
    public abstract int issueType(PdfMedia.PdfMediaItem pdfMediaItem);

    /**
     * Tracks the given gesture on the given media item.
     *
     * @param gestureName
     * @return true if an event was tracked
     */
    public abstract boolean trackGesture(PdfMedia.PdfMediaItem mediaItem, String gestureName);

    /**
     * Sends a "rich_media" event only for viewables and videos that have a type and a non-empty
     * media URL; otherwise returns false without tracking. The online flag is inverted to the
     * isLocal convention: 0 online, 1 local.
     */
    public boolean trackRichMedia(PdfMedia.PdfMediaItem pdfMediaItem, boolean online) {
        if(pdfMediaItem == null) {
            return false;
        }

        if(!(pdfMediaItem instanceof PdfMedia.PdfViewable || pdfMediaItem instanceof PdfMedia.PdfVideo)) {
            return false;
        }

        String mediaType = pdfMediaItem.getType();
        if(mediaType == null) {
            return false;
        }

        String mediaId = pdfMediaItem.getMediaUrl();
        if(mediaId == null || mediaId.length() == 0) {
            return false;
        }

        int pdfPageId = pdfMediaItem.getPageNo();

        // Stays -1 when the item has no JSON or no "rmId" key.
        int rmId = -1;
        JSONObject itemJsonObj = pdfMediaItem.getItemJsonObject();
        if(itemJsonObj != null) {
            rmId = pdfMediaItem.getItemJsonObject().optInt("rmId", -1);
        }

        // the document id is determined by the subclass
        int pdfId = getArticleDocId(pdfMediaItem);

        String ressort = null;

        // take the ressort of the first article on the same page that has one
        if(mActivity.get() != null) {
            List<PdfMedia.PdfMediaItem> pdfMediaItems = mActivity.get().getPdfMediaForPage(pdfMediaItem.getRawPageIdx());
            if(pdfMediaItems != null) {
                // If no article has a non-empty ressort, the value left is the last article's,
                // which may be empty or null.
                for(PdfMedia.PdfMediaItem pageItem : pdfMediaItems) {
                    if(pageItem instanceof PdfMedia.PdfArticleJson) {
                        ressort = getArticleRessort((PdfMedia.PdfArticleJson) pageItem);
                        if(ressort != null && ressort.length() > 0) {
                            break;
                        }
                    }
                }
            }
        }

        if(ressort == null) {
            ressort = "";
        }

        // Uppercased, as in the article events.
        ressort = ressort.toUpperCase();


        P4PLifeTracker.get().trackEvent("rich_media",
                mediaType,
                pdfId,
                ressort,
                pdfPageId,
                (System.currentTimeMillis() / 1000),
                online ? 0 : 1,
                issueType(pdfMediaItem),
                mediaId,
                rmId
        );

        return true;
    }

}
