package com.obnomex.pdftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.widget.GridView;

import com.obnomex.p4p.App;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.download.zip.ZipDir;

import org.robolectric.shadows.ShadowEnvironment;

import host.Host;

/** The pdftest program's issue grid as a user works it: tap an issue to download it, tap it again to read it. */
final class PdfTestArchive {

	static PdfTestMainActivity start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device's storage the issues go to
		return Host.start(PdfTestMainActivity.class);
	}

	/** the item in the grid, scrolled into sight */
	static View view(Activity aMain, int aDocId) {
		GridView grid = aMain.findViewById(R.id.archGridView);
		PdfTestArchivFragment archive = (PdfTestArchivFragment) ((PdfTestMainActivity) aMain).getSupportFragmentManager().findFragmentById(R.id.main_container);
		for (int pos = 0; pos < archive.mDocs.size(); pos++) {
			if (archive.mDocs.get(pos).getId() != aDocId) continue;
			if (pos < grid.getFirstVisiblePosition() || pos > grid.getLastVisiblePosition()) {
				grid.setSelection(pos);
				Host.settle();
			}
			return grid.getChildAt(pos - grid.getFirstVisiblePosition());
		}
		throw new AssertionError("issue " + aDocId + " not in the grid");
	}

	static PdfTestArchivFragment.ItemViewHolder item(Activity aMain, int aDocId) {
		return (PdfTestArchivFragment.ItemViewHolder) view(aMain, aDocId).getTag();
	}

	static void tap(Activity aMain, int aDocId) {
		View v = view(aMain, aDocId);
		GridView grid = aMain.findViewById(R.id.archGridView);
		grid.performItemClick(v, grid.getFirstVisiblePosition() + grid.indexOfChild(v), 0);
	}

	/** the download state as the program sees it */
	static ZipDir zipDir(Activity aMain, int aDocId) {
		return App.get().getZipDirForDoc(item(aMain, aDocId).doc);
	}

	/** taps a not yet downloaded issue and waits until its download has ended; returns the download's zip dir */
	static ZipDir download(Activity aMain, int aDocId) {
		tap(aMain, aDocId);
		ZipDir downloading = zipDir(aMain, aDocId);
		assertEquals(ZipDir.DOWNLOADING, downloading.getStatus());
		assertTrue(Host.waitFor(() -> zipDir(aMain, aDocId).getStatus() != ZipDir.DOWNLOADING && zipDir(aMain, aDocId).getStatus() != ZipDir.DOWNLOAD_QUEUED));
		Host.settle();
		return downloading;
	}

	/** taps a downloaded issue and starts the reader activity it asks for */
	static PdfReaderActivity open(Activity aMain, int aDocId) throws Exception {
		tap(aMain, aDocId);
		return Host.reader(aMain);
	}
}
