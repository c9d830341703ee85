package com.obnomex.epaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.App;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.download.zip.ZipDir;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import host.Host;

/** The Merkzettel: a page bookmarked in the reader is listed there and opens the issue at that page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AZApp.class, qualifiers = "de-rDE")
public class BookmarksFragmentTest {

	@BeforeClass
	public static void standIn() throws Exception {
		AZProgram.standIn();
	}

	@After
	public void tearDown() throws Exception {
		AZProgram.end();
	}

	@Test
	public void aPageBookmarkedInTheReaderIsListedInTheMerkzettelAndOpensThatPage() throws Exception {
		MainActivity a = AZProgram.start(201);
		// yesterday's issue of Mainz: a tap on its cover gets and loads it (free), another tap opens it
		AZProgram.click(a.findViewById(R.id.kiosk_mainCover_dateButton));
		ListView calendar = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.kiosk_calendar_listView);
		// Position 1 is yesterday's issue, 20102.
		calendar.performItemClick(null, 1, 0);
		AZProgram.settle();
		AZProgram.click(a.findViewById(R.id.issue_coverImageView));
		// The tap starts the download, so the second tap waits until the issue is READY.
		assertTrue(Host.waitFor(() -> App.get().getZipDirForDoc(App.get().getState().getPdfPlaces().findDocumentById(20102)).getStatus() == ZipDir.READY));
		AZProgram.settle();
		AZProgram.click(a.findViewById(R.id.issue_coverImageView));
		// Item 1 is the second page. The bookmark takes the page showing.
		PdfReaderActivity reader = Host.reader(a);
		((ViewPager) reader.findViewById(R.id.pdfViewPager)).setCurrentItem(1);
		Host.settle();
		reader.showOverlay();
		Host.settle();
		AZProgram.click(reader.findViewById(R.id.pdfOverlayBookmarkBtn)); // page 2
		// Back leads to the main activity, whose archive holds the Merkzettel.
		reader.onBackPressed();
		AZProgram.settle();

		AZProgram.click(a.findViewById(R.id.mainTopBar_archiveBtn));
		AZProgram.click(a.findViewById(R.id.archive_merkzettelButton));
		// The Merkzettel list fills asynchronously.
		assertTrue(Host.waitFor(() -> AZProgram.find(a.getWindow().getDecorView(), "Seite 2") != null));
		AZProgram.click(AZProgram.find(a.getWindow().getDecorView(), "Seite 2"));
		reader = Host.reader(a);
		// Raw page indexes start at 0, so 1 is page 2.
		assertArrayEquals(new int[] {1}, reader.getCurrRawPageIdx());
	}
}
