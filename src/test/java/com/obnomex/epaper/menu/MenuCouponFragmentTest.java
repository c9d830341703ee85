package com.obnomex.epaper.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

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

import host.Host;

/** The menu's coupon field: a code of the stand-in unlocks what it grants, a short or unknown one is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AZApp.class, qualifiers = "de-rDE")
public class MenuCouponFragmentTest {

	@BeforeClass
	public static void standIn() throws Exception {
		AZProgram.standIn();
	}

	@After
	public void tearDown() throws Exception {
		AZProgram.end();
	}

	private static boolean access(int aDocId) {
		return App.get().abo().hasDocAccess(App.get().getState().getPdfPlaces().findDocumentById(aDocId));
	}

	@Test
	public void aValidCouponUnlocksItsIssues() throws Exception {
		MainActivity a = AZProgram.start(201); // the probe abo of the first start grants the latest issues only
		assertFalse(access(20202));
		AZProgram.redeem(a, "azgestern");
		assertEquals("Der Gutschein wurde eingelöst.", AZProgram.popup());
		assertTrue(access(20202));
		assertTrue(access(20302));
		assertFalse(access(20103)); // an issue it does not grant
		assertTrue(AZProgram.standIn("/payments").contains("\"productId\":\"COUPON-AZGESTERN\""));

		// a code sent just before the reader leaves the app is still redeemed
		AZProgram.openMenu(a);
		View coupon = a.getMenuFragment().getView().findViewById(R.id.menu_couponFragmentContainer);
		((TextView) coupon.findViewById(R.id.coupon_editText)).setText("AZ30TAGE");
		coupon.findViewById(R.id.coupon_sendBtn).performClick();
		AZProgram.end();
		AZProgram.settle();
		assertTrue(AZProgram.standIn("/payments").contains("\"productId\":\"COUPON-AZ30TAGE\""));
	}

	@Test
	public void aShortCodeIsRefusedBeforeAnyCallAndAnUnknownOneByTheServer() throws Exception {
		MainActivity a = AZProgram.start(201);
		Host.sStandIn.stop(); // a call would fail now
		AZProgram.redeem(a, "AZ30TAG");
		assertEquals("Der Gutscheincode ist zu kurz.", AZProgram.popup());
		Host.sStandIn.start();
		AZProgram.redeem(a, "AZ30TAGX");
		assertEquals("Der Gutscheincode ist ungültig.", AZProgram.popup());
	}
}
