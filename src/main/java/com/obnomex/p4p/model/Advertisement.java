/*
 * Holds one advertisement slot parsed from JSON: an image, a link URL and text, a subline, and the
 * position and group ids used to look it up. The fields are set only by fromJSON and read through
 * getters.
 */
package com.obnomex.p4p.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Advertisement {
    protected String mImage;
    protected int mIssuePositionId;
    protected String mLinkText;
    protected String mModified;
    protected int mPdfGroupId;
    protected int mPositionId;
    protected String mSubline;
    protected String mUrl;

    /**
     * Only positionId is required; a missing value throws JSONException. Other ints default to -1
     * and strings to null. The pdfPlace key feeds getPdfGroupId.
     */
    public static Advertisement fromJSON(JSONObject json) throws JSONException {
        Advertisement adv = new Advertisement();
        adv.mPositionId = json.getInt("positionId");
        adv.mIssuePositionId = json.optInt("issuePositionId", -1);
        adv.mImage = json.optString("image", null);
        adv.mModified = json.optString("modified", null);
        adv.mLinkText = json.optString("linkText", null);
        adv.mPdfGroupId = json.optInt("pdfPlace", -1);
        adv.mUrl = json.optString("url", null);
        adv.mSubline = json.optString("subline", null);
        return adv;
    }

    public String getImage() {
        return mImage;
    }

    public int getIssuePositionId() {
        return mIssuePositionId;
    }

    public String getLinkText() {
        return mLinkText;
    }

    public String getLinkUrl() {
        return mUrl;
    }

    public String getModified() {
        return mModified;
    }

    public int getPdfGroupId() {
        return mPdfGroupId;
    }

    public int getPositionId() {
        return mPositionId;
    }

    public String getSubline(){
        return mSubline;
    }
}
