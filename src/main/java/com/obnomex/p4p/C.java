/*
 * Holds app-wide configuration: constants and feature flags shared as statics, plus per-app values
 * built once by the constructor and then read through the shared instance in get. The constructor
 * derives URLs, prefixes and intervals from its arguments, and setCompanyID must run afterwards to
 * fill the company URL templates. Device queries build hardware, screen and HTTP User-Agent
 * strings from the Android configuration. The ABO_STORE_SK, ARCHIVE_STORE_SK and SS_SETTINGS_SK
 * methods turn the stored secret strings plus a caller id into 16-byte keys through hashWithUser.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.Log;

import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4plib.BuildConfig;
import com.obnomex.p4plib.R;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.googleplaylib.PayLibGooglePlayApi;

import java.text.SimpleDateFormat;

/**
 * App-specific Values & Presets
 *
 */
public class C {
    public final String APP_VERSION;
    public final String APP_NAME;
    public final String BUNDLE_ID;

    /**
     * Raw secret strings from the constructor; they are never used as keys directly but are mixed
     * with a user id by the same-named methods near the end.
     */
    public final String SS_SETTINGS_SK;
    public final String ABO_STORE_SK;
    public final String ARCHIVE_STORE_SK;

    public final String HTTP_USERNAME;
    public final String HTTP_PASSWORD;


    /**
     * Set in the constructor from seconds; for example, 300 seconds gives 300000.
     */
    public final long REINIT_INTERVAL_MS;

    public final String COUPON_PRODUCT_PREFFIX;
    public final String FREE_ISSUE_PRODUCT_PREFFIX;
    public final String RESTORED_ABO_TRANSACTION_PREFFIX;

    /**
     * Prefix for MAIN_JSON_URL and for all four URL templates built in setCompanyID.
     */
    public final String BASE_URL;
    public final String MAIN_JSON_URL;

    public final String PRINT_ABO_DE_URL;
    public final String PRINT_ABO_CH_URL;

    public final SimpleDateFormat GENERAL_DATE_FORMAT;

    /**
     * Fixed in the constructor to 12 hours and 7 days, in milliseconds.
     */
    public final long PRINT_ABO_CHECK_INTERVAL_MS;
    public final long PRINT_ABO_MAX_VALID_CHECK_INTERVAL_MS;


    public static final String PRIMARY_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String RELEASE_DATE_FORMAT = "dd/MM/yy";

    /**
     * Static and null until some other code assigns it.
     */
    public static AboProduct.AboDescriptionTexts ABO_PRODUCT_DESC_TEXTS = null;

    //App
    public static final int APP_BUILD_LIVE = 0;
    public static final int APP_BUILD_PROD = 1;
    public static final int APP_BUILD_PREPROD = 2;
    public static final int APP_BUILD_STA = 3;
    /**
     * Equal to APP_BUILD_LIVE.
     */
    public static final int APP_BUILD_TYPE = 0;


