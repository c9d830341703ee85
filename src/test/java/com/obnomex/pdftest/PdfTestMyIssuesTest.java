package com.obnomex.pdftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.obnomex.p4p.App;
import com.obnomex.p4plib.R;
import com.obnomex.util.download.zip.ZipDir;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import host.Host;

/** The issues on the device: a broken-off download leaves none, a deleted issue goes with its files. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
public class PdfTestMyIssuesTest {

	/**
	 * Started once for every test of the class; each test downloads from it.
	 */
	@BeforeClass
	public static void standIn() throws Exception {
		Host.startStandIn();
	}

	@Test
	public void aDownloadThatBreaksOffLeavesTheIssueNotDownloaded() {
		PdfTestMainActivity main = PdfTestArchive.start();
		ZipDir download = PdfTestArchive.download(main, 1004); // the stand-in sends its zip cut off
		assertEquals(ZipDir.DOWNLOAD_PROBLEM_OPEN_ZIP, download.getLastDownloadError());
		assertEquals(ZipDir.NOT_PRESENT, download.getStatus()); // as the download's events tell it
		// A fresh lookup in the archive must agree with the download object, and no partial
		// directory may be left behind.
		ZipDir zip = PdfTestArchive.zipDir(main, 1004);
		assertEquals(ZipDir.NOT_PRESENT, zip.getStatus());
		assertFalse(zip.getDir().exists());
		PdfTestArchivFragment.ItemViewHolder item = PdfTestArchive.item(main, 1004);
		// The item is offered as new again, with no progress bar showing.
		assertEquals(View.VISIBLE, item.newLabel.getVisibility());
		assertEquals(View.INVISIBLE, item.progressBar.getVisibility());
	}

	@Test
	public void deletingAnIssueRemovesItsFilesAndItsDownloadedState() {
		PdfTestMainActivity main = PdfTestArchive.start();
		PdfTestArchive.download(main, 1002);
		File dir = PdfTestArchive.zipDir(main, 1002).getDir();
		assertTrue(new File(dir, "1002.pdf").exists());

		// Edit mode, select the issue, confirm, then accept the alert that the confirm button
		// raises.
		main.findViewById(R.id.archEditBtn).performClick();
		PdfTestArchive.tap(main, 1002);
		main.findViewById(R.id.archEditConfirmBtn).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The files go asynchronously, so wait for the directory before looking at any state.
		assertTrue(Host.waitFor(() -> !dir.exists()));
		// Lets the list and archive updates that follow the deletion run before they are checked.
		Host.settle();
		assertEquals(ZipDir.NOT_PRESENT, PdfTestArchive.zipDir(main, 1002).getStatus());
		// The document record goes as well, not only its files.
		assertNull(App.get().archive().getDocument(1002));
		assertEquals(View.VISIBLE, PdfTestArchive.item(main, 1002).newLabel.getVisibility());
	}
}
