package com.obnomex.p4p;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.obnomex.pdftest.PdfTestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
public class SettingsTest {

	/** AppInitAsyncTask sets slot 3 (the main JSON url) and 9 (icons stamp) and reads them at the next start */
	@Test
	public void stringSlotsSurviveANewInstanceOfTheSameUserOnly() {
		App app = App.get();
		Settings.initForUser(app, "userA");
		// Taken before switching users, to show the UDID is the same for every user.
		String udid = Settings.get().getUDID();
		Settings.get().setString(3, "http://server/main.json");
		Settings.get().setString(9, "2026-01-01 00:00:00");
		Settings.get().unsetString(9);

		Settings.initForUser(app, "userB");
		// A second user does not see the first user's slots.
		assertNull(Settings.get().getString(3));
		assertEquals(udid, Settings.get().getUDID());

		Settings.initForUser(app, "userA");
		assertEquals("http://server/main.json", Settings.get().getString(3));
		// An unset slot reads null, not its old value.
		assertNull(Settings.get().getString(9));
		// clear empties the current user's slots; switching away and back shows that this holds
		// after a fresh load.
		Settings.get().clear();
		Settings.initForUser(app, "userB");
		Settings.initForUser(app, "userA");
		assertNull(Settings.get().getString(3));
	}
}
