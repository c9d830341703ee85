package com.obnomex.p4p.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.obnomex.epaper.AZApp;
import com.obnomex.epaper.AZProgram;
import com.obnomex.epaper.MainActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4plib.R;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Host;

/** The P4P SSO login by web page (App.ssoLoginForm) and the logout. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AZApp.class, qualifiers = "de-rDE")
public class SSOWebViewActivityTest {

	@BeforeClass
	public static void standIn() throws Exception {
		AZProgram.standIn();
	}

	/**
	 * Ends the app after each test, so the next test starts it anew.
	 */
	@After
	public void tearDown() throws Exception {
		AZProgram.end();
	}

	/** the web view's part: sends the login page's form (its script has put the device's udid in), returns where it leads */
	private static String submit(String aPageUrl, String aEmail, String aPassword) throws Exception {
		// The page after the post names its next URL as url="..."; no match means the page stayed,
		// as on a wrong password.
		Matcher m = Pattern.compile("url=([^\"]+)\"").matcher(AZProgram.post(aPageUrl, "udid", Settings.get().getUDID(), "email", aEmail, "password", aPassword));
		return m.find() ? m.group(1) : null;
	}

	@Test
	public void aKnownUserLogsTheDeviceIntoTheAccountsAppIdUntilTheLogout() throws Exception {
		MainActivity a = AZProgram.start(201);
		// Kept to compare with after the login and after the logout.
		String ownAppId = Settings.get().getAppId();
		App.get().ssoLoginForm(a);
		Intent form = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Built from the intent the app started, as the system would build it.
		SSOWebViewActivity sso = Robolectric.buildActivity(SSOWebViewActivity.class, form).setup().get();
		WebView web = sso.findViewById(R.id.webView);
		String page = shadowOf(web).getLastLoadedUrl();
		assertEquals(App.get().sso().getLoginUrl(), page);

		assertNull(submit(page, "leser@az.invalid", "falsch")); // the page says so and stays
		String success = submit(page, "leser@az.invalid", "zeitung");
		assertTrue(success, success.contains("/webview/"));
		// The web view client takes over the success URL, and that ends the login activity.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, success));
		assertTrue(sso.isFinishing());
		// The login completes in the background; waitFor polls until it is done.
		assertTrue(Host.waitFor(() -> App.get().ssoLoggedIn()));
		assertEquals(ownAppId, Settings.get().getAppId()); // the first login takes the device's app id into the account

		App.get().ssoLogout();
		assertTrue(Host.waitFor(() -> !App.get().ssoLoggedIn()));
		AZProgram.settle();
		// The logout gives the device a new app id, other than the account's.
		assertFalse(ownAppId.equals(Settings.get().getAppId())); // the device has an app id of its own again
	}
}
