/*
 * A rectangle-only interactive object with no class-specific JSON data; its hash string joins the
 * type name with the four unscaled bounds, so boxes with equal bounds hash alike.
 */
package com.obnomex.pdf.interactive;

import org.json.JSONException;
import org.json.JSONObject;

public class Box extends InteractiveObject {
    public Box(JSONObject json) throws JSONException {
        super(json);
    }

    public Box(int pageWidth, int pageHeight, int left, int top, int right, int bottom) {
        super(TYPE.BOX, pageWidth, pageHeight, left, top, right, bottom);
    }

    @Override
    protected JSONObject genClassSpecificJsonData() {
        // Returning null makes toJson leave out the specData key for boxes.
        return null;
    }

    @Override
    public String genHashString() {
        return "io_" + typeToStr(getType()) + "_" + left() + "_" + top() + "_" + right() + "_" + bottom();
    }
}
