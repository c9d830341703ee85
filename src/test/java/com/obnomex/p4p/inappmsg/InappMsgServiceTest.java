package com.obnomex.p4p.inappmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.obnomex.epaper.AZApp;
import com.obnomex.epaper.AZProgram;
import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.MessageFragment;
import com.obnomex.epaper.R;
import com.obnomex.epaper.WebViewFragment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** In-app messages of P4P Life: shown once at an init, confirmed at the stand-in; a coupon message redeems its coupon. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AZApp.class, qualifiers = "de-rDE")
public class InappMsgServiceTest {

	@BeforeClass
	public static void standIn() throws Exception {
		AZProgram.standIn();
	}

	@After
	public void tearDown() throws Exception {
		AZProgram.end();
	}

	/** what the in-app messages showing show: their text, or the page they load */
	private static List<String> shown(MainActivity a) throws Exception {
		List<String> texts = new ArrayList<>();
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			// Only message fragments titled "Nachrichten" count; other fragments are skipped.
			if (!(f instanceof MessageFragment) || !"Nachrichten".equals(f.getArguments().getString(WebViewFragment.EXTRA_TITLE))) continue;
			String url = f.getArguments().getString(WebViewFragment.EXTRA_URL);
			// A message carries either plain text or a file URL whose content is read as UTF-8.
			texts.add(url == null ? f.getArguments().getString(WebViewFragment.EXTRA_DATA_PLAIN) : new String(Files.readAllBytes(new File(new URI(url)).toPath()), "UTF-8"));
		}
		return texts;
	}

	@Test
	public void aMessageIsShownOnceAndConfirmed() throws Exception {
		MainActivity a = AZProgram.start(201); // the first init asks for messages before it knows P4P Life's address
		assertTrue(shown(a).isEmpty());
		// This init knows the address, so the messages come now.
		AZProgram.reinit();
		List<String> shown = shown(a);
		assertEquals(shown.toString(), 2, shown.size());
		assertTrue(shown.contains("Willkommen beim E-Paper der Allgemeinen Zeitung!"));
		// The text lists the abo's regions, separated by "<br/>", before the end date.
		assertTrue(shown.toString(), shown.toString().contains("Sie lesen AZ Mainz<br/>AZ Wiesbaden<br/>AZ Bingen<br/> bis "));
		// The coupon message must have redeemed its coupon at the payments endpoint.
		assertTrue(AZProgram.standIn("/payments").contains("\"productId\":\"COUPON-AZREGION\""));
		assertEquals("[{\"status\":\"ok\",\"messages\":[]}]", AZProgram.standIn("/life/msg/inappmsg/get")); // both confirmed

		AZProgram.reinit();
		assertEquals(2, shown(a).size()); // no more
		AZProgram.menu(a, R.id.menu_inappMsgBtn); // the menu shows the latest again
		// The menu adds one more fragment to the two already showing.
		assertEquals(3, shown(a).size());
	}
}
