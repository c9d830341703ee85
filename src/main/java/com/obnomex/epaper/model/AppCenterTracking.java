/*
 * Starts App Center analytics and crash reporting and stores the user's tracking choice. With
 * consent handling enabled, the choice lives under a consent key that defaults to off. Otherwise
 * it lives under a separate key that defaults to on.
 */
package com.obnomex.epaper.model;

import android.content.SharedPreferences;

import com.obnomex.epaper.BaseApp;
import com.obnomex.p4p.App;
import com.microsoft.appcenter.AppCenter;
import com.microsoft.appcenter.analytics.Analytics;
import com.microsoft.appcenter.crashes.Crashes;

public class AppCenterTracking {

	private static final String PREF_NAME_APPCENTER_OPT = "gaEnabled";
	private static final String PREF_NAME_APPCENTER_CMP_OPT = "appCenterCmpEnabled";

	public AppCenterTracking(BaseApp app) {
		String id = app.getAppCenterId();
		// The SDK is started only when an id is configured and tracking is currently on, so
		// setEnabled receives the value just checked.
		if ((id != null && id.length() > 0) && trackingEnabled()) {
			AppCenter.setEnabled(trackingEnabled());
			AppCenter.start(app, id, Analytics.class, Crashes.class);
		}
	}

	public void setTrackingEnabled(boolean enabled) {
		if (ConsentManager.get().isConsentEnabled()) {
			SharedPreferences sp = App.getPreferences();
			SharedPreferences.Editor spe = sp.edit();
			if (!sp.contains(PREF_NAME_APPCENTER_CMP_OPT)) {
				spe.putBoolean(PREF_NAME_APPCENTER_CMP_OPT, enabled).apply();
			} else {
				if (enabled == sp.getBoolean(PREF_NAME_APPCENTER_CMP_OPT, false)) {
					return;
				}
				spe.putBoolean(PREF_NAME_APPCENTER_CMP_OPT, enabled).apply();
			}
		} else {
			App.getPreferences().edit().putBoolean(PREF_NAME_APPCENTER_OPT, enabled).apply();
		}
		// Reached after a changed consent value or, without consent handling, after every call;
		// without an id the SDK switch is left untouched.
		String id = BaseApp.get().getAppCenterId();

		if (id != null && id.length() > 0) {
			AppCenter.setEnabled(enabled);
		}
	}

	public boolean trackingEnabled() {
		if (ConsentManager.get().isConsentEnabled()) {
			SharedPreferences sp = App.getPreferences();
			if (sp.contains(PREF_NAME_APPCENTER_CMP_OPT)) {
				return sp.getBoolean(PREF_NAME_APPCENTER_CMP_OPT, false);
			}
			return false;
		}
		return App.getPreferences().getBoolean(PREF_NAME_APPCENTER_OPT, true);
	}
}
