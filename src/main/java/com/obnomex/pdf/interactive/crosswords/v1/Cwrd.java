/*
 * Holds a crossword grid found in one scan as a matrix of cells plus the pixel bounds of their
 * centers, and fuses repeated detections into a consensus grid. createCrossword builds one from a
 * CWScan; mergesWith compares another grid cell by cell and collects it when positions agree.
 * After more than 20 collected grids mergeCrossword builds the consensus with averaged bounds, and
 * allowsToSkipScan then reports scan points inside it. mergeCrossword indexes every collected grid
 * with this grid's dimensions, which mergesWith guarantees.
 */
package com.obnomex.pdf.interactive.crosswords.v1;

import java.util.ArrayList;
import java.util.List;

public class Cwrd {
  protected int mImgWidth;
  protected int mImgHeight;

  protected int mVCells;
  protected int mHCells;
  protected int mTop;
  protected int mBottom;
  protected int mLeft;
  protected int mRight;

  protected CWCell[][] mCells;

  protected List<Cwrd> mMerged = new ArrayList<>();
  protected Cwrd mMergedCrossword = null;

  /**
   * Cell centers may differ by this many pixels on each axis and still count as equal.
   */
  protected static int MAX_ALLOWED_COORD_VARIATION_PX = 2;
  protected static float MIN_EQ_LEVEL_TO_MERGE = 0.8f;
  protected static float MIN_CELL_OCURRENCE_LEVEL_TO_MERGE = 0.2f;

  protected Cwrd() {
  }

  public static Cwrd createCrossword(CWScan scan) {

    // Fewer than three valid cells yield no crossword.
    if (scan.getValidCellsCount() < 3)
      return null;

    Cwrd newCW = new Cwrd();

    newCW.mImgWidth = scan.cols;
    newCW.mImgHeight = scan.rows;

    newCW.mCells = scan.getCells();
    newCW.mVCells = newCW.mCells.length;
    newCW.mHCells = newCW.mCells[0].length;

    // start the minimums at the image size so the first cell replaces them
    newCW.mLeft = scan.cols;
    newCW.mTop = scan.rows;

    // mRight and mBottom start at 0 so the first cell raises them; null cells are skipped, so the
    // bounds span only present cells.
    for (int iV = 0; iV < newCW.mVCells; iV++)
      for (int iC = 0; iC < newCW.mHCells; iC++) {
        CWCell c = newCW.mCells[iV][iC];

        if (c != null) {
          if (c.getCellCenterX() < newCW.mLeft)
            newCW.mLeft = c.getCellCenterX();

          if (c.getCellCenterX() > newCW.mRight)
            newCW.mRight = c.getCellCenterX();

          if (c.getCellCenterY() < newCW.mTop)
            newCW.mTop = c.getCellCenterY();

          if (c.getCellCenterY() > newCW.mBottom)
            newCW.mBottom = c.getCellCenterY();
        }

      }

    return newCW;
  }

  /**
   * All four bounds are inclusive.
   */
  private boolean containsPointPx(int scanX, int scanY) {
    if (scanX < mLeft)
      return false;

    if (scanX > mRight)
      return false;

    if (scanY < mTop)
      return false;

    if (scanY > mBottom)
      return false;

    return true;
  }

  /**
   * Returns false until enough grids were collected for the consensus to exist.
   */
  public boolean allowsToSkipScan(CWScan scan) {
    if (mMergedCrossword == null)
      return false;

    boolean allow = mMergedCrossword.containsPointPx(scan.scanX, scan.scanY);

    return allow;
  }

  public CWCell[][] getCells() {
    return mCells;
  }

  public Cwrd getMergedCrossword() {
    return mMergedCrossword;
  }

