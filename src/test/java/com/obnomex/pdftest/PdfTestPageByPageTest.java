package com.obnomex.pdftest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PPDCore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;

import host.Host;

/** A page-by-page issue: the download brings page 1 and the pages map, the reader fetches a page's zip when it reaches it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
public class PdfTestPageByPageTest {

	@BeforeClass
	public static void standIn() throws Exception {
		Host.startStandIn();
	}

	@Test
	public void theReaderFetchesAPageWhenItIsReached() throws Exception {
		PdfTestMainActivity main = PdfTestArchive.start();
		PdfTestArchive.download(main, 1101);
		File dir = PdfTestArchive.zipDir(main, 1101).getDir();
		assertTrue(new File(dir, "PagesMap.json").exists() && new File(dir, "1101.1.pdf").exists());
		// The download must not have fetched page 3, or the reader's fetch below would prove
		// nothing.
		assertFalse(new File(dir, "1101.3.pdf").exists());

		PdfReaderActivity reader = PdfTestArchive.open(main, 1101);
		PPDCore pages = (PPDCore) reader.getPdfLib();
		reader.showOverlay();
		Host.settle();
		String screen = Host.screen(reader); // page 3 is a double page in the pages map
		// The trailing newline keeps "Seite 2" from matching a longer label.
		assertTrue(screen, screen.contains("Seite 2\n") && screen.contains("Seiten 3/4\n"));

		ShadowApplication app = shadowOf(main.getApplication());
		// the fetch of all pages that the download and the opening asked for is left unrun: page 3 must come with the reader's request
		while (app.getNextStartedService() != null) ;
		((ViewPager) reader.findViewById(R.id.pdfViewPager)).setCurrentItem(2);
		Host.settle();
		assertArrayEquals(new int[]{2}, reader.getCurrRawPageIdx());
		Intent request = app.getNextStartedService();
		// The request counts pages from 1, while getCurrRawPageIdx and isPageReady count from 0:
		// page 3 is index 2.
		assertArrayEquals(new int[]{3, -1}, request.getIntArrayExtra(PdfPPDService.PPD_CURRENT_PAGES_EXTRA));
		// Robolectric only records started services, so the service is run by hand with the
		// recorded request.
		ServiceController<PdfPPDService> service = Robolectric.buildService(PdfPPDService.class, request).create().startCommand(0, 1);
		assertTrue(Host.waitFor(() -> pages.isPageReady(2)));
		assertTrue(new File(dir, "1101.3.pdf").exists());
		// Only the requested page is fetched; page 2 (index 1) stays unready.
		assertFalse(pages.isPageReady(1));
		// Stops the service before the next test.
		service.destroy();
	}
}
