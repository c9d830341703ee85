package com.obnomex.epaper.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.widget.TextView;

import com.obnomex.epaper.AZApp;
import com.obnomex.epaper.AZProgram;
import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The menu's app id: registering this device to another reader's app id. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AZApp.class, qualifiers = "de-rDE")
public class MenuAppIdFragmentTest {

	@BeforeClass
	public static void standIn() throws Exception {
		AZProgram.standIn();
	}

	@After
	public void tearDown() throws Exception {
		AZProgram.end();
	}

	private static void register(MainActivity a, String aAppId) {
		((TextView) a.findViewById(R.id.appid_editText)).setText(aAppId);
		AZProgram.click(a.findViewById(R.id.appid_registerButton));
	}

	@Test
	public void registeringToAnotherAppIdBringsItsPurchasesWithinTheDeviceLimit() throws Exception {
		MainActivity a = AZProgram.start(201); // the probe abo of the first start grants the latest issues only
		// another reader's app id with yesterday's issues, used on as many devices as the stand-in allows (3)
		String other = new JSONArray(AZProgram.standIn("/appid?udid=reader-1")).getJSONObject(0).getString("appId");
		AZProgram.standIn("/coupon?udid=reader-1&code=AZGESTERN");
		AZProgram.standIn("/register?udid=reader-2&appid=" + other);
		AZProgram.standIn("/register?udid=reader-3&appid=" + other);

		AZProgram.menu(a, R.id.menu_appIdBtn);
		TextView current = a.findViewById(R.id.appid_appIdTextView);
		assertEquals(Settings.get().getAppId(), current.getText().toString());
		register(a, "AZ-10");
		assertEquals("Die eingegebene App-ID ist zu kurz.", AZProgram.popup());
		register(a, other);
		assertEquals("Das Gerät konnte nicht mit der App-ID registriert werden.", AZProgram.popup()); // the device limit
		assertFalse(App.get().abo().hasDocAccess(App.get().getState().getPdfPlaces().findDocumentById(20202)));

		AZProgram.standIn("/unregister?udid=reader-3&appid=" + other);
		String typed = other.toLowerCase(Locale.ROOT);
		register(a, typed);
		assertTrue(AZProgram.showsPopup("Das Gerät wurde mit der App-ID registriert."));
		assertEquals(typed, current.getText().toString());
		assertEquals(typed, Settings.get().getAppId());
		assertTrue(App.get().abo().hasDocAccess(App.get().getState().getPdfPlaces().findDocumentById(20202)));

		AZProgram.click(a.findViewById(R.id.appid_unregisterButton));
		AZProgram.popupButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AZProgram.showsPopup("Das Gerät wurde abgemeldet."));

		// the reader closes and opens the menu, which leaves the screen, before the register's answer is back
		List<Runnable> held = new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		((TextView) a.findViewById(R.id.appid_editText)).setText(other);
		a.findViewById(R.id.appid_registerButton).performClick();
		ShadowPausedAsyncTask.overrideExecutor(null);
		a.hideMenu(false);
		a.showMenu(false);
		AZProgram.settle();
		held.forEach(Runnable::run);
		AZProgram.settle();
		assertEquals(other, Settings.get().getAppId());
	}
}
