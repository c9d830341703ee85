/*
 * Collects app and device identity values (IDs, versions, locale, OS type, screen size, carrier
 * codes) and attaches them to outgoing requests. The Uri overload adds each standard parameter
 * only when the URL lacks it. The Map overload overwrites the keys in place. Device string,
 * version code and user agent are built lazily and cached in instance fields. The user agent is
 * rebuilt whenever the tracking switch callbacks fire, which chooses between the full template and
 * the reduced one.
 */
package com.obnomex.p4p;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.obnomex.analytics.TrackingManager;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

public class P4PInstanceParams implements TrackingManager.TrackingEntity {
    public static final String EMPTY = "";

    /**
     * Both strings are built on first use and kept afterwards; volatile lets a value written on
     * one thread be seen by readers on another.
     */
    protected volatile String mUserAgent;
    protected volatile String mHardwareStr;
    /**
     * -1 marks "not read yet"; any value of zero or above is served from cache.
     */
    protected int mAppVersionCode = -1;

    P4PInstanceParams() {
    }

    /**
     * Gets the app id for this app.
     */
    public String getAPPID() {
        return Settings.get().getAppId();
    }

    /**
     * Gets the package name of the application (com.***.***)
     */
    public String getAppPackageName() {
        return App.get().getPackageName();
    }

    public String getAppVersion() {
        return C.get.APP_VERSION;
    }

    /**
     * Gets the version code from the package manager; cached after the first
     * successful lookup.
     */
    public int getAppVersionCode() {
        // A failed lookup leaves the field at -1, so the next call tries the package manager again
        // instead of caching the failure.
        if (mAppVersionCode >= 0)
            return mAppVersionCode;

        try {
            mAppVersionCode = App.get().getPackageManager().getPackageInfo(App.get().getPackageName(),
                    PackageManager.GET_META_DATA).versionCode;
        } catch (Throwable t) {
        }

        return mAppVersionCode;

    }

    /**
     * Get the device's mcc (mobile country code) and mnc (mobile network code).
     *
     * @return MCC and MNC concatenated as a String
     */
    public String getDeviceCarrierInfo() {
        final Configuration configuration = App.get().getResources().getConfiguration();
        // Both codes are written as plain decimals and joined without a separator, e.g. mcc 262
        // and mnc 1 give "2621".
        return Integer.toString(configuration.mcc) + Integer.toString(configuration.mnc);
    }

    /**
     * Gets the device's country (Locale.getCountry() -- "DE")
     */
    public String getDeviceCountryCode() {
        return getDeviceLocale().getCountry();
    }

    /**
     * Gets the device's language (Locale.getLanguage() -- "de")
     */
    public String getDeviceLanguageCode() {
        return getDeviceLocale().getLanguage();
    }

    public Locale getDeviceLocale() {
        // Read on every call, so a locale change shows up in new values but not in the already
        // cached user agent.
        return Locale.getDefault();
    }

    public String getDeviceType() {
        // Built once per instance; later calls return the cached string even if the display or
        // rotation changes.
        if (mHardwareStr == null) {
            final String manufacturer = Build.MANUFACTURER;
            final String model = Build.MODEL;
            final int[] WH_DENSITYDPI = getDisplaySizeDp();

            // Format is manufacturer;model;shortxlong;dpi, e.g. {360, 640, 480} from
            // getDisplaySizeDp gives "Maker;Model;360x640;480".
            mHardwareStr = manufacturer + ";" + model + ";" + WH_DENSITYDPI[0] + "x"
                    + WH_DENSITYDPI[1] + ";" + WH_DENSITYDPI[2];
        }

        return mHardwareStr;
    }

