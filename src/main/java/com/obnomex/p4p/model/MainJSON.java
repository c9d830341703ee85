/*
 * Turns one company configuration JSON object into an object holding URLs, update timestamps,
 * flags, free-form parameters and per-country URL sets, and exposes them through getters. The
 * public parse overloads either pick one element from a JSON array by company id or app id, or
 * take a single object. All of them hand off to the private parse(JSONObject, String), which
 * creates a fresh instance and assigns its fields one by one. Required keys are read with
 * getString, getInt or getJSONObject, so a missing one throws JSONException out of parse. Optional
 * keys fall back to defaults, and update strings that cannot be parsed become the epoch Date(0).
 * The JSON text that was parsed is kept and returned by getUnparsedData and toString.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;

import java.io.DataInput;
import java.io.DataOutput;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * No constructor is declared, so parse creates instances with the implicit one and writes the
 * private fields directly.
 */
public class MainJSON implements P4PCache.P4PCacheable {

    private static final String UTF_8 = "utf-8";

    public static final String DBG_TAG = "MainJSON";
    private static final int P4P_CACHE_VERSION = 1;

    /**
     * Only the FileHTML constructor uses this formatter. Its pattern is four-digit year, month,
     * day, then 24-hour time, the same pattern the static parse code builds locally.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Holds the parsed JSON text. The array overloads store jo.toString(), which is the element
     * re-serialized, while parse(String) stores the caller's string unchanged.
     */
    private String mCompanyJsonDataStr;
    private String mAdvertisementsJSON;
    private String mAdvertisementsJSONUpdate;
    /**
     * Each *UpdateDate field is parsed from the matching *Update string and becomes Date(0) when
     * that string is empty or does not match the pattern.
     */
    private Date mAdvertisementsJSONUpdateDate;
    private String mAppId;
    private String mCategoriesJSON;
    private String mCategoriesJSONUpdate;
    private Date mCategoriesJSONUpdateDate;
    private String mPdfCategoriesJSON;
    private String mPdfCategoriesJSONUpdate;
    private Date mPdfCategoriesJSONUpdateDate;
    private String mAvCategoriesJSONUpdate;
    private Date mAvCategoriesJSONUpdateDate;
    private int mCompanyId;
    private String mCompanyName;
    private String mCouponCheck;
    private String mCrashreportURL;
    private String mGetAppIdUrl;
    private String mMinVersion;
    private String mPaymentsBuy;
    private String mPaymentsList;
    private String mPaymentsProbeAbo;
    private String mPdfPlacesJSONUpdate;
    private Date mPdfPlacesJSONUpdateDate;
    private String mProductsJSON;
    private String mProductsJSONUpdate;
    private Date mProductsJSONUpdateDate;
    private String mBundlesJSON;
    private String mBundlesJSONUpdate;
    private Date mBundlesJSONUpdateDate;
    private String mPubPdfPlacesJSON;
    private String mPubPdfPlacesJSONZIP;
    private String mTestPdfPlacesJSON;
    private String mTestPdfPlacesJSONZIP;
    private String mPushServerUrl;
    private boolean mRatePopup;
    private String mRegisterDeviceUrl;
    private int mRenderTimeout;
    private int mTopTitleLimit;
    private String mUnregisterDeviceUrl;
    private String mUpdateText;
    /**
     * These four stay null, not "", when their keys are absent, because parse checks has() before
     * reading.
     */
    private String mImpressumUrl = null;
    private String mImpressumModified = null;
    private String mDataPrivacyUrl = null;
    private String mDataPrivacyModified = null;
    private JSONObject mFilesHtmlParams;
    private List<FileHTML> mFilesHtml;
    private String mSetResetFlagUrl;
    private String mResetAppIdUrl;
    private String mJTSVAboServerUrl;
    /**
     * Maps each key of the "parameters" object to its string value. parse always replaces it with
     * a map, which is empty when the key is absent, so the getParameter lookups do not hit a null
     * map after parsing.
     */
    private HashMap<String, String> mParameters = null;
    private String mMinAndroidAppVersion;
    private String mMinBlackBerryAppVersion;
    private String mMinKindleAppVersion;
    private String mAkamaiUrl;

