/*
 * Base for crossword detectors that adds a grid of scan points, as a three-level float array, to
 * the shared detector and its parameters.
 */
package com.obnomex.pdf.interactive.crosswords;

import com.obnomex.pdf.interactive.DetectionParams;
import com.obnomex.pdf.interactive.InteractiveObjectDetector;

public abstract class CrosswordDetector extends InteractiveObjectDetector{

	public CrosswordDetector(DetectionParams params) {
		super(params);
	}

	public abstract float[][][] getScanPoints();
	
}
