package com.obnomex.epaper.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.webkit.WebView;

import com.obnomex.epaper.AZApp;
import com.obnomex.epaper.AZProgram;
import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.R;
import com.obnomex.epaper.onboarding.OnboardingRegionFragment;
import com.obnomex.p4p.App;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The AZ app's login by the web page of the subscription server (Erasmo V4: OAuth2 code with PKCE). */
@RunWith(RobolectricTestRunner.class)
@Config(application = AZApp.class, qualifiers = "de-rDE")
public class WebLoginFragmentTest {

	@BeforeClass
	public static void standIn() throws Exception {
		AZProgram.standIn();
	}

	@After
	public void tearDown() throws Exception {
		AZProgram.end();
	}

	/** the web view's part: sends the login page's form, returns the page's answer */
	private static String submit(String aPageUrl, String aUser, String aPassword) throws Exception {
		return AZProgram.post(aPageUrl, "username", aUser, "password", aPassword);
	}

	/** the URL a page sends the web view on to */
	private static String next(String aPage) {
		// Takes what follows "url=" up to the next double quote, with "&amp;" unescaped because
		// the page carries the URL HTML-escaped. Returns null when the page holds no such URL, as
		// after a refused login.
		Matcher m = Pattern.compile("url=([^\"]+)\"").matcher(aPage);
		return m.find() ? m.group(1).replace("&amp;", "&") : null;
	}

	@Test
	public void theLoginPageOfAKnownUserUnlocksTheTitleUntilTheLogoutAWrongPasswordStaysOnIt() throws Exception {
		MainActivity a = AZProgram.start(201); // the probe abo of the first start grants the latest issues only
		AZProgram.menu(a, R.id.menu_loginBtn);
		WebView web = a.findViewById(R.id.login_web_view);
		String page = shadowOf(web).getLastLoadedUrl();
		// The web view's first load must be the subscription server's authorize endpoint with its
		// query.
		assertTrue(page, page.startsWith(AZApp.get().getExtAboBaseUrl() + "/oauth/authorize?"));

		// The form is sent straight to the page's URL, so a refused try leaves the same page
		// usable for the next one.
		String refused = submit(page, "leser@az.invalid", "falsch");
		assertEquals(null, next(refused)); // the page says so and stays

		String redirect = next(submit(page, "leser@az.invalid", "zeitung"));
		// True means the app intercepts the redirect carrying the code instead of letting the web
		// view load it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect)); // the app takes the code
		// Lets the app's handling of the code finish before the popup is read.
		AZProgram.settle();
		assertEquals("Sie sind jetzt angemeldet.", AZProgram.popup());
		// 20103 is one that access after the cancel and after the logout must not open, so
		// reaching it here shows the login's abo.
		assertTrue(App.get().abo().hasDocAccess(App.get().getState().getPdfPlaces().findDocumentById(20103)));

		// The popup must be closed before the menu can be opened again.
		AZProgram.popupButton(DialogInterface.BUTTON_NEUTRAL);
		// While logged in, the same menu button leads to the logout.
		AZProgram.menu(a, R.id.menu_loginBtn); // now the logout
		AZProgram.popupButton(DialogInterface.BUTTON_POSITIVE);
		assertFalse(App.get().abo().hasDocAccess(App.get().getState().getPdfPlaces().findDocumentById(20103)));
	}

	@Test
	public void theOnboardingsLoginPageGoesOnToTheRegions() throws Exception {
		MainActivity a = AZProgram.firstStart();
		WebView web = a.findViewById(R.id.login_web_view);
		// On a first start, the onboarding itself shows the login web view, so no menu tap is
		// needed.
		String redirect = next(submit(shadowOf(web).getLastLoadedUrl(), "bingen@az.invalid", "rhein"));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
		AZProgram.settle();
		AZProgram.popupButton(DialogInterface.BUTTON_NEUTRAL); // "Sie sind jetzt angemeldet."
		assertTrue(App.get().abo().hasDocAccess(App.get().getState().getPdfPlaces().findDocumentById(20302)));
		assertTrue(a.getSupportFragmentManager().findFragmentByTag(MainActivity.ONBOARDING_FRAGMENT_TAG).getChildFragmentManager()
				.findFragmentById(R.id.navigationContainerLayout) instanceof OnboardingRegionFragment);

		AZProgram.menu(a, R.id.menu_loginBtn); // the logout, for the next test
		AZProgram.popupButton(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void aCancelledLoginShowsTheServersMessage() throws Exception {
		MainActivity a = AZProgram.start(201);
		AZProgram.menu(a, R.id.menu_loginBtn);
		WebView web = a.findViewById(R.id.login_web_view);
		String cancel;
		// Reads the login page directly rather than through the web view, only to find its cancel
		// link.
		try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
			// The link must stand right before its text "Abbrechen"; the href value is
			// HTML-escaped like the redirect.
			Matcher m = Pattern.compile("href=\"([^\"]+)\">Abbrechen").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			assertTrue(m.find());
			cancel = m.group(1).replace("&amp;", "&");
		}
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, cancel); // the page's cancel link
		AZProgram.settle();
		assertEquals("Anmeldung abgebrochen", AZProgram.popup());
		// After a cancel, the probe abo's limits still hold.
		assertFalse(App.get().abo().hasDocAccess(App.get().getState().getPdfPlaces().findDocumentById(20103)));
	}
}
