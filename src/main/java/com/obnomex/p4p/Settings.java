package com.obnomex.p4p;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.obnomex.p4p.model.P4PCache;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.util.CryptoUtil;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.NetworkMonitor;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Settings of the current (store) user, kept in the preferences: app id, sso id, string slots by int key.
 * The UDID of the device is kept in the backed up preferences.
 */
public class Settings {
	private static final String TAG = "Settings";

	public static final String DEFAULT_COUNTRY_CODE = "de";

	private static final String PREF_STORE_NAME = "p4pSettings_";
	private static final String K_STRING = "string.";
	private static final String K_APP_ID = "appId";
	private static final String K_P4P_SSO_ID = "p4pSsoId";
	private static final String K_USER_SSO_TOKEN = "userSsoToken";
	private static final String BACKED_PREF_UDID = "prefUDID";

	private static Settings smInstance = null;

	private final Context mContext;
	private final String mUserId;
	private final SharedPreferences mPrefs;
	private final HashMap<Integer, String> mStrings = new HashMap<Integer, String>();
	private String[] mSupportedLanguages = null;
	private String mPrintAboServiceURL = null;

	private Settings(Context context, String userId) {
		mContext = context;
		mUserId = userId;
		// The store name is the MD5 of the user id, so each user gets a separate preference file.
		// userId must not be null, because calculateMD5 dereferences it.
		mPrefs = context.getSharedPreferences(PREF_STORE_NAME + calculateMD5(userId), Context.MODE_PRIVATE);
		// Only "string." keys become slots. The suffix must parse as an int ("string.42" is slot
		// 42); otherwise Integer.valueOf throws and construction fails.
		for (Map.Entry<String, ?> e : mPrefs.getAll().entrySet()) {
			if (e.getKey().startsWith(K_STRING)) {
				mStrings.put(Integer.valueOf(e.getKey().substring(K_STRING.length())), (String) e.getValue());
			}
		}
	}

	/** the settings of the current user, null before initForUser(..) */
	public static Settings get() {
		// Not synchronized. Returns null until initForUser has run once.
		return smInstance;
	}

	/** loads the settings of the user; true if they were not loaded yet (first call, user or application changed) */
	public static synchronized boolean initForUser(Context context, String userId) {
		// A new Context instance reloads even for the same user, because the check compares by
		// identity.
		if (smInstance != null && smInstance.mUserId.equals(userId) && smInstance.mContext == context) {
			return false;
		}
		smInstance = new Settings(context, userId);
		// Runs only on a reload, after smInstance is assigned, because it reads the new instance's
		// country code.
		P4PCache.init(userId + ".p4pcache", smInstance.getCountryCode(), C.get.SS_SETTINGS_SK(userId + getDeviceIdentifier()));
		return true;
	}

	//region - string slots (kept in the preferences as they are set)

	public synchronized String getString(int key) {
		return mStrings.get(key);
	}

	public synchronized String getString(int key, String defaultValue) {
		String value = mStrings.get(key);
		return value == null ? defaultValue : value;
	}

	public synchronized boolean isSetString(int key) {
		return mStrings.containsKey(key);
	}

	public synchronized void setString(int key, String value) {
		// Null removes the slot, so a slot is never stored as null.
		if (value == null) {
			unsetString(key);
			return;
		}
		mStrings.put(key, value);
		// apply() writes asynchronously. The map is updated first, so reads see the value at once.
		mPrefs.edit().putString(K_STRING + key, value).apply();
	}

	public synchronized void unsetString(int key) {
		mStrings.remove(key);
		mPrefs.edit().remove(K_STRING + key).apply();
	}

	/** unsets all string slots */
	public synchronized void clear() {
		SharedPreferences.Editor editor = mPrefs.edit();
		// Removes only the known slot keys. The app id and sso entries stay.
		for (Integer key : mStrings.keySet()) {
			editor.remove(K_STRING + key);
		}
		editor.apply();
		mStrings.clear();
	}

	/** writes the slots to the disk now */
	public synchronized void save() {
		mPrefs.edit().commit();
	}
	//endregion

	//region - ids

	public String getAppId() {
		return mPrefs.getString(K_APP_ID, null);
	}

	public void setAppId(String appId) {
		String oldAppId = getAppId();
		// Null-safe equality. An unchanged id writes nothing and fires no event.
		if (appId == null ? oldAppId == null : appId.equals(oldAppId)) return;
		// commit() is synchronous, so the new id is on disk before the listeners run.
		mPrefs.edit().putString(K_APP_ID, appId).commit();
		App.get().fireOnAppIdChanged(oldAppId, appId);
	}

	public String getP4PSsoId() {
		return mPrefs.getString(K_P4P_SSO_ID, null);
	}

	public void setP4PSsoId(String ssoId) {
		String oldSsoId = getP4PSsoId();
		if (ssoId == null ? oldSsoId == null : ssoId.equals(oldSsoId)) return;
		mPrefs.edit().putString(K_P4P_SSO_ID, ssoId).commit();
		// Unlike setAppId, only the new id is passed to the listeners.
		App.get().fireOnSsoIdChanged(ssoId);
	}

