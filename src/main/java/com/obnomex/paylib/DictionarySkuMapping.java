/*
 * Builds a two-way SKU lookup from a JSON object whose keys are client-app SKUs and whose values
 * are store SKUs, lowercasing the store side. A SKU with no entry passes through unchanged toward
 * the client app and lowercased toward the store.
 */
package com.obnomex.paylib;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DictionarySkuMapping implements SkuMapping {

    protected Map<String, String> mToStoreMapping;
    protected Map<String, String> mToPlatformMapping;

    public DictionarySkuMapping(String skuMappingJsonStr) throws JSONException {
        mToStoreMapping = new HashMap<>();
        mToPlatformMapping = new HashMap<>();
        JSONObject skuMappingJsonObj = new JSONObject(skuMappingJsonStr);
        Iterator<String> mappedSkuIterator = skuMappingJsonObj.keys();
        String mappedSku;
        String storeSku;
        while (mappedSkuIterator.hasNext()) {
            mappedSku = mappedSkuIterator.next();
            // If two client SKUs share a store SKU, the reverse map keeps whichever key the
            // iterator returns last.
            storeSku = skuMappingJsonObj.getString(mappedSku).toLowerCase();
            mToStoreMapping.put(mappedSku, storeSku);
            mToPlatformMapping.put(storeSku, mappedSku);
        }
    }

    @Override
    public String mapToPlatformSku(String sku) {
        // Reverse-map keys were lowercased, so a store SKU with capitals finds no entry and comes
        // back unchanged.
        String mapped = mToPlatformMapping.get(sku);
        return mapped == null ? sku : mapped;
    }

    @Override
    public String mapToStoreSku(String sku) {
        String mapped = mToStoreMapping.get(sku);
        return mapped == null ? sku.toLowerCase() : mapped;
    }

}
