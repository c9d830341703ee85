package com.obnomex.pdftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.FreeIssuePurchaseListener;
import com.obnomex.p4p.P4PRestoreTask;
import com.obnomex.p4p.P4PWebViewClient;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.PrintAboTask;
import com.obnomex.p4p.ProbeAboTask;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.util.DateUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import host.Host;
import host.Store;

/** Buying in the pdftest program against the stand-in: paper (group 10, DTZ print abo, 14 days probe abo) issues 1001 today, 1002, 1003 (free); magazine (11) 1101. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
public class PdfTestBuyingTest {

	private PdfTestMainActivity mActivity;

	@BeforeClass
	public static void standIn() throws Exception {
		Host.startStandIn();
	}

	@Before
	public void start() {
		restart();
	}

	/** as in a new process: the next init reads the user's settings, abos and cache from their files */
	private void restart() {
		Settings.initForUser(App.get(), "another user");
		mActivity = Host.start(PdfTestMainActivity.class);
	}

	private static PdfGroup group(int aId) {
		return App.get().getState().getPdfPlaces().findGroupById(aId);
	}

	private static PdfDocument doc(int aId) {
		return group(aId / 100).getDocumentById(aId);
	}

	/** the user's abos of a kind and their days */
	private static List<String> abos(String aProductPrefix) {
		List<String> l = new ArrayList<>();
		for (AboModel.Item i : App.get().abo().getAllAbos()) {
			if (i.getProductId().startsWith(aProductPrefix) && i instanceof AboModel.AboItem) {
				l.add(i.getProductId() + " " + AboModel.calcDays(i.getStartDate(), ((AboModel.AboItem) i).getEndDate()));
			}
		}
		return l;
	}

	@Test
	public void aFreeIssueBecomesReadableAndStaysSoAfterARestart() {
		PdfDocument free = doc(1003);
		assertTrue(free.hasFreeIssueProduct());
		assertFalse(App.get().abo().hasPurchasedDoc(free));
		List<Object> results = new ArrayList<>();
		assertTrue(App.get().purchaseFreeIssue(free, "ctx", false, new FreeIssuePurchaseListener() {
			public void onFreeIssuePurchaseSuccess(PdfDocument aIssue, Object aCtx) { results.add(aIssue.getId()); }
			public void onFreeIssuePurchaseFailed(PdfDocument aIssue, Object aCtx, boolean aLog) { results.add("failed"); }
		}));
		assertTrue(Host.waitFor(() -> !results.isEmpty()));
		assertEquals(List.of(1003), results);
		assertTrue(App.get().abo().hasPurchasedDoc(free));
		// not an issue without a free product
		assertFalse(App.get().purchaseFreeIssue(doc(1002), null, false, null));

		restart();
		assertTrue(App.get().abo().hasPurchasedDoc(doc(1003)));
		assertFalse(App.get().abo().hasPurchasedDoc(doc(1002)));
	}

	@Test
	public void theProbeAboGrantsItsDaysAndNotMore() {
		// started by the program: the payments list was empty
		assertEquals(List.of("probeAbo.demo.zeitung 14"), abos("probeAbo."));
		Date today = DateUtils.normalizeToDayStart(new Date());
		restart();
		assertEquals(List.of("probeAbo.demo.zeitung 14"), abos("probeAbo."));
		assertTrue(App.get().abo().hasValidAbo(group(10), DateUtils.addDay(today, 13)));
		assertFalse(App.get().abo().hasValidAbo(group(10), DateUtils.addDay(today, 14)));

		List<Platform.PlatformResult<Platform.ProbeAboResult>> results = new ArrayList<>();
		new ProbeAboTask(group(10), null, results::add).execute("probeAbo.demo.zeitung");
		assertTrue(Host.waitFor(() -> !results.isEmpty()));
		assertFalse(results.get(0).result.status);
	}

	@Test
	public void aStorePurchaseEndsUnpaidAndTheIssueStaysLocked() {
		PdfDocument issue = doc(1002);
		AboProduct single = issue.getSinglePurchaseProduct();
		SkuItem sku = new SkuItem(single.getProductId(), SkuItem.SkuItemType.CONSUMABLE, false);
		List<Boolean> results = new ArrayList<>();
		PayLib.PayLibPurchaseListener listener = (s, i, success, tag) -> results.add(success
				&& App.get().finalizePurchaseSuccess((PurchaseTag) tag, i.getTransactionId(), false));
		assertNull(App.get().purchaseWithPayLib(mActivity, listener, single, sku, new PurchaseTag(single, issue, sku)));
		PayLib.initGoogle(App.get(), "", false);
		assertNull(App.get().purchaseWithPayLib(mActivity, listener, single, sku, new PurchaseTag(single, issue, sku)));
		assertTrue(Host.waitFor(() -> !results.isEmpty()));
		assertEquals(List.of(false), results);
		assertFalse(App.get().abo().hasPurchasedDoc(issue));
	}

	@Test
	public void theBuyDeepLinkOpensTheStoresPurchaseOfItsProduct() throws Exception {
		Store store = Store.install(App.get(), Map.of("demo.zeitung.abo30", "9,99 €"));
		P4PWebViewClient client = new P4PWebViewClient();
		// a product its title doesn't have: the store is not asked
		assertTrue(client.shouldOverrideUrlLoading(new WebView(mActivity), "obnomex://engine/buy/11/demo.zeitung.abo30"));
		assertTrue(client.shouldOverrideUrlLoading(new WebView(mActivity), "obnomex://engine/buy/10/demo.zeitung.abo30"));
		assertTrue(Host.waitFor(() -> !store.opened.isEmpty()));
		assertEquals(List.of("demo.zeitung.abo30"), store.asked);
		assertEquals(List.of("demo.zeitung.abo30"), store.opened);
		PurchaseTag tag = (PurchaseTag) store.tags.get(0);
		assertEquals("demo.zeitung.abo30 1001", tag.getAboProduct().getProductId() + " " + tag.getDoc().getId());
		Host.settle();
		assertEquals(List.of(), abos("demo."));
	}

	@Test
	public void aPrintSubscribersNumberUnlocksTheTitle() {
		List<Boolean> checks = new ArrayList<>();
		PrintAboTask.PrintAboResultListener listener = (g, code, postcode, result) -> checks.add(result.result.status);
		new PrintAboTask(group(10), null, listener).execute("4711", "55116");
		assertTrue(Host.waitFor(() -> checks.size() == 1));
		new PrintAboTask(group(10), null, listener).execute("4711", "55117");
		assertTrue(Host.waitFor(() -> checks.size() == 2));
		assertEquals(List.of(true, false), checks);

		Date today = DateUtils.normalizeToDayStart(new Date());
		assertTrue(Platform.paymentsBuy(Platform.PRINT_ABO_PRODUCT_PREFFIX + "4711.55116", 0, 10, doc(1001).getId(), today, null,
				App.get().getState().getMainJSON().getPaymentsBuy(), null, null, null, null).result.status);
		List<Boolean> restored = new ArrayList<>();
		new P4PRestoreTask(restored::add, null).execute();
		assertTrue(Host.waitFor(() -> !restored.isEmpty()));
		assertTrue(App.get().abo().hasValidPrintAbo(group(10), today));
		assertFalse(App.get().abo().hasValidPrintAbo(group(11), today));
	}
}
