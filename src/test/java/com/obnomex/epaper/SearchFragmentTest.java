package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.obnomex.p4p.tmgs.TMGSItem;
import com.obnomex.p4p.tmgs.TMGSManager;
import com.obnomex.p4p.tmgs.TMGSQuery;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import host.Host;

/** The archive search: a phrase sent to the GS server lists the articles holding it, a date filter narrows it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AZApp.class, qualifiers = "de-rDE")
public class SearchFragmentTest {

	@BeforeClass
	public static void standIn() throws Exception {
		AZProgram.standIn();
	}

	@After
	public void tearDown() throws Exception {
		AZProgram.end();
	}

	@Test
	public void aSearchListsTheArticlesHoldingThePhraseAndADateFilterNarrowsIt() {
		MainActivity a = AZProgram.start(201);
		AZProgram.click(a.findViewById(R.id.mainTopBar_searchBtn));
		((EditText) a.findViewById(R.id.tmgsSearchEdit)).setText("Millionen");
		AZProgram.click(a.findViewById(R.id.tmgsSearchActionBtn));
		// in the user's region Mainz: articles 101 (today's issue), 104 (yesterday's), 108 (the day before)
		assertEquals(List.of("20101-101", "20102-104", "20103-108"), hits(a));

		AZProgram.click(a.findViewById(R.id.tmgsFilterBtnDates));
		DialogFragment dates = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(MainActivity.SEARCH_FRAGMENT_TAG)
				.getChildFragmentManager().findFragmentByTag("TMGSFilterOptionsFragment");
		AZProgram.click(AZProgram.find(dates.getView(), "Gestern"));
		assertEquals(List.of("20102-104"), hits(a));
	}

	/** the GS ids of the listed articles once the search has answered; each holds the phrase */
	private static List<String> hits(MainActivity a) {
		TMGSQuery q = TMGSManager.get().getLastSearchQuery();
		assertTrue(Host.waitFor(() -> q.isSuccess()));
		AZProgram.settle();
		List<String> ids = new ArrayList<>();
		for (TMGSItem item : q.getReponse().getArticleItems()) {
			assertTrue(item.getTitle() + item.getSubtitle() + item.getTextIntro(), (item.getTitle() + item.getSubtitle() + item.getTextIntro()).contains("<em>Millionen</em>"));
			ids.add(item.getGsId());
		}
		return ids;
	}
}
