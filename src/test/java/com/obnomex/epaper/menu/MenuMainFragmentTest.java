package com.obnomex.epaper.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obnomex.epaper.AZApp;
import com.obnomex.epaper.AZProgram;
import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.R;
import com.obnomex.epaper.TutorialFragment;
import com.obnomex.epaper.WebViewFragment;
import com.obnomex.p4p.Settings;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The menu's own items: region, pages of the server, messages, feedback mail, restoring purchases. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AZApp.class, qualifiers = "de-rDE")
public class MenuMainFragmentTest {

	@BeforeClass
	public static void standIn() throws Exception {
		AZProgram.standIn();
	}

	@After
	public void tearDown() throws Exception {
		AZProgram.end();
	}

	/** the page of the modal web view fragment showing, as its web view loads it; then closes it */
	private static String page(MainActivity a) throws Exception {
		Fragment f = a.getSupportFragmentManager().findFragmentByTag(MainActivity.MODAL_POPUP_FRAGMENT_TAG);
		WebView web = f.getView().findViewById(R.id.webview_ContentWebView);
		String title = ((TextView) f.getView().findViewById(R.id.navigation_TitleTextView)).getText().toString();
		// With no loaded URL, the fragment shows plain text from its arguments instead.
		String url = shadowOf(web).getLastLoadedUrl(), page;
		if (url == null) page = f.getArguments().getString(WebViewFragment.EXTRA_DATA_PLAIN);
		else try (InputStream in = new URL(url).openStream()) {
			page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		// Closing this page lets the next menu item or queued message show.
		AZProgram.click(f.getView().findViewById(R.id.navigation_BackButton));
		// The title prefix lets a match check the title and the content together.
		return title + ": " + page;
	}

	@Test
	public void aRegionChosenInTheMenuGivesItsKiosk() {
		MainActivity a = AZProgram.start(201);
		AZProgram.menu(a, R.id.menu_regionBtn);
		AZProgram.click(AZProgram.find(a.getMenuFragment().getView(), "AZ Wiesbaden"));
		// Choosing AZ Wiesbaden selects PDF group 202.
		assertEquals(202, BaseApp.get().regionModel().getSelectedRegionPdfGroup().getGroupId());
		View kiosk = a.findViewById(R.id.main_container);
		assertNotNull(AZProgram.find(kiosk, "AZ Wiesbaden"));
		// The kiosk shows the chosen region's title only.
		assertNull(AZProgram.find(kiosk, "AZ Mainz"));
	}

	@Test
	public void thePagesAndMessagesShowWhatTheServerHas() throws Exception {
		MainActivity a = AZProgram.start(201);
		AZProgram.menu(a, R.id.menu_datenschutzBtn);
		assertTrue(page(a).matches("(?s)Datenschutz: .*<h1>Datenschutz</h1>.*"));
		AZProgram.menu(a, R.id.menu_agbBtn);
		assertTrue(page(a).matches("(?s)AGB: .*<h1>AGB</h1>.*"));
		AZProgram.menu(a, R.id.menu_impressumBtn);
		assertTrue(page(a).matches("(?s)Impressum: .*<h1>Impressum</h1>.*"));
		AZProgram.menu(a, R.id.menu_newsBtn);
		assertTrue(page(a).matches("(?s)News: .*<h1>Nachrichten</h1>.*"));
		AZProgram.menu(a, R.id.menu_helloMsgBtn);
		// The hello message is matched by its content only.
		assertTrue(page(a).matches("(?s).*<h1>Guten Morgen!</h1>.*"));
		String start = ""; // the start's messages
		while (a.getSupportFragmentManager().findFragmentByTag(MainActivity.MODAL_POPUP_FRAGMENT_TAG) != null) start += page(a);
		assertTrue(start.matches("(?s).*Neu in dieser Version: .*<h1>Neu</h1>.*"));
		AZProgram.menu(a, R.id.menu_tutorialBtn);
		assertTrue(a.getSupportFragmentManager().findFragmentByTag(MainActivity.MODAL_POPUP_FRAGMENT_TAG) instanceof TutorialFragment);
	}

	@Test
	public void theTrackingConsentGivenAtTheStartCanBeWithdrawnInTheMenu() {
		MainActivity a = AZProgram.start(201);
		// Accepts the consent popup shown at the start.
		AZProgram.click(AZProgram.find(a.getWindow().getDecorView(), "Zustimmen"));
		assertTrue(BaseApp.get().getGA().trackingEnabled());
		AZProgram.menu(a, R.id.menu_consentBtn);
		AZProgram.click(AZProgram.find(a.getWindow().getDecorView(), "Ablehnen"));
		assertFalse(BaseApp.get().getGA().trackingEnabled());
		// The consent view closes once a choice is made.
		assertNull(AZProgram.find(a.getWindow().getDecorView(), "Ablehnen"));
	}

	@Test
	public void theFeedbackMailGoesToTheAppsAddressWithTheAppId() {
		MainActivity a = AZProgram.start(201);
		AZProgram.menu(a, R.id.menu_feedbackBtn);
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		// The first recipient is the app's address.
		assertEquals("epaper@az.invalid", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The mail body carries the app id.
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(Settings.get().getAppId()));
	}

	@Test
	public void restoringThePurchasesAsksTheServer() {
		MainActivity a = AZProgram.start(201);
		AZProgram.menu(a, R.id.menu_restoreBtn);
		assertEquals("Ihre Käufe wurden wiederhergestellt.", AZProgram.popup());
	}
}
