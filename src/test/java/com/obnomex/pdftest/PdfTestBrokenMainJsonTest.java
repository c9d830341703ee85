package com.obnomex.pdftest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.obnomex.p4p.App;
import com.obnomex.p4plib.R;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import host.Host;

@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
public class PdfTestBrokenMainJsonTest {

	@BeforeClass
	public static void brokenStandIn() throws Exception {
		Host.startStandIn();
		// The app's main JSON from this path lacks the companyName key.
		System.setProperty("p4p.baseUrl", Host.sStandIn.getBaseUrl() + "/without/companyName");
	}

	@AfterClass
	public static void standIn() throws Exception {
		// Starts the server anew for the test classes after this one.
		Host.startStandIn();
	}

	@Test
	public void aMainJsonWithoutARequiredKeyEndsInitWithTheLoadingError() {
		PdfTestMainActivity a = Host.start(PdfTestMainActivity.class);
		// Init ends in status -1000, the loading error this test expects.
		assertTrue(Host.waitFor(() -> App.get().getState().getStatusCode() == -1000));
		// Lets the error dialog be shown before it is read.
		Host.settle();
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertEquals(a.getString(R.string.appLoadingError), message.getText().toString());
	}
}
