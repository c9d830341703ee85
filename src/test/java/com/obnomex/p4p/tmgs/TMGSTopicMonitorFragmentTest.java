package com.obnomex.p4p.tmgs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.obnomex.epaper.AZApp;
import com.obnomex.epaper.AZProgram;
import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.R;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Host;

/** The topic monitor ("Themenradar"): a phrase saved as a topic reports its new articles until it is deleted. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AZApp.class, qualifiers = "de-rDE")
public class TMGSTopicMonitorFragmentTest {

	@BeforeClass
	public static void standIn() throws Exception {
		AZProgram.standIn();
	}

	@After
	public void tearDown() throws Exception {
		AZProgram.end();
	}

	@Test
	public void aSavedTopicReportsItsNewArticlesAndIsGoneAfterDelete() {
		MainActivity a = AZProgram.start(201);
		AZProgram.click(a.findViewById(R.id.mainTopBar_themenBtn));
		AZProgram.click(a.findViewById(R.id.tmgs_tm_add_topic_btn));
		((EditText) a.findViewById(R.id.tmgsSearchEdit)).setText("Millionen");
		AZProgram.click(a.findViewById(R.id.tmgsSearchActionBtn));
		// The save switch is tapped only once the search has answered.
		assertTrue(Host.waitFor(() -> TMGSManager.get().getLastSearchQuery().isSuccess()));
		// Lets the results be laid out so the switch is on screen.
		AZProgram.settle();
		AZProgram.click(a.findViewById(R.id.tmgsSetThemeSwitch));
		// Saving the phrase as a topic closes the search fragment.
		assertTrue(Host.waitFor(() -> a.getSupportFragmentManager().findFragmentByTag(MainActivity.SEARCH_FRAGMENT_TAG) == null));

		// Going to the kiosk and back shows the topic monitor anew, now listing the saved topic.
		AZProgram.click(a.findViewById(R.id.mainTopBar_kioskBtn));
		AZProgram.click(a.findViewById(R.id.mainTopBar_themenBtn));
		// The phrase is shown lower-cased.
		assertEquals("millionen", ((TextView) a.findViewById(R.id.tmgs_tm_topic_text)).getText().toString());
		// the menu's bubble: the articles of the issues since the topic was saved (today's 101 in Mainz, Wiesbaden
		// and Bingen), not the older 104 and 108
		AZProgram.click(a.findViewById(R.id.mainTopBar_menuBtn));
		assertEquals("3", ((TextView) a.findViewById(R.id.menu_themenBubble)).getText().toString());
		// A second tap closes the menu again, so the topic's delete button can be reached.
		AZProgram.click(a.findViewById(R.id.mainTopBar_menuBtn));

		AZProgram.click(a.findViewById(R.id.tmgs_tm_topic_delete_btn));
		DialogFragment confirm = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(TMGSDeleteTopicConfirmFragment.FRAGMENT_TAG);
		AZProgram.click(confirm.getView().findViewById(R.id.tmgs_delete_btn));
		// The delete runs in the background: wait for the manager's list before looking at the
		// screen.
		assertTrue(Host.waitFor(() -> TMGSManager.get().getTopicFolders().isEmpty()));
		AZProgram.settle();
		// No view on screen shows the phrase any more.
		assertNull(AZProgram.find(a.getWindow().getDecorView(), "millionen"));
	}
}
