package com.obnomex.pdftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.obnomex.p4p.App;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import host.Host;

/** Sharing from the reader: the share intent carries the rendered page through the app's FileProvider. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfTestShareTest {

	/**
	 * Started once for every test of the class.
	 */
	@BeforeClass
	public static void standIn() throws Exception {
		Host.startStandIn();
	}

	/** the FileProvider keeps its roots by authority, with the storage dirs of the test that made them */
	@After
	public void fileProviderRootsFree() throws Exception {
		// Reflection, because the cache is private and static. Left filled, it would make the next
		// test's getUriForFile resolve against this test's dirs.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	/**
	 * inJustDecodeBounds reads only the header: decodeStream returns no bitmap but fills outWidth,
	 * outHeight and outMimeType.
	 */
	private static BitmapFactory.Options bounds(File aImage) throws Exception {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		try (InputStream in = new FileInputStream(aImage)) {
			BitmapFactory.decodeStream(in, null, o);
		}
		return o;
	}

	@Test
	public void sendingThePageByMailCarriesThePageImage() throws Exception {
		PdfTestMainActivity main = PdfTestArchive.start();
		PdfTestArchive.download(main, 1001);
		PdfReaderActivity reader = PdfTestArchive.open(main, 1001);
		reader.showOverlay();
		Host.settle();
		reader.findViewById(R.id.pdfOverlayShareBtn).performClick();
		reader.findViewById(R.id.pdfSharePageByEmailBtn).performClick();
		// The page image is written asynchronously; the chooser is started only after that.
		assertTrue(Host.waitFor(() -> shadowOf(reader).peekNextStartedActivity() != null));
		Intent chooser = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the actual send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// SEND_MULTIPLE even for a single page.
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> pages = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, pages.size());
		// The file is looked up by the URI's last segment in the external cache dir; the next
		// assert checks that the provider maps that file to this URI.
		File page = new File(App.get().getExternalCacheDir(), pages.get(0).getLastPathSegment());
		assertEquals(FileProvider.getUriForFile(reader, reader.getPackageName() + ".fileprovider", page), pages.get(0));
		assertEquals("image/jpeg", bounds(page).outMimeType);
		// The width comes from a resource integer, not from the view's size.
		assertEquals(reader.getResources().getInteger(R.integer.pdfSharePageImgWidthPx), bounds(page).outWidth);
		// The subject ends with the page number.
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" 1"));
	}

	@Test
	public void aRectangleCutOutIsSharedAsAnImage() throws Exception {
		PdfTestMainActivity main = PdfTestArchive.start();
		PdfTestArchive.download(main, 1001);
		PdfReaderActivity reader = PdfTestArchive.open(main, 1001);
		reader.showOverlay();
		Host.settle();
		// Opens the cut options and picks the rectangle cut.
		reader.findViewById(R.id.pdfOverlayCutOptionBtn).performClick();
		reader.findViewById(R.id.pdfRectCutBtn).performClick();
		PdfView page = PdfTestArticleTest.pageView(reader.getWindow().getDecorView());
		// Drawing into a bitmap of the view's size works only because the class runs Robolectric's
		// native graphics mode.
		page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888))); // shows the cut rectangle
		reader.findViewById(R.id.pdfCutFinalCopyShareBtn).performClick();
		assertTrue(Host.waitFor(() -> shadowOf(reader).peekNextStartedActivity() != null));
		Intent send = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The cut is shared as PNG, while the whole page goes as JPEG.
		assertEquals("image/png", send.getType());
		Uri cut = send.getParcelableExtra(Intent.EXTRA_STREAM);
		File image = new File(App.get().getExternalCacheDir(), cut.getLastPathSegment());
		assertEquals(FileProvider.getUriForFile(reader, reader.getPackageName() + ".fileprovider", image), cut);
		assertEquals("image/png", bounds(image).outMimeType);
		// For example, a 1080 px wide page view gives a 540 px wide image.
		assertEquals(page.getWidth() / 2, bounds(image).outWidth); // the rectangle the cut mode starts with
	}
}
