/*
 * Runs one crossword search from a single point. It grows a start cell there, probes its eight
 * neighbours to learn the typical cell size, then expands outward wave by wave, placing each new
 * cell one average cell step from a valid neighbour. Cells sit in a grid indexed from a middle
 * slot, and the bounding box of the valid cells is cropped into the array getCells returns. Until
 * runScan finds a valid start cell, getCells returns null and the valid count stays 0.
 */
package com.obnomex.pdf.interactive.crosswords.v1;

import com.obnomex.pdf.interactive.DetectionParams;
import com.obnomex.pdf.interactive.crosswords.v1.ColorHistogram;

import java.lang.reflect.Array;
import java.util.ArrayList;

/**
 * Represents the crossword scan for single location
 *
 *
 */
public class CWScan{

	final int[][] image;
	final int rows;
	final int cols;

	final DetectionParams params;

	final double scanXf;
	final double scanYf;
	final double radius;
	final double minBoxWidth;

	final int scanX;
	final int scanY;
	final int radiusPx;
	final int minBoxWidthPx;

	CWCell cells[][];
	int cellCount = 0;
	int validCellCount = 0;

	public CWScan(DetectionParams params, int[][] srcImg2d, float scanXf, float scanYf, double radius, double minBoxWidth){
		this.params = params;
		this.image = srcImg2d;
		this.rows = this.image.length;
		this.cols = this.image[0].length;

		this.scanXf = scanXf;
		this.scanYf = scanYf;
		this.radius = radius;
		this.minBoxWidth = minBoxWidth;

		// Scan position comes from fractions of the image size, but radius and minimum box width
		// are both scaled by the column count only, e.g. radius 0.02 on a 1000-pixel-wide image is
		// 20 pixels.
		this.scanX = (int)Math.round(this.scanXf*cols);
		this.scanY = (int)Math.round(this.scanYf*rows);

		if(cols > rows) {
			int scanmax = cols / 2;
		}

		this.radiusPx = (int)Math.round(radius*cols);
		this.minBoxWidthPx = (int)Math.round(minBoxWidth*cols);
	}

	public CWCell[][] getCells(){
		return cells;
	}
	
	public int getValidCellsCount(){
		return validCellCount;
	}

