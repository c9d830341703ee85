package com.obnomex.p4p.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnomex.p4p.App;
import com.obnomex.pdftest.PdfTestApp;
import com.obnomex.util.DateUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;

import host.Host;

/** Access rules on the stand-in's titles: paper (group 10) issues 1001 today, 1002 yesterday, 1003; magazine (11) 1101 3 days ago. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
public class AboModelTest {

	/**
	 * Both models in anAboBoughtHereIsKeptUntilTheServerKnowsIt get these same bytes, so the
	 * reopened one works on the same files with the same key.
	 */
	private static final byte[] KEY = "abo-key-of-the-user".getBytes(StandardCharsets.UTF_8);
	private PdfPlaces mPlaces;
	private String mPath;
	private AboModel mAbo;

	@BeforeClass
	public static void standIn() throws Exception {
		Host.startStandIn();
	}

	@Before
	public void places() throws Exception {
		// Each test reads the places list anew, so its groups and documents are fresh objects.
		try (InputStream in = new URL(Host.sStandIn.getBaseUrl() + "/pdf/places/P4PDemoAndroid.json").openStream()) {
			mPlaces = PdfPlaces.fromJSON(new String(in.readAllBytes(), StandardCharsets.UTF_8), "de");
		}
		// The second model in anAboBoughtHereIsKeptUntilTheServerKnowsIt reopens this same path.
		mPath = new File(App.get().getFilesDir(), "abos").getPath();
		mAbo = new AboModel(mPath, KEY);
	}

	/**
	 * A document id carries its group id in the hundreds: 1002 / 100 = 10, 1101 / 100 = 11.
	 */
	private PdfDocument doc(int aId) {
		return mPlaces.findGroupById(aId / 100).getDocumentById(aId);
	}

	private boolean readable(int aId) {
		return mAbo.hasDocAccess(doc(aId));
	}

	/**
	 * Counted from today's start: daysAgo(0) is today at 00:00, daysAgo(-30) is 30 days ahead.
	 */
	private static Date daysAgo(int aDays) {
		return DateUtils.addDay(DateUtils.normalizeToDayStart(new Date()), -aDays);
	}

	@Test
	public void anAboGrantsTheIssuesOfItsGroupReleasedWhileItRuns() {
		PdfGroup paper = mPlaces.findGroupById(10);
		AboProduct abo30 = paper.getProductById("demo.zeitung.abo30");
		// bought today on yesterday's issue: runs from that issue for 30 days
		AboModel.BuyDates dates = AboModel.calcDateAndDays(abo30, new Date(), doc(1002));
		mAbo.addAbo(paper, abo30, dates.START_DATE, dates.END_DATE, "t1", null, null, null, null);
		// the magazine abo ended on the day its issue came out
		mAbo.restoreAbo(mPlaces.findGroupById(11), "demo.magazin.abo90", 90, daysAgo(93), daysAgo(3), "t2", null, null);

		// 1001 and 1002 fall in the paper abo's run, 1003 does not.
		assertTrue(readable(1001) && readable(1002));
		assertFalse(readable(1003));
		// An abo that ended on the issue's release day does not grant that issue.
		assertFalse(readable(1101));
		// Only the paper abo is valid today; the magazine abo ended 3 days ago.
		assertEquals(1, mAbo.getAllValidAbos(new Date()).size());
	}

	@Test
	public void aBoughtIssueAndTemporaryAccessesGrantTheirIssuesOnly() {
		mAbo.addSinglePurchase(doc(1002), mPlaces.findGroupById(10).getProductById("demo.zeitung.single"), "t3", null, null, null, null);
		assertTrue(readable(1002));
		assertFalse(readable(1001));

		DocAccessFilter magazineCoupon = new DocAccessFilter() {
			@Override
			public boolean hasDocAccess(PdfDocument aDoc) {
				return aDoc.getGroupId() == 11;
			}

			@Override
			public String[] getDocAccessProducts(PdfDocument aDoc) {
				return new String[] {"COUPON-DEMOMAG"};
			}
		};
		mAbo.addTmpDocAccess(magazineCoupon);
		assertTrue(readable(1101));
		// The filter's products come back for the documents it grants.
		assertArrayEquals(new String[] {"COUPON-DEMOMAG"}, mAbo.getDocAccessProducts(doc(1101)));
		// downloaded under the temporary access: stays readable when the access ends, until deleted
		mAbo.addLocalDocAccess(doc(1101));
		// The temporary access goes, but the local access to 1101 still grants it.
		mAbo.removeTmpDocAccess(magazineCoupon);
		assertTrue(readable(1101));
		// Revoking takes a list; the issue is locked again afterwards.
		mAbo.revokeLocalDocAccess(List.of(doc(1101)));
		assertFalse(readable(1101));
	}

	@Test
	public void anAboBoughtHereIsKeptUntilTheServerKnowsIt() {
		PdfGroup paper = mPlaces.findGroupById(10);
		AboProduct abo30 = paper.getProductById("demo.zeitung.abo30");
		mAbo.addAbo(paper, abo30, daysAgo(0), daysAgo(-30), "t4", null, null, null, null);

		// As after a restart: a new model on the same path and key, and loadData reads the stored
		// abos back.
		mAbo = new AboModel(mPath, KEY);
		mAbo.loadData();
		// restoring the server's payments list drops the abos it lists, not the unsynced ones
		mAbo.clearAbos();
		mAbo.clearTmpAbos();
		// Still readable: neither clear drops an abo not yet confirmed by the server.
		assertTrue(readable(1001));
		((AboModel.AboItem) mAbo.getUnsyncedItems().get(0)).confirmSync(null);
		// Once confirmed, the abo counts as the server's, and clearing the temporary abos drops
		// it.
		mAbo.clearTmpAbos();
		assertFalse(readable(1001));
	}
}
