/*
 * Decides whether the running app must be updated: it finds a minimum app version for the device's
 * OS version and compares it with the given app version. forceUpdate parses the settings JSON from
 * MainJSON and picks the current platform's section. It keeps the minVersion entries whose values
 * contain no letters, then looks up the longest dotted prefix of the OS version, and after that a
 * "default" key. When the settings string, section, minVersion object or a usable value is
 * missing, it falls back to the per-platform minimum getters on MainJSON. forceUpdateCheckTest
 * runs the same lookup over sample OS strings to build report lines.
 */
package com.obnomex.p4p.model;

import android.text.TextUtils;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.util.VersionComparator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ForcedUpdateCheck {

	public static final boolean DBG = false;
	public static final String DBG_TAG = "ForcedUpdateCheck";

	/**
	 * Source of both the settings JSON string and the legacy per-platform minimums; it is assigned
	 * only in the constructor.
	 */
	private MainJSON mainJSON;

	public ForcedUpdateCheck(MainJSON mainJSON){
		this.mainJSON = mainJSON;
	}

	/**
	 * parse minAndroidVersion in map's key, values:
	 * test: look for "4.4.4.5" -> "4.4.4" in hashMap -> "4.4" -> "4" -> default
	 */
	private String findMinVersionForThisSystem(HashMap<String, String> minVersionsMap) {

		String osVersion = C.get.getAndroidOsVersion();

		// Tries prefixes from longest to shortest, but only those that end at the whole string or
		// just before a dot. For "4.4.4" the keys tried are "4.4.4", "4.4" and "4", so "10.1.0"
		// can never match a key "1". An empty version skips the loop and goes straight to
		// "default".
		for (int i=0; i < osVersion.length(); i++){
			String key = osVersion.substring(0, osVersion.length() - i);
			if (i > 0 && osVersion.charAt(osVersion.length() - i) != '.'){
				continue;
			}

			if (minVersionsMap.containsKey(key)){
				return minVersionsMap.get(key);
			}
		}

		if (minVersionsMap.containsKey("default")){
			return minVersionsMap.get("default");
		}

		// couldn't find settings -means old setting format used on server side
		return null;
	}

	/**
	 * parse minAndroidVersion in map's key, values:
	 * test: look for "4.4.4.5" -> "4.4.4" in hashMap -> "4.4" -> "4" -> default
	 */
	private String findMinVersionForThisSystemOld(HashMap<String, String> minVersionsMap) {

		String osVersion = C.get.getAndroidOsVersion();

		// Splits on literal dots and drops the last part after each miss, so "4.4.4" tries
		// "4.4.4", "4.4", then "4" before "default".
		ArrayList<String> osPartsArray = new ArrayList<String>(Arrays.asList(osVersion.split("\\.")));

		int itemsNum = osPartsArray.size();

		for (int i = 0; i < itemsNum; i++){

			String key = TextUtils.join(".", osPartsArray);

			if (minVersionsMap.containsKey(key)){
				return minVersionsMap.get(key);
			}

			// remove last part of string to check if it is key in hashMap
			osPartsArray.remove(osPartsArray.size() - 1);
		}

		if (minVersionsMap.containsKey("default")){
			return minVersionsMap.get("default");
		}

		// couldn't find settings -means old setting format used on server side
		return null;
	}

	/**
	 * duplicated method for parse minAndroidVersion in map's key, values: for testing purpose
	 * test: look for "4.4.4.5" -> "4.4.4" in hashMap -> "4.4" -> "4" -> "default"
	 */
	private static String findMinVersionForThisSystemTest(String osVersion, HashMap<String, String> minVersionsMap) {

		// Covered substring
		for (int i=0; i < osVersion.length(); i++){
			// Same prefix walk as findMinVersionForThisSystem, but on the passed string, so sample
			// versions can be checked without the device's OS version.
			String key = osVersion.substring(0, osVersion.length() - i);
			if (i > 0 && osVersion.charAt(osVersion.length() - i) != '.'){
				continue;
			}

			if (minVersionsMap.containsKey(key)){
				return minVersionsMap.get(key);
			}
		}

		if (minVersionsMap.containsKey("default")){
			return minVersionsMap.get("default");
		}

		// couldn't find settings -means old setting format used on server side
		return null;
	}

	/**
	 * method for testing algorithms for finding correct version of settings for this android
	 */
	public static ArrayList<String> forceUpdateCheckTest(MainJSON mainJSON){
		// Eighteen sample OS strings; both result loops below are hard-coded to 18 and index this
		// array, so the count must match its length.
		String[] exampleOsStringsArray = {	"test",
											"1.0.1",
											"1.1.0",
											"10.1.0",
											"2.0.1",
											"2",
											"2.3.3",
											"4.0.3",
											"4.0.4",
											"4.1.11",
											"4.1.1",
											"4.1",
											"4.1.100",
											"4.2",
											"4.2.1",
											"4.3",
											"4.4.4",
											"5"};
		ArrayList<String> exampleStrings = new ArrayList<String>();

		final String line1 = "Results are presented as: \n\"os version --> minVersion for this os\"\n null in " +
				"minVersion means no settings found for this os - it would check old parameters ";
		exampleStrings.add(line1);

		final String line2 = "This dialog shows results of ForceUpdateCheck for os versions: ";
		exampleStrings.add(line2);

		final String line2_1 = TextUtils.join(", ", exampleOsStringsArray) + "\n";
		exampleStrings.add(line2_1);


		// parse data from current server settings for android platforms - field version must be present
		try {
			// Each section is read with optString and reparsed. A missing key yields an empty
			// string, which the JSONObject constructor rejects, so the catch skips the rest of the
			// server report and only the built-in cases follow.
			JSONObject mainSettings = new JSONObject(mainJSON.getAppSettingsJsonStr());
			JSONObject platformSettings = new JSONObject(mainSettings.optString("Android"));
			JSONObject versionSettings = new JSONObject(platformSettings.optString("minVersion"));


			HashMap<String, String> minAndroidAppVersionMap = new HashMap<String, String>();
			Iterator<?> keys = versionSettings.keys();

			// The two header lines are added only when the server minVersion object has at least
			// one key.
			if (keys.hasNext()){
				final String line3 = "This results come from current settings on platform: ";
				exampleStrings.add(line3);

				final String line4 = "Platform settings: ";
				exampleStrings.add(line4);
			}

			while( keys.hasNext() ){
				String key = (String)keys.next();
				String value = versionSettings.optString(key);
				minAndroidAppVersionMap.put(key, value);


				String result = "OS: " + key + " minVersion:  " + value;
				exampleStrings.add(result);
			}

			for (int j = 0; j < 18; j++) {
				String minVersion = findMinVersionForThisSystemTest(exampleOsStringsArray[j], minAndroidAppVersionMap);
				exampleStrings.add(exampleOsStringsArray[j] + " --> " + minVersion);
			}

			exampleStrings.add("");


		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Some keys here are never produced by the prefix walk, such as "4.1/2.3" and "5.". So
		// sample "5" gives null, as there is no "default", while "10.1.0" reaches "10" and gives
		// "10.0.0".
		HashMap<String, String> minAndroidAppVersionMap = new HashMap<String, String>();
		minAndroidAppVersionMap.put("2.8", "2.8.0");
		minAndroidAppVersionMap.put("3.0.2", "3.0.2");
		minAndroidAppVersionMap.put("4", "4.0.0");
		minAndroidAppVersionMap.put("4.1", "4.1.0");
		minAndroidAppVersionMap.put("4.1.1", "4.1.1");
		minAndroidAppVersionMap.put("4.1.10", "4.1.10");
		minAndroidAppVersionMap.put("4.1.15", "4.1.15");
		minAndroidAppVersionMap.put("4.1/2.3", "4.1.3");
		minAndroidAppVersionMap.put("4.2.11", "4.2.11");
		minAndroidAppVersionMap.put("4.3", "4.3.0");
		minAndroidAppVersionMap.put("4.3.1.1", "4.3.1");
		minAndroidAppVersionMap.put("5.", "5.0.0");
		minAndroidAppVersionMap.put("10", "10.0.0");
		minAndroidAppVersionMap.put("42.1.1", "42.0.0");

		final String line5 = "This results come from test cases set in ForceUpdateCheck class: ";
		exampleStrings.add(line5);

		final String line6 = "Test settings: ";
		exampleStrings.add(line6);

		Set<String> osKeys = minAndroidAppVersionMap.keySet();
		for (String key : osKeys) {
			String value = minAndroidAppVersionMap.get(key);

			String result = "OS: " + key + " minVersion:  " + value;
			exampleStrings.add(result);
		}

		exampleStrings.add("");

		for (int j = 0; j < 18; j++) {
			String minVersion = findMinVersionForThisSystemTest(exampleOsStringsArray[j], minAndroidAppVersionMap);
			exampleStrings.add(exampleOsStringsArray[j] + " --> " + minVersion);
		}

		return exampleStrings;
	}

	private boolean isValidVersionName(String versionName) {
		// Null or empty counts as valid; any other value fails if it holds an ASCII letter, so
		// "4.1.0" passes and "4.1.0b" fails.
		if (versionName != null && versionName.length() > 0) {
			return !Pattern.matches(".*[a-zA-Z].*", versionName);
		}
		return true;
	}

	private boolean oldForceUpdateCheck(String appVersion){
		// backward compatibility
		if (App.get().AMAZON_KINDLE()) {
			// True only when VersionComparator.compare returns exactly -1 for the platform's
			// stored minimum against appVersion; every other result falls through to false.
			if (VersionComparator.compare(mainJSON.getMinKindleAppVersion(),appVersion) == -1 ) {
				return true;
			}
		} else if (App.get().BLACKBERRY()) {
			if (VersionComparator.compare(mainJSON.getMinBlackBerryAppVersion(),appVersion) == -1 ) {
				return true;
			}
		} else {
			if (VersionComparator.compare(mainJSON.getMinAndroidAppVersion(),appVersion) == -1) {
				return true;
			}
		}

		// no force update needed
		return false;
	}

	public boolean forceUpdate(String appVersion){

		// No settings string means no per-OS settings, so the legacy getters decide; malformed
		// JSON below does the same.
		if (mainJSON.getAppSettingsJsonStr() == null){
			return oldForceUpdateCheck(appVersion);
		}

		// parse appSettingsJSON
		JSONObject appSettingsJson;
		try {
			appSettingsJson = new JSONObject(mainJSON.getAppSettingsJsonStr());
		} catch (JSONException e) {
			return oldForceUpdateCheck(appVersion);
		}

		// Platform flags are tested in the same order as in oldForceUpdateCheck, so both paths
		// choose the same platform. optJSONObject yields null for a missing or non-object section,
		// which the overload turns into the legacy check.
		if (App.get().AMAZON_KINDLE()){
			return forceUpdate(appSettingsJson.optJSONObject("Kindle"), appVersion);
		} else if (App.get().BLACKBERRY()){
			return forceUpdate(appSettingsJson.optJSONObject("BB"), appVersion);
		} else {
			return forceUpdate(appSettingsJson.optJSONObject("Android"), appVersion);
		}
	}

	private boolean forceUpdate(JSONObject platformSettings, String appVersion){

		// check if exists platform settings
		if (platformSettings == null){
			return oldForceUpdateCheck(appVersion);
		}

		// check if exists value for minVersion
		JSONObject versionSettings = platformSettings.optJSONObject("minVersion");
		if (versionSettings == null){
			return oldForceUpdateCheck(appVersion);
		}

		// fill the map with os version - min app version values for current platform
		HashMap<String, String> minAndroidAppVersionMap = new HashMap<String, String>();
		Iterator<?> keys = versionSettings.keys();
		while( keys.hasNext() ){
			String key = (String)keys.next();
			String value = versionSettings.optString(key);

			// Values containing letters are dropped, so the lookup moves on to a shorter prefix or
			// "default" instead of using them.
			if (isValidVersionName(value)){
				minAndroidAppVersionMap.put(key, value);
			}
		}

		String minVersion = findMinVersionForThisSystem(minAndroidAppVersionMap);

		// An empty value passes isValidVersionName but is still treated here as no setting.
		if (minVersion == null || minVersion.length() == 0){
			// couldn't find settings -means old setting format used on server side
			return oldForceUpdateCheck(appVersion);
		} else{
			// Same -1 rule as the legacy check, applied to the value found for this OS version.
			return VersionComparator.compare(minVersion, appVersion) == -1;
		}
	}

}
