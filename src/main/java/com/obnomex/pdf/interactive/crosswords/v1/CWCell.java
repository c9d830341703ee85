/*
 * Grows one crossword cell as a rectangle from a seed pixel, for as long as the strips around it
 * stay dominated by the background colour of a given histogram. It then judges whether that
 * rectangle is a plausible cell. All measuring happens in the constructor; the validity methods
 * compare the final size, coverage and centre against limits and store the answer that the
 * no-argument isValid returns. The scan that places the cell in its grid sets its matrix
 * coordinates.
 */
package com.obnomex.pdf.interactive.crosswords.v1;

import com.obnomex.pdf.interactive.crosswords.v1.ColorHistogram;

/**
 * Single cell for a crossword
 * 
 *
 */
public class CWCell {
	// Grid cell center
	protected int mStartX;
	protected int mStartY;
	
	// Max values of the cell from this center
	protected int mMaxCellW;
	protected int mMaxCellH;
	
	// Grid cell size
	protected int mCellX;
	protected int mCellY;
	protected int mCellWidth;
	protected int mCellHeight;
	/**
	 * Fraction from dominantFraction over the final window; it is forced to 0 when the inner core
	 * check fails, which makes the cell invalid.
	 */
	protected float mBgCoverage = 0;
	protected int mMatrixX;
	protected int mMatrixY;
	protected float mMinTotalBgCoverage;
	protected float mMinStepBgCoverage;
	/**
	 * Cached result of the last isValid(int) or isValidCenterDriftAllowed call; false until one of
	 * them runs.
	 */
	protected boolean mValid;
	protected int mCellId;
	

	CWCell(int cellId, int[][] image, ColorHistogram startCellHist, int startX, int startY, int maxW,  int maxH, double minStep, double minTotal){
		mCellId = cellId;
		mMinTotalBgCoverage = (float) minTotal;
		mMinStepBgCoverage = (float) minStep;
		if (cellId == 43) mStartX = -1;
		
		mStartX = startX;
		mStartY = startY;
		mMaxCellW = maxW;
		mMaxCellH = maxH;
		
		// Initialize localization window
		mCellX = mStartX - 1;
		mCellY = mStartY - 1;
		mCellWidth = 3;
		mCellHeight = 3;
		
		// Check that the initial window is fully covered by the background color
		mBgCoverage = startCellHist.dominantFraction(image, mCellX, mCellY, mCellWidth, mCellHeight);
		// The first window is 3x3 centred on the seed, e.g. seed (100, 50) covers x 99..101 and y
		// 49..51; unless it is entirely background the constructor stops here with coverage below
		// 1, so the cell fails validation.
		if (mBgCoverage < 1.0f){
			return;
		}
		// Step budget is twice the sum of the size limits, e.g. 60 and 60 give 240 steps.
		int minSteps = mMaxCellW + mMaxCellH;
		minSteps *= 2;
		
		int maxEmptySteps = 8;
		
		int emptySteps = 0;
		// Steps cycle right, down, left, up; each tests the one-pixel strip just outside that side
		// and grows the window by one only if the strip reaches minStep. Left and up also move the
		// origin so the opposite edge stays put.
		for(int step = 0; step < minSteps; step++){
			boolean moved = false;
			boolean emptyFrame = false;
			int extendMode = step%4;
			switch(extendMode){
			case 0:
				// -> x
				float h = startCellHist.dominantFraction(image, mCellX + mCellWidth, mCellY, 1, mCellHeight);
				if (h != Float.NaN && h >= minStep){
					mCellWidth++;
					moved = true;
				} else {
					emptyFrame = true;
				}
				break;
			case 1:
				// v y
				h = startCellHist.dominantFraction(image, mCellX, mCellY + mCellHeight, mCellWidth, 1);
				if (h != Float.NaN && h >= minStep){
					mCellHeight++;
					moved = true;
				} else {
					emptyFrame = true;
				}
				break;
			case 2:
				// <- x
				h = startCellHist.dominantFraction(image, mCellX - 1, mCellY, 1, mCellHeight);
				if (h != Float.NaN && h >= minStep){
					mCellWidth++;
					mCellX--;
					moved = true;
				} else {
					emptyFrame = true;
				}
				break;
			case 3:
				// ^ y
				h = startCellHist.dominantFraction(image, mCellX, mCellY - 1, mCellWidth, 1);
				if (h != Float.NaN && h >= minStep){
					mCellHeight++;
					mCellY--;
					moved = true;
				} else {
					emptyFrame = true;
				}
				break;
			}
			// Reset counters or count failed steps
			if (moved){
				emptySteps = 0;
			} else if (emptyFrame){
				emptySteps++;
			}
			
			// Every step either grows or fails, so emptySteps counts consecutive failures; eight
			// means two full rounds in which no side could grow.
			if (emptySteps >= maxEmptySteps) break;
			if (mCellWidth > mMaxCellW || mCellHeight > mMaxCellH) break;
		}
		
		// The whole window must reach the minimum total coverage, and then its central block of
		// half the width and height must be at least 99% background; e.g. a 40x40 cell checks the
		// 20x20 block around its centre.
		mBgCoverage = startCellHist.dominantFraction(image, mCellX, mCellY, mCellWidth, mCellHeight);
		int cellInterWidth = mCellWidth/4;
		int cellInterHeight = mCellHeight/4;
		if (mBgCoverage >= mMinTotalBgCoverage){
			float interCoverage = startCellHist.dominantFraction(image, getCellCenterX() - cellInterWidth, getCellCenterY() - cellInterHeight, (cellInterWidth << 1), (cellInterHeight << 1));
			if (interCoverage < 0.99f){
				mBgCoverage = 0;
			}
		}
		
	}


