/*
 * Reports login, logout, purchase, issue-open and issue-download events to P4PLifeTracker and
 * keeps the preferences that flag anonymized tracking and auto login. The constructor subscribes
 * to the EV bus for zip-download ready and error events, which arrive in uiEvent.
 * setDownloadProperties should run before a download so those handlers can tell whether it was
 * automatic and when it started. Purchases get their type from determinePurchaseType when none is
 * given, and extra receipt data travels as a PurchaseJson serialized to text.
 */
package com.obnomex.p4p.tracking;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.util.SparseArray;

import androidx.annotation.Nullable;

import com.obnomex.analytics.P4PLifeTracker;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.download.zip.ZipDir;

import java.io.File;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class P4PTracking implements EvReceiver {

    public static final String TRACKING_LOGIN_EVENT = "login";
    public static final String TRACKING_LOGOUT_EVENT = "logout";
    public static final String TRACKING_PURCHASE_EVENT = "purchase";
    public static final String TRACKING_ISSUE_OPEN_EVENT = "open_issue";
    public static final String TRACKING_ISSUE_DOWNLOAD_COMPLETE = "download";
    public static final String TRACKING_ISSUE_DOWNLOAD_FAILED = "download_fail";

    public static final String CP_SSOID = "sso_id";
    public static final String CP_ANONYMOUS = "anonymous";
    public static final String CP_APPID = "app_id";
    public static final String CP_APP_TYPE = "app_type";
    public static final String CP_APP_TYPE_P4P = "p4p";
    public static final String CP_BUILD_TYPE = "app_build_type";
    public static final String CP_SELECTED_REGION = "selected_region";
    public static final String CP_PUSH_ENABLED = "push_enabled";

    /**
     * Keys in the app preferences, read and written by the auto-login and anonymization accessors
     * below.
     */
    public static final String PREF_TRACKING_ANONYMIZED = "p4pTrackingAnonymized";
    public static final String PREF_TRACKING_AUTOLOGIN = "p4pTrackingAutologin";

    protected App mApp;

    protected SharedPreferences mAppPrefs;

    /**
     * Fallback for isTrackingAnonymized while that preference has never been written.
     */
    protected final boolean mTrackingIsAnonymizedByDefault;

    /**
     * Ids of documents whose download was started automatically; filled by setDownloadProperties,
     * checked when a download ends, and cleared then unless the download was PPD.
     */
    protected HashSet<Integer> mAutoDownloadInitiatedPdfIds = new HashSet<>();

    /**
     * Download start time per document id; an id with no entry falls back to App's current Unix
     * timestamp when the download events read it.
     */
    protected SparseArray<Long> mDownloadStartTimesTimestamps = new SparseArray<>();

    public P4PTracking(App mainApp, boolean trackingIsAnonymizedByDefault) {
        super();
        mApp = mainApp;
        mTrackingIsAnonymizedByDefault = trackingIsAnonymizedByDefault;
        mAppPrefs = App.getPreferences();

        // Both registrations route to uiEvent, which matches the action string against these
        // names.
        EV.register("evZipDirReady", this);
        EV.register("evZipDirDlError", this);


    }

    @Nullable
    public static PURCHASE_TYPE determinePurchaseType(String productId, long validUntilMillis, long purchaseTimeMillis) {
        // Validity span in milliseconds; it only decides the type once no product-id prefix has
        // matched.
        long diff = validUntilMillis - purchaseTimeMillis;
        // 36 hours is 129,600,000 ms, which still fits in int before being widened to long.
        long maxDiff = 1000 * 60 * 60 * 36; // 36 hours
        // Prefixes win over the time span: "Coupon-1" returns COUPON even when validity runs for a
        // year. Matching is case-sensitive.
        if(productId.startsWith("freeIssue.")) {
            return PURCHASE_TYPE.FREEISSUE;
        }
        if(productId.startsWith("probeAbo.")) {
            return PURCHASE_TYPE.PROBEABO;
        }
        if(productId.startsWith("Coupon-")) {
            return PURCHASE_TYPE.COUPON;
        }
        if(productId.startsWith("PrintAbo.")) {
            return PURCHASE_TYPE.PRINTABO;
        }
        // Example: bought at 0 and valid until 86,400,000 (24 h) gives SINGLE; valid for 30 days
        // gives ABO. A span of zero or less, or exactly 36 hours, matches neither branch and
        // returns null.
        if(diff > 0 && diff < maxDiff) {
            return PURCHASE_TYPE.SINGLE;
        }
        if(diff > maxDiff) {
            return PURCHASE_TYPE.ABO;
        }
        return null;
    }

    /**
     * Maps each enum value to its own name as upper-case text; AUTORENEWAL and BUNDLE are never
     * produced by determinePurchaseType, so they only appear when a caller passes them.
     */
    public String purchaseTypeToString(PURCHASE_TYPE purchaseType) {
        switch(purchaseType) {
            case ABO:
                return "ABO";

            case SINGLE:
                return "SINGLE";

            case FREEISSUE:
                return "FREEISSUE";

            case PROBEABO:
                return "PROBEABO";

            case PRINTABO:
                return "PRINTABO";

            case BUNDLE:
                return "BUNDLE";

            case COUPON:
                return "COUPON";

            case AUTORENEWAL:
                return "AUTORENEWAL";

            default:
                return "";
        }
    }

    /**
     * Encodes the stored auto-login preference as "1" or "0", the text that closes most events in
     * this class; logout is sent without it.
     */
    protected String getAutoLoginParameter() {
        if(isAutoLogin()) {
            return "1";
        }
        else {
            return "0";
        }
    }

    /**
     * Should run when a download starts: the auto-download mark set here only counts in the ready
     * and error handlers while the app is not active, and the timestamp is reported as the
     * download start. Calling it again for the same id replaces the timestamp, and passing false
     * clears the mark.
     */
    public void setDownloadProperties(int pdfId, boolean isAutoDownload, long timeStamp) {
        if(isAutoDownload) {
            mAutoDownloadInitiatedPdfIds.add(pdfId);
        }
        else {
            mAutoDownloadInitiatedPdfIds.remove(pdfId);
        }

        mDownloadStartTimesTimestamps.put(pdfId, timeStamp);
    }

    public boolean isAutoLogin() {
        return mAppPrefs.getBoolean(PREF_TRACKING_AUTOLOGIN, false);
    }

    public boolean isTrackingAnonymized() {
        return mAppPrefs.getBoolean(PREF_TRACKING_ANONYMIZED, mTrackingIsAnonymizedByDefault);
    }

    /**
     * commit writes synchronously instead of in the background; the lint warning about that is
     * suppressed.
     */
    @SuppressLint("ApplySharedPref")
    public void setAutoLogin(boolean isAutoLogin) {
        mAppPrefs.edit().putBoolean(PREF_TRACKING_AUTOLOGIN, isAutoLogin).commit();
    }

    @SuppressLint("ApplySharedPref")
    public void setTrackingAnonymized(boolean isAnonymized) {
        mAppPrefs.edit().putBoolean(PREF_TRACKING_ANONYMIZED, isAnonymized).commit();
    }

    public void trackExternalAboLogin(boolean isSuccess, JSONArray appIdArray, Date validUntil, String email) {

        // The ids go out as the array's JSON text, not as a list.
        String appIds = appIdArray.toString();
        // A missing expiry is reported as 0; otherwise milliseconds are truncated to whole
        // seconds.
        long validUntilSeconds = validUntil == null ? 0 : validUntil.getTime() / 1000;
        if(email == null) { email = ""; }

        P4PLifeTracker.get().trackEvent(TRACKING_LOGIN_EVENT,
                isSuccess ? 1 : 0,
                appIds,
                validUntilSeconds,
                email,
                getAutoLoginParameter());

    }

    public void trackExternalAboLogout(boolean isSuccess) {

        // Unlike the other events, logout carries no auto-login parameter.
        P4PLifeTracker.get().trackEvent(TRACKING_LOGOUT_EVENT,
                isSuccess ? 1 : 0);
    }

    public void trackIssueOpened(int issueId, int issueType, int origin, String ppdOrEpubOrOther) {
        // Any failure, including a null type string, is swallowed, so opening an issue is never
        // interrupted by tracking.
        try {
            String per = "";
            // Only the exact, case-sensitive value "html" counts as EPUB; every other type reports
            // 0.
            boolean isEpub = ppdOrEpubOrOther.equals("html");
            P4PLifeTracker.get().trackEvent(TRACKING_ISSUE_OPEN_EVENT,
                    per,
                    issueId,
                    issueType,
                    origin,
                    isEpub ? 1 : 0,
                    getAutoLoginParameter());
        }
        catch(Throwable t) {
            // ignored
        }
    }

    public void trackPurchase(String purchaseId, PURCHASE_TYPE purchaseType, int amount,
                              int successFlag, Date validFrom, Date validUntil, PurchaseJson json) {
        try {
            // Without an explicit type, it is derived from the product id and the span from
            // validFrom to validUntil.
            if(purchaseType == null) {
                purchaseType = determinePurchaseType(purchaseId, validUntil.getTime(), validFrom.getTime());
            }
            long validFromSeconds = validFrom.getTime() / 1000;
            long validUntilSeconds = validUntil.getTime() / 1000;

            String purchaseDuration = purchaseTypeToString(purchaseType);

            String os = "android";
            // The event carries the type as text, a fixed "android" platform, validity in Unix
            // seconds and the receipt extras as one JSON string.
            P4PLifeTracker.get().trackEvent(TRACKING_PURCHASE_EVENT,
                    purchaseId,
                    amount,
                    purchaseDuration,
                    os,
                    successFlag,
                    validFromSeconds,
                    validUntilSeconds,
                    json.toString(),
                    getAutoLoginParameter());
        }
        catch(Throwable t) {
            // ignored
       }
    }

    /**
     * Receipt extras for a purchase event; all flags are stored as "1"/"0" strings, and each
     * with-method returns the same object so calls can be chained.
     */
    public static class PurchaseJson extends JSONObject {

        public static final String K_IS_RESTORED = "is_restored";
        public static final String K_IS_RENEWAL = "is_renewal";
        public static final String K_TRANSACTION_ID = "transaction_id";
        public static final String K_VENDOR_ID = "vendor_id";
        public static final String K_GP_TOKEN = "gp_token";
        public static final String K_AMOUNT = "amount";
        public static final String K_CURRENCY = "currency";
        public static final String K_IS_SANDBOX = "is_sandbox";
        public static final String K_ORIGINAL_STORE_PRODUCT = "original_store_product";

        /**
         * A fresh receipt is marked as neither restored nor renewed; is_sandbox stays absent until
         * withIsSandboxFlag is called.
         */
        public PurchaseJson(String transactionId) {
            try {
                put(K_TRANSACTION_ID, transactionId);
                put(K_IS_RESTORED, "0");
                put(K_IS_RENEWAL, "0");
            }
            catch(Throwable t) {
                // ignored
            }
        }

        /**
         * Flag indicating whether this receipt was restored (i.e. not a new purchase).
         */
        public PurchaseJson withIsRestoredFlag(boolean isRestored) {
            try {
                put(K_IS_RESTORED, isRestored ? "1" : "0");
            }
            catch(Throwable t) {

            }
            return this;
        }

        public PurchaseJson withIsRenewalFlag(boolean isRenewed) {
            try {
                put(K_IS_RENEWAL, isRenewed ? "1" : "0");
            }
            catch(Throwable t) {

            }
            return this;
        }

        public PurchaseJson withIsSandboxFlag(boolean isSandbox) {
            try {
                put(K_IS_SANDBOX, isSandbox ? "1" : "0");
            }
            catch (Throwable t) {
               // ignored
            }

            return this;
        }

        public PurchaseJson withPriceAmount(String amount) {
            // A null amount leaves the key untouched, so an earlier value or its absence remains;
            // the currency, token and original-product setters follow the same rule.
            if(amount == null) {
                return this;
            }

            try {
                put(K_AMOUNT, amount);
            }
            catch(Throwable t) {

            }
            return this;
        }

        public PurchaseJson withPriceCurrency(String currency) {
            if(currency == null) {
                return this;
            }

            try {
                put(K_CURRENCY, currency);
            }
            catch(Throwable t) {

            }
            return this;
        }

        public PurchaseJson withGpToken(String objToken) {
            if (objToken == null) {
                return this;
            }

            try {
                put(K_GP_TOKEN, objToken);
            } catch (Throwable t) {
                // ignored
            }

            return this;
        }

        public PurchaseJson withOriginalStoreProduct(String objProduct) {
            if (objProduct == null) {
                return this;
            }

            try {
                put(K_ORIGINAL_STORE_PRODUCT, objProduct);
            } catch (Throwable t) {
                // ignored
            }

            return this;
        }

    }

    /**
     * Purchase categories; purchaseTypeToString turns each into its upper-case name for the event.
     */
    public enum PURCHASE_TYPE {
        ABO,
        AUTORENEWAL,
        BUNDLE,
        COUPON,
        FREEISSUE,
        PRINTABO,
        PROBEABO,
        SINGLE
    }

    /**
     * Called by the EV bus for the two registered actions; it always returns true, and any
     * exception in either branch, such as a failed cast of data to ZipDir, is swallowed so no
     * event is sent.
     */
    @Override
    public boolean uiEvent(String action, Object data) {

        try {
            if(action.equalsIgnoreCase("evZipDirReady")) {

                ZipDir zipDir = (ZipDir) data;

                PdfDocument pdf = App.get().getState().getPdfPlaces().findDocumentById(zipDir.getPdfId());
                int docId = pdf.getId();
                int docGroupId = pdf.getGroupId();

                boolean isPpdDownload = false;

                // A PPD download is recognised from its final URL alone.
                if (PdfDocument.isPPDUrlFirstPageUrl(zipDir.getFinalDownloadUrl())) {
                    isPpdDownload = true;
                }

                // The download counts as online when its final URL equals the document's main zip
                // URL, or when the document's hosting flag holds, the download was secure and the
                // final URL carries no failure marker.
                String mainDownloadUrl = pdf.getPdfZipAkamiUrl();
                boolean isOAuthDownloadUrl = zipDir.getFinalDownloadUrl().equals(mainDownloadUrl);
                boolean isAkamaiUrl = pdf.isOnAkamai() && zipDir.isSecureDownload() && !zipDir.getFinalDownloadUrl().contains("&AKAMAIFAILED=1");
                isAkamaiUrl = isAkamaiUrl || isOAuthDownloadUrl;
                // An auto download is reported only if setDownloadProperties marked it and the app
                // is not active now.
                boolean isAutoDownload = mAutoDownloadInitiatedPdfIds.contains(pdf.getId()) && !GlobalAppMonitor.isAppActive();
                boolean isOnline = isAkamaiUrl ? true : false;
                boolean isPreview = zipDir.isPreviewZip();

                // PPD downloads keep their mark, so later events for the same document still
                // report an automatic download.
                if(!isPpdDownload) {
                    mAutoDownloadInitiatedPdfIds.remove(pdf.getId());
                }

                String[] productsForDocument = App.get().getProductsForTracking(pdf);
                JSONArray appIds = new JSONArray();
                for(int i = 0; i < productsForDocument.length; i++) {
                    appIds.put(productsForDocument[i]);
                }

                // Documents with no tracked products report the single id "free".
                if(appIds.length() == 0) {
                  appIds.put("free");
                }

                // The product ids go in as a JSONArray object, not as text as in the login event.
                P4PLifeTracker.get().trackEvent(TRACKING_ISSUE_DOWNLOAD_COMPLETE,
                        isAutoDownload ? 1 : 0,
                        docId,
                        docGroupId,
                        isOnline ? 1 : 0,
                        isPpdDownload ? 1 : 0,
                        appIds,
                        isPreview ? 1: 0,
                        mDownloadStartTimesTimestamps.get(zipDir.getPdfId(), App.get().getUnixTimestamp()),
                        getAutoLoginParameter());
            }
            else if(action.equals("evZipDirDlError")){
                ZipDir zipDir = (ZipDir) data;

                PdfDocument pdf = App.get().getState().getPdfPlaces().findDocumentById(zipDir.getPdfId());
                int docId = pdf.getId();
                int docGroupId = pdf.getGroupId();

                boolean isPpd = false;

                if (PdfDocument.isPPDUrlFirstPageUrl(zipDir.getFinalDownloadUrl())) {
                    isPpd = true;
                }

                boolean autoDownload = mAutoDownloadInitiatedPdfIds.contains(pdf.getId()) && !GlobalAppMonitor.isAppActive();


                if(!isPpd) {
                    mAutoDownloadInitiatedPdfIds.remove(pdf.getId());
                }

                int autoDl = autoDownload ? 1 : 0;
                String errorStatus = zipDir.getLastDownloadError();
                // The active network is reduced to "WIFI", "3G" for mobile, or "UNKNOWN" for
                // anything else.
                NetworkMonitor.NETWORK activeNetwork = NetworkMonitor.get().getActiveNetwork();
                String activeNetworkStr = "UNKNOWN";
                if(activeNetwork == NetworkMonitor.NETWORK.WIFI) {
                    activeNetworkStr = "WIFI";
                }
                else if(activeNetwork == NetworkMonitor.NETWORK.MOBILE) {
                    activeNetworkStr = "3G";
                }
                boolean isPreview = zipDir.isPreviewZip();

                // Unlike the ready event, the failure event carries the download error text and
                // the network in place of the online flag and product ids.
                P4PLifeTracker.get().trackEvent(TRACKING_ISSUE_DOWNLOAD_FAILED,
                        autoDl,
                        docId,
                        docGroupId,
                        isPpd ? 1 : 0,
                        errorStatus,
                        activeNetworkStr,
                        isPreview ? 1 : 0,
                        mDownloadStartTimesTimestamps.get(zipDir.getPdfId(), App.get().getUnixTimestamp()),
                        getAutoLoginParameter()
                );
            }
        }
        catch(Throwable t) {
            // ignored
        }
        return true;
    }



    /**
     * Reports a failed page-by-page download of the document whose id is the directory's name; a
     * non-numeric name throws inside the try, so nothing is sent. It reuses the download-failure
     * event name but sends the fail count and HTTP message, with no preview flag or start time,
     * and leaves the auto-download mark in place.
     */
    public void trackPageByPageDownloadFail(File directory, int failCount, String httpMessage) {
        try {
            int docId = Integer.parseInt(directory.getName());
            final PdfDocument pdf = App.get().getState().getPdfPlaces().findDocumentById(docId);
            boolean autoDownload = mAutoDownloadInitiatedPdfIds.contains(pdf.getId()) && !GlobalAppMonitor.isAppActive();
            int autoDl = autoDownload ? 1 : 0;
            NetworkMonitor.NETWORK activeNetwork = NetworkMonitor.get().getActiveNetwork();
            String activeNetworkStr = "UNKNOWN";
            if(activeNetwork == NetworkMonitor.NETWORK.WIFI) {
                activeNetworkStr = "WIFI";
            }
            else if(activeNetwork == NetworkMonitor.NETWORK.MOBILE) {
                activeNetworkStr = "3G";
            }

            P4PLifeTracker.get().trackEvent(TRACKING_ISSUE_DOWNLOAD_FAILED,
                    autoDl,
                    docId,
                    pdf.getGroupId(),
                    failCount,
                    httpMessage,
                    activeNetworkStr,
                    getAutoLoginParameter());
        }
        catch(Throwable t) {
            // ignored
        }
    }
}
