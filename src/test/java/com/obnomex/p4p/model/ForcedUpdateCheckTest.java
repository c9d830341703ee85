package com.obnomex.p4p.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import com.obnomex.epaper.AZApp;
import com.obnomex.epaper.AZProgram;
import com.obnomex.epaper.MainActivity;
import com.obnomex.p4p.App;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import host.Host;

/** A server that asks for a newer app version than the AZ app's 3.1.10. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AZApp.class, qualifiers = "de-rDE")
public class ForcedUpdateCheckTest {

	@BeforeClass
	public static void standIn() throws Exception {
		AZProgram.standIn();
		// Every test of the class starts the app against this base URL, which asks for version
		// 3.2.
		System.setProperty("p4p.baseUrl", Host.sStandIn.getBaseUrl() + "/minversion/3.2");
	}

	@AfterClass
	public static void plainStandIn() throws Exception {
		// Starts the server anew for the test classes after this one.
		Host.startStandIn();
	}

	@Test
	public void theForcedUpdateStatusShowsItsDialogWhichLeadsToTheStore() throws Exception {
		MainActivity a = AZProgram.start(201);
		// The app ends its init in the forced update status, not a normal start.
		assertEquals(100, App.get().getState().getStatusCode());
		assertEquals("Bitte laden Sie die neue Version der AZ-App.", AZProgram.popup());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the click's work run before the started activity is looked up.
		AZProgram.settle();
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.newscope.epaper.az", store.getDataString());
		assertTrue(a.isFinishing()); // and ends the process once destroyed (not done here: it would end the test's too)
	}
}
