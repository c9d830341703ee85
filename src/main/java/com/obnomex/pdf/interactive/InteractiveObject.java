/*
 * Base type for rectangles found on a PDF page, such as boxes and crosswords, with bounds kept in
 * the page's own coordinates. After setupScale is given a display size, a scaled copy of the
 * bounds backs the hit tests and the centre and size getters. An object is built either from page
 * size and bounds, which are checked, or from JSON written by toJson. Subclasses supply the hash
 * string and any extra JSON data and may save and restore their own state.
 */
package com.obnomex.pdf.interactive;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class InteractiveObject {
    public static final String K_CONTENT = "c";
    public static final String K_PAGE = "page";
    public static final String K_TYPE = "type";
    public static final String K_WIDTH = "w";
    public static final String K_HEIGHT = "h";
    public static final String K_BOUNDS = "b";
    public static final String K_X1 = "x1";
    public static final String K_Y1 = "y1";
    public static final String K_X2 = "x2";
    public static final String K_Y2 = "y2";
    public static final String K_HASH = "hash";
    public static final String K_DATA = "specData";

    public static final String TYPE_BOX = "BOX";
    public static final String TYPE_CROSSWORD = "CROSSWORD";

    protected TYPE mType;
    protected int mPageWidth;
    protected int mPageHeight;
    protected int mLeft;
    protected int mTop;
    protected int mRight;
    protected int mBottom;
    /**
     * The scaled fields stay 0 until setupScale runs, so hit tests and scaled getters are
     * meaningful only after it.
     */
    protected int mScaledLeft;
    protected int mScaledTop;
    protected int mScaledRight;
    protected int mScaledBottom;
    protected int mScaledPageWidth;
    protected int mScaledPageHeight;
    protected double mScaleX = 1.0f;
    protected double mScaleY = 1.0f;
    protected boolean mActivated = false;
    /**
     * Never read here; callers attach and fetch it through setOwner and getOwner.
     */
    protected Object mOwner; // optional field to set the entity for this object
    protected String mHashString;

    /**
     * Every string other than TYPE_CROSSWORD, including an empty one, maps to BOX; a null argument
     * throws a NullPointerException.
     */
    public static TYPE typeFromStr(String type) {
        if (type.equals(TYPE_CROSSWORD)) {
            return TYPE.CROSSWORD;
        } else {
            return TYPE.BOX;
        }
    }

    public static String typeToStr(TYPE type) {
        switch (type) {
            case CROSSWORD:
                return TYPE_CROSSWORD;

            case BOX:
            default:
                return TYPE_BOX;
        }
    }

    public InteractiveObject(TYPE type) {
        mType = type;
    }

    public InteractiveObject(TYPE type, int pdfPageWidth, int pdfPageHeight, int objLeft, int objTop, int objRight, int objBottom) {
        mType = type;
        setupPageAndRect(pdfPageWidth, pdfPageHeight, objLeft, objTop, objRight, objBottom);
    }

    /**
     * Reads the page size from the page object and the bounds from a four-element array in the
     * order left, top, right, bottom. Unlike the checked constructor, it does not validate the
     * values, and it ignores the stored hash.
     */
    public InteractiveObject(JSONObject json) throws JSONException {
        JSONObject pageInfo = json.getJSONObject(K_PAGE);

        mType = typeFromStr(json.getString(K_TYPE));
        mPageWidth = pageInfo.getInt(K_WIDTH);
        mPageHeight = pageInfo.getInt(K_HEIGHT);

        JSONArray bounds = json.getJSONArray(K_BOUNDS);
        mLeft = bounds.getInt(0);
        mTop = bounds.getInt(1);
        mRight = bounds.getInt(2);
        mBottom = bounds.getInt(3);
    }

    public int bottom() {
        return mBottom;
    }

    /**
     * All four edges count as inside. For a scaled rectangle from 10 to 20 on both axes, the point
     * (20, 10) is a hit.
     */
    public boolean containsScaledCoords(float x, float y) {
        return y >= scaledTop() && y <= scaledBottom() && x >= scaledLeft() && x <= scaledRight();
    }

    /**
     * When the point is on the second of two pages shown side by side, the scaled page width is
     * removed from x first; with a scaled page width of 500, x = 620 is tested as 120.
     */
    public boolean containsScaledCoords(float x, float y, boolean onPage2) {
        if (onPage2) {
            x = x - mScaledPageWidth;
        }

        return containsScaledCoords(x, y);
    }


    protected abstract JSONObject genClassSpecificJsonData() throws JSONException;

    public abstract String genHashString();

    public void activate() {
        mActivated = true;
    }

    public void deactivate() {
        mActivated = false;
    }

    public boolean stateFromJson(JSONObject savedState) {
        return true;
    }

    public JSONObject stateToJson() throws JSONException {
        return null;
    }

    protected final JSONObject getClassSpecificJsonData(JSONObject json) {
        return json.optJSONObject(K_DATA);
    }

    /**
     * The hash is computed on the first call and kept, so later changes to the bounds do not alter
     * the value returned here.
     */
    public String getHashString() {
        if (mHashString == null) {
            mHashString = genHashString();
        }
        return mHashString;
    }

    public Object getOwner() {
        return mOwner;
    }

    public TYPE getType() {
        return mType;
    }

    public int height() {
        return mBottom - mTop;
    }

    public boolean isActivated() {
        return mActivated;
    }

    public int left() {
        return mLeft;
    }

    public int pageHeight() {
        return mPageHeight;
    }

    public int pageWidth() {
        return mPageWidth;
    }

    public int right() {
        return mRight;
    }

    public int scaledBottom() {
        return mScaledBottom;
    }

    /**
     * The sum is shifted right by one, which rounds down; left 3 and right 6 give 4.
     */
    public int scaledCenterX() {
        return (scaledLeft() + scaledRight()) >> 1;
    }

    public int scaledCenterY() {
        return (scaledTop() + scaledBottom()) >> 1;
    }

    public int scaledHeight() {
        return mScaledBottom - mScaledTop;
    }

    public int scaledLeft() {
        return mScaledLeft;
    }

    public int scaledPageHeight() {
        return mScaledPageHeight;
    }

    public int scaledPageWidth() {
        return mScaledPageWidth;
    }

    public int scaledRight() {
        return mScaledRight;
    }

    public int scaledTop() {
        return mScaledTop;
    }

    public int scaledWidth() {
        return mScaledRight - mScaledLeft;
    }

    public void setOwner(Object owner) {
        mOwner = owner;
    }

    /**
     * The fields are set first and the rule checked after: left must not exceed right, top must
     * not exceed bottom, and both page sizes must be at least 1. Zero-width or zero-height
     * rectangles pass.
     */
    protected void setupPageAndRect(int pageWidth, int pageHeight, int left, int top, int right, int bottom) {
        mPageWidth = pageWidth;
        mPageHeight = pageHeight;
        mLeft = left;
        mTop = top;
        mRight = right;
        mBottom = bottom;

        if (left > right || top > bottom ||
                pageHeight < 1 || pageWidth < 1) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Each scaled coordinate is the raw one times the ratio of the target size to the page size,
     * rounded to the nearest integer. For a 600 by 800 page shown at 300 by 400, both ratios are
     * 0.5 and a left edge of 101 becomes round(50.5) = 51.
     */
    public void setupScale(int scaledWidth, int scaledHeight) {
        mScaleX = scaledWidth / (double)mPageWidth;
        mScaleY = scaledHeight / (double)mPageHeight;

        mScaledLeft = (int)Math.round(mScaleX * mLeft);
        mScaledTop = (int)Math.round(mScaleY * mTop);
        mScaledRight = (int)Math.round(mScaleX * mRight);
        mScaledBottom = (int)Math.round(mScaleY * mBottom);
        mScaledPageWidth = (int)Math.round(mScaleX * mPageWidth);
        mScaledPageHeight =(int)Math.round( mScaleY * mPageHeight);
    }

    /**
     * Writes the type, page size, bounds and a freshly generated hash (not the cached one), and
     * adds specData only when the subclass returns data. The result is null if any step throws.
     */
    public final JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();

            json.put(K_TYPE, typeToStr(mType));

            JSONObject pageInfo = new JSONObject();
            pageInfo.put(K_WIDTH, mPageWidth);
            pageInfo.put(K_HEIGHT, mPageHeight);
            json.put(K_PAGE, pageInfo);

            JSONArray bounds = new JSONArray();
            bounds.put(mLeft);
            bounds.put(mTop);
            bounds.put(mRight);
            bounds.put(mBottom);
            json.put(K_BOUNDS, bounds);

            json.put(K_HASH, genHashString());

            JSONObject specData = genClassSpecificJsonData();
            if (specData != null) {
                json.put(K_DATA, specData);
            }

            return json;
        } catch (Throwable ttt) {

        }
        return null;
    }

    public int top() {
        return mTop;
    }

    public int width() {
        return mRight - mLeft;
    }

    public static enum TYPE {
        BOX,
        CROSSWORD
    }
}
