/*
 * Holds one bookmark of a page, a cut region or a search article. The three constructors fill
 * different subsets of fields, and each sets mId to the absolute value of hashCode. That hash
 * covers page number, issue id, group id, creation time, article id and type, so the id is fixed
 * at construction and does not change with setArticle or setSrcObject. equals compares the same
 * fields, so bookmarks that differ only in issue object, image or article are equal.
 */
package com.obnomex.p4p.tmgs;

import androidx.annotation.Nullable;

import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.HashEq;

public class TMGSBookmark {
    public enum TYPE {
        PAGE,       //pdf page bookmark
        CUT,        //cutted ROI bookmark
        ARTICLE     //search result bookmark
    }

    protected TMGSArticle mTmgsArticle; //may be null
    protected Object mSrcObject;

    protected TYPE mType;
    protected int mId;
    
    /**
     * A value of -1 means the id was not supplied.
     */
    protected int mGroupId = -1; //not all bookmark types have their mPdf page and/or document instances initialized - for this the group id is also available
    protected int mIssueId = -1;
    protected PdfDocument mIssue; //if this has been set then it takes precedence over mIssueId when asking for the issue id
    
    protected String mArticleId;
    protected int mPageNo;
    
    protected long mCreatedAt;
    protected String mImageUri;
    protected String mImageVersion;

    /**
     * issue must not be null; its id, group id and cover version are copied from it.
     */
    public TMGSBookmark(TYPE typ, PdfDocument issue, int pageNo, long createdAtSecsPDT, String imageUri) {
        mIssue = issue;
        mIssueId = issue.getId();
        mGroupId = issue.getGroupId();
        mPageNo = pageNo;
        mType = typ;
        mCreatedAt = createdAtSecsPDT;
        mImageUri = imageUri;
        mImageVersion = issue.getCoverVersion();
        mId = Math.abs(hashCode());
    }

    public TMGSBookmark(TYPE typ, int issueId, String artId, int groupId, long createdAtSecsPDT) {
        mIssueId = issueId;
        mArticleId = artId;
        mGroupId = groupId;
        mType = typ;
        mCreatedAt = createdAtSecsPDT;
        mId = Math.abs(hashCode());
    }

    /** used for the article bookmarks that result from a search query*/
    public TMGSBookmark(TMGSArticle art) {
        mTmgsArticle = art;
        mArticleId = art.getArticleId();
        mIssueId = art.getIssueId();
        mGroupId = art.getGroupId();
        mType = TYPE.ARTICLE;
        // The creation time is stored in whole seconds, so 1500 ms becomes 1.
        mCreatedAt = TMGSManager.get().getTimestampMillis()/1000L;
        mId = Math.abs(hashCode());
    }
    
    @Nullable public String getExternalImageUrl() {
        if(mIssue==null) return null;
        // Only the page constructor sets mIssue, so the other bookmarks return null here.
        return mIssue.getPageThumbUrl(getPageNo());
    }
    public int getPageNo() { return mPageNo; }
    public TYPE getType() { return mType; }
    
    public int getId() { return mId; }

    public int getIssueId() {
        // An attached article takes precedence, then the issue object, then the stored id.
        if(mTmgsArticle!=null) return mTmgsArticle.getIssueId();
        return mIssue!=null?mIssue.getId():mIssueId;
    }
    
    public String getArticleId() { return mArticleId; }
    public TMGSArticle getArticle() { return mTmgsArticle; }
    public int getGroupId() { return mGroupId; }

    public long getCreatedAt() { return mCreatedAt; } //time in secs
    public String getImageUri() { return mImageUri; }
    public String getImageVersion() { return mImageVersion; }
    public void setArticle(TMGSArticle tmgsArticle) { mTmgsArticle = tmgsArticle; }

    public PdfDocument getIssue() { return mIssue;  }

    @Override
    public int hashCode() {
        long res[] = {mPageNo, mIssueId, mGroupId, mCreatedAt, mArticleId!=null?mArticleId.hashCode():0,mType.ordinal(),};
        return HashEq.hashLongs(res);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TMGSBookmark that = (TMGSBookmark) o;
        return mPageNo == that.mPageNo &&
                mIssueId == that.mIssueId &&
                mGroupId == that.mGroupId &&
                mCreatedAt == that.mCreatedAt &&
                HashEq.equals(mArticleId, that.mArticleId) &&
                mType == that.mType;
    }

    public Object getSrcObject() { return mSrcObject; }
    public void setSrcObject(Object srcObject) { mSrcObject = srcObject; }
}
