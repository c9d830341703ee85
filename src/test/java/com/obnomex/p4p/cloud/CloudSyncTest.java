package com.obnomex.p4p.cloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.obnomex.epaper.AZApp;
import com.obnomex.epaper.AZProgram;
import com.obnomex.epaper.MainActivity;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.FilesUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Host;

/** The cloud bookmarks: what one install of the AZ app uploads, another install with the same app id gets by its sync. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AZApp.class, qualifiers = "de-rDE")
public class CloudSyncTest {

	@BeforeClass
	public static void standIn() throws Exception {
		AZProgram.standIn();
	}

	@After
	public void tearDown() throws Exception {
		AZProgram.end();
	}

	@Test
	public void bookmarksUploadedByOneInstallAreFoundByAnotherWithTheSameAppIdAfterSync() throws Exception {
		MainActivity a = AZProgram.start(201);
		// install A's reader process keeps its bookmarks through the main process' CloudBookmarksService (the host's
		// part: under Robolectric the binding delivers the service of the one process)
		Intent bind = new Intent(a, CloudBookmarksService.class);
		// Binding this intent returns the binder of the service set up here, so the manager below
		// talks to it.
		shadowOf(a.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
				Robolectric.setupService(CloudBookmarksService.class).onBind(bind));
		CloudBookmarksManager reader = CloudBookmarksManager.getFactory().createCloudBookmarksManagerViaServiceInstance(a);
		AZProgram.settle();
		PdfDocument doc = App.get().getState().getPdfPlaces().findDocumentById(20102);
		reader.setBookmark(doc.getId(), doc.getGroupId(), doc.getReleaseDateFull(), 1);
		// A 20×10 red cut-out; its PNG bytes are compared with what the second install downloads.
		Bitmap cut = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		cut.eraseColor(Color.RED);
		assertTrue(reader.addBookmark(CloudBookmarksManager.getFactory().createCloudBookmarkCutOut(cut, doc.getId(), doc.getGroupId(), doc.getReleaseDateFull(), 0)));
		reader.synchronize();
		CloudManager installA = CloudManager.get();
		// Both the value and the file must be synced, that is uploaded, before the second install
		// starts.
		assertTrue(Host.waitFor(() -> installA.getValue("bmp_20102_2").isSync() && installA.getFiles().get(0).isSync()));
		CloudFile cutOut = installA.getFiles().get(0);
		// The bytes are read now because the directory is deleted next.
		byte[] png = Files.readAllBytes(cutOut.getFile().toPath());

		// install B: the same app id, nothing on the device yet
		FilesUtil.deleteDir(installA.getFileOnDisk(""));
		CloudManager installB = new CloudManagerFactory().createAndInitCloudManager(null);
		assertTrue(Host.waitFor(() -> installB.getValue("bmp_20102_2") != null && installB.getFileByName(cutOut.getName()) != null
				&& installB.getFileByName(cutOut.getName()).isDownloaded()));
		// The downloaded file must be byte-identical to A's upload.
		assertArrayEquals(png, Files.readAllBytes(installB.getFileByName(cutOut.getName()).getFile().toPath()));
	}
}
