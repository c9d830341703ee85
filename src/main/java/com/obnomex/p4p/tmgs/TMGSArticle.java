package com.obnomex.p4p.tmgs;

import com.google.gson.stream.JsonReader;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One search result read from a JSON stream. Known keys fill fields. Keys allowed by
 * getValidKeysForTMGSContent are stored as strings in mContent. All other keys are skipped.
 */
public class TMGSArticle {
    private static final boolean DBG = false;

    public static final String K_GS_ID         = "id";              //key for the object id - the articles have the same ids across multiple groups
    public static final String K_ARTICLE_ID    = "article_id";      //the new article id
    public static final String K_ARTICLE_HERMES_ID = "hermesId";    //the deprecated hermes id
    public static final String K_ISSUE_ID      = "document_id";     //the issue where the article was published in
    public static final String K_GROUP_ID      = "pdf_place_id";    //the mPdf place id

    public static final String K_RELEASE_DATE   = "release_date";     //== the date item was published
    public static final String K_BOOKMARK_ID    = "bookmarkId";

    protected String mGsId;           //key for the object id - the articles have the same ids across multiple groups
    protected String mArticleId;      //the article id, falling back to the hermes id
    protected String mBookmarkId;

    protected int mIssueId;
    protected int mGroupId;

    protected Date mDate;
    protected String mReleaseDateStr; //the original release date in string format

    protected JSONObject mContent;

    public TMGSArticle(JsonReader r, DateFormat releaseDateParser) throws IOException {
        mContent = new JSONObject();
        String nm;
        r.beginObject();
        while (r.hasNext()){
            nm = r.nextName();
            if(nm.equals(TMGSArticle.K_GS_ID))                     { mGsId = r.nextString(); }
            else if(nm.equals(TMGSArticle.K_ISSUE_ID))             { mIssueId = r.nextInt(); }
            else if(nm.equals(TMGSArticle.K_GROUP_ID))             {  mGroupId = r.nextInt(); }
            else if(nm.equals(TMGSArticle.K_RELEASE_DATE))         {
                mReleaseDateStr = r.nextString();
                // An unparseable date leaves mDate null, but the raw string is kept.
                try{ mDate = releaseDateParser.parse(mReleaseDateStr);
                }catch (Throwable e){
                }
            }else if(nm.equals(TMGSArticle.K_ARTICLE_ID)){         //the new article id
                mArticleId = r.nextString();
            }else if(nm.equals(TMGSArticle.K_ARTICLE_HERMES_ID)){  //the old article id
                // The hermes id is only a fallback. An article_id read later always overwrites it,
                // so the new id wins whatever the key order.
                if(mArticleId==null){
                    mArticleId = r.nextString();
                }else  r.skipValue();
            }else if(nm.equals(TMGSArticle.K_BOOKMARK_ID)){
                mBookmarkId = r.nextString();
            }else if(isValidKey(nm)) {
                try{
                    // Values are read with nextString, so numbers are stored as their text.
                    mContent.put(nm, r.nextString());
                }catch (JSONException e){
                }
            }else {
                r.skipValue();
            }
        }
        r.endObject();
    }

    /**
     * Placeholder article whose ids come from the date, e.g. 1000 ms gives "dummyId-1000". Issue
     * and group ids stay 0.
     */
    public TMGSArticle(Date date) {
        mDate = date;
        mArticleId = mGsId = "dummyId-"+date.getTime();
        mContent = new JSONObject();
    }

    private boolean isValidKey(final String k){
        if(k ==null) return false;
        // Keys match case-insensitively. A null key list accepts nothing.
        final String[] keys = TMGSManager.get().getAppCallback().getValidKeysForTMGSContent();
        if(keys!=null) {
            for (String o:keys) {
                if(o.equalsIgnoreCase(k)) return true;
            }
        }
        return false;
    }

    public String getProperty(String k){
        return mContent.optString(k,null);
    }

    public String getArticleId() { return mArticleId; }
    public String getBookmarkId() { return mBookmarkId; }

    public String getGsId() { return mGsId; }
    public int getIssueId() { return mIssueId; }

    /** could be null if not yet loaded to the archive*/
    public PdfDocument getIssue() {
        try{
            // The current state is checked before the archive. Any exception on either path ends
            // in null.
            PdfDocument pd = App.get().getState().getPdfPlaces().findDocumentById(getIssueId()); //try the current state first
            if(pd!=null) return pd;
            pd = App.get().archive().getDocument(getIssueId());
            if(pd!=null) return pd;
        }catch (Throwable t){
        }
        return null;
    }
    public int getGroupId() { return mGroupId; }
    public Date getDate() { return mDate; }
    public String getReleaseDateStr() { return mReleaseDateStr; }

}
