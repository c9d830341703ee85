/*
 * Supplies tracking data for a list of PDF media items, looked up by position: a document id, a
 * string article id, a section name and a title. Each getter first resolves the position through
 * getTrackedArticle, which yields null when the list is null or the item there is not a
 * PdfArticleJson. On null, the getters fall back to "" or, for the document id, to the PDF id. The
 * section and title getters try a fixed chain of sources and return the first one present.
 */
package com.obnomex.p4p.tracking;

import androidx.annotation.Nullable;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.util.TextUtils;

import java.util.List;

public class PdfMediaItemArticleTimeTracker extends ArticleTimeTracker {

    protected List<PdfMedia.PdfMediaItem> mArticles;
    /**
     * The value -1 means there is no PDF-wide id, so getArticleDocId reads the id from each
     * article instead.
     */
    protected int mPdfId;


    public PdfMediaItemArticleTimeTracker(List<PdfMedia.PdfMediaItem> articles ,  int pdfId){
        mArticles = articles;
        mPdfId = pdfId;
    }

    @Nullable
    private PdfMedia.PdfArticleJson getTrackedArticle(int articlePosition){
        if(mArticles != null) {

            // articlePosition must be a valid index into mArticles, since List.get does not return
            // null for an out-of-range index.
            PdfMedia.PdfMediaItem mediaItem = mArticles.get(articlePosition);
            if(mediaItem instanceof PdfMedia.PdfArticleJson){
                return (PdfMedia.PdfArticleJson) mediaItem;
            }
        }

        return null;
    }

    @Override
    public int getArticleDocId(int articlePosition) {
        PdfMedia.PdfArticleJson trackedArticle = getTrackedArticle(articlePosition);
        // Any id other than -1 wins for every position, so mPdfId 42 gives 42 even when the
        // article has its own id. With -1, getDocumentId is tried first, then the "document_id"
        // key of the raw JSON. The result stays -1 if both are missing or the article is null.
        int articleDocId = mPdfId;
        if(mPdfId== -1 && trackedArticle != null) {
            articleDocId = trackedArticle.getDocumentId();
            if (articleDocId == -1) {
                articleDocId = trackedArticle.getItemJsonObject().optInt("document_id", -1);
            }
        }
        return articleDocId;
    }

    @Override
    public String getArticleId(int articlePosition) {
        PdfMedia.PdfArticleJson trackedArticle = getTrackedArticle(articlePosition);
        if(trackedArticle!=null) {
            return trackedArticle.getArticleStringId();
        }
        return "";
    }

    @Override
    public String getArticleRessort(int articlePosition) {
        PdfMedia.PdfArticleJson trackedArticle = getTrackedArticle(articlePosition);
        if(trackedArticle!=null) {
            // The first non-null source is returned. Content keys are checked only for null, so an
            // empty content value still wins. The resort, ressort and main-ressort getters must
            // also be non-empty to be used.
            if(trackedArticle.getContent("resortTracking") !=  null){ return trackedArticle.getContent("resortTracking");}
            if(trackedArticle.getResort()!=null && !trackedArticle.getResort().isEmpty()){ return trackedArticle.getResort(); }
            if(trackedArticle.getContent("resort") != null){ return trackedArticle.getContent("resort"); }
            if(trackedArticle.getContent("subheadline") != null){ return trackedArticle.getContent("subheadline"); }
            if(trackedArticle.getContent("ressort") != null){ return trackedArticle.getContent("ressort"); }
            if(trackedArticle.getRessort()!=null && !trackedArticle.getRessort().isEmpty()){ return trackedArticle.getRessort(); }
            if(trackedArticle.getMainRessort()!=null && !trackedArticle.getMainRessort().isEmpty()){ return trackedArticle.getMainRessort();}
            if (trackedArticle.getContent("category") != null) { return trackedArticle.getContent("category"); }
        }
        return "";
    }

    @Override
    public String getArticleTitle(int articlePosition) {
        PdfMedia.PdfArticleJson trackedArticle = getTrackedArticle(articlePosition);
        if(trackedArticle!=null) {
            // HTML tags are stripped from whichever source is used: the "title" content first,
            // then a non-empty getTitle, then a non-empty getFullTitle.
            if(trackedArticle.getContent("title") != null){ return  TextUtils.removeHtmlTags(trackedArticle.getContent("title")); }
            if(trackedArticle.getTitle()!=null && !trackedArticle.getTitle().isEmpty()){ return TextUtils.removeHtmlTags(trackedArticle.getTitle());}
            if(trackedArticle.getFullTitle()!=null && !trackedArticle.getFullTitle().isEmpty()){ return TextUtils.removeHtmlTags(trackedArticle.getFullTitle());}
        }
        return "";
    }
}
