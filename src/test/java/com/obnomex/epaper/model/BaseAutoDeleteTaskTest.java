package com.obnomex.epaper.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.obnomex.epaper.AZApp;
import com.obnomex.epaper.AZProgram;
import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.download.zip.ZipDir;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

import host.Host;

/** Auto-delete of old issues, set in the menu, at the app's next init. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AZApp.class, qualifiers = "de-rDE")
public class BaseAutoDeleteTaskTest {

	@BeforeClass
	public static void standIn() throws Exception {
		AZProgram.standIn();
	}

	@After
	public void tearDown() throws Exception {
		AZProgram.end();
	}

	private static PdfDocument doc(int aId) {
		return App.get().getState().getPdfPlaces().findDocumentById(aId);
	}

	private static ZipDir zip(int aId) {
		return App.get().getZipDirForDoc(doc(aId));
	}

	@Test
	public void removesTheIssuesKeptLongerThanTheSetDaysAndKeepsTheRest() {
		MainActivity a = AZProgram.start(201); // the probe abo of the first start grants the latest issues
		App.get().downloadDoc(doc(20101));
		App.get().downloadDoc(doc(20201));
		assertTrue(Host.waitFor(() -> zip(20101).getStatus() == ZipDir.READY && zip(20201).getStatus() == ZipDir.READY));
		// Ten days in milliseconds: 10 × 24 × 3,600,000 = 864,000,000.
		long tenDaysAgo = System.currentTimeMillis() - 10 * 24 * 3600_000L;
		// Only 20201's files are aged, while 20101 stays fresh and so must survive the same run.
		for (File f : zip(20201).listFiles()) f.setLastModified(tenDaysAgo); // downloaded ten days ago

		AZProgram.menu(a, R.id.menu_autoDeleteBtn);
		AZProgram.click(a.findViewById(R.id.autodelete_switch));
		assertEquals("30 Tage", ((TextView) a.findViewById(R.id.autodelete_valueTxt)).getText().toString());
		// Thirty presses from 30 days would go below zero, so the value staying at 3 shows the
		// minus button stops at its floor.
		for (int i = 0; i < 30; i++) a.findViewById(R.id.autodelete_minusBtn).performClick();
		assertEquals("3 Tage", ((TextView) a.findViewById(R.id.autodelete_valueTxt)).getText().toString()); // the least
		// The deletion runs at the app's next init only, not when the setting changes.
		AZProgram.reinit();
		assertTrue(Host.waitFor(() -> zip(20201).getStatus() == ZipDir.NOT_PRESENT));
		AZProgram.settle();
		// The files go first; the archive entry is gone only after the app settles.
		assertNull(App.get().archive().getDocument(20201));
		assertEquals(ZipDir.READY, zip(20101).getStatus());
		assertNotNull(App.get().archive().getDocument(20101));
	}
}