    /**
     * Gets the display size of the device in DP, in the order of
     * {smaller side, larger side, densityDpi}
     */
    public int[] getDisplaySizeDp() {
        // Starts as {0, 0, 0}, which is what callers get if any step below throws.
        final int[] ret = new int[3];

        try {
            final Display displ = ((WindowManager) App.get().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay();
            final DisplayMetrics mets = new DisplayMetrics();
            displ.getMetrics(mets);

            // On API 17 and later the real metrics overwrite the first result, so the size covers
            // the full screen rather than only the area the default metrics report.
            if (Build.VERSION.SDK_INT >= 17) {
                displ.getRealMetrics(mets);
            }

            // The density comes from the app resources, not from the display metrics read above,
            // and divides both pixel sides.
            final float density = App.get().getResources().getDisplayMetrics().density;

            int width, height;

            height = Math.round((float) mets.heightPixels / density);
            width = Math.round((float) mets.widthPixels / density);

            // Sorting the sides makes the result independent of rotation: 1920x1080 px at density
            // 3.0 gives 640 and 360, stored as {360, 640, dpi}.
            if (width > height) {
                ret[0] = height;
                ret[1] = width;
            } else {
                ret[0] = width;
                ret[1] = height;
            }

            ret[2] = mets.densityDpi;
        } catch (Throwable t) {

        }

        return ret;
    }

    public String getOldUDID() {
        return Settings.get().getOldUDID();
    }

    public String getOsType() {
        // The Kindle check runs first, so a device that passed both checks would report
        // "KindleAndroid"; anything else reports "android".
        if (App.get().AMAZON_KINDLE())
            return "KindleAndroid";
        else if (App.get().BLACKBERRY())
            return "BlackberryAndroid";
        else
            return "android";
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public String getSSOID() {
        return Settings.get().getP4PSsoId();
    }

    public String getUDID() {
        return Settings.get().getUDID();
    }

    public String getUserAgent() {
        // Built on the first call from the current tracking state; the tracking callbacks below
        // replace it afterwards.
        if (mUserAgent == null)
            mUserAgent = initUserAgent(TrackingManager.get().trackingIsON());

        return mUserAgent;
    }

    protected String initUserAgent(boolean trackingOn) {
        // Arguments fill the slots in order: OS type, OS version, package, app version, language,
        // country. The reduced template uses only the first and third.
        String ret = String.format(trackingOn ? UA_FULL_TEMPLATE : UA_TRACKING_OFF_TEMPLATE, getOsType(), getOsVersion(),
                getAppPackageName(), getAppVersion(), getDeviceLanguageCode(),
                getDeviceCountryCode());

        // Lowercasing also folds the country code, so "DE" appears as "de" in the agent string.
        return ret.toLowerCase();
    }

    @Override
    public void onTrackingSwitchOFF() {
        // Called by the tracking manager on a switch; the new string is stored right away, so the
        // next getUserAgent call sees it.
        mUserAgent = initUserAgent(false);
    }

    @Override
    public void onTrackingSwitchON() {
        mUserAgent = initUserAgent(true);
    }

    /**
     * Value sent under p4p_api on every request prepared by either overload below.
     */
    private static final String P4P_API_VERSION = "1";
    private static final String PARAM_UDID = "udid";
    private static final String PARAM_P4P_API = "p4p_api";

    private static final String PARAM_OLD_UDID = "old_udid";

    /**
     * Several values go out under two names each (appid/appId, p4pssoId/ssoId and so on), and both
     * names always carry the same value.
     */
    private static final String PARAM_APPID1 = "appid";
    private static final String PARAM_APPID2 = "appId";
    private static final String PARAM_SSOID1 = "p4pssoId";
    private static final String PARAM_SSOID2 = "ssoId";
    private static final String PARAM_APPLICATION_ID1 = "application_id";
    private static final String PARAM_APPLICATION_ID2 = "applicationId";
    private static final String PARAM_OS_TYPE1 = "sys";
    private static final String PARAM_OS_TYPE2 = "os_type";
    private static final String PARAM_LANGUAGE = "language";
    private static final String PARAM_OS_VERSION1 = "os";
    private static final String PARAM_OS_VERSION2 = "os_version";
    private static final String PARAM_DEVICE_TYPE = "device_version";
    private static final String PARAM_COUNTRY = "country";
    private static final String PARAM_APP_VERSION1 = "app_version";
    private static final String PARAM_APP_VERSION2 = "app";
    private static final String PARAM_CARRIER = "carrier";

    public Uri setupP4PHttpStdParams(final Uri url) {

        final Uri.Builder builder = url.buildUpon();

        try {
            // Every value is read and URL-encoded before the first append. If any lookup or
            // encoding throws here, the catch below returns a Uri equal to the input.
            String udid = URLEncoder.encode(getUDID(), "utf-8");

            String old_udid = null;

            // App ID and SSO ID may be null; those parameters are then left out rather than sent
            // empty.
            String appId = getAPPID() == null ? null : URLEncoder.encode(getAPPID(), "utf-8");
            String ssoId = getSSOID() == null ? null : URLEncoder.encode(getSSOID(), "utf-8");
            String appIdStr = URLEncoder.encode(C.get.getApplicationId(), "utf-8");
            String osType = URLEncoder.encode(getOsType(), "utf-8");
            String lang = URLEncoder.encode(getDeviceLanguageCode(), "utf-8");
            String country = URLEncoder.encode(getDeviceCountryCode(), "utf-8");
            String osVersion = URLEncoder.encode(getOsVersion(), "utf-8");
            String deviceVersion = URLEncoder.encode(getDeviceType(), "utf-8");
            String appVersion = URLEncoder.encode(getAppVersion(), "utf-8");
            String carrierInfo = URLEncoder.encode(getDeviceCarrierInfo(), "utf-8");

            String oldUDID = getOldUDID();

            if (oldUDID != null) {
                old_udid = URLEncoder.encode(oldUDID, "utf-8");
            }

            // The API version is appended without checking the URL, unlike every parameter after
            // it.
            builder.appendQueryParameter(PARAM_P4P_API, P4P_API_VERSION);

            // Presence is checked against the original url, not the builder, so a name already in
            // the caller's URL is never added a second time.
            if (url.getQueryParameter(PARAM_UDID) == null)
                builder.appendQueryParameter(PARAM_UDID, udid);

            // old_udid is sent only when a previous UDID is stored, and only by this overload; the
            // Map overload never sets it.
            if (old_udid != null) {
                if (url.getQueryParameter(PARAM_OLD_UDID) == null)
                    builder.appendQueryParameter(PARAM_OLD_UDID, old_udid);
            }

            if (appId != null) {
                if (url.getQueryParameter(PARAM_APPID1) == null)
                    builder.appendQueryParameter(PARAM_APPID1, appId);

                if (url.getQueryParameter(PARAM_APPID2) == null)
                    builder.appendQueryParameter(PARAM_APPID2, appId);
            }

            if (ssoId != null) {
                if (url.getQueryParameter(PARAM_SSOID1) == null)
                    builder.appendQueryParameter(PARAM_SSOID1, ssoId);

                if (url.getQueryParameter(PARAM_SSOID2) == null)
                    builder.appendQueryParameter(PARAM_SSOID2, ssoId);
            }

            if (url.getQueryParameter(PARAM_APPLICATION_ID1) == null)
                builder.appendQueryParameter(PARAM_APPLICATION_ID1, appIdStr);

            if (url.getQueryParameter(PARAM_APPLICATION_ID2) == null)
                builder.appendQueryParameter(PARAM_APPLICATION_ID2, appIdStr);

            if (url.getQueryParameter(PARAM_OS_TYPE1) == null)
                builder.appendQueryParameter(PARAM_OS_TYPE1, osType);

            if (url.getQueryParameter(PARAM_OS_TYPE2) == null)
                builder.appendQueryParameter(PARAM_OS_TYPE2, osType);

            if (url.getQueryParameter(PARAM_LANGUAGE) == null)
                builder.appendQueryParameter(PARAM_LANGUAGE, lang);

            if (url.getQueryParameter(PARAM_OS_VERSION1) == null)
                builder.appendQueryParameter(PARAM_OS_VERSION1, osVersion);

            if (url.getQueryParameter(PARAM_OS_VERSION2) == null)
                builder.appendQueryParameter(PARAM_OS_VERSION2, osVersion);

            if (url.getQueryParameter(PARAM_DEVICE_TYPE) == null)
                builder.appendQueryParameter(PARAM_DEVICE_TYPE, deviceVersion);

            if (url.getQueryParameter(PARAM_COUNTRY) == null)
                builder.appendQueryParameter(PARAM_COUNTRY, country);

            if (url.getQueryParameter(PARAM_APP_VERSION1) == null)
                builder.appendQueryParameter(PARAM_APP_VERSION1, appVersion);

            if (url.getQueryParameter(PARAM_APP_VERSION2) == null)
                builder.appendQueryParameter(PARAM_APP_VERSION2, appVersion);

            if (url.getQueryParameter(PARAM_CARRIER) == null)
                builder.appendQueryParameter(PARAM_CARRIER, carrierInfo);

        } catch (final Throwable ignored) {

        }

        // Parameters appended before any later failure stay in the result, since the exception is
        // swallowed.
        return builder.build();
    }

    /**
     * Writes into the caller's map and returns that same map. Existing entries with these keys are
     * overwritten, not kept.
     */
    public Map<String, String> setupP4PHttpStdParams(final Map<String, String> pParams) {
        try {
            String udid = URLEncoder.encode(getUDID(), "utf-8");

            String appId = getAPPID() == null ? null : URLEncoder.encode(getAPPID(), "utf-8");
            String ssoId = getSSOID() == null ? null : URLEncoder.encode(getSSOID(), "utf-8");
            String appIdStr = URLEncoder.encode(C.get.getApplicationId(), "utf-8");
            String osType = URLEncoder.encode(getOsType(), "utf-8");
            String lang = URLEncoder.encode(getDeviceLanguageCode(), "utf-8");
            String country = URLEncoder.encode(getDeviceCountryCode(), "utf-8");
            String osVersion = URLEncoder.encode(getOsVersion(), "utf-8");
            String deviceVersion = URLEncoder.encode(getDeviceType(), "utf-8");
            String appVersion = URLEncoder.encode(getAppVersion(), "utf-8");
            String carrierInfo = URLEncoder.encode(getDeviceCarrierInfo(), "utf-8");

            // As in the Uri overload, nothing is put until every value has been computed, so a
            // throw during lookup leaves the map untouched.
            pParams.put(PARAM_P4P_API, P4P_API_VERSION);
            pParams.put(PARAM_UDID, udid);

            if (appId != null) {
                pParams.put(PARAM_APPID1, appId);
                pParams.put(PARAM_APPID2, appId);
            }

            if (ssoId != null) {
                pParams.put(PARAM_SSOID1, ssoId);
                pParams.put(PARAM_SSOID2, ssoId);
            }

            pParams.put(PARAM_APPLICATION_ID1, appIdStr);
            pParams.put(PARAM_APPLICATION_ID2, appIdStr);
            pParams.put(PARAM_OS_TYPE1, osType);
            pParams.put(PARAM_OS_TYPE2, osType);
            pParams.put(PARAM_LANGUAGE, lang);
            pParams.put(PARAM_OS_VERSION1, osVersion);
            pParams.put(PARAM_OS_VERSION2, osVersion);
            pParams.put(PARAM_DEVICE_TYPE, deviceVersion);
            pParams.put(PARAM_COUNTRY, country);
            pParams.put(PARAM_APP_VERSION1, appVersion);
            pParams.put(PARAM_APP_VERSION2, appVersion);
            pParams.put(PARAM_CARRIER, carrierInfo);

        } catch (final Throwable ignored) {

        }

        return pParams;
    }

	/* USER AGENT GENERATION */

    public static final String UA_FULL_TEMPLATE = "%1$s;%2$s;%3$s;%4$s;%5$s;%6$s;";
    /**
     * Only slots 1 and 3 (OS type and package) are referenced; the other separators are kept so
     * the field count matches the full template.
     */
    public static final String UA_TRACKING_OFF_TEMPLATE = "%1$s;"
            + EMPTY
            + ";%3$s;"
            + EMPTY
            + ";"
            + EMPTY
            + ";"
            + EMPTY
            + ";";
}
