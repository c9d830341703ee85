package com.obnomex.pdftest;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.p4plib.R;
import com.obnomex.pdf.PdfReaderActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import host.Host;

/** The reader's search in an issue lists the pages a word stands on, one row a hit, and the number of hits. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PdfTestApp.class)
public class PdfTestTextSearchTest {

	@BeforeClass
	public static void standIn() throws Exception {
		Host.startStandIn();
	}

	@Test
	public void theSearchFindsAWordOnItsPages() throws Exception {
		PdfTestMainActivity main = PdfTestArchive.start();
		PdfTestArchive.download(main, 1001);
		PdfReaderActivity reader = PdfTestArchive.open(main, 1001);
		reader.showOverlay();
		reader.findViewById(R.id.pdfOverlaySearchOptionBtn).performClick();
		((EditText) reader.findViewById(R.id.pdfSearchEditText)).setText("stadt"); // page 1: "Stadtentwicklung", "Stadt", "Altstadt"; page 2: "Stadtorchester" twice
		// Lets the search run and fill the list.
		Host.settle();

		ListView results = reader.findViewById(R.id.pdfSearchListView);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < results.getAdapter().getCount(); i++) { // the list's rows, also those scrolled out of sight
			// A null convertView makes the adapter build each row fresh.
			View row = results.getAdapter().getView(i, null, results);
			TextView title = row.findViewById(R.id.pdfTextSearchResultTitle);
			TextView text = row.findViewById(R.id.pdfTextSearchResultText);
			// A row's label is its title when that is visible, otherwise its text.
			rows.add(title.getVisibility() == TextView.VISIBLE ? title.getText().toString() : text.getText().toString());
		}
		// Five hits, three on page 1 and two on page 2, and a last row with the count. "stadt"
		// matches "Stadt...", so case is ignored.
		assertEquals(List.of("Seite 1", "Seite 1", "Seite 1", "Seite 2", "Seite 2", "5 Treffer"), rows);
	}
}
