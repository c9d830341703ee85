package com.obnomex.epaper.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.DialogFragment;

import com.obnomex.epaper.AZApp;
import com.obnomex.epaper.AZProgram;
import com.obnomex.epaper.MainActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import host.Host;

/** The rating popup: once the app ran the minutes the server sets (APPRatingP1), it asks, and a "yes" leads to the store. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AZApp.class, qualifiers = "de-rDE")
public class PopupRatingManagerTest {

	@BeforeClass
	public static void standIn() throws Exception {
		AZProgram.standIn();
	}

	@After
	public void tearDown() throws Exception {
		AZProgram.end();
	}

	/** taps a button of the rating manager's popup with the tag once it shows */
	private static void tap(MainActivity a, String aTag, int aWhich) {
		// The dialog shows only once the running time passes, some time after the start, so it is
		// waited for.
		assertTrue(Host.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(aTag) != null));
		// The dialog fragment holds a platform AlertDialog, whose getButton reaches the button to
		// tap.
		AlertDialog d = (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(aTag)).getDialog();
		d.getButton(aWhich).performClick();
		AZProgram.settle();
	}

	@Test
	public void afterTheServersRunningTimeItAsksAndAYesRatesInTheStore() {
		// The values are written with commit, which is synchronous, so they are in place before
		// the app reads them at its start. 30 × 60 × 1000 = 1,800,000 ms.
		RuntimeEnvironment.getApplication().getSharedPreferences("spPopRatingManager", Context.MODE_PRIVATE).edit()
				.putInt("spAppVersion", 499).putLong("spTimeRunningStart", 30 * 60 * 1000).commit(); // ran 30 minutes so far
		MainActivity a = AZProgram.start(201);
		tap(a, "startDialog", DialogInterface.BUTTON_POSITIVE); // the next 5 s of running pass APPRatingP1
		tap(a, "ratingDialog", DialogInterface.BUTTON_POSITIVE);
		// The "yes" must start an activity for the app's store page.
		Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("market://details?id=com.newscope.epaper.az", store.getDataString());
	}
}
