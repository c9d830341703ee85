package com.obnomex.epaper.model;

import android.util.Log;

import com.obnomex.epaper.Consts;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.ExternalAbo;

import de.sollazo.weekliwebwidgets.services.WISSollazoService;

/** What the WIS widgets' access token is made of: the login of the reader (the app id names them) and the app's secret. */
public class SollazoTokenContext implements WISSollazoService.ApplicationContext {
	private static final String TAG = "SollazoToken";

	@Override
	public boolean isLoggedIn() {
		// Any stored ExternalAbo counts as logged in; none means logged out.
		return !ExternalAbo.getAllAbos().isEmpty();
	}

	@Override
	public void setAccessTokenFailedWithError( int code, String errorText ) {
		// Only logged; nothing is retried here.
		Log.w( TAG, "access token failed: " + code + " " + errorText );
	}

	@Override
	public String sollazoAccessTokenSecret() {
		return Consts.get.SOLLAZO_ACCESS_TOKEN_SECRET;
	}

	@Override
	public String uniqueUserId() {
		// The user id handed to the service is the app id from Settings.
		return Settings.get().getAppId();
	}
}
