/*
 * Parses a JSON array of strings into a sorted name array and stores it in the P4P cache as a
 * version number followed by the JSON text. Input that fails to parse leaves an empty array.
 */
package com.obnomex.p4p.model;

import com.obnomex.util.TextUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;

public class AvCategories implements P4PCache.P4PCacheable {

    private static final int P4P_CACHE_VERSION = 1;
    private JSONArray mJArray;
    private String[] mNamesArray;

    public AvCategories() {
        mNamesArray = new String[0];
        mJArray = new JSONArray();
    }

    public AvCategories(String json){
        initWithJsonString(json);
    }

    /**
     * Names are sorted with the TextUtils comparator, while mJArray keeps the original order;
     * mJArray is what gets serialized and sorted again on load.
     */
    private void initWithJsonString(String json){
        try {
            mJArray = new JSONArray(json);
            mNamesArray = new String[mJArray.length()];

            for (int i = 0; i < mJArray.length(); i++) {
                mNamesArray[i] = mJArray.getString(i);
            }

            Arrays.sort(mNamesArray, TextUtils.createStringComparator());
        } catch (Throwable t) {
            mNamesArray = new String[0];
            mJArray = new JSONArray();
        }
    }

    public String[] getNames() {
        return mNamesArray;
    }

    @Override
    public void p4pCacheDeserialize(DataInput input) throws Throwable {
        //check version
        int version = input.readInt();
        // Any other version number means a different layout, so reading stops with the shared
        // old-structure exception.
        if (version != P4P_CACHE_VERSION) throw P4PCache.CACHED_OLD_STRUCTURE_EX;

        initWithJsonString(input.readUTF());
    }

    @Override
    public void p4pCacheSerialize(DataOutput output) throws IOException {
        output.writeInt(P4P_CACHE_VERSION);
        output.writeUTF(mJArray.toString());
    }
}
