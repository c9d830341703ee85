package com.obnomex.pdf.interactive.crosswords.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.obnomex.pdf.interactive.DetectionParams;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.InteractiveObjectFactory;
import com.obnomex.pdf.interactive.InteractiveObjectIO;
import com.obnomex.pdf.interactive.android.InteractiveObjectsManager;
import com.obnomex.pdf.interactive.crosswords.Crossword;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Crossword detection on a page's pixels. The stand-in's pages carry no crossword, so the test draws one:
 * an 8x8 grid of 40 px cells at (200, 300) on an 800x1100 page, with black cells at row 1 col 1 and row 3 col 4.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CrosswordDetectorImplV1Test {

	/**
	 * The grid spans x 200 to 520 and y 300 to 620, since 8 cells of 40 px make 320 px.
	 */
	private static final int X0 = 200, Y0 = 300, CELL = 40, N = 8;

	@Rule
	public TemporaryFolder mTmp = new TemporaryFolder();

	private final InteractiveObjectFactory mFactory = new InteractiveObjectFactory(new CrosswordDetectorImplV1(DetectionParams.defaults()));

	private static boolean black(int aRow, int aCol) {
		// && binds before ||: the black cells are (1, 1) and (3, 4).
		return aRow == 1 && aCol == 1 || aRow == 3 && aCol == 4;
	}

	private static Bitmap page(boolean aGrid) {
		Bitmap b = Bitmap.createBitmap(800, 1100, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.WHITE);
		Paint p = new Paint();
		p.setColor(Color.BLACK);
		// Ten 8 px text lines every 20 px, y 60 to 248, above the grid, so the detector must pass
		// over ink that is no grid.
		for (int y = 60; y < 260; y += 20) c.drawRect(40, y, 760, y + 8, p); // text lines
		if (!aGrid) return b;
		// Black cells are filled first and the grid lines drawn over them.
		for (int r = 0; r < N; r++)
			for (int col = 0; col < N; col++)
				if (black(r, col)) c.drawRect(X0 + col * CELL, Y0 + r * CELL, X0 + (col + 1) * CELL, Y0 + (r + 1) * CELL, p);
		// N + 1 = 9 lines each way, 2 px thick; the + 2 lets the last lines meet at the corner
		// (520 + 2 = 522).
		for (int i = 0; i <= N; i++) {
			c.drawRect(X0, Y0 + i * CELL, X0 + N * CELL + 2, Y0 + i * CELL + 2, p);
			c.drawRect(X0 + i * CELL, Y0, X0 + i * CELL + 2, Y0 + N * CELL + 2, p);
		}
		return b;
	}

	@Test
	public void aDrawnGridIsDetectedWithItsCellsAndAFilledCellSurvivesSaveAndLoad() throws Exception {
		// Detection works on the page's grayscale pixels.
		List<InteractiveObject> found = mFactory.detectObjects(InteractiveObjectsManager.bitmapToGrayscale(page(true)));
		assertEquals(1, found.size());
		Crossword cw = (Crossword) found.get(0);
		Crossword.Cell[][] cells = cw.getCells();
		assertEquals(N, cells.length);
		for (int r = 0; r < N; r++) {
			assertEquals(N, cells[r].length);
			for (int col = 0; col < N; col++) {
				Crossword.Cell cell = cells[r][col];
				if (black(r, col)) {
					// A black cell comes back as null.
					assertNull(cell);
				} else {
					assertEquals(Crossword.CELL_TYPE.EDITABLE, cell.getType());
					// A cell lies inside the 2 px lines: col 0 spans x 202 to 240, within 2 px
					// either way.
					assertTrue(cell + " at " + r + "/" + col, Math.abs(cell.left() - (X0 + col * CELL + 2)) <= 2 && Math.abs(cell.top() - (Y0 + r * CELL + 2)) <= 2
							&& Math.abs(cell.right() - (X0 + (col + 1) * CELL)) <= 2 && Math.abs(cell.bottom() - (Y0 + (r + 1) * CELL)) <= 2);
				}
			}
		}

		// Row 2 col 3 is a white cell.
		cells[2][3].setContent("K");
		// The objects and their filled-in state are stored in separate files.
		File objects = mTmp.newFile("1.json"), state = mTmp.newFile("state.json");
		assertTrue(InteractiveObjectIO.saveObjectsToJsonFile(objects, found));
		assertTrue(InteractiveObjectIO.saveObjectStateToJsonFile(state, cw));
		Crossword loaded = (Crossword) InteractiveObjectIO.loadObjectsFromFile(objects, mFactory).get(0);
		// An equal hash string shows the loaded grid matches the detected one.
		assertEquals(cw.getHashString(), loaded.getHashString());
		assertTrue(loaded.stateFromJson(InteractiveObjectIO.loadJsonFile(state)));
		assertEquals("K", loaded.getCells()[2][3].getContent());
		// An untouched white cell keeps null content.
		assertNull(loaded.getCells()[2][4].getContent());
		// A black cell is still null after loading.
		assertNull(loaded.getCells()[1][1]);
	}

	@Test
	public void aPageWithoutGridHasNoCrossword() {
		// The text lines alone give no crossword.
		assertEquals(0, mFactory.detectObjects(InteractiveObjectsManager.bitmapToGrayscale(page(false))).size());
	}
}
