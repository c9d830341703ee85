package com.obnomex.pdftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.pdfmedia.PdfMedia;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfHTML5Activity;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.GalleryRect;

import java.io.File;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Host;

/** The rich media items of a page's media.json (issue 1003, page 2: a link, an HTML5 box and a gallery) open their views. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
public class PdfTestRichMediaTest {

	@BeforeClass
	public static void standIn() throws Exception {
		Host.startStandIn();
	}

	@Test
	public void theMediaOfAPageOpenTheirViews() throws Exception {
		PdfTestMainActivity main = PdfTestArchive.start();
		PdfTestArchive.download(main, 1003);
		PdfReaderActivity reader = PdfTestArchive.open(main, 1003);
		((ViewPager) reader.findViewById(R.id.pdfViewPager)).setCurrentItem(1, false);
		Host.settle();
		// Page index 1; item 0 is the article, items 1 to 3 are the media.
		List<PdfMedia.PdfMediaItem> media = reader.getPdfMedia().getMediaForPage(1);
		assertEquals(4, media.size()); // the article and the three media
		assertNotNull(PdfMediaManager.get().getPdfMediaIconByType("url", true)); // from the icons zip

		// the HTML5 box opens by itself when its page is shown
		PdfHTML5Activity html5 = PdfTestArticleTest.start(PdfHTML5Activity.class, shadowOf(reader).getNextStartedActivity());
		Uri page = Uri.parse(shadowOf((WebView) html5.findViewById(R.id.webView)).getLastLoadedUrl());
		// The URL points into the media dir, at the index.html of the unpacked quiz zip.
		assertEquals(new File(reader.getPdfMedia().getMediaDir(), "quiz_zip/index.html"), new File(page.getPath()));
		assertTrue(new File(page.getPath()).isFile());
		// The HTML5 box is the only view the page opens by itself.
		assertNull(shadowOf(reader).peekNextStartedActivity());

		// Item 1 of the page's media is the link; tapping it starts a view intent to its URL.
		Intent link = PdfTestArticleTest.tapMedia(reader, 1, 1);
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals(Uri.parse("https://example.org/blutspende"), link.getData());

		assertNull(PdfTestArticleTest.tapMedia(reader, 1, 3)); // the gallery opens over the page
		GalleryRect gallery = GalleryRect.getCurrActiveFullscreenGallery();
		// The very item from the page's media list, not a copy.
		assertSame(media.get(3), gallery.getMediaItem());
		// Every photo of the gallery must be unpacked to a file.
		for (File f : ((PdfMedia.PdfGallery) media.get(3)).getPhotoFiles()) assertTrue(f + "", f.isFile());
	}
}
