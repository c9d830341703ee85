package com.obnomex.html;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4plib.R;
import com.obnomex.pdftest.PdfTestApp;
import com.obnomex.pdftest.PdfTestMainActivity;
import com.obnomex.util.download.zip.ZipDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import host.Host;

/** An HTML issue (the stand-in's pdftest title "Demo Extra", issue 1201) is downloaded and opened in its reader. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
public class DefaultHtmlReaderActivityTest {

	@BeforeClass
	public static void standIn() throws Exception {
		Host.startStandIn();
	}

	@Test
	public void anHtmlIssueOpensInItsReaderAfterItsDownload() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PdfTestMainActivity a = Host.start(PdfTestMainActivity.class);
		GridView grid = a.findViewById(R.id.archGridView);
		int pos = 0;
		ArrayList<View> found = new ArrayList<>();
		while (found.isEmpty()) grid.getChildAt(pos++).findViewsWithText(found, "Demo Extra", View.FIND_VIEWS_WITH_TEXT);
		// The click on the tile starts the issue's download.
		grid.performItemClick(grid.getChildAt(pos - 1), pos - 1, pos - 1);
		PdfDocument doc = App.get().getState().getPdfPlaces().findGroupById(12).getDocumentById(1201);
		ZipDir zipDir = App.get().getZipDirForDoc(doc);
		assertTrue(Host.waitFor(() -> zipDir.getStatus() == ZipDir.READY));

		// True when the reader is started; its intent is picked up next.
		assertTrue(a.openReader(doc, 0, false));
		Intent intent = shadowOf(a).getNextStartedActivity();
		DefaultHtmlReaderActivity r = Robolectric.buildActivity(DefaultHtmlReaderActivity.class, intent).setup().get();
		// The adapter is set only once the issue is read, off the main thread.
		assertTrue(Host.waitFor(() -> r.mPager.getAdapter() != null));
		Host.settle();

		assertEquals("Extra kompakt", r.getHtmlTitle());
		assertEquals(2, r.getCurrentHtmlPagerAdapter().getPageCount());
		// The current page's web view lies inside the pager's current view.
		WebView page = WebViewBasePagerAdapter.findWebView(((WebViewBasePagerAdapter) r.getCurrentHtmlPagerAdapter()).getCurrentView());
		Uri url = Uri.parse(shadowOf(page).getLastLoadedUrl());
		// The first page shown is page-01.html of the two.
		assertEquals("page-01.html", url.getLastPathSegment());
		// The URL points at a file on disk, so its text shows the page comes from the downloaded
		// issue.
		assertTrue(new String(Files.readAllBytes(new File(url.getPath()).toPath()), StandardCharsets.UTF_8).contains("Neue Brücke verbindet beide Ufer"));
	}
}
