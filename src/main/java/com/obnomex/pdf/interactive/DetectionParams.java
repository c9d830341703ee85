/*
 * Holds the tuning values for interactive-object detection as a JSON object keyed by the string
 * constants below, so a set of parameters can be stored and read back as JSON text. Two preset
 * builders fill every key: a general set and a set for JPG input. The JPG set lowers the per-step
 * coverage thresholds and the colour tolerance and keeps every other value the same.
 */
package com.obnomex.pdf.interactive;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extending JSONObject lets callers read a value with the ordinary getters, for example
 * getDouble(SCAN_RADIUS) or getInt(DIVIDE), and turn the whole set into JSON text with toString.
 */
public class DetectionParams extends JSONObject {
    public static final String MIN_BOX_W = "minBoxWidth";

    public static final String SCAN_RADIUS = "scanRadius"; // fraction of box height
    public static final String START_CELL_MIN_BG_MAIN_COLOR_CEVERAGE = "startCellMinBgMainColorCoverage"; // required start cell coverage to be considered background (by main bg color)
    public static final String START_CELL_MIN_BG_COLOR_TOTAL_CEVERAGE = "startCellMinBgColorTotalCoverage";
    public static final String START_CELL_MIN_STEP_BG_CEVERAGE = "startCellMinStepBgCoverage"; // required start cell coverage for edge scan to continue
    public static final String START_CELL_MIN_TOTAL_BG_CEVERAGE = "startCellMinTotalBgCoverage"; // required total bg coverage for scan completion
    public static final String START_CELL_MAIN_BG_COLOR_TOLERANCE = "startCellMainBgColorTolerance"; // tolerance of color detection

    public static final String NEXT_CELL_MIN_BG_MAIN_COLOR_CEVERAGE = "nextCellMinBgMainColorCoverage";
    public static final String NEXT_CELL_MIN_BG_COLOR_TOTAL_CEVERAGE = "nextCellMinBgColorTotalCoverage";
    public static final String NEXT_CELL_MIN_STEP_BG_CEVERAGE = "nextCellMinStepBgCoverage"; // required next cell coverage for edge scan to continue
    public static final String NEXT_CELL_MIN_TOTAL_BG_CEVERAGE = "nextCellMinTotalBgCoverage"; // required total bg coverage for scan completion
    public static final String NEXT_CELL_MAIN_BG_COLOR_TOLERANCE = "nextCellMainBgColorTolerance"; // tolerance of color detection

    public static final String NUM_SCAN_POINTS_HORIZONTAL = "numScanPointsHorizontal";
    public static final String NUM_SCAN_POINTS_VERTICAL = "numScanPointsVertical";
    public static final String DIVIDE = "divide";

    /**
     * The constructors are protected, so other classes get an instance through defaults or
     * defaultsJPG, or through a subclass.
     */
    protected DetectionParams() {

    }

    /**
     * Parses JSON text into a parameter set; a key missing from the text stays absent rather than
     * taking a preset value.
     */
    protected DetectionParams(String json) throws JSONException {
        super(json);
    }

    /**
     * Every coverage threshold is a fraction between 0 and 1, and the start-cell thresholds are
     * stricter than the next-cell ones (step 0.9 against 0.8, total 0.98 against 0.9). If building
     * the object throws, the caller gets null.
     */
    public static DetectionParams defaults() {
        try {
            DetectionParams ret = new DetectionParams();

            ret.put(MIN_BOX_W, 0.01f);
            ret.put(SCAN_RADIUS, 0.05f);

            ret.put(START_CELL_MIN_BG_MAIN_COLOR_CEVERAGE, 0.15f);
            ret.put(START_CELL_MIN_BG_COLOR_TOTAL_CEVERAGE, 0.7f);
            ret.put(START_CELL_MIN_STEP_BG_CEVERAGE, 0.9f);
            ret.put(START_CELL_MIN_TOTAL_BG_CEVERAGE, 0.98f);
            ret.put(START_CELL_MAIN_BG_COLOR_TOLERANCE, 50);

            ret.put(NEXT_CELL_MIN_BG_MAIN_COLOR_CEVERAGE, 0.15f);
            ret.put(NEXT_CELL_MIN_BG_COLOR_TOTAL_CEVERAGE, 0.7f);
            ret.put(NEXT_CELL_MIN_STEP_BG_CEVERAGE, 0.8f);
            ret.put(NEXT_CELL_MIN_TOTAL_BG_CEVERAGE, 0.9f);
            ret.put(NEXT_CELL_MAIN_BG_COLOR_TOLERANCE, 50);

            ret.put(NUM_SCAN_POINTS_HORIZONTAL, 30);
            ret.put(NUM_SCAN_POINTS_VERTICAL, 40);
            ret.put(DIVIDE, 10);
            return ret;
        } catch (Throwable tt) {

        }
        return null;
    }

    /**
     * Same keys as defaults, but with the step coverage lowered to 0.5 for the start cell and 0.35
     * for the next cell, and both colour tolerances lowered from 50 to 20. Null is returned if
     * building the object throws.
     */
    public static DetectionParams defaultsJPG() {
        try {
            DetectionParams ret = new DetectionParams();

            ret.put(MIN_BOX_W, 0.01f);
            ret.put(SCAN_RADIUS, 0.05f);

            ret.put(START_CELL_MIN_BG_MAIN_COLOR_CEVERAGE, 0.15f);
            ret.put(START_CELL_MIN_BG_COLOR_TOTAL_CEVERAGE, 0.7f);
            ret.put(START_CELL_MIN_STEP_BG_CEVERAGE, 0.5f);
            ret.put(START_CELL_MIN_TOTAL_BG_CEVERAGE, 0.98f);
            ret.put(START_CELL_MAIN_BG_COLOR_TOLERANCE, 20);

            ret.put(NEXT_CELL_MIN_BG_MAIN_COLOR_CEVERAGE, 0.15f);
            ret.put(NEXT_CELL_MIN_BG_COLOR_TOTAL_CEVERAGE, 0.7f);
            ret.put(NEXT_CELL_MIN_STEP_BG_CEVERAGE, 0.35f);
            ret.put(NEXT_CELL_MIN_TOTAL_BG_CEVERAGE, 0.9f);
            ret.put(NEXT_CELL_MAIN_BG_COLOR_TOLERANCE, 20);

            ret.put(NUM_SCAN_POINTS_HORIZONTAL, 30);
            ret.put(NUM_SCAN_POINTS_VERTICAL, 40);
            ret.put(DIVIDE, 10);
            return ret;
        } catch (Throwable tt) {

        }
        return null;
    }
}