    private P4PAppSettings mAppSettings;
    private String externalAboServerUrl = null;
    private String downloadsReportUrl = null;
    private String mAppSettingsJsonStr;
    private String mAppStoreLink;
    private String mAndroidStoreLink;
    private String mKindleStoreLink;
    private String mBlackBerryStoreLink;
    private String mAndroidPricesCsvUrl;
    private String mAndroidPricesCsvModified;
    private String mCalculatedAndroidCS1;
    private boolean mInAppMsg;
    private String mP4PLifeApiUrl;
    private HelloMessage mHelloMessage;
    private String mAvHtmlTemplateZipUrl;
    private String mAvHtmlTemplateModified;
    /**
     * Milliseconds since the epoch for avTemplateZipModified, or 0 when that value is absent or
     * cannot be parsed.
     */
    private long mAvHtmlTemplateModifiedTimestamp=0;
    private boolean mProbeAboOncePerApp=false;
    /**
     * Maps a language code to a feedback address, read from the platform-specific key or the
     * generic one.
     */
    private HashMap<String, String> mFeedbackEmail;
    private String mRichMediaIconsZipUrl;
    private String mRichmediaIconsZipModified;

    private boolean mCanBeSavedToCache = true;
    /**
     * Set only through setServerLastModified. getServerLastModified replaces a null with the
     * epoch.
     */
    private Date mServerLastModified;
    private String mPdfOpenStatisticsUrl;

    /**
     * One country's set of URLs. Because it is an inner class, parse can assign its private fields
     * directly through mjson.new.
     */
    public class CountryPdfPlaceJSON {
        private String mAdvertisementsJSON;
        private String mCategoriesJSON;
        private String mPdfCategoriesJSON;
        private String mAvCategoriesJSON;
        private String mPubPdfPlacesJSONZIP;
        private String mPubPdfPlacesJSON;
        private String mTestPdfPlacesJSONZIP;
        private String mTestPdfPlacesJSON;

        public String getUrlPubPdfPlacesJSON() {
            return mPubPdfPlacesJSON;
        }

        public String getUrlPubPdfPlacesJSONZIP() {
            return mPubPdfPlacesJSONZIP;
        }

        public String getUrlAdvertisementsJSON() {
            return mAdvertisementsJSON;
        }

        public String getUrlCategoriesJSON() {
            return mCategoriesJSON;
        }

        public String getUrlPdfCategoriesJSON() {
            return mPdfCategoriesJSON;
        }

        public String getUrlAvCategoriesJSON() {
            return mAvCategoriesJSON;
        }

        public String getUrlTestPdfPlacesJSON() {
            return mTestPdfPlacesJSON;
        }

        public String getUrlTestPdfPlacesJSONZIP() {
            return mTestPdfPlacesJSONZIP;
        }
    }

    /**
     * Maps a country code, taken from the keys of "countryPdfPlaceJSON", to its URL set. parse
     * creates it empty before filling it.
     */
    private HashMap<String, CountryPdfPlaceJSON> mCountryPdfPlaces;

    /**
     * One entry of the "filesHTML" object: the key becomes name, plus its url and its parsed
     * modified date. It needs an enclosing instance because it uses the outer sdf.
     */
    public class FileHTML {
        public final Date modified;
        public final String name;
        public final String url;

        public FileHTML(String name, JSONObject j) throws ParseException {
            this.name = name;
            // url is null when the entry has no "url" key.
            this.url = j.optString("url", null);
            // A missing or badly formed "modified" value makes the constructor throw. The try
            // block in parse catches that and stops the loop, so mFilesHtml keeps only the entries
            // added before the failing one.
            this.modified = sdf.parse(j.optString("modified", null));
        }
    }

    /**
     * data must be a JSON array, and every element visited must carry an integer companyId, or
     * getInt throws. Returns the first element whose id matches, or null when none does.
     */
    public static MainJSON parse(String data, int companyId) throws JSONException {
        JSONArray ja = new JSONArray(data);
        JSONObject jo = null;

        for (int i = 0; i < ja.length(); i++) {
            jo = ja.getJSONObject(i);
            int thiscompanyId = jo.getInt("companyId");
            if (thiscompanyId == companyId) //aktuelle Company
            {
                return MainJSON.parse(jo, jo.toString());
            }
        }
        return null;

    }

