package com.obnomex.epaper.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import androidx.core.content.FileProvider;

import com.bumptech.glide.request.target.ViewTarget;
import com.obnomex.epaper.AZApp;
import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.R;
import com.obnomex.epaper.onboarding.OnboardingFragment;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.pdftest.PdfTestArticleTest;
import com.obnomex.util.download.zip.ZipDir;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import host.Host;

/** The AZ reader's print and share buttons and its article view, on the free issue 20102 of AZ Mainz. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AZApp.class, qualifiers = "de-rDE", shadows = MOLPdfReaderActivityTest.PrintSpooler.class)
public class MOLPdfReaderActivityTest {

	/** the device's print spooler: keeps the jobs handed to the PrintManager */
	@Implements(PrintManager.class)
	public static class PrintSpooler {
		/**
		 * Static because Robolectric creates the shadow itself; both lists are cleared after each
		 * test.
		 */
		static final List<String> sJobs = new ArrayList<>();
		static final List<PrintDocumentAdapter> sAdapters = new ArrayList<>();

		@Implementation
		protected PrintJob print(String aJobName, PrintDocumentAdapter aAdapter, PrintAttributes aAttributes) {
			sJobs.add(aJobName);
			sAdapters.add(aAdapter);
			// The tests check only the recorded job name and adapter, so no job is returned.
			return null;
		}
	}

	@BeforeClass
	public static void standIn() throws Exception {
		Host.startStandIn();
		// Earlier test classes in the same JVM may already have sent a Glide request.
		glideTagIdFree();
	}

	/**
	 * frees what the next test's App meets from this one in the JVM: Glide's view tag id, which App.onCreate sets and Glide
	 * allows only before its first request (see AZStartTest), and the FileProvider's roots, kept by authority (with this
	 * test's storage dirs)
	 */
	@After
	public void freeForTheNextApp() throws Exception {
		PrintSpooler.sJobs.clear();
		PrintSpooler.sAdapters.clear();
		glideTagIdFree();
		// A private field of FileProvider: if it were renamed, getDeclaredField would throw and
		// this teardown would fail.
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
	}

	private static void glideTagIdFree() throws Exception {
		// A static field, hence setBoolean on null.
		Field used = ViewTarget.class.getDeclaredField("isTagUsedAtLeastOnce");
		used.setAccessible(true);
		used.setBoolean(null, false);
	}

	private static void settle() {
		// Runs main-thread posts due within 2 seconds of clock time, then waits for the host's
		// work.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		Host.settle();
	}

	/** a later start in Mainz; the free issue is taken (free purchase, download) and opened with a second tap */
	static MOLPdfReaderActivity openFreeIssue() {
		// Downloading and saving the shared page both need mounted external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// as on a device, the public directories (Pictures) lie in the external storage
		ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
		// Skips the onboarding and picks region group 201. apply updates the in-memory preferences
		// at once, so the activity below reads them.
		App.editPreferences().putBoolean(OnboardingFragment.PREF_ONBOARDING_SHOWED, true).putInt("prefSelectedRegionGroupId", 201).apply();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The state must be loaded before the document can be looked up.
		Host.waitFor(() -> App.get().getState() != null);
		settle();
		PdfDocument doc = App.get().getState().getPdfPlaces().findDocumentById(20102);
		// The first tap only takes the free issue and starts its download.
		main.onDocumentClicked(doc, -1, null);
		assertTrue(Host.waitFor(() -> App.get().getZipDirForDoc(doc).getStatus() == ZipDir.READY));
		settle();
		// Once the issue is READY, the second tap opens the reader and returns true.
		assertTrue(main.onDocumentClicked(doc, -1, null));
		MOLPdfReaderActivity r = Robolectric.buildActivity(MOLPdfReaderActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The reader is usable only once its PDF library is loaded.
		assertTrue(Host.waitFor(() -> r.getPdfLib() != null));
		settle();
		return r;
	}

	@Test
	public void printingCreatesAPrintJobForTheShownPage() {
		MOLPdfReaderActivity r = openFreeIssue();
		r.findViewById(R.id.pdf_printButton).performClick();
		assertTrue(Host.waitFor(() -> !PrintSpooler.sJobs.isEmpty()));
		assertEquals(1, PrintSpooler.sJobs.size());
		// The job name is the title, ": ", and the shown page number, which is 1 right after
		// opening.
		assertEquals(r.getPdfTitle() + ": 1", PrintSpooler.sJobs.get(0));
		assertNotNull(PrintSpooler.sAdapters.get(0));
	}

	@Test
	public void sharingTheWholePageCarriesThePageImage() {
		MOLPdfReaderActivity r = openFreeIssue();
		r.findViewById(R.id.pdf_shareButton).performClick();
		// The share button opens a popup window, and its full-page option is tapped.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.pdfShare_fullPageButton).performClick();
		// The chooser starts only after the page image is written, off the main thread.
		assertTrue(Host.waitFor(() -> shadowOf(r).peekNextStartedActivity() != null));
		Intent chooser = shadowOf(r).getNextStartedActivity();
		// The chooser carries the actual send intent in EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> pages = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, pages.size());
		// The image lies in the public Pictures directory under the Uri's last path segment.
		File page = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), pages.get(0).getLastPathSegment());
		assertTrue(page.length() > 0);
		// The Uri must come from the app's FileProvider with the authority package name +
		// ".fileprovider".
		assertEquals(FileProvider.getUriForFile(r, r.getPackageName() + ".fileprovider", page), pages.get(0));
	}

	@Test
	public void anArticleOpensFromThePageAndIsPinnedPrintedAndSentByMail() {
		MOLPdfReaderActivity r = openFreeIssue();
		MOLArticleActivity a = Robolectric.buildActivity(MOLArticleActivity.class, PdfTestArticleTest.tapMedia(r, 0, 0)).setup().get();
		settle();
		String html = PdfTestArticleTest.shownHtml(a);
		assertTrue(html, html.contains("<h1>Wochenmarkt bekommt neue Stände</h1>") && html.contains("<p>Auf dem Mainzer Wochenmarkt am Dom"));
		assertTrue(Host.screen(a).contains("Merken"));

		a.findViewById(R.id.article_pinButton).performClick();
		settle();
		assertTrue(a.findViewById(R.id.article_pinButton).isActivated());

		a.findViewById(R.id.article_printButton).performClick();
		// The article's job name is its headline with spaces as underscores. Only this job is
		// listed because the page was not printed here.
		assertEquals(Arrays.asList("Wochenmarkt_bekommt_neue_Stände"), PrintSpooler.sJobs);

		// A mailto SENDTO resolver is registered so the article's share finds a mail app to aim
		// at.
		ResolveInfo mail = new ResolveInfo(); // a mail app on the device
		mail.activityInfo = new ActivityInfo();
		mail.activityInfo.packageName = "org.example.mail";
		mail.activityInfo.name = "org.example.mail.Compose";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "", null)), mail);
		a.findViewById(R.id.article_shareButton).performClick();
		// The started chooser holds the send intent, which is addressed to that mail app's
		// component.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("org.example.mail", send.getComponent().getPackageName());
		assertEquals("Wochenmarkt bekommt neue Stände", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Auf dem Mainzer Wochenmarkt am Dom"));
	}
}
