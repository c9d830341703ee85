package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.obnomex.p4p.App;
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
import org.robolectric.shadows.ShadowAlertDialog;

import host.Host;

/** The archive search: a phrase sent to the GS server lists the articles holding it, a date filter narrows it, a hit opens its article. */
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
	public void aSearchListsTheArticlesHoldingThePhraseADateFilterNarrowsItAndAHitOpensItsArticle() {
		MainActivity a = AZProgram.start(201);
		AZProgram.click(a.findViewById(R.id.mainTopBar_searchBtn));
		((EditText) a.findViewById(R.id.tmgsSearchEdit)).setText("Millionen");
		AZProgram.click(a.findViewById(R.id.tmgsSearchActionBtn));
		// in the user's region Mainz: articles 101 (today's issue), 104 (yesterday's), 108 (the day before)
		assertEquals(List.of("20101-101", "20102-104", "20103-108"), hits());

		AZProgram.click(a.findViewById(R.id.tmgsFilterBtnDates));
		// The date filter opens as a dialog fragment that is a child of the search fragment.
		DialogFragment dates = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(MainActivity.SEARCH_FRAGMENT_TAG)
				.getChildFragmentManager().findFragmentByTag("TMGSFilterOptionsFragment");
		AZProgram.click(AZProgram.find(dates.getView(), "Heute"));
		// Only today's issue remains.
		assertEquals(List.of("20101-101"), hits());

		// its issue (in the region's probe abo) is not loaded yet: the hit asks to load it, then opens the article
		assertTrue(Host.waitFor(() -> App.get().abo().hasDocAccess(App.get().getState().getPdfPlaces().findDocumentById(20101))));
		AZProgram.click(AZProgram.find(a.getWindow().getDecorView(), "Landtag beschließt"));
		AlertDialog missing = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.favDocumentMissingDialogMsg), shadowOf(missing).getMessage().toString());
		AZProgram.click(missing.getButton(DialogInterface.BUTTON_POSITIVE));
		// The reader starts only after the issue has loaded.
		assertTrue(Host.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null));
		assertEquals("101", shadowOf(a).getNextStartedActivity().getStringExtra("extra_pdf_article_id_tag"));
		assertFalse(BaseApp.get().autoOpenActive()); // else a later issue's auto-open is refused
	}

	/** the GS ids of the listed articles once the search has answered; each holds the phrase */
	private static List<String> hits() {
		// The query is taken before waiting on it, and the wait's result is asserted so a timeout
		// fails the test.
		TMGSQuery q = TMGSManager.get().getLastSearchQuery();
		assertTrue(Host.waitFor(() -> q.isSuccess()));
		// Settling lets the answer reach the list.
		AZProgram.settle();
		List<String> ids = new ArrayList<>();
		for (TMGSItem item : q.getReponse().getArticleItems()) {
			String text = item.getTitle() + item.getSubtitle() + item.getTextIntro();
			// The server marks each hit of the phrase with em tags.
			assertTrue(text, text.contains("<em>Millionen</em>"));
			ids.add(item.getGsId());
		}
		return ids;
	}
}
