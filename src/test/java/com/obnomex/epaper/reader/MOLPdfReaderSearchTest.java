package com.obnomex.epaper.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import host.Host;

/** AZ's reader: a downloaded issue opens at its first page, and the search over the page shows its hits. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AZApp.class, qualifiers = "de-rDE")
public class MOLPdfReaderSearchTest {

	@BeforeClass
	public static void standIn() throws Exception {
		AZProgram.standIn();
	}

	@After
	public void end() throws Exception {
		AZProgram.end();
	}

	@Test
	public void aDownloadedIssueOpensAndItsSearchShowsTheHits() {
		// The download needs mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		MainActivity a = AZProgram.start(201);
		PdfDocument doc = App.get().getState().getPdfPlaces().findGroupById(201).getDocumentById(20102);
		a.onDocumentClicked(doc, 0, null); // a free issue: taken and downloaded
		assertTrue(Host.waitFor(() -> App.get().getZipDirForDoc(doc).getStatus() == ZipDir.READY));
		AZProgram.settle();
		// Now READY, so this second tap starts the reader.
		a.onDocumentClicked(doc, 0, null);
		Intent intent = shadowOf(a).getNextStartedActivity();
		MOLPdfReaderActivity r = Robolectric.buildActivity(MOLPdfReaderActivity.class, intent).setup().get();
		assertTrue(Host.waitFor(() -> r.getPdfLib() != null));
		AZProgram.settle();
		// The reader's library must see every page the issue lists.
		assertEquals(doc.getPagesCount(), r.getPdfLib().getPageCount());
		// An array of the shown raw page indices; {0} is the first page alone.
		assertArrayEquals(new int[]{0}, r.getCurrRawPageIdx());

		// The search field appears only after its option button is tapped.
		AZProgram.click(r.findViewById(R.id.pdfOverlaySearchOptionBtn));
		((EditText) r.findViewById(R.id.pdfSearchEditText)).setText("Gutenberg"); // page 2: "Gutenberg-Museum" in title and text
		AZProgram.settle();
		String screen = Host.screen(r);
		// "2 Treffer" is the hit count shown for the search.
		assertTrue(screen, screen.contains("2 Treffer") && screen.contains("Gutenberg-Museum zeigt neue Schätze"));
	}
}