    /**
     * Elements without an "appId" key are skipped instead of throwing. The first element with a
     * matching appId wins, and null comes back when there is none.
     */
    public static MainJSON parse(String data, String appId) throws JSONException {
        JSONArray ja = new JSONArray(data);
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jo = ja.getJSONObject(i);
            if (jo.has("appId") && jo.getString("appId").equals(appId))
                return MainJSON.parse(jo, jo.toString());
        }
        return null;
    }

    /**
     * data must be a single JSON object. It is stored exactly as given, not re-serialized.
     */
    public static MainJSON parse(String data) throws JSONException {
        JSONObject jo = new JSONObject(data);
        return MainJSON.parse(jo, data);
    }

    /**
     * Reads the keys in a fixed order. The first missing required key throws and abandons the
     * half-filled instance, but calls already made to C.get stay in effect.
     */
    private static MainJSON parse(JSONObject jo, String unchangedData) throws JSONException {
        // This method is static, so it builds its own formatter instead of using the instance
        // field.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        MainJSON mjson = new MainJSON();
        mjson.mCompanyJsonDataStr = unchangedData;
        mjson.mCountryPdfPlaces = new HashMap<>();

        mjson.mAdvertisementsJSON = jo.getString("advertisementsJSON");
        mjson.mAdvertisementsJSONUpdate = jo.getString("advertisementsJSONUpdate");
        // Catching Throwable also turns an unexpected value into the epoch. For example, an update
        // string in any other format yields Date(0) rather than an exception.
        try {
            mjson.mAdvertisementsJSONUpdateDate = sdf.parse(mjson.mAdvertisementsJSONUpdate);
        } catch (Throwable t) {
            mjson.mAdvertisementsJSONUpdateDate = new Date(0);
        }
        mjson.mAppId = jo.getString("appId");
        // categoriesJSON and its update string are optional. optString gives "" when they are
        // absent, and "" fails to parse, so the date becomes Date(0).
        mjson.mCategoriesJSON = jo.optString("categoriesJSON");
        mjson.mCategoriesJSONUpdate = jo.optString("categoriesJSONUpdate");
        try {
            mjson.mCategoriesJSONUpdateDate = sdf.parse(mjson.mCategoriesJSONUpdate);
        } catch (Throwable t) {
            mjson.mCategoriesJSONUpdateDate = new Date(0);
        }
        mjson.mPdfCategoriesJSON = jo.getString("pdfCategoriesJSON");
        mjson.mPdfCategoriesJSONUpdate = jo.getString("pdfCategoriesJSONUpdate");
        try {
            mjson.mPdfCategoriesJSONUpdateDate = sdf.parse(mjson.mPdfCategoriesJSONUpdate);
        } catch (Throwable t) {
            mjson.mPdfCategoriesJSONUpdateDate = new Date(0);
        }
        // Only the update string is kept here. The av-categories URLs exist per country in
        // CountryPdfPlaceJSON.
        mjson.mAvCategoriesJSONUpdate = jo.optString("avCategoriesJSONUpdate");
        try {
            mjson.mAvCategoriesJSONUpdateDate = sdf.parse(mjson.mAvCategoriesJSONUpdate);
        } catch (Throwable t) {
            mjson.mAvCategoriesJSONUpdateDate = new Date(0);
        }


        mjson.mCompanyId = jo.getInt("companyId");
        // This runs as soon as companyId is read, before the remaining required keys are checked.
        C.get.setCompanyID(mjson.mCompanyId);

        mjson.mCompanyName = jo.getString("companyName");
        mjson.mCouponCheck = jo.getString("couponCheck");
        mjson.mCrashreportURL = jo.getString("crashreportURL");
        mjson.mGetAppIdUrl = jo.getString("getAppIdUrl");
        mjson.mMinVersion = jo.getString("minVersion");
        // The buy URL is read from the "paymentsBuyV2" key.
        mjson.mPaymentsBuy = jo.getString("paymentsBuyV2");
        mjson.mPaymentsList = jo.getString("paymentsList");
        mjson.mPaymentsProbeAbo = jo.getString("paymentsProbeAbo");
        mjson.mPdfPlacesJSONUpdate = jo.getString("pdfPlacesJSONUpdate");
        try {
            mjson.mPdfPlacesJSONUpdateDate = sdf.parse(mjson.mPdfPlacesJSONUpdate);
        } catch (Throwable t) {
            mjson.mPdfPlacesJSONUpdateDate = new Date(0);
        }
        mjson.mProductsJSON = jo.getString("productsJSON");
        mjson.mProductsJSONUpdate = jo.getString("productsJSONUpdate");
        try {
            mjson.mProductsJSONUpdateDate = sdf.parse(mjson.mProductsJSONUpdate);
        } catch (Throwable t) {
            mjson.mProductsJSONUpdateDate = new Date(0);
        }
        mjson.mBundlesJSON = jo.optString("bundlesJSONUrl");
        mjson.mBundlesJSONUpdate = jo.optString("bundlesJSONModified");
        try {
            mjson.mBundlesJSONUpdateDate = sdf.parse(mjson.mBundlesJSONUpdate);
        } catch (Throwable t) {
            mjson.mBundlesJSONUpdateDate = new Date(0);
        }

        mjson.mPubPdfPlacesJSON = jo.getString("pubPdfPlacesJSON");
        mjson.mPubPdfPlacesJSONZIP = jo.getString("pubPdfPlacesJSONZIP");
        mjson.mPushServerUrl = jo.getString("pushServerUrl");
        // ratePopup is false when absent.
        mjson.mRatePopup = jo.optBoolean("ratePopup", false);
        mjson.mRegisterDeviceUrl = jo.getString("registerDeviceUrl");
        mjson.mRenderTimeout = jo.getInt("renderTimeout");
        mjson.mTopTitleLimit = jo.getInt("topTitleLimit");
        mjson.mUnregisterDeviceUrl = jo.getString("unregisterDeviceUrl");
        mjson.mUpdateText = jo.getString("updateText");
        mjson.mImpressumUrl = jo.has("impressumUrl") ? jo.getString("impressumUrl") : null;
        mjson.mImpressumModified = jo.has("impressumModified") ? jo.getString("impressumModified") : null;
        mjson.mDataPrivacyUrl = jo.has("privacyUrl") ? jo.getString("privacyUrl") : null;
        mjson.mDataPrivacyModified = jo.has("privacyModified") ? jo.getString("privacyModified") : null;
        // This is null when "filesHTML" is absent. keys() on null then throws inside the try
        // block, leaving mFilesHtml an empty list.
        mjson.mFilesHtmlParams = jo.optJSONObject("filesHTML");

        try {
            // The list is created before the loop, so getFilesHTML returns a list, possibly empty,
            // even when reading the entries fails.
            mjson.mFilesHtml = new ArrayList<>();
            Iterator<?> it = mjson.mFilesHtmlParams.keys();
            while (it.hasNext()) {
                String name = (String) it.next();
                FileHTML fh = mjson.new FileHTML(name, mjson.mFilesHtmlParams.getJSONObject(name));
                mjson.mFilesHtml.add(fh);
            }
        } catch (Throwable e) {
            // Failures are only printed. Parsing continues with the next keys.
            e.printStackTrace();
        }
        mjson.mSetResetFlagUrl = jo.getString("setResetFlagUrl");
        mjson.mResetAppIdUrl = jo.getString("resetAppIdUrl");
        mjson.mJTSVAboServerUrl = jo.has("jtsvAboServerUrl") ? jo.getString("jtsvAboServerUrl") : null;
        mjson.mInAppMsg = jo.optBoolean("inAppMsg", false);
        // The API URL is null when absent, unlike the "" that plain optString gives.
        mjson.mP4PLifeApiUrl = jo.optString("p4plifeApiUrl", null);

        mjson.mParameters = new HashMap<>();
        if (jo.has("parameters")) {
            JSONObject parametersObj = jo.getJSONObject("parameters");
            Iterator<?> it = parametersObj.keys();
            while (it.hasNext()) {
                String parName = (String) it.next();
                String parVal = parametersObj.getString(parName);
                mjson.mParameters.put(parName, parVal);
            }
        }

        mjson.mMinAndroidAppVersion = jo.optString("minAndroidAppVersion", null);
        // An absent or empty minimum falls back to the version C.get reports for the running
        // application context. The Kindle and BlackBerry fields below follow the same rule.
        if (mjson.mMinAndroidAppVersion == null || mjson.mMinAndroidAppVersion.length() <= 0)
            mjson.mMinAndroidAppVersion = C.get.getAppVersion(App.get().getApplicationContext());

        mjson.mMinKindleAppVersion = jo.optString("minKindleAppVersion", null);
        if (mjson.mMinKindleAppVersion == null || mjson.mMinKindleAppVersion.length() <= 0)
            mjson.mMinKindleAppVersion = C.get.getAppVersion(App.get().getApplicationContext());

        mjson.mMinBlackBerryAppVersion = jo.optString("minBlackberryAppVersion", null);
        if (mjson.mMinBlackBerryAppVersion == null || mjson.mMinBlackBerryAppVersion.length() <= 0)
            mjson.mMinBlackBerryAppVersion = C.get.getAppVersion(App.get().getApplicationContext());

        // This is "" when "settings" is absent, and that string goes to P4PAppSettings.fromJSON
        // unchanged.
        mjson.mAppSettingsJsonStr = jo.optString("settings");
        mjson.mAppSettings = P4PAppSettings.fromJSON(mjson.mAppSettingsJsonStr);
        mjson.mAppStoreLink = jo.optString("appStoreLink", "");
        mjson.mAndroidStoreLink = jo.optString("androidStoreLink", "");
        mjson.mKindleStoreLink = jo.optString("kindleStoreLink", "");
        mjson.mBlackBerryStoreLink = jo.optString("blackberryStoreLink", "");

        // The modified string defaults to a fixed epoch-day text instead of null, so
        // getAndroidPricesCsvModifiedAsDate always has a string to parse. The URL stays null when
        // absent.
        mjson.mAndroidPricesCsvModified = jo.has("androidPricesCsvModified") ? jo.getString("androidPricesCsvModified") : "1970-01-01 00:00:00";
        mjson.mAndroidPricesCsvUrl = jo.has("androidPricesCsvUrl") ? jo.getString("androidPricesCsvUrl") : null;


        mjson.externalAboServerUrl = jo.optString("externalAbo", null);
        String dlRepUrl = jo.optString("downloadsReportUrl", null);
        mjson.downloadsReportUrl = dlRepUrl;
        // Reporting is passed as enabled only when the URL is present and non-empty. A key holding
        // "" passes false.
        C.get.setDownloadsReportingEnabled(dlRepUrl != null && dlRepUrl.length() > 0);

        // Any positive number activates the message. For example, 2 gives true, while 0 or a
        // missing key gives false.
        boolean messageActive = jo.optInt("messageActive", 0) > 0;
        mjson.mHelloMessage = HelloMessage.fromJSON(jo.optJSONObject("helloMessages"), messageActive);


        // This object is required, so getJSONObject throws when it is absent. Each key is a
        // country code mapped to an array of URL sets.
        JSONObject cppObj = jo.getJSONObject("countryPdfPlaceJSON");
        Iterator<String> keys = cppObj.keys();
        while (keys.hasNext()) {
            // One object is made per country. Every array element overwrites its fields and
            // re-puts it under the same key, so with two elements the second element's URLs
            // remain.
            CountryPdfPlaceJSON cpp = mjson.new CountryPdfPlaceJSON();
            String countryCode = keys.next();
            JSONArray arrCpp = cppObj.getJSONArray(countryCode);
            for (int ii = 0; ii < arrCpp.length(); ii++) {
                JSONObject cppJO = arrCpp.getJSONObject(ii);
                cpp.mPubPdfPlacesJSONZIP = cppJO.getString("pubPdfPlacesJSONZIP");
                cpp.mAdvertisementsJSON = cppJO.getString("advertisementsJSON");
                cpp.mPubPdfPlacesJSON = cppJO.getString("pubPdfPlacesJSON");
                cpp.mCategoriesJSON = cppJO.getString("categoriesJSON");
                cpp.mPdfCategoriesJSON = cppJO.getString("pdfCategoriesJSON");
                // avCategoriesJSON is optional here and becomes "" when absent. The other five
                // keys are required in every element.
                cpp.mAvCategoriesJSON = cppJO.optString("avCategoriesJSON");

                mjson.mCountryPdfPlaces.put(countryCode, cpp);
            }
        }

        String feedbackEmailPath;
        // It starts as an empty object, so when neither key exists the loop below runs zero times
        // and mFeedbackEmail ends up empty.
        JSONObject feedbackEmailsJson = new JSONObject();

        // The platform-specific key is chosen from App.get()'s AMAZON_KINDLE() and BLACKBERRY()
        // checks. The generic "feedbackEmail" key is used only when that key is missing.
        if (App.get().AMAZON_KINDLE())
            feedbackEmailPath = "feedbackEmailKindle";
        else if (App.get().BLACKBERRY())
            feedbackEmailPath = "feedbackEmailBlackberry";
        else
            feedbackEmailPath = "feedbackEmailAndroid";

        if (jo.has(feedbackEmailPath))
            feedbackEmailsJson = jo.getJSONObject(feedbackEmailPath);
        else if (jo.has("feedbackEmail"))
            feedbackEmailsJson = jo.getJSONObject("feedbackEmail");

        mjson.mFeedbackEmail = new HashMap<>();
        Iterator<String> languageCodes = feedbackEmailsJson.keys();
        while (languageCodes.hasNext()) {
            String languageCode = languageCodes.next();
            String emailAddress = feedbackEmailsJson.getString(languageCode);

            mjson.mFeedbackEmail.put(languageCode, emailAddress);
        }

        // Both values are read in one try block. If either key is missing, both fields become
        // null. For example, a modified value without a URL still leaves both null.
        try {
            mjson.mRichmediaIconsZipModified = jo.getString("richmediaIconsZipModified");
            mjson.mRichMediaIconsZipUrl = jo.getString("richmediaIconsZipUrl");
        } catch (Throwable t) {
            mjson.mRichmediaIconsZipModified = null;
            mjson.mRichMediaIconsZipUrl = null;
        }

        // A missing value gives null here. The parse below then throws, and the timestamp falls to
        // 0.
        mjson.mAvHtmlTemplateModified = jo.optString("avTemplateZipModified", null);
        try {
            SimpleDateFormat sdfParse = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d = sdfParse.parse(mjson.mAvHtmlTemplateModified);
            mjson.mAvHtmlTemplateModifiedTimestamp = d.getTime();
        }
        catch(Throwable t) {
            mjson.mAvHtmlTemplateModifiedTimestamp=0;
        }

        // The ZIP URL is chosen in order: first the Android URL. On AMAZON_KINDLE() the Kindle URL
        // replaces it when present and keeps the Android one otherwise. If the result is still
        // null, the generic "avTemplateZipUrl" is used.
        mjson.mAvHtmlTemplateZipUrl = jo.optString("avTemplateZipAndroidUrl", null);
        if (App.get().AMAZON_KINDLE())
            mjson.mAvHtmlTemplateZipUrl = jo.optString("avTemplateZipKindleUrl", mjson.mAvHtmlTemplateZipUrl);
        if (mjson.mAvHtmlTemplateZipUrl == null)
            mjson.mAvHtmlTemplateZipUrl = jo.optString("avTemplateZipUrl", null);

        // This is "" rather than null when absent.
        mjson.mAkamaiUrl = jo.optString("akamaiUrl");

        // the flag is sent as a string, "1" means enabled
        mjson.mProbeAboOncePerApp = jo.optString("probeAboOncePerApp", "0").equals("1");

        // The field is filled from the "openIssueCollectorUrl" key and is null when absent.
        mjson.mPdfOpenStatisticsUrl = jo.optString("openIssueCollectorUrl", null);

        return mjson;
    }

    /**
     * Looks up the URL set parsed for a country code. Returns null for a code that was not listed.
     */
    public CountryPdfPlaceJSON GetPdfPlaceJSONForCountry(String country) {
        return mCountryPdfPlaces.get(country);

    }

    public boolean canBeSavedToCache() {
        return mCanBeSavedToCache;
    }

    public String getAdvertisementsJSON() {
        return mAdvertisementsJSON;
    }


    public String getAdvertisementsJSONUpdate() {
        return mAdvertisementsJSONUpdate;
    }


    public Date getAdvertisementsJSONUpdateDate() {
        return mAdvertisementsJSONUpdateDate;
    }


    public String getAkamaiUrl() {
        return mAkamaiUrl;
    }


    public String getAndroidPricesCsvModified() {
        return mAndroidPricesCsvModified;
    }

    /**
     * Parses on every call with a fresh formatter. A string that does not match the pattern keeps
     * the Date(0) default.
     */
    public Date getAndroidPricesCsvModifiedAsDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date result = new Date(0L);

        try {
            result = sdf.parse(mAndroidPricesCsvModified);
        } catch (ParseException e) {
            // unparsable date: keep the epoch default
        }

        return result;
    }

    public String getAndroidPricesCsvUrl() {
        return mAndroidPricesCsvUrl;
    }

    public String getAndroidStoreLink() {
        return mAndroidStoreLink;
    }

    public String getAppId() {
        return mAppId;
    }

    public P4PAppSettings getAppSettings() {
        return mAppSettings;
    }

    public String getAppSettingsJsonStr() {
        return mAppSettingsJsonStr;
    }

    public String getAvCategoriesJSONUpdate() {
        return mAvCategoriesJSONUpdate;
    }


    public Date getAvCategoriesJSONUpdateDate() {
        return mAvCategoriesJSONUpdateDate;
    }


    public String getAvHtmlTemplateModified() {
        return mAvHtmlTemplateModified;
    }

    public long getAvHtmlTemplateModifiedTimestamp() {
        return mAvHtmlTemplateModifiedTimestamp;
    }

    public String getAvHtmlTemplateZipUrl() {
        return mAvHtmlTemplateZipUrl;
    }

    public String getBlackBerryStoreLink() {
        return mBlackBerryStoreLink;
    }

    public String getBundlesJSONUpdate() {
        return mBundlesJSONUpdate;
    }

    public Date getBundlesJSONUpdateDate() {
        return mBundlesJSONUpdateDate;
    }

    public String getBundlesJSONUrl() {
        return mBundlesJSON;
    }

    public String getCalculatedAndroidCS1() {
        return mCalculatedAndroidCS1;
    }

    public String getCategoriesJSON() {
        return mCategoriesJSON;
    }

    public String getCategoriesJSONUpdate() {
        return mCategoriesJSONUpdate;
    }


    public Date getCategoriesJSONUpdateDate() {
        return mCategoriesJSONUpdateDate;
    }


    public int getCompanyId() {
        return mCompanyId;
    }

    public String getCompanyName() {
        return mCompanyName;
    }

    /**
     * Returns the map's live key view in no defined order. Changes to the map show through it.
     */
    public Set<String> getCountries() {
        return mCountryPdfPlaces.keySet();
    }

    public CountryPdfPlaceJSON getCountryPdfPlaceJSON(String countryCode) {
        return mCountryPdfPlaces.get(countryCode);
    }

    public String getCouponCheck() {
        return mCouponCheck;
    }

    public String getCrashreportURL() {
        return mCrashreportURL;
    }

    public String getDataPrivacyModified() {
        return mDataPrivacyModified;
    }

    public String getDataPrivacyUrl() {
        return mDataPrivacyUrl;
    }

    public String getDownloadsReportUrl() {
        return downloadsReportUrl;
    }

    public String getExternalAboServerUrl() {
        return externalAboServerUrl;
    }

    /**
     * Returns the internal map itself, so a caller's changes alter this object's state.
     */
    public HashMap<String, String> getFeedbackEmails() {
        return mFeedbackEmail;
    }

    public List<FileHTML> getFilesHTML() {
        return mFilesHtml;
    }


    public String getGetAppIdUrl() {
        return mGetAppIdUrl;
    }


    /**
     * The three lookups here return null when "parameters" lacks the key.
     */
    public String getGooglePlayIgnoredProducts() {
        return mParameters.get("gpIgnoredProds");
    }

    public String getGooglePlayProductMapping() {
        return mParameters.get("gpProductMapping");
    }

    public String getGoogleSubsConfig() {
        return mParameters.get("googleSubsConfig");
    }

    public HelloMessage getHelloMessageObject() {
        return mHelloMessage;
    }

    public String getITunesAppStoreLink() {
        return mAppStoreLink;
    }

    public String getImpressumUrl() {
        return mImpressumUrl;
    }

    public String getImressumModified() {
        return mImpressumModified;
    }

    public boolean getInAppMsgFlag() {
        return mInAppMsg;
    }

    /**
     * A missing key makes getParameter return null, and parseInt then throws, so the default is
     * returned. For example, "15" gives 15, while "abc" or an absent key gives defaultVal.
     */
    public int getIntParameter(String key, int defaultVal) {
        try {
            return Integer.parseInt(getParameter(key));
        } catch (Throwable t) {
            return defaultVal;
        }
    }

    public String getJTSVAboServerUrl() {
        return mJTSVAboServerUrl;
    }

    public String getKindleStoreLink() {
        return mKindleStoreLink;
    }

    public String getMinAndroidAppVersion() {
        return mMinAndroidAppVersion;
    }

    public String getMinBlackBerryAppVersion() {
        return mMinBlackBerryAppVersion;
    }

    public String getMinKindleAppVersion() {
        return mMinKindleAppVersion;
    }

    public String getMinVersion() {
        return mMinVersion;
    }

    public String getP4PLifeApiUrl() {
        return mP4PLifeApiUrl;
    }

    public String getParameter(String key) {
        return mParameters.get(key);
    }

    public HashMap<String, String> getParameters() {
        return mParameters;
    }

    public String getPaymentsBuy() {
        return mPaymentsBuy;
    }

    public String getPaymentsList() {
        return mPaymentsList;
    }

    public String getPaymentsProbeAbo() {
        return mPaymentsProbeAbo;
    }

    public String getPdfCategoriesJSON() {
        return mPdfCategoriesJSON;
    }


    public String getPdfCategoriesJSONUpdate() {
        return mPdfCategoriesJSONUpdate;
    }


    public Date getPdfCategoriesJSONUpdateDate() {
        return mPdfCategoriesJSONUpdateDate;
    }


    public String getPdfOpenStatisticsUrl() {
        return mPdfOpenStatisticsUrl;
    }


    public String getPdfPlacesJSONUpdate() {
        return mPdfPlacesJSONUpdate;
    }


    public Date getPdfPlacesJSONUpdateDate() {
        return mPdfPlacesJSONUpdateDate;
    }

    public boolean getProbeAboOncePerApp() {
        return mProbeAboOncePerApp;
    }

    public String getProductsJSON() {
        return mProductsJSON;
    }


    public String getProductsJSONUpdate() {
        return mProductsJSONUpdate;
    }


    public Date getProductsJSONUpdateDate() {
        return mProductsJSONUpdateDate;
    }


    public String getPubPdfPlacesJSON() {
        return mPubPdfPlacesJSON;
    }


    public String getPubPdfPlacesJSONZIP() {
        return mPubPdfPlacesJSONZIP;
    }


    public String getPushServerUrl() {
        return mPushServerUrl;
    }


    public boolean getRatePopup() {
        return mRatePopup;
    }


    public String getRegisterDeviceUrl() {
        return mRegisterDeviceUrl;
    }


    public int getRenderTimeout() {
        return mRenderTimeout;
    }


    public String getResetAppIdUrl() {
        return mResetAppIdUrl;
    }

    public String getRichmediaIconsZipModified() {
        return mRichmediaIconsZipModified;
    }

    public String getRichmediaIconzZipUrl() {
        return mRichMediaIconsZipUrl;
    }

    /**
     * The epoch default is stored on first use, so later calls return the same Date until
     * setServerLastModified replaces it.
     */
    public Date getServerLastModified() {
        if (mServerLastModified == null)
            mServerLastModified = new Date(0);

        return mServerLastModified;
    }

    public String getSetResetFlagUrl() {
        return mSetResetFlagUrl;
    }

    public String getTestPdfPlacesJSON() {
        return mTestPdfPlacesJSON;
    }

    public String getTestPdfPlacesJSONZIP() {
        return mTestPdfPlacesJSONZIP;
    }

    public int getTopTitleLimit() {
        return mTopTitleLimit;
    }

    /**
     * Returns the JSON text kept by parse, re-serialized or as given depending on the overload
     * used.
     */
    public String getUnparsedData() {
        return mCompanyJsonDataStr;
    }

    public String getUnregisterDeviceUrl() {
        return mUnregisterDeviceUrl;
    }

    public String getUpdateText() {
        return mUpdateText;
    }

    @Override
    public void p4pCacheSerialize(DataOutput out) {
    }

    @Override
    public void p4pCacheDeserialize(DataInput in) {
    }

    public void setServerLastModified(Date lastModified) {
        mServerLastModified = lastModified;
    }

    /**
     * Returns the stored JSON text, or "noData" when the instance was not built by parse.
     */
    @Override
    public String toString() {
        if (mCompanyJsonDataStr != null)
            return mCompanyJsonDataStr;
        else
            return "noData";
    }

}
