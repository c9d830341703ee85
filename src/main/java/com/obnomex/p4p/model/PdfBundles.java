/*
 * Parses a JSON array of bundle entries into PdfBundle objects, keeping them in parse order and
 * also grouped in a map keyed by each bundle's getLanguageCode value. Lookups then return either
 * one group from that map or the bundles whose getItems for a given PdfPlaces is non-empty. The
 * raw JSON text stays available through getUnparsedJsonData.
 */
package com.obnomex.p4p.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PdfBundles implements P4PCache.P4PCacheable {

    /**
     * Every lookup miss returns this same list instance, so anything a caller adds to it would
     * make later misses non-empty for all callers.
     */
    protected final List<PdfBundle> mEmptyBundleList = new ArrayList<>(1);

    protected List<PdfBundle> mBundles = new ArrayList<PdfBundle>();
    protected Map<String,List<PdfBundle>> mBundlesByCountry = new HashMap<String, List<PdfBundle>>();

    protected PdfBundles(String unparsedJsonData){
        mUnparsedJsonData = unparsedJsonData;
    }

    /**
     * Returns null when data is not a JSON array. An entry that is not an object, or whose
     * PdfBundle constructor throws, is skipped, so the result may hold fewer bundles than the
     * array has entries.
     */
    public static PdfBundles fromJSON(String data){
        try {
            JSONArray arr = new JSONArray(data);
            PdfBundles bundles = new PdfBundles(data);
            for (int i = 0; i < arr.length(); i++)
                try{
                    JSONObject docLevelEntry = arr.getJSONObject(i);
                    PdfBundle bundle = new PdfBundle(docLevelEntry);
                    bundles.mBundles.add(bundle);
                    // The first bundle for a code creates its list and later ones append to it, so
                    // each list keeps parse order.
                    List<PdfBundle> bundlesInCountry = bundles.mBundlesByCountry.get(bundle.getLanguageCode());
                    if (bundlesInCountry == null){
                        bundlesInCountry = new ArrayList<>();
                        bundles.mBundlesByCountry.put(bundle.getLanguageCode(), bundlesInCountry);
                    }
                    bundlesInCountry.add(bundle);
                }catch (Throwable err){}
            return bundles;
        } catch (Throwable err) {
           return null;
        }
    }

    public List<PdfBundle> forCountry(String countryCode){
        List<PdfBundle> l = mBundlesByCountry.get(countryCode);
        if (l == null) return mEmptyBundleList;
        return l;
    }

    public List<PdfBundle> forPdfPlaces(PdfPlaces places){
        List<PdfBundle> l = mBundles;
        if (l == null) return mEmptyBundleList;
        List<PdfBundle> res = new ArrayList<>();
        for (int i=0;i<l.size();i++){
            PdfBundle b = l.get(i);
            // Example: with bundles A and B where only B has items for places, the result is [B].
            // Each call builds a fresh list.
            if (b.getItems(places).size()>0){
                res.add(b);
            }
        }
        return res;
    }

    public List<PdfBundle> forPdfPlacesFilteredByCountry(PdfPlaces places){
        List<PdfBundle> l = mBundlesByCountry.get(places.getCountryCode());
        if (l == null) return mEmptyBundleList;
        List<PdfBundle> res = new ArrayList<>();
        for (int i=0;i<l.size();i++){
            PdfBundle b = l.get(i);
            if (b.getItems(places).size()>0){
                res.add(b);
            }
        }
        return res;
    }


    public List<PdfBundle> getAll(){
        return mBundles;
    }

    public PdfBundle getBundleById(int id){
        for (int i = 0; i < mBundles.size(); i++)
            if (mBundles.get(i).getId() == id){
                return mBundles.get(i);
            }
        return null;
    }

    @Override
    public void p4pCacheSerialize(DataOutput out) {

    }

    protected String mUnparsedJsonData;
    public String getUnparsedJsonData() {
        return mUnparsedJsonData;
    }

    @Override
    public void p4pCacheDeserialize(DataInput in) {
    }
}
