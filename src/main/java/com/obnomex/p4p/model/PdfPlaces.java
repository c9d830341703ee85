/*
 * Holds a catalogue of top-level PDF groups, each with an optional one-level list of subgroups,
 * plus lookup indexes derived from them. The catalogue is built either by fromJSON or by
 * p4pCacheDeserialize. fromJSON fills only the group indexes, while the document, date and product
 * indexes grow through addDocumentForLookup and addAboProductForLookup. Deserialization rebuilds
 * every index from the groups it reads. p4pCacheSerialize writes only the version, country code
 * and groups, so the indexes are never stored.
 */
package com.obnomex.p4p.model;

import android.util.SparseArray;

import com.obnomex.p4p.Settings;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public class PdfPlaces implements P4PCache.P4PCacheable {
    /**
     * Written first by p4pCacheSerialize and compared first by p4pCacheDeserialize; changing it
     * makes every older cached stream fail with CACHED_OLD_STRUCTURE_EX.
     */
    private static final int P4P_CACHE_VERSION = 1;

    private Vector<PdfGroup> mGroups;
    /**
     * mMainGroupsById holds top-level groups only, mGroupsById holds top-level groups and their
     * subgroups, and mEolGroupsById holds groups of either level whose isEOL is true.
     */
    private SparseArray<PdfGroup> mMainGroupsById, mGroupsById, mEolGroupsById;
    private SparseArray<PdfDocument> mDocumentsById;
    /**
     * Keyed by the exact Date from getReleaseDateFull, so only documents whose dates are equal to
     * the millisecond share a list.
     */
    private HashMap<Date, List<PdfDocument>> mDocumentsByDate;
    /**
     * mLatestDocs is not a copy: it is the same list object stored in mDocumentsByDate for the
     * newest date seen so far.
     */
    private List<PdfDocument> mLatestDocs, mAllDocs;

    /**
     * Keys are lowercased, which makes findAboProduct case-insensitive; a later product with the
     * same id replaces the earlier one.
     */
    private Map<String, AboProduct> mAboProductsByLowerCaseProductId;

    private String mCountryCode = Settings.DEFAULT_COUNTRY_CODE;

    /**
     * Builds a fresh instance with empty indexes and indexes each group from the JSON array in
     * array order. A repeated group id keeps both groups in mGroups, but the later one wins in the
     * SparseArrays.
     */
    public static PdfPlaces fromJSON(String jString, final String countryCode) throws JSONException {
        PdfPlaces pd = new PdfPlaces();

        JSONArray array = new JSONArray(jString);

        pd.mGroups = new Vector<>();
        pd.mGroupsById = new SparseArray<>();
        pd.mMainGroupsById = new SparseArray<>();
        pd.mEolGroupsById = new SparseArray<>();
        pd.mDocumentsById = new SparseArray<>();
        pd.mDocumentsByDate = new HashMap<>();
        pd.mAllDocs = new ArrayList<>();
        pd.mLatestDocs = new ArrayList<>();
        pd.mAboProductsByLowerCaseProductId = new HashMap<>();

        pd.mCountryCode = countryCode;

        for (int i = 0; i < array.length(); i++) {
            PdfGroup group = PdfGroup.fromJSON(array.getJSONObject(i), pd);
            pd.mGroups.add(group);
            pd.mGroupsById.put(group.getGroupId(), group);
            pd.mMainGroupsById.put(group.getGroupId(), group);

            if (group.isEOL())
                pd.mEolGroupsById.put(group.getGroupId(), group);

            // Only one subgroup level is indexed; subgroups go into the id maps but never into
            // mGroups, so name searches over mGroups skip them.
            Vector<PdfGroup> subgroups = group.getSubGroups();
            if (subgroups != null) {
                for (PdfGroup subGroup : subgroups) {
                    pd.mGroupsById.put(subGroup.getGroupId(), subGroup);

                    if (subGroup.isEOL())
                        pd.mEolGroupsById.put(subGroup.getGroupId(), subGroup);
                }
            }
        }

        return pd;
    }

    public void addAboProductForLookup(AboProduct abo) {
        // Null is ignored, but a product whose getProductId returns null would throw
        // NullPointerException at toLowerCase.
        if (abo == null)
            return;

        mAboProductsByLowerCaseProductId.put(abo.getProductId().toLowerCase(), abo);
    }

    public void addDocumentForLookup(PdfDocument pdf) {
        // There is no duplicate check: adding the same document twice lists it twice in mAllDocs
        // and in its date list.
        mDocumentsById.put(pdf.getId(), pdf);
        mAllDocs.add(pdf);

        addAboProductForLookup(pdf.getSinglePurchaseProductAvailablePerDoc());

        List<PdfDocument> docList = mDocumentsByDate.get(pdf.getReleaseDateFull());
        if (docList == null) {
            // first doc for this date
            docList = new ArrayList<>();
            mDocumentsByDate.put(pdf.getReleaseDateFull(), docList);

            // The latest list is re-evaluated only when a new date list is created. Example with
            // days 5, 3, 7: day 5 becomes latest, day 3 is not after it, and day 7 replaces it. A
            // second day-7 document then lands in the shared list that mLatestDocs already points
            // to.
            if (mLatestDocs == null || mLatestDocs.isEmpty())
                mLatestDocs = docList;
            else if (pdf.getReleaseDateFull().after(mLatestDocs.get(0).getReleaseDateFull())) // compare to first doc of latest docs
                mLatestDocs = docList;
        }
        docList.add(pdf);
    }

    public void filterByCategory(final GroupCategory category) {
        Iterator<PdfGroup> iterator = mGroups.iterator();
        while (iterator.hasNext()) {
            PdfGroup group = iterator.next();
            // Only top-level groups are tested and removed. Subgroups of a removed group stay in
            // mGroupsById, and EOL entries stay in mEolGroupsById.
            if (!category.containsPdfGroup(group)) {
                iterator.remove();
                mGroupsById.remove(group.getGroupId());
                mMainGroupsById.remove(group.getGroupId());
            }
        }
    }

    public AboProduct findAboProduct(final String productId) {
        // A null productId throws NullPointerException here.
        return mAboProductsByLowerCaseProductId.get(productId.toLowerCase());
    }

    public PdfDocument findDocumentById(final int docId) {
        return mDocumentsById.get(docId);
    }

    public List<PdfDocument> findDocumentsByDate(final Date date) {
        return mDocumentsByDate.get(date);
    }

    public PdfGroup findEolGroupById(final int id) {
        return mEolGroupsById.get(id);
    }

    /**
     * Searches in order: each top-level group, then its subgroups, before moving to the next
     * top-level group. The first match is returned, and groups pruned by filterByCategory are no
     * longer reachable.
     */
    public PdfGroup findGroupByExternalAboId(final String externalAboId) {
        for (int i = 0; i < mGroups.size(); i++) {
            PdfGroup g = mGroups.get(i);

            String checkId = g.getProperties().getExternalAboId();
            if (checkId != null && checkId.equals(externalAboId))
                return g;

            Vector<PdfGroup> subgroups = g.getSubGroups();
            for (int k = 0; subgroups != null && k < subgroups.size(); k++) {
                g = subgroups.get(k);
                checkId = g.getProperties().getExternalAboId();
                if (checkId != null && checkId.equals(externalAboId))
                    return g;
            }
        }

        return null;
    }

    /**
     * Uses the same traversal and first-match rule as findGroupByExternalAboId, with a
     * case-sensitive full-name comparison.
     */
    public PdfGroup findGroupByFullname(final String fullname) {
        for (int i = 0; i < mGroups.size(); i++) {
            PdfGroup g = mGroups.get(i);

            if (g.getFullName() != null && g.getFullName().equals(fullname))
                return g;

            Vector<PdfGroup> subgroups = g.getSubGroups();
            for (int k = 0; subgroups != null && k < subgroups.size(); k++) {
                PdfGroup sub = subgroups.get(k);
                if (sub.getFullName() != null && sub.getFullName().equals(fullname))
                    return sub;
            }
        }

        return null;
    }

    public PdfGroup findGroupById(final int id) {
        return mGroupsById.get(id);
    }

    /**
     * Uses the same traversal and first-match rule as findGroupByExternalAboId, with a
     * case-sensitive short-name comparison.
     */
    public PdfGroup findGroupByShortname(final String shortname) {
        for (int i = 0; i < mGroups.size(); i++) {
            PdfGroup g = mGroups.get(i);

            if (g.getShortName() != null && g.getShortName().equals(shortname))
                return g;

            Vector<PdfGroup> subgroups = g.getSubGroups();
            for (int k = 0; subgroups != null && k < subgroups.size(); k++) {
                PdfGroup sub = subgroups.get(k);
                if (sub.getShortName() != null && sub.getShortName().equals(shortname))
                    return sub;
            }
        }

        return null;
    }

    /**
     * Does a simple contains() check on all PdfGroup names in this PdfPlaces object
     * @param needle will be turned into lowercase and checked for
     * @param regexptoreplace optional regex pattern to remove before matching
     * @return all groups which were found in their name.toLowerCase()
     */
    public List<PdfGroup> findGroupsByName(final String needle, String regexptoreplace) {
        String needle2 = needle.toLowerCase();
        Vector<PdfGroup> results = new Vector<>();

        for (final PdfGroup g : mGroups) {
            String name = g.getName().toLowerCase();

            if (name.contains(needle2)) { // substring check
                results.add(g);
            } else if (regexptoreplace != null) {
                // The pattern runs on the lowercased name and the needle is not stripped. Example:
                // needle "DailyNews" with pattern "\\s+" turns "Daily News" into "dailynews",
                // which matches. Only top-level groups are searched.
                String stripped = name.replaceAll(regexptoreplace, "");
                if (stripped.contains(needle2))
                    results.add(g);
            }
        }

        return results;
    }

    public List<PdfGroup> findGroupsByNamePreffix(final String needle) {
        String needle2 = needle.toLowerCase();
        Vector<PdfGroup> results = new Vector<>();

        for (final PdfGroup g : mGroups) {
            String name = g.getName().toLowerCase();

            // Both sides are lowercased and only top-level groups are checked; no pattern is
            // applied.
            if (name.startsWith(needle2))
                results.add(g);
        }

        return results;
    }

    /**
     * Prefix check on all lowercased PdfGroup names
     * @param needle will be turned into lowercase and checked for
     * @param regexptoreplace optional regex pattern to remove before matching
     */
    public List<PdfGroup> findGroupsByNamePreffix(final String needle, String regexptoreplace) {
        String needle2 = needle.toLowerCase();
        Vector<PdfGroup> results = new Vector<>();

        for (final PdfGroup g : mGroups) {
            String name = g.getName().toLowerCase();

            if (name.startsWith(needle2)) {
                results.add(g);
            } else if (regexptoreplace != null) {
                // The stripped name is tried only when the plain prefix check fails, so a group is
                // added at most once.
                String stripped = name.replaceAll(regexptoreplace, "");
                if (stripped.startsWith(needle2))
                    results.add(g);
            }
        }

        return results;
    }

    public List<PdfGroup> findGroupsByWithProductsSapId(final String needle) {
        ArrayList<PdfGroup> results = new ArrayList<>();
        for (PdfGroup group : mGroups) {
            // Only top-level groups are checked; whether a group matches is decided entirely by
            // hasProductWithSapId.
            if (group.hasProductWithSapId(needle))
                results.add(group);
        }

        return results;
    }

    public PdfGroup findMainGroupById(final int id) {
        return mMainGroupsById.get(id);
    }

    // Actual PdfGroups
    public Vector<PdfGroup> getGroups() {
        // Returns the live vector, not a copy, so caller changes bypass the id indexes.
        return mGroups;
    }

    public List<PdfDocument> getAllDocs() {
        return mAllDocs;
    }

    public List<PdfDocument> getLatestDocs() {
        // The list is empty after fromJSON until a document is added through addDocumentForLookup.
        return mLatestDocs;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    @Override
    public void p4pCacheDeserialize(DataInput in) throws Throwable {
        // The indexes are reset before the version check, so a version mismatch leaves the object
        // with empty collections.
        mGroups = new Vector<>();
        mGroupsById = new SparseArray<>();
        mMainGroupsById = new SparseArray<>();
        mEolGroupsById = new SparseArray<>();
        mDocumentsById = new SparseArray<>();
        mDocumentsByDate = new HashMap<>();
        mAllDocs = new ArrayList<>();
        mAboProductsByLowerCaseProductId = new HashMap<>();

        if (in.readInt() != P4P_CACHE_VERSION)
            throw P4PCache.CACHED_OLD_STRUCTURE_EX;

        mCountryCode = in.readUTF();

        int groupListSize = in.readInt();
        for (int i = 0; i < groupListSize; i++) {
            PdfGroup group = new PdfGroup();
            group.p4pCacheDeserialize(in);
            mGroups.add(group);

            // Group products are indexed before that group's documents. As a result, a
            // per-document single-purchase product with the same lowercased id replaces the
            // group's product.
            for (AboProduct product : group.getProducts()) {
                addAboProductForLookup(product);
            }

            mGroupsById.put(group.getGroupId(), group);
            mMainGroupsById.put(group.getGroupId(), group);

            if (group.isEOL())
                mEolGroupsById.put(group.getGroupId(), group);

            // The top-level group's documents are indexed first, then each subgroup's, all feeding
            // the same date and latest-document logic.
            for (PdfDocument pdf : group.getDocuments())
                addDocumentForLookup(pdf);

            Vector<PdfGroup> subGroups = group.getSubGroups();
            if (subGroups != null)
                for (PdfGroup subGroup : subGroups) {
                    mGroupsById.put(subGroup.getGroupId(), subGroup);

                    if (subGroup.isEOL())
                        mEolGroupsById.put(subGroup.getGroupId(), subGroup);

                    for (PdfDocument doc : subGroup.getDocuments())
                        addDocumentForLookup(doc);
                }
        }
    }

    @Override
    public void p4pCacheSerialize(DataOutput out) throws IOException {
        // The write order must mirror p4pCacheDeserialize: version, country code, group count,
        // then the groups. writeUTF throws on a null country code or on more than 65535 encoded
        // bytes.
        out.writeInt(P4P_CACHE_VERSION);
        out.writeUTF(mCountryCode);
        int groupsSize = mGroups.size();
        out.writeInt(groupsSize);

        for (int i = 0; i < groupsSize; i++) {
            PdfGroup group = mGroups.get(i);
            // Only the groups are written here; all lookup indexes are reconstructed on read from
            // what each group's deserialization yields.
            group.p4pCacheSerialize(out);
        }
    }
}
