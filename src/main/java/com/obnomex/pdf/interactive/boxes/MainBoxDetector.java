/*
 * Detector that returns a new empty list for any image; existing objects are not copied into it,
 * and reading the first row's length means an image with no rows throws.
 */
package com.obnomex.pdf.interactive.boxes;

import com.obnomex.pdf.interactive.DetectionParams;
import com.obnomex.pdf.interactive.InteractiveObject;
import com.obnomex.pdf.interactive.InteractiveObjectDetector;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects all main boxes.
 */
public class MainBoxDetector extends InteractiveObjectDetector{

	public MainBoxDetector(DetectionParams params) {
		super(params);
	}

	@Override
	public List<InteractiveObject> detectObjects(int[][] img,
			List<InteractiveObject> existing) {
		ArrayList<InteractiveObject> res = new ArrayList<InteractiveObject>();
		
		int width = img[0].length;
		
		return res;
	}

	
	
}
