/*
 * Turns bitmap data into interactive objects by running a chain of detectors, and rebuilds objects
 * from their JSON form. The type field of the JSON chooses the concrete class.
 */
package com.obnomex.pdf.interactive;

import com.obnomex.pdf.interactive.crosswords.Crossword;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InteractiveObjectFactory {
    protected InteractiveObjectDetector[] mDetectors;

    public InteractiveObjectFactory(InteractiveObjectDetector... detectors) {
        mDetectors = detectors;
    }

    /**
     * Detectors run in array order, starting from an empty list, and each receives the list
     * returned by the one before it. The last detector's list is the result, so a detector may add
     * to, filter or replace earlier findings.
     */
    public List<InteractiveObject> detectObjects(int[][] bitmapData) {
        if (mDetectors == null || mDetectors.length == 0) {
            throw new IllegalStateException("Not configured for InteractiveObject detection");
        }

        List<InteractiveObject> currentList = new ArrayList<InteractiveObject>();
        for (int i = 0; i < mDetectors.length; ++i) {
            currentList = mDetectors[i].detectObjects(bitmapData, currentList);
        }

        return currentList;
    }

    /**
     * An index at or past the end gives null; a negative index throws.
     */
    public InteractiveObjectDetector getDetector(int index) {
        if (index < mDetectors.length) {
            return mDetectors[index];
        }

        return null;
    }

    /**
     * A missing type key reads as an empty string, which typeFromStr maps to BOX.
     */
    public InteractiveObject loadFromJson(JSONObject json) throws JSONException {
        InteractiveObject.TYPE type = InteractiveObject.typeFromStr(json.optString(InteractiveObject.K_TYPE, ""));

        switch (type) {
            case CROSSWORD:
                return new Crossword(json);

            case BOX:
            default:
                return new Box(json);
        }
    }

    /**
     * If any element fails to load, the whole result is an empty list rather than the objects read
     * before the failure.
     */
    public List<InteractiveObject> loadFromJsonArray(JSONArray jsonArray) {
        try {
            List<InteractiveObject> ret = new ArrayList<InteractiveObject>();

            for (int i = 0; i < jsonArray.length(); ++i) {
                ret.add(loadFromJson(jsonArray.getJSONObject(i)));
            }

            return ret;
        } catch (Throwable ttt) {
            ttt.printStackTrace();
        }

        return new ArrayList<InteractiveObject>();
    }
}
