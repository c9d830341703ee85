package com.obnomex.p4p.model;

import android.util.SparseArray;

import com.obnomex.p4p.App;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is used to group pdfs based on their categories
 */
public class PdfCategories implements P4PCache.P4PCacheable {

    private static final String DBG_TAG ="PdfCategories";
    private static final boolean DBG = false;

    private static final int P4P_CACHE_VERSION =1;


    /**
     * All pdf-categories
     */
    private List<PdfCategory> mCategories = new ArrayList<PdfCategory>();
    /**
     * Those categories by their id
     */
    private SparseArray<PdfCategory> mCategoriesById = new SparseArray<PdfCategory>();
    /**
     * Those categories by their name
     */
    private HashMap<String,PdfCategory> mCategoriesByName = new HashMap<>();

    /**
     * Create a pdf-categories-group by a json-array describing them.
     * @param categories json-array describing the pdf-categories
     * @return a pdf-categories-group based upon the json-array
     * @throws JSONException if the json-array cannot be parsed
     */
    public static PdfCategories fromJSON(String categories) throws JSONException{
        // Any malformed entry throws JSONException and no partial group is returned. A duplicate
        // id or name overwrites the earlier entry in the lookup maps, but both stay in
        // mCategories.
        PdfCategories catGroup =  new PdfCategories();
        JSONArray arr = new JSONArray(categories);
        for (int i =0;i<arr.length();i++){
            JSONObject catObj = arr.getJSONObject(i);
            PdfCategory cat = new PdfCategory(catObj);
            catGroup.mCategories.add(cat);
            catGroup.mCategoriesById.put(cat.mId, cat);
            catGroup.mCategoriesByName.put(cat.mName, cat);
        }
        return catGroup;
    }

    /**
     * Get all pdf-categories from this pdf-category-group
     * @return pdf-categories from this group.
     */
    public List<PdfCategory> getAll(){
        return mCategories;
    }


    public HashMap<String,PdfCategory> getCategoriesByName(){
        return mCategoriesByName;
    }

    /**
     * Get a pdf-category by its id
     * @param id the id of the desired pdf-category
     * @return the pdf-category or null
     */
    public PdfCategory getCategory(int id){
        return mCategoriesById.get(id);
    }

    /**
     * Get all pdf-documents with the given id as a list. This searches in pdf-categories for all of the given categories
     * @param ids ids of pdf-categories to show
     * @return all pdf-documents found for those categories
     */
    public List<PdfDocument> getPdfsByCategories(PdfPlaces source, int[] ids){
        List<PdfDocument> out = new ArrayList<PdfDocument>();
        for (int i = 0; i < ids.length; i++) {
            // Every id must belong to a known category. An unknown id gives null here, and reading
            // mPdfs below would then throw.
            PdfCategories.PdfCategory cat = mCategoriesById.get(ids[i]);
            for (int j = 0; j < cat.mPdfs.length; j++) {
                PdfDocument doc = source.findDocumentById(cat.mPdfs[j]);
                // Documents not found in source are skipped. The contains check keeps each
                // document once, in first-seen order, at a linear cost per add.
                if (doc != null && !out.contains(doc))
                    out.add(doc);
            }
        }
        return out;
    }

    /**
     * Get all pdfs by a category by id. This searches in pdf-categories for all documents assigned to it
     * @param categoryId id of the category to filter by
     * @return all pdfs assigned to the category with matching id
     */
    public List<PdfDocument> getPdfsByCategory(PdfPlaces source, int categoryId){
        List<PdfDocument> out = new ArrayList<PdfDocument>();
        // categoryId must belong to a known category, for the same reason as in
        // getPdfsByCategories.
        PdfCategories.PdfCategory cat = mCategoriesById.get(categoryId);
        for (int i = 0; i < cat.mPdfs.length; i++) {
            PdfDocument doc = source.findDocumentById(cat.mPdfs[i]);
            if (doc != null)
                out.add(doc);
        }
        return out;
    }

    @Override
    public void p4pCacheDeserialize(DataInput in) throws Throwable {
        // The version is checked before anything else is read, so a cache in an older layout is
        // rejected outright. Bump P4P_CACHE_VERSION whenever the written layout changes.
        if (in.readInt() != P4P_CACHE_VERSION) throw P4PCache.CACHED_OLD_STRUCTURE_EX;
        // Categories are appended to the existing collections, so this must run on a fresh, empty
        // instance.
        int catSize = in.readInt();
        for (int i=0;i<catSize;i++){
            PdfCategory cat = new PdfCategory();
            cat.p4pCacheDeserialize(in);
            mCategories.add(cat);
            mCategoriesById.put(cat.getId(), cat);
            mCategoriesByName.put(cat.getName(), cat);
        }
    }

    @Override
    public void p4pCacheSerialize(DataOutput out) throws IOException {
        // The write order must match p4pCacheDeserialize exactly: version, then count, then each
        // category.
        out.writeInt(P4P_CACHE_VERSION);
        out.writeInt(mCategories.size());
        for (int i=0;i<mCategories.size();i++)
            mCategories.get(i).p4pCacheSerialize(out);
    }

