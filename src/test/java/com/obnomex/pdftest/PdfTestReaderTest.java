package com.obnomex.pdftest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.download.zip.ZipDir;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Host;

/** Tapping an issue downloads it; tapping it again opens it in the reader at page 1 of the issue's pages. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
public class PdfTestReaderTest {

	@BeforeClass
	public static void standIn() throws Exception {
		Host.startStandIn();
	}

	@Test
	public void aDownloadedIssueOpensAtPageOneOfItsPages() throws Exception {
		PdfTestMainActivity main = PdfTestArchive.start();
		PdfTestArchive.download(main, 1001);
		// The issue must be fully downloaded before it is opened.
		assertEquals(ZipDir.READY, PdfTestArchive.zipDir(main, 1001).getStatus());

		PdfReaderActivity reader = PdfTestArchive.open(main, 1001);
		int pages = PdfTestArchive.item(main, 1001).doc.getPagesCount();
		// More than one page, so the first and last labels differ and the pager can move to index
		// 1.
		assertTrue(pages > 1);
		assertEquals(pages, reader.getPdfLib().getPageCount());
		// Raw index 0 is page 1.
		assertArrayEquals(new int[]{0}, reader.getCurrRawPageIdx());
		reader.showOverlay();
		Host.settle();
		String screen = Host.screen(reader);
		// The trailing newline keeps "Seite 1" from also matching "Seite 10" and the like.
		assertTrue(screen, screen.contains("Seite 1\n") && screen.contains("Seite " + pages + "\n"));

		((ViewPager) reader.findViewById(R.id.pdfViewPager)).setCurrentItem(1);
		Host.settle();
		assertArrayEquals(new int[]{1}, reader.getCurrRawPageIdx());

		// another issue opened while this reader is still open
		PdfTestArchive.download(main, 1002);
		PdfReaderActivity other = PdfTestArchive.open(main, 1002);
		// The second reader must stay open and not close itself while the first one is still open.
		assertFalse(other.isFinishing());
		// It shows the second issue's pages, not those of the first.
		assertEquals(PdfTestArchive.item(main, 1002).doc.getPagesCount(), other.getPdfLib().getPageCount());
	}
}