	public void runScan() throws Exception {
		int scanWidth = radiusPx;
		int scanHeight = radiusPx;
		// The start histogram samples a square twice the radius across around the scan point, and
		// the start cell may grow up to that same size.
		ColorHistogram startCellHist = new ColorHistogram(image, scanX - scanWidth, scanY - scanHeight, scanWidth*2, scanHeight*2, params.getDouble("startCellMinBgMainColorCoverage"), params.getDouble("startCellMinBgColorTotalCoverage"), params.getInt("startCellMainBgColorTolerance"));
		CWCell startCell = new CWCell(cellCount++, image, startCellHist, scanX, scanY, scanWidth*2, scanHeight*2, params.getDouble("startCellMinStepBgCoverage"), params.getDouble("startCellMinTotalBgCoverage"));
		// Drift is not checked for the start cell, so the scan point may lie anywhere inside it.
		if (startCell.isValidCenterDriftAllowed(minBoxWidthPx)){
			validCellCount = 1;

			int averageCellWidth = startCell.getCellWidth();
			int averageCellHeight = startCell.getCellHeight();

			int minNeighbourWidth = startCell.getCellWidth();
			int minNeighbourHeight = startCell.getCellHeight();

			int centerX = startCell.getCellCenterX();
			int centerY = startCell.getCellCenterY();
			
			// Sizes for possible neighbours
			int minCellSzPx = Math.min(minNeighbourWidth, minNeighbourHeight);
			// Neighbour limits come from the start cell: smallest side minus a quarter, largest
			// side plus an eighth, e.g. a 40x48 cell gives 30 and 54.
			minCellSzPx -= (minCellSzPx >> 2);
			
			int maxCellSzPx = Math.max(minNeighbourWidth, minNeighbourHeight);
			maxCellSzPx += (maxCellSzPx >> 3);

			// Offset index 0 is the cell itself; 1 to 8 go clockwise from the top-left.
			int dx[] = {0, -1, 0, 1, 1, 1, 0, -1, -1};
			int dy[] = {0, -1, -1, -1, 0, 1, 1, 1, 0};
			CWCell[] neighbours = new CWCell[9];
			neighbours[0] = startCell;

			// Extract neighbours around this cell or a set of known cells
			for(int k = 1; k < 9; k++){
				int x = centerX + dx[k]*minNeighbourWidth;
				int y = centerY + dy[k]*minNeighbourHeight;

				ColorHistogram hist = new ColorHistogram(image, x - (minNeighbourWidth >> 1),y - (minNeighbourHeight >> 1), minCellSzPx, minCellSzPx, params.getDouble("nextCellMinBgMainColorCoverage"), params.getDouble("nextCellMinBgColorTotalCoverage"), params.getInt("nextCellMainBgColorTolerance"));
				CWCell neighbourCell = new CWCell(cellCount++, image, hist, x, y, maxCellSzPx, maxCellSzPx, params.getDouble("nextCellMinStepBgCoverage"), params.getDouble("nextCellMinTotalBgCoverage"));
				neighbours[k] = neighbourCell;

				if (neighbourCell.isValid(minCellSzPx)){
					validCellCount++;
					averageCellWidth += neighbourCell.getCellWidth(); 
					averageCellHeight += neighbourCell.getCellHeight();
				}
			}

			// Averages over the start cell and the valid neighbours; the count is at least 1 here,
			// so it never divides by zero.
			averageCellWidth /= validCellCount;
			averageCellHeight /= validCellCount;

			// Grid holds twice the image's cell count on each axis so cells can spread either way
			// from the middle, e.g. 1000 columns and average width 40 give 51 columns with middle
			// 25.
			int maxCells = cols*2/averageCellWidth + 1;		// Max possible cell count in the table
			int maxRows = rows*2/averageCellHeight + 1;

			CWCell matrix[][] = new CWCell[maxRows][maxCells];
			int midX = maxCells/2;
			int minX = maxCells - 1;
			int maxX = 0;
			int midY = maxRows/2;
			int minY = maxRows - 1;
			int maxY = 0;

			// Bounds track only valid cells; the start cell counts because
			// isValidCenterDriftAllowed already set its flag, and only valid neighbours seed the
			// expansion.
			ArrayList<CWCell> toExpand = new ArrayList<CWCell>();

			// Populate neighbour cells
			for(int k = 0; k < 9; k++){
				int mx = midX + dx[k];
				int my = midY + dy[k];

				neighbours[k].setMatrixCoords(mx, my);
				matrix[my][mx] = neighbours[k];
				if (neighbours[k].isValid()){
					if (my > maxY) maxY = my;
					if (my < minY) minY = my;
					if (mx < minX) minX = mx;
					if (mx > maxX) maxX = mx;

					if (k > 0) toExpand.add(neighbours[k]);
				}
			}

			// Each pass expands every cell from the previous wave. A slot is probed only once,
			// because even an invalid cell stays in the grid and blocks retries. New positions
			// step by the average size from the parent's measured centre.
			while (!toExpand.isEmpty()){
				CWCell[] initialCells = new CWCell[toExpand.size()];

				toExpand.toArray(initialCells);
				toExpand.clear();
				for(int initialCellId = 0; initialCellId < initialCells.length; initialCellId++){
					CWCell initialCell = initialCells[initialCellId];

					for(int k = 1; k < 9; k++){
						int my = initialCell.getMatrixCoordY() + dy[k];
						int mx = initialCell.getMatrixCoordX() + dx[k];

						if (matrix[my][mx] == null){
							//calculate coordinates
							int px = initialCell.getCellCenterX() + dx[k]*averageCellWidth;
							int py = initialCell.getCellCenterY() + dy[k]*averageCellHeight;

							ColorHistogram hist = new ColorHistogram(image,  px - (averageCellWidth >> 1),py - (averageCellHeight >> 1), minCellSzPx, minCellSzPx, params.getDouble("nextCellMinBgMainColorCoverage"), params.getDouble("nextCellMinBgColorTotalCoverage"), params.getInt("nextCellMainBgColorTolerance"));
							CWCell neighbourCell = new CWCell(cellCount++, image, hist, px, py, maxCellSzPx, maxCellSzPx, params.getDouble("nextCellMinStepBgCoverage"), params.getDouble("nextCellMinTotalBgCoverage"));

							matrix[my][mx] = neighbourCell;
							neighbourCell.setMatrixCoords(mx, my);

							if (neighbourCell.isValid(minCellSzPx)){
								validCellCount++;
								if (my > maxY) maxY = my;
								if (my < minY) minY = my;
								if (mx < minX) minX = mx;
								if (mx > maxX) maxX = mx;
								toExpand.add(neighbourCell);
							}
						}
					}
				}
			}

			// Crop to the bounding box of valid cells, e.g. columns 23..27 give width 5; slots
			// inside it may still be null or invalid.
			int resMatrixX = maxX + 1 - minX;
			int resMatrixY = maxY + 1 - minY;

			cells = new CWCell[resMatrixY][resMatrixX];
			for(int r = 0; r < resMatrixY; r++){
				for(int c = 0; c < resMatrixX; c++){
					cells[r][c] = matrix[r + minY][c + minX];
				}
			}
		}
	}

	@Override
	public String toString() {
		return "CWScan [mImg=" + image[0].length + "x" + image.length + ", mScanXf="
				+ scanXf + ", mScanYf=" + scanYf + ", mRadiusF=" + radius
				+ ", mMinBoxWidthF=" + minBoxWidth + ", x=" + scanX + ", y=" + scanY + ", r=" + radiusPx
				+ ", minBoxW=" + minBoxWidthPx + "]";
	}



}
