package com.obnomex.pdftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4plib.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import host.Host;

@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
public class PdfTestCacheStartTest {

	@BeforeClass
	public static void standIn() throws Exception {
		Host.startStandIn();
	}

	/** as in a new process, the program's next init reads the user's settings and its P4P cache from their files */
	private static void forgetSettingsAndCache() {
		Settings.initForUser(App.get(), "another user");
	}

	private static List<String> kiosk() {
		List<String> issues = new ArrayList<>();
		// Id and full release date together, so a cached list with the same ids but other dates
		// does not compare equal.
		for (PdfDocument d : App.get().getState().getStartPageDocs()) issues.add(d.getId() + " " + d.getReleaseDateFull());
		return issues;
	}

	@Test
	public void withTheStandInDownTheProgramStartsFromItsCacheWithTheSameIssues() throws Exception {
		forgetSettingsAndCache();
		Host.start(PdfTestMainActivity.class);
		assertEquals(1, App.get().getState().getStatusCode());
		List<String> first = kiosk();
		// If this list were empty, the comparison below would pass with nothing cached.
		assertFalse(first.isEmpty());

		Host.sStandIn.stop();
		try {
			forgetSettingsAndCache();
			PdfTestMainActivity a = Host.start(PdfTestMainActivity.class);
			assertTrue(Host.waitFor(() -> App.get().getState().getStatusCode() == 2));
			Host.settle();
			assertEquals(first, kiosk());
			TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
			assertEquals(a.getString(R.string.appLoadedFromCache), message.getText().toString());
		} finally {
			Host.sStandIn.start();
		}
	}
}
