package com.obnomex.pdftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.obnomex.p4p.App;
import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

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

	@BeforeClass
	public static void standIn() throws Exception {
		Host.startStandIn();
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
		assertTrue(Host.waitFor(() -> shadowOf(reader).peekNextStartedActivity() != null));
		Intent chooser = shadowOf(reader).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> pages = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, pages.size());
		File page = new File(App.get().getExternalCacheDir(), pages.get(0).getLastPathSegment());
		assertEquals(FileProvider.getUriForFile(reader, reader.getPackageName() + ".fileprovider", page), pages.get(0));
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		try (InputStream in = new FileInputStream(page)) {
			BitmapFactory.decodeStream(in, null, o);
		}
		assertEquals("image/jpeg", o.outMimeType);
		assertEquals(reader.getResources().getInteger(R.integer.pdfSharePageImgWidthPx), o.outWidth);
		assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" 1"));
	}
}
