package com.obnomex.epaper.menu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.widget.SwitchCompat;

import com.obnomex.epaper.AZApp;
import com.obnomex.epaper.AZProgram;
import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The push settings of the menu: the "new issue" channel as the stand-in keeps it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AZApp.class, qualifiers = "de-rDE")
public class MenuPushFragmentTest {

	@BeforeClass
	public static void standIn() throws Exception {
		AZProgram.standIn();
	}

	@After
	public void tearDown() throws Exception {
		AZProgram.end();
	}

	@Test
	public void aChannelSwitchedOnIsSubscribedAtTheStandIn() throws Exception {
		MainActivity a = AZProgram.start(201);
		assertTrue(subscribed("az-pdf")); // on by default
		AZProgram.menu(a, R.id.menu_pushBtn);
		SwitchCompat pdf = a.findViewById(R.id.push_pdfswitch);
		assertTrue(pdf.isChecked());
		AZProgram.click(pdf);
		a.onBackPressed(); // leaving the settings syncs them
		AZProgram.settle();
		assertFalse(subscribed("az-pdf"));

		AZProgram.menu(a, R.id.menu_pushBtn);
		// Looked up again after reopening, so the check reads the view now showing.
		pdf = a.findViewById(R.id.push_pdfswitch);
		// The switch shows the state stored when the settings were last left.
		assertFalse(pdf.isChecked());
		AZProgram.click(pdf);
		a.onBackPressed();
		AZProgram.settle();
		assertTrue(subscribed("az-pdf"));
	}

	private static boolean subscribed(String aChannel) throws Exception {
		JSONArray list = new JSONArray(AZProgram.standIn("/directpush/puchannel?appid=az"));
		for (int i = 0; i < list.length(); i++) {
			JSONObject c = list.getJSONObject(i);
			if (c.getString("id").equals(aChannel)) return c.getBoolean("subscribed");
		}
		// A missing channel fails the test instead of counting as unsubscribed.
		throw new AssertionError("no channel " + aChannel + " in " + list);
	}
}