	public int right() {
		return mCellX + mCellWidth;
	}


	public int bottom() {
		return mCellY + mCellHeight;
	}


	public int top() {
		return mCellY;
	}


	public int left() {
		return mCellX;
	}


	/**
	 * Checks minimum and maximum size and total coverage, then rejects a centre that drifted more
	 * than 15% of the size from the seed; e.g. seed x 100, window x 80 width 30 gives centre 95
	 * and drift 5/30, about 0.17, which fails.
	 */
	public boolean isValid(int minCellSize){
		mValid = mCellWidth >= minCellSize 
				&& mCellHeight >= minCellSize 
				&& mBgCoverage >= mMinTotalBgCoverage
				&& mCellWidth <= mMaxCellW
				&& mCellHeight <= mMaxCellH;
		
		if (mValid && (getCenterXDrift() > 0.15f || getCenterYDrift() > 0.15f)){
			mValid = false;
		}
		
		return mValid;
	}
	
	/**
	 * Same checks as isValid(int) but without the drift limit; the scan applies this one to its
	 * start cell.
	 */
	public boolean isValidCenterDriftAllowed(int minCellSize){
		mValid = mCellWidth >= minCellSize 
				&& mCellHeight >= minCellSize 
				&& mBgCoverage >= mMinTotalBgCoverage
				&& mCellWidth <= mMaxCellW
				&& mCellHeight <= mMaxCellH;
		return mValid;
	}
	
	public int getCellX() {
		return mCellX;
	}


	public int getCellY() {
		return mCellY;
	}


	public int getCellWidth() {
		return mCellWidth;
	}


	public int getCellHeight() {
		return mCellHeight;
	}

	public int getCellCenterX(){
		return mCellX + (mCellWidth >> 1);
	}
	
	public int getCellCenterY(){
		return mCellY + (mCellHeight >> 1);
	}

	public void translateMatrixCoords(int dx, int dy) {
		mMatrixX += dx;
		mMatrixY += dy;
	}

	public void setMatrixCoords(int x, int y){
		if (y == 34 && x == 20){
			mMatrixX = x;
			mMatrixY = y;
		}
		
		mMatrixX = x;
		mMatrixY = y;
	}
	
	public int getMatrixCoordX(){
		return mMatrixX;
	}

	public int getMatrixCoordY(){
		return mMatrixY;
	}
	
	
	
	public int getCellId() {
		return mCellId;
	}


	@Override
	public String toString() {
		return " CWCell [CenterX=" + getCellCenterX() + ", CenterY=" + getCellCenterY() +
					", getCellWidth()=" + getCellWidth() + ", getCellHeight()=" + getCellHeight() + "]";
	}


	public boolean isValid(){
		return mValid;
	}

	/**
	 * How much the center drifts from original point
	 * @return drift distance in fraction relative to cell width
	 */
	public float getCenterXDrift(){
		// Absolute centre offset divided by width; 0 means the window grew evenly around the seed.
		float dist = Math.abs(mStartX - getCellCenterX());
		float res = dist/(float)getCellWidth();
		
		return res;
	}
	
	public float getCenterYDrift(){
		float dist = Math.abs(mStartY - getCellCenterY());
		float res = dist/(float)getCellHeight();
		
		return res;
	}
}