    /**
     * Class describing a pdf-category
     */
    public static class PdfCategory implements P4PCache.P4PCacheable{

        /**
         * The id of this category.
         */
        private int mId;
        /**
         * The name of this category
         */
        private String mName;
        /**
         * Ids of pdfs assigned to this category
         */
        private int[] mPdfs;

        /**
         * Only used for deserialization, which fills every field.
         */
        protected PdfCategory(){};

        protected PdfCategory(JSONObject json) throws JSONException{
            mId = json.getInt("id");
            mName = json.getString("name");
            // A missing pdfDocuments array becomes an empty array, so mPdfs is never null after
            // parsing.
            JSONArray arr = json.optJSONArray("pdfDocuments");
            if (arr != null){
                mPdfs = new int[arr.length()];
                for (int i =0;i<arr.length();i++)
                    mPdfs[i] = arr.getInt(i);
            } else {
                mPdfs = new int[0];
            }
        }

        /**
         * Get the id of this category.
         * @return the id of this category.
         */
        public int getId(){
            return mId;
        }

        /**
         * Get the name of this category.
         * @return the name of this category.
         */
        public String getName(){
            return mName;
        }

        /**
         * Get the ids of all pdf-documents assigned to this category.
         * @return the ids of all pdf-documents assigned to this category.
         */
        public int[] getPdfIds(){
            return mPdfs;
        }

        @Override
        public void p4pCacheDeserialize(DataInput in) throws IOException{
            mId = in.readInt();
            // readUTF/writeUTF use modified UTF-8 with a two-byte length, so a name longer than
            // 65535 encoded bytes cannot be written.
            mName = in.readUTF();
            mPdfs = new int[in.readInt()];
            for (int i =0;i<mPdfs.length;i++)
                mPdfs[i] = in.readInt();
        }

        @Override
        public void p4pCacheSerialize(DataOutput out) throws IOException {
            out.writeInt(mId);
            out.writeUTF(mName);
            out.writeInt(mPdfs.length);
            for (int i =0;i<mPdfs.length;i++)
                out.writeInt(mPdfs[i]);
        }

    }

    //Wrapper methods below - those use the pdf-places of the current app state

    /**
     * Get pdf-documents based on their categories.
     * @param ids ids of pdf-categories to show.
     * @return all pdfs found for those pdf-categories (one pdf-document will be added only once)
     */
    public List<PdfDocument> getPdfsByCategories(int[] ids){
        // Without an app state there are no places to search, so a new empty list is returned.
        if (App.get().getState() == null) return new ArrayList<PdfDocument>();
        return getPdfsByCategories(App.get().getState().getPdfPlaces(), ids);
    }

    /**
     * Get all pdfs by a category by id.
     * @param categoryId id of the category to filter by
     * @return all pdfs assigned to the category with matching id
     */
    public List<PdfDocument> getPdfsByCategory(int categoryId){
        if (App.get().getState() == null) return new ArrayList<PdfDocument>();
        return getPdfsByCategory(App.get().getState().getPdfPlaces(), categoryId);
    }

    /**
     * Get a pdf-category by its name.
     * @param categoryName name of the desired pdf-category
     * @return the pdf-category with matching name or null
     */
    public PdfCategory getCategory(String categoryName) {
        try {
            return mCategoriesByName.get(categoryName);
        } catch (Exception ignored){
            return null;
        }
    }

    /**
     * Get all pdfs assigned to all of the given categories.
     * Iterates over the smallest of those categories and keeps the pdfs that have all the given categories.
     * @param categoryIds ids of categories to filter the output by
     * @return all pdfs assigned to all the categories with matching ids. May be empty but not null.
     */
    public List<PdfDocument> getPdfsByCategory(PdfPlaces source, int[] categoryIds){
        // Returns the intersection. For categories holding 3, 40 and 12 pdfs, only the 3 ids of
        // the smallest are looked up, and each document found must have all the given categories.
        List<PdfDocument> out = new ArrayList<PdfDocument>();
        PdfCategories.PdfCategory smallest = null;
        for (int i = 0; i < categoryIds.length; i++) {
            PdfCategories.PdfCategory cat = mCategoriesById.get(categoryIds[i]);
            // Every id must be a known category; an unknown one makes cat null here.
            if (smallest == null || cat.mPdfs.length < smallest.mPdfs.length)
                smallest = cat;
        }
        // An empty id array leaves smallest null and gives an empty list.
        if (smallest == null) return out;
        for (int i = 0; i < smallest.mPdfs.length; i++) {
            PdfDocument doc = source.findDocumentById(smallest.mPdfs[i]);
            if (doc != null && doc.hasCategories(categoryIds))
                out.add(doc);
        }
        return out;
    }


    /**
     * Get all pdfs assigned to all of the given categories.
     * @param categoryIds ids of categories to filter the output by
     * @return all pdfs assigned to the categories with matching ids. May be empty but not null.
     */
    public List<PdfDocument> getPdfsByCategory(int[] categoryIds){
        if (App.get().getState() == null) return new ArrayList<PdfDocument>();
        return getPdfsByCategory(App.get().getState().getPdfPlaces(), categoryIds);
    }
}
