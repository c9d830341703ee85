package com.obnomex.deeplinks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.obnomex.epaper.AZApp;
import com.obnomex.epaper.AZProgram;
import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.R;
import com.obnomex.p4p.App;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A coupon link (obnomex://engine/coupon/<code>) on a page the app shows. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AZApp.class, qualifiers = "de-rDE")
public class RedeemCouponDeeplinkHandlerTest {

	@BeforeClass
	public static void standIn() throws Exception {
		AZProgram.standIn();
	}

	@After
	public void tearDown() throws Exception {
		AZProgram.end();
	}

	@Test
	public void aCouponLinkOnAPageRedeemsItsCode() {
		MainActivity a = AZProgram.start(201);
		AZProgram.menu(a, R.id.menu_impressumBtn);
		// The impressum opens as the modal popup fragment that holds the content web view.
		Fragment page = a.getSupportFragmentManager().findFragmentByTag(MainActivity.MODAL_POPUP_FRAGMENT_TAG);
		WebView web = page.getView().findViewById(R.id.webview_ContentWebView);
		// Document 20202 is locked before the link is followed.
		assertFalse(App.get().abo().hasDocAccess(App.get().getState().getPdfPlaces().findDocumentById(20202)));
		// True means the client handles the obnomex link itself instead of loading it.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "obnomex://engine/coupon/AZGESTERN"));
		// The redemption's answer and its popup arrive only after the loopers run.
		AZProgram.settle();
		assertEquals("Der Gutschein wurde eingelöst.", AZProgram.popup());
		assertTrue(App.get().abo().hasDocAccess(App.get().getState().getPdfPlaces().findDocumentById(20202)));
	}
}