  public Cwrd mergeCrossword() {

    List<Cwrd> allCrosswords = new ArrayList<>();

    allCrosswords.add(this);
    allCrosswords.addAll(mMerged);

    // Needs this grid plus at least four collected ones.
    if (allCrosswords.size() < 5)
      return null;

    // A cell must be valid in about a fifth of the grids, but at least two; e.g. 22 grids give
    // round(4.4) = 4.
    int occurr = Math.round(MIN_CELL_OCURRENCE_LEVEL_TO_MERGE * allCrosswords.size());

    occurr = Math.max(occurr, 2);

    Cwrd newCw = new Cwrd();

    newCw.mCells = new CWCell[mVCells][mHCells];
    newCw.mLeft = 0;
    newCw.mTop = 0;
    newCw.mRight = 0;
    newCw.mBottom = 0;

    int validCellCount = 0;

    for (int iV = 0; iV < mVCells; iV++)
      for (int iC = 0; iC < mHCells; iC++) {
        //check occurrence
        int cOcc = 0;
        for (int iA = 0; iA < allCrosswords.size(); iA++) {
          CWCell c = allCrosswords.get(iA).mCells[iV][iC];

          if (c == null || !c.isValid())
            continue;

          cOcc++;

          // The cell kept is the one from the grid at which the count reaches the threshold, not
          // from the first grid where it is valid.
          if (cOcc >= occurr) {
            //get the cell - 1st valid that matches
            newCw.mCells[iV][iC] = c;
            validCellCount++;
            break;
          }

        }
      }

    //check the cell count
    if (validCellCount == 0)
      return null;

    //calc the mean coords
    for (int iA = 0; iA < allCrosswords.size(); iA++) {
      Cwrd c = allCrosswords.get(iA);

      newCw.mLeft += c.mLeft;
      newCw.mTop += c.mTop;
      newCw.mRight += c.mRight;
      newCw.mBottom += c.mBottom;
    }

    // Integer division truncates the averaged bounds.
    newCw.mLeft /= allCrosswords.size();
    newCw.mTop /= allCrosswords.size();
    newCw.mRight /= allCrosswords.size();
    newCw.mBottom /= allCrosswords.size();

    newCw.mImgWidth = mImgWidth;
    newCw.mImgHeight = mImgHeight;

    newCw.mVCells = mVCells;
    newCw.mHCells = mHCells;

    return newCw;
  }

  public boolean mergesWith(Cwrd crossword2) {

    CWCell[][] otherCells = crossword2.getCells();

    // Grids with a different row or column count never merge.
    if (otherCells.length != mVCells || otherCells[0].length != mHCells)
      return false;

    int adjacentGroups = 0;
    int equalGroups = 0;

    for (int iV = 0; iV < mVCells; iV++)
      for (int iC = 0; iC < mHCells; iC++) {
        //count only groups
        CWCell c1 = mCells[iV][iC];
        CWCell c2 = otherCells[iV][iC];

        if (c1 == null && c2 == null)
          continue;

        if (c1 == null || c2 == null)
          continue;

        // The denominator counts positions present in both grids with at least one valid cell; the
        // numerator needs both valid and centers within the allowed offset.
        if (c1.isValid() || c2.isValid())
          adjacentGroups++;

        int xDiff = Math.abs(c1.getCellCenterX() - c2.getCellCenterX());
        int yDiff = Math.abs(c1.getCellCenterY() - c2.getCellCenterY());

        if (c1.isValid() && c2.isValid() && xDiff <= MAX_ALLOWED_COORD_VARIATION_PX && yDiff <= MAX_ALLOWED_COORD_VARIATION_PX)
          equalGroups++;
      }

    // With no qualifying position this is 0/0, which is NaN as float, so the test below fails and
    // nothing merges. Example: 8 equal of 10 gives 0.8, which merges.
    float eqLevel = (float) equalGroups / adjacentGroups;

    if (eqLevel >= MIN_EQ_LEVEL_TO_MERGE) {

      mMerged.add(crossword2);

      // The consensus is built once, when the collection first exceeds 20; later merges are
      // recorded but do not rebuild it.
      if (mMerged.size() > 20 && mMergedCrossword == null) {
        mMergedCrossword = mergeCrossword();
      }

      return true;
    }

    return false;

  }
}
