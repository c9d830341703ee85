package com.obnomex.epaper.menu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnomex.epaper.AZApp;
import com.obnomex.epaper.AZProgram;
import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.R;
import com.obnomex.p4p.tmgs.TMGSFilter;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The store filter of the menu: the archive keeps the filter the user set there only while it is on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AZApp.class, qualifiers = "de-rDE")
public class MenuStoreFilterFragmentTest {

	@BeforeClass
	public static void standIn() throws Exception {
		AZProgram.standIn();
	}

	@After
	public void tearDown() throws Exception {
		AZProgram.end();
	}

	@Test
	public void aFilterSetInTheArchiveStaysWhileTheStoreFilterIsOn() {
		MainActivity a = AZProgram.start(201);
		storeFilter(a);
		AZProgram.click(a.findViewById(R.id.mainTopBar_archiveBtn));
		// the regions filter narrows the issues to Mainz
		a.getArchiveFragment().onFiltersChanged(new TMGSFilter.Builder().setPdfGroupSelected(201, true).build());
		// The filter survives leaving the archive and opening it again.
		assertTrue(reopenedFiltered(a));
		storeFilter(a); // off
		// With the store filter off, the archive opens unfiltered.
		assertFalse(reopenedFiltered(a));
	}

	/** turns the menu's store filter switch over */
	private static void storeFilter(MainActivity a) {
		AZProgram.menu(a, R.id.menu_autoStoreFilterBtn);
		// A click turns the switch over, so the same helper turns the filter on and off.
		AZProgram.click(a.findViewById(R.id.autodownload_switch));
		a.onBackPressed();
		// Leaving the settings applies them; settle lets that finish before the archive is opened.
		AZProgram.settle();
	}

	/** whether the archive, opened again from the kiosk, shows its issues filter set */
	private static boolean reopenedFiltered(MainActivity a) {
		// Going by way of the kiosk makes the archive open anew instead of staying on screen.
		AZProgram.click(a.findViewById(R.id.mainTopBar_kioskBtn));
		AZProgram.click(a.findViewById(R.id.mainTopBar_archiveBtn));
		// The issues filter button is activated while its filter is set.
		return a.getArchiveFragment().getView().findViewById(R.id.tmgsFilterBtnIssues).isActivated();
	}
}
