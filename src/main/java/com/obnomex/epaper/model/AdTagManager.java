/*
 * Maps ad tags to lists of ressort names and answers which tag belongs to a given ressort. A
 * single lazily created instance loads the mapping when it is built and again when the
 * "evAppInitDone" event arrives. The mapping comes from the "adsMapping" parameter of the main
 * JSON, with the bundled ad-tags text asset as the fallback. A shared preference holds the
 * tracking choice, and it only counts while the consent manager reports consent as enabled.
 */
package com.obnomex.epaper.model;

import android.content.SharedPreferences;

import com.obnomex.epaper.BaseApp;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.util.UpdateableTextAssets;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdTagManager implements EvReceiver {
	public static final boolean DBG = false;
	public static final String DBG_TAG = "AdTagManager";

	public static final String AV_AD_TYPE = "rectangle";
	public static final String KIOSK_AD_TYPE = "inlist-banner";
	public static final String PDF_AD_TYPE = "inlist-rectangle";
	public static final String HOMEPAGE_RESSORT = "HOME";
	public static final String DEFAULT_RESSORT = "DEFAULT";

	/**
	 * Tag key to its ressort names, stored trimmed and lower-cased so a lookup only needs to
	 * normalise its query the same way.
	 */
	private Map<String, List<String>> mAdTags = new HashMap<String, List<String>>();
	private static AdTagManager mInstance;

	private static final String PREF_NAME_ADS_CMP_OPT = "adsCmpEnabled";

	/**
	 * Registering before the first load lets a later "evAppInitDone" event refill the mapping once
	 * the main JSON is available.
	 */
	private AdTagManager() {
		EV.register("evAppInitDone", this);
		reloadAdTags();
	}

	public static AdTagManager get() {
		if (mInstance == null) {
			mInstance = new AdTagManager();
		}
		return mInstance;
	}

	/**
	 * The map is not cleared, so a reload replaces the lists of tag keys present in the new JSON
	 * and keeps the others; a JSON parse error stops parsing and leaves in place what was already
	 * put.
	 */
	private void reloadAdTags() {
		String json = null;
		if (BaseApp.get() != null && BaseApp.get().getState() != null && BaseApp.get().getState().getMainJSON() != null
				&& BaseApp.get().getState().getMainJSON().getParameter("adsMapping") != null) {
			json = BaseApp.get().getState().getMainJSON().getParameter("adsMapping");
		}
		if (json == null) {
			UpdateableTextAssets assets = new UpdateableTextAssets(BaseApp.get());
			String adTagsFilename = BaseApp.get().getAdTagsFilename();
			if (adTagsFilename != null) {
				json = assets.getText(adTagsFilename);
			}
		}
		if (json == null) {
			return;
		}
		try {

			JSONObject jso = new JSONObject(json);

			Iterator<String> itr = jso.keys();
			while (itr.hasNext()) {
				String tmp = itr.next();
				if (tmp != null) {
					JSONArray jsa = jso.optJSONArray(tmp);
					// Keys whose value is not an array, or is an empty array, add nothing.
					if (jsa != null && jsa.length() > 0) {
						List<String> ressortList = new ArrayList<String>();
						for (int i = 0; i < jsa.length(); i++) {
							String ressortName = jsa.optString(i);
							if (ressortName != null) {
								ressortList.add(ressortName.trim().toLowerCase(Locale.getDefault()));
							}
						}
						mAdTags.put(tmp, ressortList);
					}
				}
			}
		} catch (JSONException je) {
		}
	}

	/**
	 * Returns the first tag whose list contains the normalised ressort, otherwise a tag listing
	 * "default". Example: {"T1":["Sport ","Default"]} is stored as ["sport","default"], so "
	 * SPORT" returns T1 directly and "Kultur" returns T1 through the default. With several default
	 * tags the last one in the map's iteration order wins; null means no match or an empty map.
	 */
	public String getAdTagForRessort(String ressort) {
		String defaultTag = null;

		Iterator<String> itr = mAdTags.keySet().iterator();
		while (itr.hasNext()) {
			String tag = itr.next();
			List<String> lst = mAdTags.get(tag);
			// prüft tag für ressort ist vorhanden
			if (ressort != null && lst.contains(ressort.trim().toLowerCase(Locale.getDefault()))) {
				return tag;
			}
			if (lst.contains(DEFAULT_RESSORT.toLowerCase(Locale.getDefault()))) {
				defaultTag = tag;
			}
		}
		return defaultTag;
	}

	/**
	 * Stores the choice only while consent handling is enabled, and writes only when no value is
	 * stored yet or the value differs.
	 */
	public void setTrackingEnabled(boolean enabled) {
		if (ConsentManager.get().isConsentEnabled()) {
			SharedPreferences sp = App.getPreferences();
			SharedPreferences.Editor spe = sp.edit();
			if (!sp.contains(PREF_NAME_ADS_CMP_OPT)) {
				spe.putBoolean(PREF_NAME_ADS_CMP_OPT, enabled).apply();
			} else {
				if (enabled == sp.getBoolean(PREF_NAME_ADS_CMP_OPT, false)) {
					return;
				}
				spe.putBoolean(PREF_NAME_ADS_CMP_OPT, enabled).apply();
			}
		}

	}

	/**
	 * Without consent handling tracking counts as on; with it, the stored value decides and a
	 * missing value means off.
	 */
	public boolean trackingEnabled() {
		if (ConsentManager.get().isConsentEnabled()) {
			SharedPreferences sp = App.getPreferences();
			if (sp.contains(PREF_NAME_ADS_CMP_OPT)) {
				return sp.getBoolean(PREF_NAME_ADS_CMP_OPT, false);
			}
			return false;
		}

		return true;

	}

	@Override
	public boolean uiEvent(String name, Object data) {
		if (name != null && name.equals("evAppInitDone")) {
			reloadAdTags();
		}
		return true;
	}

}
