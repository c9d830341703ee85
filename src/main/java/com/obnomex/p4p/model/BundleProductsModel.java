/*
 * Parses a JSON array of bundle products, keeps the raw text, and answers lookups over the
 * products. The lookups cover available products, products for a group, a product by id, and
 * whether an id belongs to a bundle. Groups are resolved through the PdfPlaces passed to fromJSON.
 */
package com.obnomex.p4p.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BundleProductsModel implements P4PCache.P4PCacheable {

    private String mUnparsedJsonData;

    private Vector<BundleProduct> products;

    public static BundleProductsModel fromJSON(String src, PdfPlaces icPlaces) throws JSONException {
        BundleProductsModel model = new BundleProductsModel();

        model.mUnparsedJsonData = src;

        model.products = new Vector<BundleProduct>();

        JSONArray productsArray = null;

        // A top-level string that is not a JSON array gives an empty product list, though the raw
        // text is still kept. A malformed entry inside a valid array makes fromJSON throw.
        try {
            productsArray = new JSONArray(src);
        } catch (Exception e) {
        }

        if (productsArray != null) {
            for (int ii = 0; ii < productsArray.length(); ii++) {
                JSONObject jBundleProduct = productsArray.getJSONObject(ii);

                BundleProduct bundleProduct = BundleProduct.fromJSON(jBundleProduct, icPlaces);

                model.products.add(bundleProduct);
            }
        }

        return model;
    }

    String getUnparsedJsonData() {
        return mUnparsedJsonData;
    }

    public Vector<BundleProduct> getAllProducts() {
        return this.products;
    }

    /**
     * Returns a new vector holding the products whose isAvailable is true.
     */
    public Vector<BundleProduct> getAvailableProducts() {
        Vector<BundleProduct> list = new Vector<BundleProduct>();

        for (AboProduct product : products) {
            if (product.isAvailable()) {
                list.add((BundleProduct) product);
            }
        }

        return list;
    }

    /**
     * Ids compare case-insensitively; null when none matches.
     */
    public BundleProduct getProductForId(String pProductId) {
        for (BundleProduct product : products) {
            if (product.getProductId().equalsIgnoreCase(pProductId)) {
                return product;
            }
        }

        return null;
    }

    /**
     * Returns only available bundles that contain the group's id.
     */
    public Vector<BundleProduct> getProductsForGroup(PdfGroup group) {
        Vector<BundleProduct> result = new Vector<BundleProduct>();

        for (BundleProduct product : products) {
            if (product.isAvailable() && product.containsGroup(group.getGroupId())) {
                result.add(product);
            }
        }

        return result;
    }

    /**
     * An id with a dot loses its last dot segment and matches any bundle whose id starts with the
     * rest, case-sensitively; for example "a.b.c" becomes "a.b". An id without a dot needs a
     * case-insensitive exact match.
     */
    public boolean isProductInBundleProductsGroup(String pProductId) {

        int i = pProductId.lastIndexOf(".");
        if (i != -1) {
            //Product with multiVolume functionality
            String productIdWithoutVolume = pProductId.substring(0, i);

            for (BundleProduct product : products) {
                if (product.getProductId().startsWith(productIdWithoutVolume)) {
                    return true;
                }
            }
        } else {
            //Product without multiVolume functionality
            for (AboProduct product : products) {
                if (product.getProductId().equalsIgnoreCase(pProductId)) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void p4pCacheDeserialize(DataInput input) {

    }

    @Override
    public void p4pCacheSerialize(DataOutput output) {

    }

}
