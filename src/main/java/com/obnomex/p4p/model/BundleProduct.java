/*
 * Builds a bundle product from a JSON object, turning its place ids into PdfGroup entries, and
 * answers whether a given group id belongs to it.
 */
package com.obnomex.p4p.model;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BundleProduct extends AboProduct {

    private Vector<PdfGroup> mGroups;

    private BundleProduct(String productId, int subscriptionPeriod, int available) {
        super(null, productId, subscriptionPeriod);
        this.mAvailable = available;
    }

    /**
     * Missing productId, subscriptionPeriod, available or pdfPlaces keys throw JSONException.
     * Place ids that icPlaces cannot find are dropped without error.
     */
    public static BundleProduct fromJSON(JSONObject src, PdfPlaces icPlaces) throws JSONException {
        String productId = src.getString("productId");
        int subscriptionPeriod = src.getInt("subscriptionPeriod");
        int available = src.getInt("available");

        BundleProduct bp = new BundleProduct(productId, subscriptionPeriod, available);
        bp.mGroups = new Vector<>();

        JSONArray placeIds = src.getJSONArray("pdfPlaces");

        for (int ii = 0; ii < placeIds.length(); ii++) {
            int id = placeIds.getInt(ii);
            PdfGroup pdfGroup = icPlaces.findGroupById(id);

            if (pdfGroup != null) {
                bp.mGroups.add(pdfGroup);
            }
        }

        return bp;
    }

    /**
     * Matches by group id and gives false when the bundle has no groups.
     */
    public boolean containsGroup(int pGid) {
        if (mGroups == null || mGroups.size() <= 0) {
            return false;
        }

        for (PdfGroup group : mGroups) {
            if (group.getGroupId() == pGid) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        return super.toString();
    }
}
