/*
 * Parses a JSON array of advertisements into a Vector and keeps the raw text alongside it.
 * getAdvertisementForId then searches the list by position id.
 */
package com.obnomex.p4p.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class Advertisements implements P4PCache.P4PCacheable {
    private Vector<Advertisement> mAdverts;
    private String mUnparsedJsonData;

    /**
     * A null input is treated as an empty array, so the stored raw text becomes "[]". Any element
     * that is not a JSON object throws JSONException.
     */
    public static Advertisements fromJSON(String data) throws JSONException {
        Advertisements adv = new Advertisements();
        JSONArray json = data == null ? new JSONArray() : new JSONArray(data);
        adv.mUnparsedJsonData = data == null ? json.toString() : data;
        adv.mAdverts = new Vector<Advertisement>();
        for (int i = 0; i < json.length(); i++) {
            adv.mAdverts.add(Advertisement.fromJSON(json.getJSONObject(i)));
        }
        return adv;
    }

    String getUnparsedJsonData() {
        return mUnparsedJsonData;
    }

    /**
     * Linear search that returns the first advertisement whose positionId equals id, or null when
     * none does.
     */
    public Advertisement getAdvertisementForId(int id){
        Advertisement adv = null;
        for(int i=0;i<mAdverts.size();i++){
            adv = mAdverts.get(i);
            if(adv.getPositionId()==id){
                return adv;
            }
        }

        return null;
    }

    public Vector<Advertisement> getAdvertisements() {
        return mAdverts;
    }

    @Override
    public void p4pCacheDeserialize(DataInput input) {
    }

    @Override
    public void p4pCacheSerialize(DataOutput output) {
    }
}
