/*
 * Models a grid puzzle placed on a page as a 2D array of cells, where each cell has page-unit
 * bounds, a type and optional text, and is linked to its four neighbours. A crossword is built
 * either from a ready cell grid, which also yields its bounding box and type, or from JSON. Its
 * structure is written back by genClassSpecificJsonData, and player entries go through stateToJson
 * and stateFromJson, both matched by grid position. Cells find their horizontal and vertical words
 * by walking editable neighbour links and cache the result. A static direction shared by all cells
 * chooses which word getCurrWord returns.
 */
package com.obnomex.pdf.interactive.crosswords;

import com.obnomex.pdf.interactive.InteractiveObject;

import java.lang.reflect.Array;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Crossword extends InteractiveObject {
    public static final String GENERIC = "GENERIC";
    public static final String SOLUTION_WORD = "SOLUTION_WORD";
    public static final String SUDOKU = "SUDOKU";
    public static final String INVALID = "INVALID";
    /**
     * Short JSON key names used in the per-cell and state objects, read and written by the
     * matching methods below.
     */
    public static final String K_CELL_TYPE = "t";
    public static final String K_CELLS_CONTENT = "cellsContent";
    public static final String K_CELLS = "cells";
    public static final String K_VERTICAL_CELLS_MAX_COUNT = "verticalCellsCount";
    public static final String K_HORIZONTAL_CELLS_MAX_COUNT = "horizontalCellsCount";
    public static final String K_TIMESTAMP = "ts";

    /**
     * Indexed as [row][column]; a null entry is a gap with no cell and is skipped by linking, hit
     * testing and state restore.
     */
    protected Cell[][] mCells;
    protected CROSSWORD_TYPE mCrosswordType;
    /**
     * Column and row counts of the grid; the JSON constructor allocates mCells from them, and
     * every loop that links neighbours uses them as bounds.
     */
    protected int mMaxHorizontalCellCount;
    protected int mMaxVerticalCellCount;

    /**
     * When true, cellAtScaledCoords subtracts one scaled page width from x before hit testing.
     */
    private boolean isOnPage2 = false;
    
	/**
	 * Expects at least one row and a rectangular grid, because the column count comes from row 0
	 * and neighbour lookups index other rows with it.
	 */
	public Crossword(int pageWidth, int pageHeight, Cell[][] cells) {
		super(TYPE.CROSSWORD);
		int mainRight, mainBottom;

		// The bounding box starts inverted, with right and bottom at 0 and left and top at the
		// page size, so the first non-null cell sets all four sides. For example, cells
		// (10,20,30,40) and (30,20,50,40) give the box 10,20,50,40.
		mainRight = 0;
		mainBottom = 0;
        mMaxHorizontalCellCount = cells[0].length;
        mMaxVerticalCellCount = cells.length;
        // A single row is taken to be a solution-word strip; any taller grid is GENERIC.
        if (mMaxVerticalCellCount == 1)
            mCrosswordType = CROSSWORD_TYPE.SOLUTION_WORD;
        else
            mCrosswordType = CROSSWORD_TYPE.GENERIC;
		int mainLeft = pageWidth, mainTop = pageHeight;
        mCells = cells;
        for (int y = 0; y < cells.length; y++) {
            for (int x = 0; x < cells[y].length; x++) {
                Cell cell = cells[y][x];
                if (cell != null) {
                    cell.mParent = this;
                    if (cell.left() < mainLeft)
                        mainLeft = cell.left();
                    if (cell.top() < mainTop)
                        mainTop = cell.top();
                    if (cell.right() > mainRight)
                        mainRight = cell.right();
                    if (cell.bottom() > mainBottom)
                        mainBottom = cell.bottom();
                    // Neighbour links are copied straight from the array, so a gap leaves the link
                    // null, and edge cells get no link on their outer side.
                    if (y > 0)
                        cell.mCellUp = mCells[y - 1][x];
                    if (y < mMaxVerticalCellCount - 1)
                        cell.mCellDown = mCells[y + 1][x];
                    if (x > 0)
                        cell.mCellLeft = mCells[y][x - 1];
                    if (x < mMaxHorizontalCellCount - 1)
                        cell.mCellRight = mCells[y][x + 1];
                }
            }
        }
        setupPageAndRect(pageWidth, pageHeight, mainLeft, mainTop, mainRight, mainBottom);
	}

	/**
	 * Rebuilds the grid from class-specific JSON: a type string, the two counts, and a cells array
	 * of rows. The base constructor runs first, so the data comes from getClassSpecificJsonData.
	 */
	public Crossword(JSONObject o) throws JSONException {
		super(o);
        JSONObject crosswordJsonData = getClassSpecificJsonData(o);
        String strType = crosswordJsonData.getString("type");
        mCrosswordType = typeCrosswordFromStr(strType);
        mMaxVerticalCellCount = crosswordJsonData.getInt(K_VERTICAL_CELLS_MAX_COUNT);
        mMaxHorizontalCellCount = crosswordJsonData.getInt(K_HORIZONTAL_CELLS_MAX_COUNT);
        JSONArray jsonCellsArray = crosswordJsonData.getJSONArray(K_CELLS);
        // Allocates a rectangular rows-by-columns array; entries not filled below stay null.
        mCells = (Cell[][]) Array.newInstance(Cell.class, new int[] { mMaxVerticalCellCount, mMaxHorizontalCellCount });
        for (int y = 0; y < mMaxVerticalCellCount; y++) {
            JSONArray cellsRow = jsonCellsArray.getJSONArray(y);
            for (int x = 0; x < mMaxHorizontalCellCount; x++) {
                JSONObject cellJsonData = cellsRow.getJSONObject(x);
                // An empty JSON object stands for a gap. genClassSpecificJsonData writes exactly
                // that for null cells, so gaps survive a round trip.
                if (cellJsonData.length() > 0) {
                    Cell currCell = new Cell(cellJsonData, x, y);
                    currCell.mParent = this;
                    mCells[y][x] = currCell;
                }
            }
        }
        // Links are set only after every cell exists, because a cell can point only to neighbours
        // already in the array.
        setupCellsConnections();
	}

    /**
     * Connects each non-null cell to its non-null up, down, left and right neighbours. Missing
     * neighbours keep the default null, which the cellXxxEditable checks and the word walks treat
     * as the end of a run.
     */
    private void setupCellsConnections() {
        int maxCols = mMaxHorizontalCellCount;
        int maxRows = mMaxVerticalCellCount;
        for (int y = 0; y < maxRows; y++) {
            for (int x = 0; x < maxCols; x++) {
                Cell currCell = mCells[y][x];
                if (currCell == null)
                    continue;
                if (y > 0) {
                    Cell upperCell = mCells[y - 1][x];
                    if (upperCell != null)
                        currCell.mCellUp = upperCell;
                }
                if (y < maxRows - 1) {
                    Cell downCell = mCells[y + 1][x];
                    if (downCell != null)
                        currCell.mCellDown = downCell;
                }
                if (x > 0) {
                    Cell leftCell = mCells[y][x - 1];
                    if (leftCell != null)
                        currCell.mCellLeft = leftCell;
                }
                if (x < maxCols - 1) {
                    Cell rightCell = mCells[y][x + 1];
                    if (rightCell != null)
                        currCell.mCellRight = rightCell;
                }
            }
        }
    }

    /**
     * A single grid square. Its bounds are stored unscaled and scaled on demand with the parent's
     * scale factors, and its x and y are its column and row in the parent grid.
     */
    public static class Cell {
        protected CELL_TYPE mCellType;
        protected String mContent;
        protected int mLeft, mTop, mRight, mBottom;
        protected int mX, mY;

        protected Crossword mParent;
        protected Cell mCellUp, mCellLeft, mCellDown, mCellRight;
        /**
         * Static, so one direction is shared by every cell of every crossword: setting it on any
         * cell changes what getCurrWord returns for all cells.
         */
        protected static WORD_DIRECTION mCurrWordDirection = null;
        /**
         * Cached word runs. Once set they are never cleared, so they assume the grid's types and
         * links no longer change.
         */
        protected Cell[] mHWord;
        protected Cell[] mVWord;

        public Cell(CELL_TYPE cellType, int x, int y, int left, int top, int right, int bottom) {
            super();
            mCellType = cellType;
            mX = x;
            mY = y;
            mLeft = left;
            mTop = top;
            mRight = right;
            mBottom = bottom;
        }

        /**
         * Picks a typing direction by testing a fixed list of rules in order; the first match wins
         * and HORIZONTAL is the final fallback. Earlier rules favour the long run at a grid edge,
         * then how filled the neighbours are, then which side has editable cells. For example, a
         * top-row cell whose horizontal run has 2 cells and whose vertical run has 5 becomes
         * VERTICAL on the first rule. The result is stored in the shared static field and also
         * returned.
         */
        public WORD_DIRECTION autochooseWordDirection() {
            Cell[] hWord = getHorizontalWord(), vWord = getVerticalWord();
            if (hWord.length <= 2 && vWord.length > 2 && (y() == 0 || y() == getParentCrossword().mMaxVerticalCellCount - 1))
                mCurrWordDirection = WORD_DIRECTION.VERTICAL;
            else if (hWord.length > 2 && vWord.length <= 2 && (vWord[0].x() == 0 || vWord[vWord.length - 1].y() == getParentCrossword().mMaxVerticalCellCount - 1))
                mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
            else if (!cellRightEditable() && cellLeftEditable() && cellLeft().isFilled() && cellDownEditable() && cellDown().isFilled())
                mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
            else if (cellDownEditable() && cellDown().isEmpty() && cellUpEditable() && cellUp().isFilled() && cellRightEditable() && cellRight().isFilled())
                mCurrWordDirection = WORD_DIRECTION.VERTICAL;
            else if (cellDownEditable() && cellDown().isEmpty() && cellUpEditable() && cellUp().isEmpty() && cellLeftEditable() && cellLeft().isFilled() && cellRightEditable())
                mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
            else if (cellRightEditable() && cellRight().isEmpty() && cellLeftEditable() && cellLeft().isEmpty() && cellUpEditable() && cellUp().isFilled() && cellDownEditable())
                mCurrWordDirection = WORD_DIRECTION.VERTICAL;
            else if (cellDownEditable() && cellDown().isFilled() && cellUpEditable() && cellLeftEditable() && cellLeft().isFilled() && cellRightEditable())
                mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
            else if (cellRightEditable() && cellRight().isEmpty() && !cellLeftEditable() && cellUpEditable() && cellUp().isFilled() && cellDownEditable())
                mCurrWordDirection = WORD_DIRECTION.VERTICAL;
            else if (y() == 0 && x() == 0 && cellRightEditable())
                mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
            else if (y() == 0 && cellDownEditable())
                mCurrWordDirection = WORD_DIRECTION.VERTICAL;
            else if (x() == 0 && cellRightEditable())
                mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
            else if (!cellLeftEditable() && cellRightEditable())
                mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
            else if (!cellUpEditable() && cellDownEditable())
                mCurrWordDirection = WORD_DIRECTION.VERTICAL;
            else if (!cellDownEditable() && cellRightEditable())
                mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
            else if (!cellRightEditable() && cellDownEditable())
                mCurrWordDirection = WORD_DIRECTION.VERTICAL;
            else if (!cellRightEditable() && !cellDownEditable() && cellLeftEditable() && !cellUpEditable())
                mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
            else if (!cellRightEditable() && !cellDownEditable() && !cellLeftEditable() && cellUpEditable())
                mCurrWordDirection = WORD_DIRECTION.VERTICAL;
            else if (!cellRightEditable() && !cellDownEditable() && cellUpEditable() && cellUp().isEmpty() && cellLeftEditable() && cellLeft().isFilled())
                mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
            else if (!cellRightEditable() && !cellDownEditable() && cellUpEditable() && cellUp().isFilled() && cellLeftEditable() && cellLeft().isEmpty())
                mCurrWordDirection = WORD_DIRECTION.VERTICAL;
            else if (!cellRightEditable() && !cellDownEditable() && cellUpEditable() && cellUp().isFilled() && cellLeftEditable() && cellLeft().isFilled())
                mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
            else if (cellRightEditable())
                mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
            else if (cellDownEditable())
                mCurrWordDirection = WORD_DIRECTION.VERTICAL;
            else
                mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
            return mCurrWordDirection;
        }

        /**
         * Chooses the direction in which the cursor can step back after this cell's content is
         * deleted. It prefers the run this cell ends with a filled cell before it, then a run with
         * a filled predecessor at this cell's index. It returns null, and stores null, when no
         * filled cell comes before this one in either run.
         */
        public WORD_DIRECTION autochooseWordDirectionAfterDeleteCurrCell() {
            Cell[] hWord = getHorizontalWord(), vWord = getVerticalWord();
            int hIndex = indexInWord(this, hWord), vIndex = indexInWord(this, vWord);
            if (hWord[hWord.length - 1] == this && cellLeftEditable() && cellLeft().isFilled())
                mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
            else if (vWord[vWord.length - 1] == this && cellUpEditable() && cellUp().isFilled())
                mCurrWordDirection = WORD_DIRECTION.VERTICAL;
            else if (hIndex > 0 && hWord[hIndex - 1].isFilled() && (vIndex == 0 || vWord[vIndex - 1].isEmpty()))
                mCurrWordDirection = WORD_DIRECTION.HORIZONTAL;
            else if (vIndex > 0 && vWord[vIndex - 1].isFilled())
                mCurrWordDirection = (hIndex != 0 && !hWord[hIndex - 1].isEmpty()) ? null : WORD_DIRECTION.VERTICAL;
            else
                mCurrWordDirection = null;
            return mCurrWordDirection;
        }

        public int bottom() {
            return mBottom;
        }

        public Cell cellDown() {
            return mCellDown;
        }

        /**
         * A neighbour counts as editable only if it exists and has type EDITABLE; the four checks
         * below follow the same rule.
         */
        public boolean cellDownEditable() {
            return (mCellDown != null && mCellDown.mCellType == CELL_TYPE.EDITABLE);
        }

        public Cell cellLeft() {
            return mCellLeft;
        }

        public boolean cellLeftEditable() {
            return (mCellLeft != null && mCellLeft.mCellType == CELL_TYPE.EDITABLE);
        }

        public Cell cellRight() {
            return mCellRight;
        }

        public boolean cellRightEditable() {
            return (mCellRight != null && mCellRight.mCellType == CELL_TYPE.EDITABLE);
        }

        public Cell cellUp() {
            return mCellUp;
        }

        public boolean cellUpEditable() {
            return (mCellUp != null && mCellUp.mCellType == CELL_TYPE.EDITABLE);
        }

        public String getContent() {
            return mContent;
        }

        /**
         * Returns null when no direction has been chosen yet, so callers such as
         * indexInSelectedWord must handle that case.
         */
        public Cell[] getCurrWord() {
            return (mCurrWordDirection == WORD_DIRECTION.HORIZONTAL) ? getHorizontalWord() : ((mCurrWordDirection == WORD_DIRECTION.VERTICAL) ? getVerticalWord() : null);
        }

        public WORD_DIRECTION getCurrWordDirection() {
            return mCurrWordDirection;
        }

        /**
         * Walks left over editable neighbours to the start of the run, then right to count its
         * length, and builds the array from that start cell. Any cell met on the way that already
         * holds a cached run is reused, so one array is shared along a run. This cell is always
         * the first element counted, even if it is not editable itself. For example, a row E E N
         * with this cell at column 1 gives the run [column 0, column 1].
         */
        public Cell[] getHorizontalWord() {
            if (mHWord != null)
                return mHWord;
            Cell cLeft = this;
            while (cLeft.cellLeft() != null && cLeft.cellLeft().getType() == CELL_TYPE.EDITABLE) {
                cLeft = cLeft.cellLeft();
                if (cLeft.mHWord != null) {
                    mHWord = cLeft.mHWord;
                    return mHWord;
                }
            }
            int wordCLen = 1;
            Cell cTemp = cLeft;
            while (cTemp.cellRight() != null && cTemp.cellRight().getType() == CELL_TYPE.EDITABLE) {
                cTemp = cTemp.cellRight();
                wordCLen++;
                if (cTemp.mHWord != null) {
                    mHWord = cTemp.mHWord;
                    return mHWord;
                }
            }
            mHWord = new Cell[wordCLen];
            for (int i = 0; i < mHWord.length; i++) {
                mHWord[i] = cLeft;
                cLeft = cLeft.cellRight();
            }
            return mHWord;
        }

        public Crossword getParentCrossword() {
            return mParent;
        }

        public CELL_TYPE getType() {
            return mCellType;
        }

        /**
         * Same walk as getHorizontalWord using the up and down links, giving the vertical run and
         * caching it in mVWord.
         */
        public Cell[] getVerticalWord() {
            if (mVWord != null)
                return mVWord;
            Cell cUp = this;
            while (cUp.cellUp() != null && cUp.cellUp().getType() == CELL_TYPE.EDITABLE) {
                cUp = cUp.cellUp();
                if (cUp.mVWord != null) {
                    mVWord = cUp.mVWord;
                    return mVWord;
                }
            }
            int wordCLen = 1;
            Cell cTemp = cUp;
            while (cTemp.cellDown() != null && cTemp.cellDown().getType() == CELL_TYPE.EDITABLE) {
                cTemp = cTemp.cellDown();
                wordCLen++;
                if (cTemp.mVWord != null) {
                    mVWord = cTemp.mVWord;
                    return mVWord;
                }
            }
            mVWord = new Cell[wordCLen];
            for (int i = 0; i < mVWord.length; i++) {
                mVWord[i] = cUp;
                cUp = cUp.cellDown();
            }
            return mVWord;
        }

        public int indexInSelectedWord(Cell c) {
            return indexInWord(c, getCurrWord());
        }

        /**
         * Compares by identity and returns -1 for a null word or a cell that is not in it.
         */
        public int indexInWord(Cell c, Cell[] word) {
            if (word == null)
                return -1;
            for (int index = 0; index < word.length; index++)
                if (word[index] == c)
                    return index;
            return -1;
        }

        /**
         * Content is either null or a string. Null means empty, so an empty string still counts as
         * filled.
         */
        public boolean isEmpty() {
            return mContent == null;
        }

        public boolean isFilled() {
            return mContent != null;
        }

        public int left() {
            return mLeft;
        }
        
        public int right() {
            return mRight;
        }
        
        /**
         * Scaled values are rounded to the nearest integer, so scaledHeight and scaledWidth can
         * differ by 1 between cells of the same raw size.
         */
        public int scaledBottom() {
            return (int) Math.round(mBottom * mParent.mScaleY);
        }
        
        public int scaledCenterX() {
            // Halves with a right shift, which rounds down for non-negative sums. For example,
            // left 10 and right 21 give 15.
            return (scaledLeft() + scaledRight()) >> 1;
        }
        
        public int scaledCenterY() {
            return (scaledTop() + scaledBottom()) >> 1;
        }
        
        public int scaledHeight() {
            return scaledBottom() - scaledTop();
        }
        
        public int scaledLeft() {
            return (int) Math.round(mLeft * mParent.mScaleX);
        }

        public int scaledRight() {
            return (int) Math.round(mRight * mParent.mScaleX);
        }
        
        public int scaledTop() {
            return (int) Math.round(mTop * mParent.mScaleY);
        }
        
        public int scaledWidth() {
            return scaledRight() - scaledLeft();
        }

        public void setContent(String content) {
            mContent = content;
        }

        public void setCurrWordDirecton(WORD_DIRECTION direction) {
            mCurrWordDirection = direction;
        }

        /**
         * Writes the type code, the content only when it is non-null, and the bounds as [left,
         * top, right, bottom]. This is the format Cell(JSONObject, x, y) reads. Any exception
         * makes the method return null instead of throwing.
         */
        public JSONObject toJson() {
            try {
                JSONObject json = new JSONObject();
                json.put(K_CELL_TYPE, cellTypeToStr(mCellType));
                if (mContent != null)
                    json.put("c", mContent);
                JSONArray jArr = new JSONArray();
                jArr.put(mLeft);
                jArr.put(mTop);
                jArr.put(mRight);
                jArr.put(mBottom);
                json.put("b", jArr);
                return json;
            } catch (Throwable t) {
                return null;
            }
        }
        
        public int top() {
            return mTop;
        }

        public int x() {
            return mX;
        }
        
        public int y() {
            return mY;
        }

        /**
         * Grid position comes from the caller, not from the JSON. A missing "c" key gives null
         * content, which makes the cell empty.
         */
        public Cell(JSONObject o, int x, int y) throws JSONException {
            super();
            mCellType = cellTypeFromStr(o.getString(K_CELL_TYPE));
            mX = x;
            mY = y;
            mContent = o.optString("c", null);
            JSONArray jArr = o.getJSONArray("b");
            mLeft = jArr.getInt(0);
            mTop = jArr.getInt(1);
            mRight = jArr.getInt(2);
            mBottom = jArr.getInt(3);
        }
    }

    public enum CELL_TYPE {
        INVALID, NON_EDITABLE, EDITABLE
    }

    public enum CROSSWORD_TYPE {
        INVALID, GENERIC, SOLUTION_WORD, SUDOKU
    }

    public enum WORD_DIRECTION {
        HORIZONTAL, VERTICAL
    }

    /**
     * Unknown codes, null included, map to INVALID instead of throwing.
     */
    public static CELL_TYPE cellTypeFromStr(String s) {
        if ("n".equals(s))
            return CELL_TYPE.NON_EDITABLE;
        else if ("e".equals(s))
            return CELL_TYPE.EDITABLE;
        else
            return CELL_TYPE.INVALID;
    }

    public static String cellTypeToStr(CELL_TYPE t) {
        switch (t) {
        case NON_EDITABLE:
            return "n";
        case EDITABLE:
            return "e";
        default:
            return "";
        }
    }

	/**
	 * Returns the first cell in row-major order whose scaled rectangle contains the point, with
	 * edges included, so a point on a shared edge goes to the earlier cell. Returns null when no
	 * cell matches.
	 */
	public Cell cellAtScaledCoords(float x, float y) {
        if (isOnPage2)
            x -= scaledPageWidth();
        int maxRows = mMaxVerticalCellCount, maxCols = mMaxHorizontalCellCount;
        Cell cell;
        for (int row = 0; row < maxRows; row++) {
            for (int col = 0; col < maxCols; col++) {
                cell = mCells[row][col];
                if (cell == null)
                    continue;
                else if (y < cell.scaledTop() - cell.scaledHeight() || y > cell.scaledBottom() + cell.scaledHeight())
                    break;
                else if (y >= cell.scaledTop() && y <= cell.scaledBottom() && x >= cell.scaledLeft() && x <= cell.scaledRight())
                    return cell;
            }
        }
        return null;
	}

	/**
	 * Compares with equals on the argument, so a null string throws NullPointerException. Any
	 * unrecognised text maps to INVALID.
	 */
	public static CROSSWORD_TYPE typeCrosswordFromStr(String s) {
		CROSSWORD_TYPE type;
	
		if (s.equals(GENERIC))
			type = CROSSWORD_TYPE.GENERIC;
		else if (s.equals(SOLUTION_WORD))
			type = CROSSWORD_TYPE.SOLUTION_WORD;
		else if (s.equals(SUDOKU))
			type = CROSSWORD_TYPE.SUDOKU;
		else
			type = CROSSWORD_TYPE.INVALID;
		return type;
	}

	/**
	 * Inverse of typeCrosswordFromStr for the three known types; INVALID and any other value map
	 * to the INVALID string.
	 */
	public static String typeToStr(CROSSWORD_TYPE type) {
		String ret;
		switch (type) {
		case GENERIC:
			ret = GENERIC;
			break;
		case SOLUTION_WORD:
			ret = SOLUTION_WORD;
			break;
		case SUDOKU:
			ret = SUDOKU;
			break;
		default:
			ret = INVALID;
			break;
		}
		return ret;
	}

	@Override
	protected JSONObject genClassSpecificJsonData() throws JSONException {
		// Uses the same keys the JSON constructor reads. Rows are written in grid order, with
		// empty objects marking gaps, so the counts and array shape match on reload.
		JSONObject specificJsonData = new JSONObject();
		specificJsonData.put("type", mCrosswordType);
        specificJsonData.put(K_HORIZONTAL_CELLS_MAX_COUNT, mMaxHorizontalCellCount);
        specificJsonData.put(K_VERTICAL_CELLS_MAX_COUNT, mMaxVerticalCellCount);
        JSONArray jCells = new JSONArray();
        JSONArray jCellsRow;
        JSONObject jCell;
        Cell tCell;
        for (int y = 0; y < mCells.length; y++) {
            jCellsRow = new JSONArray();
            for (int x = 0; x < mCells[y].length; x++) {
                tCell = mCells[y][x];
                if (tCell == null)
                    jCell = new JSONObject();
                else
                    jCell = tCell.toJson();
                jCellsRow.put(jCell);
            }
            jCells.put(jCellsRow);
        }
        specificJsonData.put(K_CELLS, jCells);
		return specificJsonData;
	}

	@Override
	public String genHashString() {
		CRC32 chk = new CRC32();
		StringBuilder strBuildHashStr = new StringBuilder();

		strBuildHashStr.append("io").append('_').append(InteractiveObject.typeToStr(
			getType())).append('_').append(mMaxHorizontalCellCount).append('_').append(
			mMaxVerticalCellCount).append('_').append(left() >> 5).append('_').append(top() >> 5)
			.append('_').append(right() >> 5).append('_').append(bottom() >> 5);

		// one bit per cell (set for editable cells), fed to the checksum every 8 cells
		int chkBuff = 0, buffBitCount = 0;
		for (int i = 0; i < mCells.length; i++) {
			for (int j = 0; j < mCells[i].length; j++) {
				// The buffer is flushed before the ninth bit is added. CRC32.update(int) uses only
				// the low 8 bits of its argument.
				if (buffBitCount == 8) {
					chk.update(chkBuff);
					buffBitCount = 0;
				}
				Crossword.Cell c = mCells[i][j];
				if (c != null && c.getType() == Crossword.CELL_TYPE.EDITABLE)
					chkBuff |= 1;
				chkBuff <<= 1;
				buffBitCount++;
			}
		}
		// Flushes a partial last group, so grids whose cell count is not a multiple of 8 still
		// count their final cells.
		if (buffBitCount > 0)
			chk.update(chkBuff);

		strBuildHashStr.append('_').append(Long.toHexString(chk.getValue()));
		return strBuildHashStr.toString();
	}

	public Cell[][] getCells() {
	    return mCells;
    }

	public CROSSWORD_TYPE getCrosswordType() {
	    return mCrosswordType;
    }

    public boolean isOnPage2() {
        return isOnPage2;
    }

    public void setIsOnPage2(boolean isOnPage2) {
        this.isOnPage2 = isOnPage2;
    }

    @Override
	public boolean stateFromJson(JSONObject inStateJson) {
		if (inStateJson == null)
			return true;
		// Any missing row or malformed entry is caught: the stack trace is printed and false is
		// returned. Cells processed before the failure keep their new content.
		try {
            JSONArray jCellsData = inStateJson.getJSONArray(K_CELLS_CONTENT);
            JSONArray jCellData;
            JSONObject jCell;
            String cellContent;
            for (int y = 0; y < mCells.length; y++) {
                jCellData = jCellsData.getJSONArray(y);
                for (int x = 0; x < mCells[y].length; x++) {
                    if (mCells[y][x] != null) {
                        jCell = jCellData.getJSONObject(x);
                        cellContent = jCell.optString("c", null);
                        mCells[y][x].setContent(cellContent);
                    }
                }
            }
            return true;
		} catch (Throwable t) {
		    t.printStackTrace();
            return false;
		}
	}

	@Override
	public JSONObject stateToJson() throws JSONException {
        JSONObject jState = new JSONObject();
        jState.put(K_TIMESTAMP, System.currentTimeMillis() / 1000L);
        JSONArray jCellsData = new JSONArray();
        JSONArray jCellData;
        JSONObject jCell;
        Crossword.Cell cell;
        for (int y = 0; y < mCells.length; y++) {
            jCellData = new JSONArray();
            for (int x = 0; x < mCells[y].length; x++) {
                cell = mCells[y][x];
                jCell = new JSONObject();
                // Gaps and empty cells both become an empty object, so a reload reads them as null
                // content.
                String content = (cell == null) ? null : cell.getContent();
                if (content != null)
                    jCell.put("c", content);
                jCellData.put(jCell);
            }
            jCellsData.put(jCellData);
        }
        jState.put(K_CELLS_CONTENT, jCellsData);
		return jState;
	}

}