    /**
     * Masks the screenLayout bits down to the size class and returns true only for the extra-large
     * class; every other size, including an undefined one, gives false.
     */
    public static boolean ANDROID_10_INCH() {
        int screenSize = App.get().getResources().getConfiguration().screenLayout &
                Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return false; // small screen
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return false; // medium screen
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return false; // large screen
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return true; // extra large screen
            default:
                return false;
        }
    }

    public static final String PROBE_ABO_PREFFIX = "probeAbo.";
    public static final String PRINTABO_PRODUCT_PREFFIX = "PrintAbo.";

    //PDF Requests
    public String DOC_ZIP_URL_TEMPLATE;
    /**
     * These four templates stay null until setCompanyID builds them from BASE_URL and the company
     * id.
     */
    public String PAGE_THUMB_URL_TEMPLATE;
    public String COVER_SMALL_URL_TEMPLATE;
    public String COVER_BIG_URL_TEMPLATE;

    //COMPANY-Specific
    public int COMPANY_ID;
    /**
     * Null or empty here means getCompanyAppId falls back to BUNDLE_ID.
     */
    private String mCompanyAppId=null;
    private String mApplicationId=null;
    private boolean mDownloadsReportingEnabled=false;

    public boolean NEWSSTAND=false;
    public String PUSH_SENDER_ID="";

    public static final String CHARSET_ASCII = "US-ASCII";

    //TIMING-RELATED

    public static int WAIT_FOR_CONNECTION_SECONDS = 10;


    public static final String PDF_PREVIEW_ZIP_SUFFIX = ".preview.zip";

    public static final String DATA_PRIVACY_ASSET_FILENAME = "privacy.html"; //filenames in the apk
    public static final String IMPRESSUM_ASSET_FILENAME = "impressum.html";
    public static final String ANDROID_PRICES_CSV_ASSET_FILENAME = "prices.csv";

    private byte[] USER_SS_SETTINGS_SK = null;
    private byte[] USER_ABO_STORE_SK = null;
    private byte[] USER_ARCHIVE_STORE_SK = null;

    private String mUserAgent = null;
    private String mTestUDID = null;
    public static final String HTTP_UA_HEADER="User-Agent"; //standard
    public static int APP_COLD_START_TIMEOUT_MILLIS = 60 * 1000; // 60s

    public static String DEFAULT_PREFERENCES = "defaultAppPreferences";

    public static final SimpleDateFormat SDF_dd_MM_yyyy = new SimpleDateFormat("dd-MM-yyyy");
    public static final SimpleDateFormat SDF_dd_dot_MM_dot_yyyy = new SimpleDateFormat("dd.MM.yyyy");
    public static final SimpleDateFormat SDF_yyyy_MM_dd = new SimpleDateFormat("yyyy-MM-dd");

    public static String SINGLE_PURCHASE_DATE_FORMAT_PATTERN = ".*yyyy_MM_dd.*"; //used in single purchase, overwrite in company if format changes

    public static int INAPP_MESSAGE_MAX_HISTORY_SIZE = 1;
    public static int INAPP_MESSAGE_DIALOG_LAYOUT = R.layout.in_app_message_dialog;
    public static int HELLO_MESSAGE_DIALOG_LAYOUT = R.layout.in_app_message_dialog;

    public static int INAPP_MESSAGE_CONTAINER_ID = 0; // override in company if you need
    public static int HELLO_MESSAGE_CONTAINER_ID = 0;

    public static enum HOCKEY_APPID {
        STA, PRE_PROD, PROD, LIVE
    }

    public static final boolean DBG = false;

    /**
     * Taken from the build configuration; IS_LIVE_BUILD below is true only when this is LIVE.
     */
    public static final HOCKEY_APPID HOCKEY_APPID_SETTING = BuildConfig.HOCKEY;

    public static boolean USE_GP_VALIDATION = false; //possibility to activate GP validation in company-app
    public static boolean usesPaymentValidation() { //returns true if GP validation is active and the Google Play payment library is used
        return USE_GP_VALIDATION && PayLib.get() instanceof PayLibGooglePlayApi;
    }




    public static final boolean IS_LIVE_BUILD = HOCKEY_APPID_SETTING == HOCKEY_APPID.LIVE;

    public static boolean USE_APPID = false;

    public static boolean USES_PAGE_BY_PAGE_PDF = false;

    //toggle p4p in app categories
    public static boolean USES_P4P_CATEGORIES = false;

    /** if used with p4p categories. allow also issues to be part of a category */
    public static boolean USES_P4P_PDF_CATEGORIES = false;

    /** if used with p4p categories. allow also issues to be part of a category, by country */
    public static boolean USES_P4P_PDF_CATEGORIES_BY_COUNTRY = false;

    /**
     * if used with p4p categories. allow also av categories
     */
    public static boolean USES_P4P_AV_CATEGORIES = false;

    //p4p adverts
    public static boolean USES_P4P_ADVERTS = false;


    /**
     * use p4p product refs.
     */
    public static boolean USES_P4P_BUNDLE_PRODUCTS = false;

    /**
     * toggle cloud
     */
    public static boolean USES_CLOUD = false;
    /**
     * toggle cloud-bookmarks
     */
    public static boolean USES_CLOUD_BOOKMARKS = false;

    /**
     * toggle local storage for last read page on shelf
     */
    public static boolean USES_LOCAL_LAST_READ_PAGE = false;

    /**
     * use special restoring logic for historical single purchases pruchases in p4p
     */
    public static boolean P4P_RESTORE_HISTORICAL_SINGLE_PURCHASES = false;


    public static final boolean STAGGING = false;

    public static final boolean EXTERNAL_ABO_ACCELERATE = false;

    public static final boolean FAKE_PAYMENTS = false;

    public static final boolean FLOG_ENABLED = false;
    public static final boolean SPEED_DBG = false;
    public static final String SPEED_DBG_TAG = "SPEED";

    /**
     * Shared instance that other classes read, for example DataMigration20160914 through C.get; it
     * stays null until some code assigns it.
     */
    public static C get = null;

    /**
     * Returns the version string given to the constructor, which may differ from the manifest
     * versionName returned by getAppVersionInManifest.
     */
    public String getAppVersion(Context context) {
        try {
            return APP_VERSION;
        } catch (Throwable t) {
            Log.e("getAppVersion", "Error", t);
        }
        return "0.0.0";
    }

    /**
     * app version code
     */
    public int getAppVersionCode(Context context) {
        try {
            // Any failure, such as a missing package entry, is swallowed without logging and
            // yields 0.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Throwable t) {
        }
        return 0;
    }

    /**
     * app version in manifest
     */
    public String getAppVersionInManifest(Context context) {
        try {
            // Unlike getAppVersion, this reads versionName from the package manager and falls back
            // to "0.0.0" after logging the error.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Throwable t) {
            Log.e("getAppVersion", "Error", t);
        }
        return "0.0.0";
    }

    public static final String NULL_ACCOUNT_UID = "NULL_ACCOUNT_UID";

    /**
     * Returns the explicitly set company app id; a null or empty value falls back to BUNDLE_ID.
     */
    public String getCompanyAppId() {
        if (mCompanyAppId != null && mCompanyAppId.length() != 0) {
            return mCompanyAppId;
        }
        return BUNDLE_ID;
    }


    /**
     * Resolves in three steps: the application id, then the company app id, then BUNDLE_ID, each
     * skipped when null or empty.
     */
    public String getApplicationId() {
        if (mApplicationId != null && mApplicationId.length() != 0) {
            return mApplicationId;
        }
        return getCompanyAppId();
    }

    public boolean isDownloadReportingEnabled() {
        return mDownloadsReportingEnabled;
    }

    public void setCompanyAppId(String mCompanyAppId) {
        this.mCompanyAppId = mCompanyAppId;
    }

    public void setApplicationId(String mApplicationId) {
        this.mApplicationId = mApplicationId;
    }

    public void setDownloadsReportingEnabled(boolean mDownloadsReportingEnabled) {
        this.mDownloadsReportingEnabled = mDownloadsReportingEnabled;
    }

    /**
     * @param length - 16
     */
    private static byte[] hashWithUser(String val, String userId, int length) {
        // Combine 2 Strings an XOR and modify them to create sth. different
        byte[] sk = val.getBytes();
        // Both strings are turned into bytes with the platform default charset, so both must be
        // non-empty; an empty one throws ArrayIndexOutOfBoundsException on its first access.
        byte[] uid = userId.getBytes();
        int skLth = sk.length;
        int uidLth = uid.length;
        // The secret is read forward cyclically, starting at its length modulo 7; for a 20-byte
        // secret this is byte 6.
        int skIdx = skLth % 7;
        // The user id is read backward cyclically, starting from its last byte.
        int uidIdx = uidLth - 1;
        // Writing starts at length / 3, so for length 16 the first byte touched is index 5.
        int resIdx = length / 3;
        // With 5 * length steps and a wrapping result index, every result byte is updated exactly
        // 5 times; for length 16 there are 80 steps.
        int l = 5 * length;
        byte[] res = new byte[length];
        for (int i = 0; i < l; i++) {
            // The operation depends on the output position: positions 0, 3, 6 and so on XOR in a
            // secret byte, positions 1, 4, 7 and so on XOR in a user-id byte, and the others add
            // the difference of the two bytes. Index 5 (5 % 3 == 2) therefore starts with the
            // difference case.
            switch (resIdx % 3) {
                case 0:
                    res[resIdx] ^= sk[skIdx];
                    break;
                case 1:
                    res[resIdx] ^= uid[uidIdx];
                    break;
                case 2:
                    res[resIdx] += sk[skIdx] - uid[uidIdx];
                    break;
            }
            if (--uidIdx < 0) {
                uidIdx = uidLth - 1;
            }
            if (++skIdx >= skLth) {
                skIdx = 0;
            }
            if (++resIdx >= length) {
                resIdx = 0;
            }
        }
        // The output depends only on the two strings and the length, so the same inputs always
        // reproduce the same bytes.
        return res;
    }

    public C(String bundleId, String appVersion, String appName, String ss_settings_sk, String httpUser, String httpPass, String portalSiPrefix,
                     String baseUrl, int reinitIntervalSec, String stagingUrl, String prodUrl, String abosk, String arcsk,
                     String companyId, String coupon_product_preffix, String free_issue_product_preffix, String restored_abo_preffix, String path_to_main_json) {


        APP_VERSION = appVersion;
        APP_NAME = appName;
        BUNDLE_ID = bundleId;
        SS_SETTINGS_SK = ss_settings_sk;
        ABO_STORE_SK = abosk;
        ARCHIVE_STORE_SK = arcsk;
        HTTP_USERNAME = httpUser;
        HTTP_PASSWORD = httpPass;
        // The multiplication runs in int before widening to long, so inputs above 2147483 seconds
        // wrap around.
        REINIT_INTERVAL_MS = (reinitIntervalSec * 1000);
        COUPON_PRODUCT_PREFFIX = "COUPON-";
        // Reads P4PConsts.get, so that instance must exist before this constructor runs, or a
        // NullPointerException is thrown.
        FREE_ISSUE_PRODUCT_PREFFIX = P4PConsts.get.FREE_ISSUE_PRODUCT_PREFFIX;

        // A null argument selects the default prefix "Restored-Abo-".
        RESTORED_ABO_TRANSACTION_PREFFIX = restored_abo_preffix != null ? restored_abo_preffix : "Restored-Abo-";

        String pathToMainJson = path_to_main_json != null ? path_to_main_json : "/pdf/companies_v2.json";

        BASE_URL = baseUrl;

        // Plain concatenation, so with the default path a base of "B" gives
        // "B/pdf/companies_v2.json"; a trailing slash on the base would produce a double slash.
        MAIN_JSON_URL = baseUrl + pathToMainJson;

        String stagingUrlTrimmed = (stagingUrl != null ? stagingUrl : "");
        PRINT_ABO_DE_URL = stagingUrlTrimmed.replace("https://", "http://");

        String prodUrlTrimmed = (prodUrl != null ? prodUrl : "");
        PRINT_ABO_CH_URL = prodUrlTrimmed.replace("https://", "http://");
        GENERAL_DATE_FORMAT = new SimpleDateFormat(PRIMARY_DATE_FORMAT);
        // Both products stay within int range (43200000 and 604800000) before widening to long.
        PRINT_ABO_CHECK_INTERVAL_MS = 12 * 60 * 60 * 1000;             //12 hours
        PRINT_ABO_MAX_VALID_CHECK_INTERVAL_MS = 7 * 24 * 60 * 60 * 1000; //7 days
    }



    /**
     * returns the String that identifies the android hardware
     */

    public String getAndroidHardwareName() {
        // Adds the screen size and density label from getScreenProps to the manufacturer and
        // model.
        return android.os.Build.MANUFACTURER + " / " + android.os.Build.MODEL + " ( " + getScreenProps() + " )";
    }

    public String getAndroidHardwareNameForUA() {
        return android.os.Build.MANUFACTURER + " / " + android.os.Build.MODEL;
    }

    public String getAndroidOsVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public String getOsName() {
        // The Kindle check comes first, so a device that reports both flags gets "KindleAndroid".
        return App.get().AMAZON_KINDLE() ? "KindleAndroid" : App.get().BLACKBERRY() ? "BlackberryAndroid" : "android";
    }

    /**
     * Drops the cached User-Agent so that the next getHttpUserAgent call can rebuild it with the
     * current UDID.
     */
    public void clearUDID_Dependent() {
        mUserAgent = null;
    }

    public void forceTestUDID(String testUDID){
        // Stores the bundle id joined to the given value with a dash; for example, bundle "b" and
        // value "x" give "b-x".
        mTestUDID = BUNDLE_ID + "-" + testUDID;
    }



    public String getHttpUserAgent() {
        try {
            // An instance-supplied User-Agent takes priority and overwrites the cache. If this
            // call throws, the previously cached value is kept; if it returns null, a new string
            // is built below.
            mUserAgent = App.get().p4pInstanceParams().getUserAgent();
        } catch (Throwable t) {
            //
        }
        if (mUserAgent != null) {
            return mUserAgent;
        }


        // Builds a string shaped like "Name 1.0 (Android 9;normal-xhdpi;de_DE;Maker / Model) -
        // udid".
        StringBuilder b = new StringBuilder(APP_NAME).append(' ').append(APP_VERSION).append(' ');
        if (App.get().AMAZON_KINDLE()) {
            b.append("(Amazon/Android ");
        } else {
            b.append("(Android ");
        }
        b.append(getAndroidOsVersion()).append(';');

        // An undefined size class appends nothing, so that part becomes just "-" followed by the
        // density.
        switch (App.get().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                b.append("small"); // small screen
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                b.append("normal"); // medium screen
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                b.append("large"); // large screen
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                b.append("xlarge"); // extra large screen
                break;
        }
        b.append('-');
        DisplayMetrics metrics = App.get().getResources().getDisplayMetrics();
        int density = metrics.densityDpi;
        // Buckets use the platform density constants (120, 160 and 240 dpi); anything above 240,
        // for example 320 or 480, is labelled xhdpi.
        if (density <= DisplayMetrics.DENSITY_LOW) {
            b.append("ldpi");
        } else if (density <= DisplayMetrics.DENSITY_MEDIUM) {
            b.append("mdpi");
        } else if (density <= DisplayMetrics.DENSITY_HIGH) {
            b.append("hdpi");
        } else {
            b.append("xhdpi");
        }
        b.append(';').append(App.get().getResources().getConfiguration().locale.toString());
        b.append(';').append(getAndroidHardwareNameForUA());
        b.append(") - ");

        String udid = null;
        // Settings may not exist yet during start-up; a missing or empty UDID is written as
        // "unknown udid".
        if(Settings.get() != null){
            udid = Settings.get().getUDID();
        }
        if (udid != null && udid.length()>0) {
            b.append(udid);
        } else {
            b.append("unknown udid");
        }

        // The built string is cached until clearUDID_Dependent resets it or the instance call
        // above replaces it.
        mUserAgent = b.toString();
        return mUserAgent;
    }

    /**
     * Returns a string most helpful for debugging when the app crashes
     */
    public String getShortHardwareString() {
        return getOsName() + " " + android.os.Build.VERSION.RELEASE + " " + android.os.Build.MANUFACTURER + " / " + android.os.Build.MODEL;
    }

    /**
     * Combines the size class with a density bucket whose limits are 140, 180, 260 and 340 dpi,
     * which differ from those in getHttpUserAgent.
     */
    public String getScreenProps() {
        int screenSize = App.get().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        int density = App.get().getResources().getDisplayMetrics().densityDpi;

        // In the small, normal and large branches, densities above 260 return an "xlarge-" label
        // whatever the size; for example, a normal screen at 320 dpi yields "xlarge-xhdpi".
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                // small screen
                if (density <= 140) {
                    // ldpi
                    return "small-ldpi";
                } else if (density <= 180) {
                    // mdpi
                    return "small-mdpi";
                } else if (density <= 260) {
                    // hdpi
                    return "small-hdpi";
                } else if (density <= 340) {
                    // xdpi
                    return "xlarge-xhdpi";
                } else {
                    // xxdpi
                    return "xlarge-xxhdpi";
                }
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                // medium screen
                if (density <= 140) {
                    // ldpi
                    return "normal-ldpi";
                } else if (density <= 180) {
                    // mdpi
                    return "normal-mdpi";
                } else if (density <= 260) {
                    // hdpi
                    return "normal-hdpi";
                } else if (density <= 340) {
                    // xdpi
                    return "xlarge-xhdpi";
                } else {
                    // xxdpi
                    return "xlarge-xxhdpi";
                }
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                // large screen
                if (density <= 140) {
                    // ldpi
                    return "large-ldpi";
                } else if (density <= 180) {
                    // mdpi
                    return "large-mdpi";
                } else if (density <= 260) {
                    // hdpi
                    return "large-hdpi";
                } else if (density <= 340) {
                    // xdpi
                    return "xlarge-xhdpi";
                } else {
                    // xxdpi
                    return "xlarge-xxhdpi";
                }
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                // extra large screen
                if (density <= 140) {
                    // ldpi
                    return "xlarge-ldpi";
                } else if (density <= 180) {
                    // mdpi
                    return "xlarge-mdpi";
                } else if (density <= 260) {
                    // hdpi
                    return "xlarge-hdpi";
                } else if (density <= 340) {
                    // xdpi
                    return "xlarge-xhdpi";
                } else {
                    // xxdpi
                    return "xlarge-xxhdpi";
                }
            // An undefined size class returns "unknown screen" without checking density.
            default:
                return "unknown screen";
        }
    }

    public void setPushSettings(boolean isUsingNewsstand, String pushSenderId) {
        NEWSSTAND = isUsingNewsstand;
        PUSH_SENDER_ID = pushSenderId;
    }

    /**
     * Must run after the constructor, because it reads BASE_URL. Company 7 turns the big cover
     * template into BASE_URL +
     * "/pdf/published/company/7/pdfplace/%d/pages/%d/pdf-%d-page-0-cover-big.jpg". The remaining
     * %d and %s placeholders are left for String.format by callers.
     */
    public void setCompanyID(int companyId) {
        COMPANY_ID = companyId;
        COVER_BIG_URL_TEMPLATE = BASE_URL + "/pdf/published/company/" + COMPANY_ID + "/pdfplace/%d/pages/%d/pdf-%d-page-0-cover-big.jpg";
        COVER_SMALL_URL_TEMPLATE = BASE_URL + "/pdf/published/company/" + COMPANY_ID + "/pdfplace/%d/pages/%d/pdf-%d-page-0-cover.jpg";
        PAGE_THUMB_URL_TEMPLATE = BASE_URL + "/pdf/company/" + COMPANY_ID + "/pdfplace/%d/pages/%d/pdf-%d-page-%s-thumb-gs.jpg";
        DOC_ZIP_URL_TEMPLATE = BASE_URL + "/pdf/published/company/" + COMPANY_ID + "/pdfplace/%d/files/%d/%s";
    }

    /**
     * Derives a 16-byte key from the abo secret and the given id; callers such as
     * DataMigration20160914 pass the user id joined with a device string.
     */
    public byte[] ABO_STORE_SK(String uid) {
        return hashWithUser(ABO_STORE_SK, uid, 16);
    }

    public byte[] ARCHIVE_STORE_SK(String uid) {
        return hashWithUser(ARCHIVE_STORE_SK, uid, 16);
    }

    public byte[] SS_SETTINGS_SK(String uid) {
        return hashWithUser(SS_SETTINGS_SK, uid, 16);
    }


}
