/*
 * Holds the full list of group categories plus the subset flagged as main categories, built either
 * from a JSON array or from the P4P cache stream. Both builders append each category to the full
 * list and, if it reports itself as main, to the main list too, so the main list keeps the full
 * list's order. Only the full list is written to the cache; the main list is rebuilt from each
 * category's flag on read.
 */
package com.obnomex.p4p.model;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Categories implements P4PCache.P4PCacheable{

    /**
     * Every category in input order; mainCategories holds the same objects, not copies, for those
     * whose isMainCategory() is true.
     */
    private List<GroupCategory> categories;
    private List<GroupCategory> mainCategories;

    private static final int P4P_CACHE_VERSION = 1;

    public Categories(){
        categories = new ArrayList<>();
        mainCategories = new ArrayList<>();
    }

    /**
     * Expects the string to be a JSON array of category objects; a malformed string or a
     * non-object element throws JSONException and no partial result is returned.
     */
    public static Categories fromJSON(String jsonString) throws JSONException {
        Categories dto = new Categories();

        final JSONArray jsonCategories = new JSONArray(jsonString);
        JSONObject jsonCategory;

        GroupCategory category;
        for (int i=0; i< jsonCategories.length(); i++){
            jsonCategory = jsonCategories.getJSONObject(i);
            category = GroupCategory.fromJSON(jsonCategory);
            dto.categories.add(category);
            if (category.isMainCategory())
                dto.mainCategories.add(category);
        }

        return dto;

    }

    /**
     * Linear scan returning the first match, so with duplicate ids the earliest category wins;
     * null when none matches.
     */
    public GroupCategory findCategoryById(final int id){
        for (GroupCategory category : categories){
            if (category.getCategoryId() == id)
                return category;
        }
        return null;
    }

    /**
     * Any exception during the scan (for example a category whose name is null) ends the search
     * and yields null, exactly as if no category matched.
     */
    public GroupCategory findCategoryByName(final String name){
        try {
            for (final GroupCategory category: this.categories){
                if (category.getName().equals(name))
                    return category;
            }
        } catch (Throwable e){

        }
        return null;
    }

    public List<GroupCategory> getCategories() {
        return categories;
    }

    public List<GroupCategory> getMainCategories() {
        return mainCategories;
    }

    /**
     * Appends to the existing lists, so it is meant for a freshly constructed instance. The stream
     * must start with the version int written by p4pCacheSerialize; any other value throws the
     * shared old-structure exception so the cached entry can be treated as outdated.
     */
    @Override
    public void p4pCacheDeserialize(DataInput dataInput) throws Throwable {
        final int cacheVersion = dataInput.readInt();

        if (cacheVersion != P4P_CACHE_VERSION)
            throw P4PCache.CACHED_OLD_STRUCTURE_EX;

        final int catSize = dataInput.readInt();

        GroupCategory mCat;
        for (int iCat = 0; iCat < catSize; iCat++) {
            mCat = new GroupCategory();
            mCat.p4pCacheDeserialize(dataInput);
            categories.add(mCat);
            if (mCat.isMainCategory())
                mainCategories.add(mCat);
        }

    }

    /**
     * Writes the version, then the count, then each category in order; p4pCacheDeserialize reads
     * the same layout back.
     */
    @Override
    public void p4pCacheSerialize(DataOutput dataOutput) throws IOException {
        dataOutput.writeInt(P4P_CACHE_VERSION);
        final int catSize = categories.size();
        dataOutput.writeInt(catSize);
        for (int iCat=0; iCat<catSize; iCat++){
            categories.get(iCat).p4pCacheSerialize(dataOutput);
        }

    }

}
