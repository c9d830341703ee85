/*
 * Wraps a group's JSON properties object and reads each setting from it on every call, falling
 * back to a default when a key is missing or cannot be converted. Only the print subscription ids
 * are derived once, in fromJSON. Every other getter reads the stored JSONObject, which is held by
 * reference, so later changes to it are seen by the getters.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.Settings;

import org.json.JSONObject;

public class PdfGroupProperties {
    public static final String PUSH = "push";
    public static final String SSO = "sso";
    public static final String PAGE_BY_PAGE_DOWNLOAD = "pageByPageDownload";
    public static final String SEND_PAGE_VIA_EMAIL = "sendPageViaEmail";
    public static final String PDF_LANDSCAPE_50_ZOOM = "pdfLandscape50zoom";
    public static final String PDF_PORTRAIT_50_ZOOM = "pdfPortrait50zoom";
    public static final String ALLOW_DOWNLOAD_SOAE = "allowDownloadSOAE";
    public static final String PROMOS = "promos";
    public static final String ADS = "ads";
    public static final String UNIQUE_KEY = "uniqueKey";
    public static final String PUBLISHER = "publisher";
    public static final String PRINTABO_COUNTRY = "printAboCountry";
    public static final String BUY_MAIN_ONLY = "buyMainOnly";
    public static final String PAGES_REVIEW = "pagesreview";
    public static final String TAGS = "tags";
    public static final String INFO_TEXT = "infoText";
    public static final String DOWNLOADABLE_COUNT = "downloadablecount";
    public static final String MY_PDFS_COUNT = "mypdfscount";
    public static final String PDFS_COUNT = "pdfscount";
    public static final String ALLOW_TO_DOWNLOAD_OLD_ISSUES_FOR_FREE = "allowToDownloadOldIssuesForFree";
    public static final String PROBE_ABO_DAYS = "probeaboDays";
    public static final String EXTERNAL_ID = "externalId";
    /**
     * This is passed to String.split, which treats it as a regular expression. A semicolon has no
     * special meaning there, so it splits on the literal character.
     */
    public static final String MULTIPLE_PRINT_ABO_IDS_DELIMETER = ";";

    private JSONObject mObject;
    /**
     * Never null after fromJSON; empty when no id is found.
     */
    private String[] mPrintAboIds;

    public static PdfGroupProperties fromJSON(JSONObject json) {
        PdfGroupProperties p = new PdfGroupProperties();
        p.mObject = json;
        try {
            // printAboMultipleId wins whenever the key exists, even if its value is empty.
            // printAboId is read only when it is absent.
            if (json.has("printAboMultipleId")) {
                String printAboIds = json.getString("printAboMultipleId");
                if (!printAboIds.isEmpty()) {
                    // Example: "12;34" gives ["12", "34"]. split drops trailing empty strings, so
                    // "12;" gives ["12"], while ";12" gives ["", "12"].
                    p.mPrintAboIds = printAboIds.split(MULTIPLE_PRINT_ABO_IDS_DELIMETER);
                } else {
                    p.mPrintAboIds = new String[0];
                }
            } else {
                String printAboId = json.getString("printAboId");
                if (!printAboId.isEmpty()) {
                    p.mPrintAboIds = new String[]{printAboId};
                } else {
                    p.mPrintAboIds = new String[0];
                }
            }
        } catch (Exception e) {
            p.mPrintAboIds = new String[0];
        }
        return p;
    }

    public String asJson() {
        return mObject.toString();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return mObject.optBoolean(key, defaultValue);
    }

    public double getDouble(String key, double defaultValue) {
        return mObject.optDouble(key, defaultValue);
    }

    public String getString(String key, String defaultValue) {
        return mObject.optString(key, defaultValue);
    }

    public int getDownloadableCount() {
        return mObject.optInt(DOWNLOADABLE_COUNT, 0);
    }

    /**
     * This overload is selected by an int default and reads the value as an int through optInt.
     */
    public int getBoolean(String key, int defaultValue) {
        return mObject.optInt(key, defaultValue);
    }

    public long getBoolean(String key, long defaultValue) {
        return mObject.optLong(key, defaultValue);
    }

    public int getMyPdfsCount() {
        return mObject.optInt(MY_PDFS_COUNT, 0);
    }

    public int getPdfsCount() {
        return mObject.optInt(PDFS_COUNT, 0);
    }

    public String getExternalAboId() {
        // Returns null rather than an empty string when the key is missing.
        return mObject.optString(EXTERNAL_ID, null);
    }

    public int getPagesReview() {
        return mObject.optInt(PAGES_REVIEW, 0);
    }

    public String getInfoText() {
        // Without a default, optString returns an empty string for a missing key.
        return mObject.optString(INFO_TEXT);
    }

    public String getInfoText(String defaultval) {
        return mObject.optString(INFO_TEXT, defaultval);
    }

    public String getTags() {
        return mObject.optString(TAGS);
    }

    public boolean getFlagPush() {
        return mObject.optBoolean(PUSH, false);
    }

    public boolean getFlagSSO() {
        return mObject.optBoolean(SSO, false);
    }

    public boolean getFlagPageByPageDownload() {
        return mObject.optBoolean(PAGE_BY_PAGE_DOWNLOAD, false);
    }

    public boolean getFlagSendPageViaEmail() {
        return mObject.optBoolean(SEND_PAGE_VIA_EMAIL, false);
    }

    public boolean getFlagPdfLandscape50Zoom() {
        return mObject.optBoolean(PDF_LANDSCAPE_50_ZOOM, false);
    }

    public boolean getFlagPdfPortrait50Zoom() {
        // Unlike the other flags, this one defaults to true when the key is absent.
        return mObject.optBoolean(PDF_PORTRAIT_50_ZOOM, true);
    }

    public boolean getFlagAllowDownloadSoae() {
        return mObject.optBoolean(ALLOW_DOWNLOAD_SOAE, false);
    }

    public boolean getFlagPromos() {
        return mObject.optBoolean(PROMOS, false);
    }

    public boolean getFlagAds() {
        return mObject.optBoolean(ADS, false);
    }

    public boolean getFlagBuyMainOnly() {
        return mObject.optBoolean(BUY_MAIN_ONLY, false);
    }

    public boolean getFlagAllowToDownloadOldIssuesForFree() {
        return mObject.optBoolean(ALLOW_TO_DOWNLOAD_OLD_ISSUES_FOR_FREE, false);
    }

    public String getUniqueKey() {
        // Returns an empty string when the key is absent.
        return mObject.optString(UNIQUE_KEY, "");
    }

    public String getPublisher() {
        return mObject.optString(PUBLISHER, "");
    }

    public String[] getPrintAboIds() {
        return mPrintAboIds;
    }

    public String getPrintAboCountry() {
        // A missing key and an empty value both fall back to the app's Settings country code. For
        // example, {"printAboCountry": ""} returns Settings.get().getCountryCode(), while "at" is
        // returned as is.
        String country = mObject.optString(PRINTABO_COUNTRY, Settings.get().getCountryCode());
        return country.length() == 0 ? Settings.get().getCountryCode() : country;
    }

    public int getProbeAboDays() {
        return mObject.optInt(PROBE_ABO_DAYS, 0);
    }
}
