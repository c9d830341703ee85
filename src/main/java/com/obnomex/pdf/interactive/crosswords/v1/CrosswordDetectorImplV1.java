/*
 * Spreads scan points over the page and runs a CWScan at each point that no crossword found so far
 * lets it skip. Each new grid is kept unless an earlier one reports that it merges with it. The
 * merged grids then become Crossword objects with editable and invalid cells, appended to a copy
 * of the existing objects.
 */
package com.obnomex.pdf.interactive.crosswords.v1;

import com.obnomex.pdf.interactive.DetectionParams;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.crosswords.Crossword;
import com.obnomex.pdf.interactive.crosswords.Crossword.CELL_TYPE;
import com.obnomex.pdf.interactive.crosswords.Crossword.Cell;
import com.obnomex.pdf.interactive.crosswords.CrosswordDetector;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

public class CrosswordDetectorImplV1 extends CrosswordDetector {

	@Override
	public float[][][] getScanPoints(){
		try {
			int vpoints = params.getInt("numScanPointsVertical");
			int hpoints = params.getInt("numScanPointsHorizontal");
			
			int divide = params.getInt("divide");
			
			float[][][] res = new float[vpoints][hpoints][2];
			
			for(int r = 0; r < vpoints; r++){
				for(int c = 0; c < hpoints; c++){
					// Points sit at (c+1)/hpoints and (r+1)/vpoints; even rows shift right by a
					// tenth of a step and even columns down by a quarter, e.g. hpoints 4 gives x
					// 0.275, 0.525, 0.775, 1.025 on row 0.
					float fx = 1f/(float)hpoints;
					float fy = 1f/(float)vpoints;
					
					float staggerX = fx/10;
					float staggerY = fy/4;
	
					float cellx = (c+1)*fx + ((r&1) == 0 ? staggerX : 0f);
					float celly = (r+1)*fy + ((c&1) == 0 ? staggerY : 0f);
	
					res[r][c][0] = cellx;
					res[r][c][1] = celly;
					
				}
			}
			
			List <float[][]> finalResult = new ArrayList<float[][]>();
			
			// Rows are reordered by stride divide, e.g. 7 rows with divide 3 give 0,3,6,1,4,2,5,
			// so early scans spread across the page; a missing parameter or a divide below 1 makes
			// the method return null.
			for (int i = 0; i < divide; i += 1) {
				for (int j = i; j < res.length; j+=divide) {
					finalResult.add(res[j]);
				}
			}
			
			for (int i = 0; i < res.length; i++) {
				res[i] = finalResult.get(i);
			}
			
			return res;
		} catch (Throwable th){
			return null;
		}
	}
	
	public CrosswordDetectorImplV1(DetectionParams params) {
		super(params);
	}

	
	@Override
	public List<InteractiveObject> detectObjects(int[][] img, List<InteractiveObject> existing) {
		try {

		List<InteractiveObject> detected = new ArrayList<InteractiveObject>(existing);

		int width = img[0].length;
		int height = img.length;

		int vpoints = params.getInt("numScanPointsVertical");
		int hpoints = params.getInt("numScanPointsHorizontal");
		double radius = params.getDouble("scanRadius");
		double minBoxWidth = params.getDouble("minBoxWidth");
		
		float[][][] scanPoints = getScanPoints();
		
		List<Cwrd> crosswords = new ArrayList<Cwrd>();
		
		//scan points
		for(int r = 0; r < vpoints; r++){
			for(int c = 0; c < hpoints; c++){
				float xf = scanPoints[r][c][0];
				float yf = scanPoints[r][c][1];
				CWScan scan = new CWScan(params, img, xf, yf, radius, minBoxWidth);
			
				try {
					boolean scanSkippable = false;
					// Because of the row order above, crosswords found early can let later points
					// skip their scan.
					for(int k = 0; k < crosswords.size(); k++){
						Cwrd crossword = crosswords.get(k);
						if (crossword.allowsToSkipScan(scan)){
							scanSkippable = true;
							break;
						}
					}
					
					if (scanSkippable) continue;
					
					scan.runScan();
					// At least three valid cells are needed to form a crossword candidate.
					if (scan.getValidCellsCount() > 2) {
						Cwrd crossword = Cwrd.createCrossword(scan);
						if (crossword == null) continue;
						boolean crossFound = false;
						for(int k = 0; k < crosswords.size(); k++){
							Cwrd sub = crosswords.get(k);
							
							if (sub.mergesWith(crossword)){
								crossFound = true;
								break;
							}

						}
						if (!crossFound){
							crosswords.add(crossword);
						}
					}
				} catch (Throwable th){
					// A failing scan is printed and only that point is skipped.
					System.out.println("EX: " + th.toString());
				}
			}
		}
		
		// Merge crosswords
		for(int k = 0; k < crosswords.size(); k++){
			Cwrd crossword = crosswords.get(k);
			Cwrd mergedCrossword = crossword.mergeCrossword();
			if (mergedCrossword != null){
				// Null slots stay null, valid cells become editable and others invalid, each with
				// its column, row and pixel edges.
				Cell[][] cells = new Cell[mergedCrossword.mVCells][mergedCrossword.mHCells];
				for(int i = 0; i < mergedCrossword.mCells.length; i++){
					for(int j = 0; j < mergedCrossword.mCells[i].length; j++){
						CWCell cell = mergedCrossword.mCells[i][j];
						if (cell == null) continue;

						CELL_TYPE type = CELL_TYPE.INVALID;
						if (cell.isValid()){
							type = CELL_TYPE.EDITABLE;
						}
						Cell c = new Cell(type, j, i, cell.left(), cell.top(), cell.right(), cell.bottom());
						cells[i][j] = c; 
					}
				}
				
				InteractiveObject cw = new Crossword(width, height, cells);
				cw.setupScale(width, height);
				detected.add(cw);
			}
		}
		
		return detected;
		} catch (Throwable th){
			// Any failure, including a null from getScanPoints, makes the whole detection return
			// null.
			return null;
		}
	}

}