	public void setUserSsoToken(String token) {
		// Always writes, with no change check and no event.
		mPrefs.edit().putString(K_USER_SSO_TOKEN, token).commit();
	}

	/** the id of this app installation, created once and kept in the backed up preferences */
	public synchronized String getUDID() {
		SharedPreferences backup = App.get().getPreferencesBackup();
		String udid = backup.getString(BACKED_PREF_UDID, null);
		// The method is synchronized, so concurrent first calls cannot create two different ids.
		if (udid == null) {
			udid = C.get.BUNDLE_ID + "-" + UUID.randomUUID().toString();
			backup.edit().putString(BACKED_PREF_UDID, udid).commit();
			// Asks the backup service to save the preferences that now hold the new id.
			BackupManager.dataChanged(App.get().getPackageName());
		}
		return udid;
	}

	/** the device id the older app versions used as UDID */
	public String getOldUDID() {
		return getANDROID_ID(App.get());
	}

	public String getUDIDForFeedback() {
		return getUDID();
	}

	public static String getDeviceIdentifier() {
		return getANDROID_ID(App.get());
	}

	/** name of a file of this base name and type that belongs to this device */
	public static String genDeviceSpecificFileName(String baseName, String suffix) {
		// For example, baseName "cache" and suffix "dat" hash "cache" + ANDROID_ID + ".dat". The
		// result is 32 hex digits with no suffix.
		return calculateMD5(baseName + getDeviceIdentifier() + "." + suffix);
	}

	public static String getANDROID_ID(Context context) {
		return android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
	}

	public static String getWifiMacAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getMacAddress();
	}
	//endregion

	//region - time, language, print abo

	/** the current time; not before the last time the server reported (device clock set back) */
	public Date getTime() {
		Date now = App.get().getTime();
		Date server = App.get().latestServerDate();
		// Returns the later of device time and last server date. Without a server date, the device
		// time is used.
		return server != null && server.after(now) ? server : now;
	}

	public void setSupportedLanguages(String[] languages) {
		mSupportedLanguages = languages;
	}

	/** the language of the device */
	public static String getCurrentLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/** the device language if the app supports it, else the default */
	public String getCountryCode() {
		String language = getCurrentLanguage();
		// With no supported list set, any device language is accepted.
		if (mSupportedLanguages == null || Arrays.asList(mSupportedLanguages).contains(language)) {
			return language;
		}
		return DEFAULT_COUNTRY_CODE;
	}

	/** e.g. "de_DE" */
	public String getLocaleForCountryCode() {
		String countryCode = getCountryCode();
		// The country part is the upper-cased language code: "de" gives "de_DE", "fr" gives
		// "fr_FR".
		return countryCode + "_" + countryCode.toUpperCase(Locale.US);
	}

	public void setPrintAboServiceURL(String url) {
		mPrintAboServiceURL = url;
	}

	/** the service urls to try for a print abo of the group: the one of its country, then the one set */
	public String[] getPrintAboServiceURLs(PdfGroup group) {
		// Only "ch", in any case, picks the CH url. Any other or a null country picks the DE url.
		String groupUrl = "ch".equalsIgnoreCase(group.getProperties().getPrintAboCountry()) ? C.get.PRINT_ABO_CH_URL : C.get.PRINT_ABO_DE_URL;
		// The set url is added only if it differs, so no url is tried twice.
		if (mPrintAboServiceURL == null || mPrintAboServiceURL.equals(groupUrl)) {
			return new String[] { groupUrl };
		}
		return new String[] { groupUrl, mPrintAboServiceURL };
	}
	//endregion

	//region - device, app

	public static boolean hasNetwork() {
		return NetworkMonitor.get().isNetworkActive();
	}

	/** checks in the background whether the server of the url is reachable, the result goes to the log */
	public static void runNetworkTest(final String url) {
		HttpHelper.runConnectionTest(url, false, new HttpHelper.HttpConnectionTestCallback() {
			@Override
			public int onHttpConnectionTestResult(boolean commStatusOk, int httpCode) {
				Log.i(TAG, "network test " + url + ": " + (commStatusOk ? "ok" : "failed") + ", http " + httpCode);
				return -1;
			}
		});
	}

	public static String getAppVersion(Context context) {
		return C.get.getAppVersion(context);
	}

	public static int getAppVersionCode(Context context) {
		return C.get.getAppVersionCode(context);
	}

	public static String getOsVersion() {
		return C.get.getAndroidOsVersion();
	}

	/** lower case hex md5 of the UTF-8 bytes */
	public static String calculateMD5(String s) {
		try {
			// UTF-8 makes the hash independent of the device's default charset.
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(CryptoUtil.UTF8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking gives 0..255, so each byte yields exactly two hex digits: -1 becomes
				// "ff".
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			// A failure here is unexpected, so it surfaces unchecked.
			throw new IllegalStateException(e);
		}
	}
	//endregion
}
