/*
 * Base for detectors that take bitmap data and the list found so far and return the list to pass
 * on.
 */
package com.obnomex.pdf.interactive;

import java.util.List;

public abstract class InteractiveObjectDetector {
    public final DetectionParams params;

    protected InteractiveObjectDetector(DetectionParams param) {
        params = param;
    }

    public abstract List<InteractiveObject> detectObjects(int[][] bitmapData, List<InteractiveObject> currentList);
}
