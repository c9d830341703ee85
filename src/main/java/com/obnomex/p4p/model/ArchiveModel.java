/*
 * Keeps an archive of PdfDocument entries and sets of hidden group and document ids, stored as
 * numbered binary blobs through the CryptedStorage base. It also builds lists that pair stored
 * documents with incoming updates as PdfDocumentArchived entries. loadData must run first: it
 * creates the document vector and calls load, which reads the blobs back in the layout save
 * writes. Adding or removing documents changes the vector and its id set together and clears the
 * merge cache. The visibility setters change only the hidden-id sets, so a later save is needed to
 * keep them. The merge methods filter stored and updated documents by group, visibility and
 * access, pair entries with equal ids and cache the result by group id.
 */
package com.obnomex.p4p.model;

import android.util.SparseArray;

import com.obnomex.p4p.DataMigration20160914;
import com.obnomex.util.CryptedStorage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ArchiveModel extends CryptedStorage implements GroupVisibilityFilter {

    /**
     * Cache key used by the ungrouped getDocumentsMerged overload in place of a group id.
     */
    private static final int ALL_GROUPS_GID = -1;

    /**
     * Keys of the blobs read and written through getBin and setBin. save writes the first three in
     * the layout load reads, and DOWNLOAD_REPORTS_SET_ID is only ever removed.
     */
    private static final int DOC_SET_ID = 1;
    private static final int INVISIBLE_PDFGROUPS_SET_ID = 2;
    private static final int INVISIBLE_PDFDOCUMENTS_SET_ID = 3;
    private static final int DOWNLOAD_REPORTS_SET_ID = 4;

    /**
     * Kept newest release date first by addDocument. It stays null until loadData runs, so every
     * method that walks it needs loadData to have run first.
     */
    private Vector<PdfDocument> mDocs = null;

    /**
     * Holds the id of every entry in mDocs and serves as a quick membership test before scanning
     * mDocs; adds and removes update both together.
     */
    private HashSet<Integer> mDocsIdSet = new HashSet<>();

    // GroupIds where IsVisible == false
    private HashSet<Integer> mInvisibleGroupIdsSet = new HashSet<Integer>();
    /**
     * Ids of documents hidden from the visibility-aware merge methods; a document not listed here
     * counts as visible.
     */
    private HashSet<Integer> mInvisibleDocIdsSet = new HashSet<Integer>();

    /**
     * Merged lists stored per group id or ALL_GROUPS_GID. addDocument, removeDocument,
     * removeDocuments and load clear it through destroyAllCache, but the visibility setters leave
     * it as it is.
     */
    private Hashtable<Integer, List<PdfDocumentArchived>> mMergedCache = new Hashtable<Integer, List<PdfDocumentArchived>>();

    public ArchiveModel(String iSecretInt, byte[] iSecretBytes) {
        super(iSecretInt, iSecretBytes);
    }

    /**
     * Inserts the document so mDocs stays newest release date first and returns its index. An id
     * that is already stored is replaced only when replaceIfPresent is set, and its existing index
     * is returned either way. Nothing is saved here.
     */
    public synchronized int addDocument(PdfDocument doc, boolean replaceIfPresent) {
        // Any cached merge result may now be stale, so the cache is dropped even when nothing ends
        // up changing.
        destroyAllCache();
        int i = 0;

        if (mDocsIdSet.contains(doc.getId())) {
            for (i = 0; i < mDocs.size(); i++) {
                if (mDocs.get(i).getId() == doc.getId()) {
                    if (replaceIfPresent) {
                        mDocs.setElementAt(doc, i);
                    }
                    return i;
                }
            }
        }

        // Skips every entry newer than doc and stops at the first one that is not newer, so a doc
        // with the same date as an existing one goes in before it. Example: for dates [Mar, Feb,
        // Jan] and a new Feb doc, Feb is before Mar so i moves to 1; Feb is not before Feb, so the
        // loop stops and the result is [Mar, new Feb, Feb, Jan].
        for (; i < mDocs.size(); i++) {
            if (doc.getReleaseDateFull().before(mDocs.get(i).getReleaseDateFull())) continue;
            break;
        }
        mDocs.insertElementAt(doc, i);
        mDocsIdSet.add(doc.getId());

        // A newly inserted document is always made visible, which clears any hidden flag left by
        // an earlier copy with the same id.
        setDocVisibility(doc, true);

        return i;
    }

    public synchronized void destroyAllCache() {
        mMergedCache.clear();
    }

    /**
     * Builds an archived view for each visible group and keeps it only if it is not empty.
     * Invisible groups are skipped before makeFrom is called, and the access filter is passed on
     * to makeFrom.
     */
    public List<PdfGroupArchived> getAllPdfGroupsArchived(Collection<PdfGroup> iAllGroups,
                                                          DocAccessFilter pAccessFilter) {
        List<PdfGroupArchived> result = new ArrayList<>();

        for (PdfGroup group : iAllGroups) {
            if (!isGroupVisible(group)) continue;

            PdfGroupArchived groupArchived = PdfGroupArchived.makeFrom(group, this, pAccessFilter);

            if (!groupArchived.isEmpty()) {
                result.add(groupArchived);
            }
        }

        return result;
    }

    /**
     * Pairs the given document with the stored one of the same id, passing the given one first. A
     * document not in the archive is wrapped alone, and null gives null.
     */
    public synchronized PdfDocumentArchived getArchivedDoc(PdfDocument doc) {
        if (doc == null) return null;

        PdfDocument oldDoc = getDocument(doc.getId());

        if (oldDoc == null) {
            return new PdfDocumentArchived(doc);
        }

        return new PdfDocumentArchived(doc, oldDoc);
    }

    /**
     * Runs the ungrouped getDocumentsMerged with this document as the only update, but only when
     * the archive already holds its id, then picks the merged entry with that id. With no match,
     * the given document is returned unchanged.
     */
    public PdfDocument getArchivedDocument(PdfDocument incompleteDoc, DocAccessFilter pAccessFilter) {
        List<PdfDocument> test = new ArrayList<>();

        if (hasDocument(incompleteDoc)) test.add(incompleteDoc);

        List<PdfDocumentArchived> arc = getDocumentsMerged(test, false,
                pAccessFilter);

        for (PdfDocumentArchived doc : arc) {
            if (((PdfDocumentArchived) doc).getId() == incompleteDoc.getId()) {
                return doc;
            }
        }
        return incompleteDoc;
    }

    /**
     * Returns the stored document with this id, or null. The id set lets an absent id skip the
     * scan.
     */
    public synchronized PdfDocument getDocument(int docId) {
        int ii;
        if (mDocsIdSet.contains(docId)) {
            for (ii = 0; ii < mDocs.size(); ii++) {
                if (mDocs.get(ii).getId() == docId) {
                    return mDocs.get(ii);
                }
            }
        }

        return null;
    }

    public synchronized int getDocumentIdx(PdfDocument doc) {
        return getDocumentIdx(doc.getId());
    }

    /**
     * Hands out the internal vector itself, so changes made through it bypass mDocsIdSet and the
     * merge cache. It is null before loadData.
     */
    public List<PdfDocument> getDocuments() {
        return mDocs;
    }

    /**
     * @param iPDFDocUpdates contains PDFDocUpdates that haven't been merged
     */
    public synchronized List<PdfDocumentArchived> getDocumentsMerged(List<PdfDocument> iPDFDocUpdates,
                                                                     boolean iForceRemake, DocAccessFilter iAccessFilter) {
        // Forcing a rebuild drops the cached ungrouped entry, so the list below is computed again
        // and stored again.
        if (iForceRemake) {
            mMergedCache.remove(ALL_GROUPS_GID);
        } else if (mMergedCache.contains(ALL_GROUPS_GID)) {
            return mMergedCache.get(ALL_GROUPS_GID);
        }

        Vector<PdfDocument> list = new Vector<PdfDocument>();

        // Stored documents and updates go into one vector so mergeDocs can pair a stored document
        // with an update of the same id. Without a filter every entry is kept; this overload never
        // checks visibility.
        if (iAccessFilter == null) {
            list.addAll(mDocs);
            list.addAll(iPDFDocUpdates);
        } else {
            for (PdfDocument doc : mDocs) {
                if (iAccessFilter.hasDocAccess(doc))
                    list.add(doc);
            }

            for (PdfDocument doc : iPDFDocUpdates) {
                if (iAccessFilter.hasDocAccess(doc))
                    list.add(doc);
            }
        }

        List<PdfDocumentArchived> result = mergeDocs(list);

        mMergedCache.put(ALL_GROUPS_GID, result);

        return result;
    }

    /**
     * Works like the grouped getDocumentsMerged but also drops documents in mInvisibleDocIdsSet. A
     * null group takes documents from all groups and neither reads nor writes the cache. The
     * grouped methods share group-id keys, so each one's put replaces the others' entry.
     */
    public synchronized List<PdfDocumentArchived> getDocumentsMergedWithDocVisibility(
            PdfGroup iGroup, List<PdfDocument> iPDFDocUpdates, boolean iForceRemake, DocAccessFilter iAccessFilter) {
        if (iGroup != null) {
            if (iForceRemake) {
                mMergedCache.remove(iGroup.getGroupId());
            } else if (mMergedCache.contains(iGroup.getGroupId())) {
                return mMergedCache.get(iGroup.getGroupId());
            }
        }

        List<PdfDocument> list = new ArrayList<>();

        if (iAccessFilter == null) {
            for (PdfDocument doc : mDocs) {
                if (iGroup != null && doc.getGroupId() != iGroup.getGroupId()) continue;

                if (isDocumentVisible(doc)) list.add(doc);
            }

            for (PdfDocument doc : iPDFDocUpdates) {
                if (iGroup != null && doc.getGroupId() != iGroup.getGroupId()) continue;

                if (isDocumentVisible(doc)) list.add(doc);
            }
        } else {
            for (PdfDocument doc : mDocs) {
                if (iGroup != null && doc.getGroupId() != iGroup.getGroupId()) continue;

                if (isDocumentVisible(doc) && iAccessFilter.hasDocAccess(doc))
                    list.add(doc);
            }

            for (PdfDocument doc : iPDFDocUpdates) {
                if (iGroup != null && doc.getGroupId() != iGroup.getGroupId()) continue;

                if (isDocumentVisible(doc) && iAccessFilter.hasDocAccess(doc))
                    list.add(doc);
            }
        }

        List<PdfDocumentArchived> result = mergeDocs(list);

        if (iGroup != null) {
            mMergedCache.put(iGroup.getGroupId(), result);
        }

        return result;
    }

    /**
     * @param iPDFDocUpdates contains PDFDocUpdates that haven't been merged
     */
    public synchronized List<PdfDocumentArchived> getDocumentsMergedWithDocVisibilityAndJsonOrder(
            PdfGroup iGroup, List<PdfDocument> iPDFDocUpdates, boolean iForceRemake, DocAccessFilter iAccessFilter) {
        List<PdfDocumentArchived> result;
        if (iGroup != null) {
            if (iForceRemake) {
                mMergedCache.remove(iGroup.getGroupId());
            } else if (mMergedCache.contains(iGroup.getGroupId())) {
                return mMergedCache.get(iGroup.getGroupId());
            }
        }

        // Stored documents that pass the filters go into a map by id, while updates keep their
        // list order, and that update order drives the result. A null group turns off both the
        // group filter and the cache.
        SparseArray<PdfDocument> map = new SparseArray<PdfDocument>();
        List<PdfDocument> listUpdates = new ArrayList<PdfDocument>();

        if (iAccessFilter == null) {
            for (PdfDocument doc : mDocs) {
                if (iGroup != null && doc.getGroupId() != iGroup.getGroupId()) continue;

                if (isDocumentVisible(doc)) map.put(doc.getId(), doc);
            }

            for (PdfDocument doc : iPDFDocUpdates) {
                if (iGroup != null && doc.getGroupId() != iGroup.getGroupId()) continue;

                if (isDocumentVisible(doc)) listUpdates.add(doc);
            }
        } else {
            for (PdfDocument doc : mDocs) {
                if (iGroup != null && doc.getGroupId() != iGroup.getGroupId()) continue;

                if (isDocumentVisible(doc) && iAccessFilter.hasDocAccess(doc))
                    map.put(doc.getId(), doc);
            }

            for (PdfDocument doc : iPDFDocUpdates) {
                if (iGroup != null && doc.getGroupId() != iGroup.getGroupId()) continue;

                if (isDocumentVisible(doc) && iAccessFilter.hasDocAccess(doc))
                    listUpdates.add(doc);
            }
        }

        // The updates are passed as the ordered list and the stored documents as the map. Each
        // PdfDocumentArchived therefore gets the update first and the stored copy second, and
        // stored documents that no update matched come last, in id order.
        result = mergeDocs(listUpdates, map);

        if (iGroup != null) {
            mMergedCache.put(iGroup.getGroupId(), result);
        }

        return result;
    }

    public synchronized boolean hasDocument(PdfDocument doc) {
        if (doc == null) return false;
        return mDocsIdSet.contains(doc.getId());
    }

    public synchronized boolean hasDocumentById(int docId) {
        return mDocsIdSet.contains(docId);
    }

    /**
     * Visibility depends only on the hidden-id set, so a document never marked is visible.
     */
    public boolean isDocumentVisible(PdfDocument iDoc) {
        return !mInvisibleDocIdsSet.contains(iDoc.getId());
    }

    @Override
    public boolean isGroupVisible(PdfGroup group) {
        return !mInvisibleGroupIdsSet.contains(group.getGroupId());
    }

    /**
     * A group's subgroup flag lives in the same set under the negated group id. Hiding group 12
     * and hiding its subgroups are the entries 12 and -12; for id 0 both flags share one entry.
     */
    @Override
    public boolean isSubGroupVisible(PdfGroup iGroup) {
        return !mInvisibleGroupIdsSet.contains(-iGroup.getGroupId());
    }

    /**
     * Reads the archive from the base storage and, if that returns false, from the migrated older
     * storage. It needs mDocs to exist already, as loadData arranges. It returns false when
     * neither source loads or when a stored document fails to deserialize; documents read before
     * the failure stay in mDocs.
     */
    @Override
    public synchronized boolean load() {
        boolean result = super.load();

        // fall back to the storage migrated from older versions
        if (!result) result = loadFrom(DataMigration20160914.get().loadOldArchiveModelCryptedStorage());
        if (!result) {
            return false;
        }
        // Loading replaces the current state, so cached merges, the document list and the hidden
        // groups are discarded first.
        destroyAllCache();

        mDocs.clear();
        mInvisibleGroupIdsSet.clear();

        //Visible groups (invisible list)
        try {
            // Blob layout, as save writes it: an int count followed by that many int ids. A
            // missing blob is null, which makes ByteArrayInputStream throw. That and any read
            // error are absorbed, leaving whatever ids were read before it.
            byte[] data = getBin(INVISIBLE_PDFGROUPS_SET_ID);

            DataInputStream src = new DataInputStream(new ByteArrayInputStream(data));

            int size = src.readInt();
            for (int ii = 0; ii < size; ii++) {
                int id = src.readInt();

                mInvisibleGroupIdsSet.add(id);
            }
        } catch (Throwable t) {
        }

        // Visible docs (invisible list)
        try {
            byte[] invisibleDocsBytes = getBin(INVISIBLE_PDFDOCUMENTS_SET_ID);

            DataInputStream src = new DataInputStream(new ByteArrayInputStream(invisibleDocsBytes));

            int size = src.readInt();

            for (int ii = 0; ii < size; ii++) {
                int id = src.readInt();
                mInvisibleDocIdsSet.add(id);
            }
        } catch (Throwable t) {
        }

        //All docs
        byte[] docSetBytes = getBin(DOC_SET_ID);
        // Without a document blob, the archive counts as loaded but empty.
        if (docSetBytes == null) return true;

        DataInputStream src = new DataInputStream(new ByteArrayInputStream(docSetBytes));

        try {
            int size = src.readInt();
            for (int ii = 0; ii < size; ii++) {
                // Each document reads its own fields from the shared stream, so entries must be
                // read in the order save wrote them; mDocs keeps that stored order.
                PdfDocument doc = PdfDocument.deserialize(src);

                mDocs.add(doc);
                mDocsIdSet.add(doc.getId());
            }
        } catch (Throwable t) {
            return false;
        }

        return true;
    }

    /**
     * Creates the vector and loads only on the first call; later calls return at once, so
     * reloading needs a direct call to load.
     */
    public synchronized void loadData() {
        if (mDocs != null) return;

        mDocs = new Vector<PdfDocument>();

        this.load();
    }

    /**
     * Sorts the given list in place with DOCUMENT_ID_COMPARATOR and walks it once. Two adjacent
     * entries with the same id become one PdfDocumentArchived with the earlier entry first, and
     * every other entry is wrapped alone. Collections.sort is stable, so entries ranked equal keep
     * their input order; in the callers here that puts stored documents before updates.
     */
    public List<PdfDocumentArchived> mergeDocs(List<PdfDocument> list) {
        Collections.sort(list, PdfDocument.DOCUMENT_ID_COMPARATOR);

        List<PdfDocumentArchived> result = new Vector<PdfDocumentArchived>();

        Iterator<PdfDocument> iterator = list.iterator();
        if (!iterator.hasNext()) return result;

        PdfDocument pdfDocOlder = iterator.next();

        while (iterator.hasNext()) {
            PdfDocument pdfDocNewer = iterator.next();

            // At most two entries per id are paired: ids [3, 5, 5, 5] give 3 alone, then 5 paired
            // with 5, then the last 5 alone. After a pair, the next element becomes the new older
            // one, or null when none is left, so nothing is added twice.
            if (pdfDocOlder.getId() == pdfDocNewer.getId()) {
                result.add(new PdfDocumentArchived(pdfDocOlder, pdfDocNewer));

                if (iterator.hasNext()) {
                    pdfDocOlder = iterator.next();
                } else {
                    pdfDocOlder = null;
                }
            } else {
                result.add(new PdfDocumentArchived(pdfDocOlder));
                pdfDocOlder = pdfDocNewer;
            }
        }

        if (pdfDocOlder != null) {
            result.add(new PdfDocumentArchived(pdfDocOlder));
        }

        return result;
    }

    /**
     * Removes the document with this id and saves at once, but the save result is not passed back.
     * Returns false when the id is not stored.
     */
    public synchronized boolean removeDocument(PdfDocument doc) {
        if (!hasDocument(doc)) return false;

        destroyAllCache();

        mDocsIdSet.remove(doc.getId());

        for (int ii = 0; ii < mDocs.size(); ii++) {
            if (mDocs.get(ii).getId() == doc.getId()) {
                mDocs.removeElementAt(ii);
                save();
                return true;
            }
        }

        return false;
    }

    /**
     * Removes each listed id from the set and its first match from mDocs, skipping ids that are
     * not stored, then saves once and returns the save result. An empty collection returns false
     * without saving.
     */
    public synchronized boolean removeDocuments(Collection<PdfDocument> iDocsToRemove) {
        if (iDocsToRemove.isEmpty()) return false;

        destroyAllCache();

        for (PdfDocument doc : iDocsToRemove) {
            int id = doc.getId();
            mDocsIdSet.remove(id);

            Iterator<PdfDocument> iterator = mDocs.iterator();
            while (iterator.hasNext()) {
                PdfDocument pDoc = iterator.next();
                if (pDoc.getId() == id) {
                    iterator.remove();
                    break;
                }
            }
        }

        return save();
    }

    /**
     * Writes the hidden-group set, the hidden-document set and the document list as separate
     * blobs, then hands over to the base save and returns its result. Errors while writing the two
     * id sets are absorbed, but an error while writing the documents returns false before the base
     * save runs. Ids come out in HashSet order, which does not matter because load puts them back
     * into sets.
     */
    @Override
    public synchronized boolean save() {
        //remove old set id
        if(isSetBin(DOWNLOAD_REPORTS_SET_ID)){
            unsetBin(DOWNLOAD_REPORTS_SET_ID);
        }

        try {
            ByteArrayOutputStream finalsrc = new ByteArrayOutputStream();

            DataOutputStream dst = new DataOutputStream(finalsrc);

            dst.writeInt(mInvisibleGroupIdsSet.size());
            for (Integer id : mInvisibleGroupIdsSet) {
                dst.writeInt(id);
            }

            setBin(INVISIBLE_PDFGROUPS_SET_ID, finalsrc.toByteArray());
        } catch (Throwable t) {
        }

        try {
            ByteArrayOutputStream finalsrc = new ByteArrayOutputStream();

            DataOutputStream dst = new DataOutputStream(finalsrc);

            dst.writeInt(mInvisibleDocIdsSet.size());
            for (Integer id : mInvisibleDocIdsSet) {
                dst.writeInt(id);
            }

            setBin(INVISIBLE_PDFDOCUMENTS_SET_ID, finalsrc.toByteArray());
        } catch (Throwable t) {
        }


        try {
            ByteArrayOutputStream finalsrc = new ByteArrayOutputStream();

            DataOutputStream dst = new DataOutputStream(finalsrc);
            int size = mDocs.size();

            dst.writeInt(size);
            for (int ii = 0; ii < size; ii++) {
                PdfDocument doc = mDocs.get(ii);

                // Documents are written in mDocs order after their count, matching the read loop
                // in load.
                doc.serialize(dst);
            }

            setBin(DOC_SET_ID, finalsrc.toByteArray());
        } catch (Throwable t) {
            return false;
        }

        return super.save();
    }

    /**
     * Clears every hidden-document flag, and saves only when iSave is set and at least one flag
     * was cleared.
     */
    public void setAllDocsVisible(boolean iSave) {
        boolean hadData = !mInvisibleDocIdsSet.isEmpty();

        mInvisibleDocIdsSet.clear();

        if (hadData && iSave) save();
    }

    /**
     * Clears both group and subgroup flags, since both live in this set, and saves only when iSave
     * is set and something was cleared.
     */
    public void setAllGroupsVisible(boolean iSave) {
        boolean hadData = !mInvisibleGroupIdsSet.isEmpty();

        mInvisibleGroupIdsSet.clear();

        if (hadData && iSave) save();
    }

    /**
     * For the provided document sets current visibility status
     */
    public void setDocVisibility(PdfDocument iDoc, boolean iIsVisible) {
        // Changes only the in-memory set: call save to keep the change. Cached merge lists are not
        // cleared.
        if (iIsVisible) {
            mInvisibleDocIdsSet.remove(iDoc.getId());
        } else {
            mInvisibleDocIdsSet.add(iDoc.getId());
        }
    }

    /**
     * Does what setDocVisibility does for each document in the collection, without saving or
     * clearing the cache.
     */
    public void setDocsVisibility(Collection<PdfDocument> iDocs, boolean iIsVisible) {
        for (PdfDocument doc : iDocs) {
            if (iIsVisible) {
                mInvisibleDocIdsSet.remove(doc.getId());
            } else {
                mInvisibleDocIdsSet.add(doc.getId());
            }
        }
    }

    /**
     * For the provided group sets current visibility status
     */
    public void setGroupVisibility(PdfGroup iGroup, boolean iIsVisible) {
        // In-memory only, as in setDocVisibility. The group's subgroup flag under the negated id
        // is left as it is.
        if (iIsVisible) {
            mInvisibleGroupIdsSet.remove(iGroup.getGroupId());
        } else {
            mInvisibleGroupIdsSet.add(iGroup.getGroupId());
        }
    }

    /**
     * For the provided group sets visible and its subgroups
     */
    public void setGroupVisible(PdfGroup iGroup, boolean activateSubGroups) {
        // Acts only when the group was hidden; its own subgroup flag is then cleared too. With
        // activateSubGroups and a non-null subgroup list, each subgroup's own subgroup flag is
        // also cleared and the result is saved; otherwise the changes stay unsaved.
        if (mInvisibleGroupIdsSet.remove(iGroup.getGroupId())) {
            mInvisibleGroupIdsSet.remove(-iGroup.getGroupId());

            List<PdfGroup> subGroups = iGroup.getSubGroups();

            if (subGroups != null && activateSubGroups) {
                //iterate subgroups and set all visible
                for (PdfGroup subGroup : subGroups) {
                    mInvisibleGroupIdsSet.remove(-subGroup.getGroupId());
                }

                save();
            }
        }
    }

    /**
     * For the provided group sets current visibility status of its subgroups
     */
    public void setSubGroupVisibility(PdfGroup iGroup, boolean iIsVisible) {
        // Stores the flag under the negated group id, the key isSubGroupVisible reads.
        if (iIsVisible) {
            mInvisibleGroupIdsSet.remove(-iGroup.getGroupId());
        } else {
            mInvisibleGroupIdsSet.add(-iGroup.getGroupId());
        }
    }

    /**
     * Returns the position of the id in mDocs, or -1 when the id is not stored.
     */
    public synchronized int getDocumentIdx(int iDocId) {
        int ii;
        if (mDocsIdSet.contains(iDocId)) {
            for (ii = 0; ii < mDocs.size(); ii++) {
                if (mDocs.get(ii).getId() == iDocId) {
                    return ii;
                }
            }
        }

        return -1;
    }

    /**
     * Merges the documents of one group, stored and updated alike, that pass the access filter,
     * ignoring visibility. iGroup must not be null, since its id is read at once, and the result
     * is cached under that id.
     */
    public synchronized List<PdfDocumentArchived> getDocumentsMerged(PdfGroup iGroup,
                                                                     List<PdfDocument> iPDFDocUpdates, boolean iForceRemake, DocAccessFilter iAccessFilter) {
        List<PdfDocumentArchived> result;
        if (iForceRemake) {
            mMergedCache.remove(iGroup.getGroupId());
        } else if (mMergedCache.contains(iGroup.getGroupId())) {
            return mMergedCache.get(iGroup.getGroupId());
        }

        List<PdfDocument> list = new ArrayList<PdfDocument>();

        if (iAccessFilter == null) {
            for (PdfDocument doc : mDocs) {
                if (doc.getGroupId() == iGroup.getGroupId()) list.add(doc);
            }

            for (PdfDocument doc : iPDFDocUpdates) {
                if (doc.getGroupId() == iGroup.getGroupId()) list.add(doc);
            }
        } else {
            for (PdfDocument doc : mDocs) {
                if (doc.getGroupId() == iGroup.getGroupId() && iAccessFilter.hasDocAccess(doc)) {
                    list.add(doc);
                }
            }

            for (PdfDocument doc : iPDFDocUpdates) {
                if (doc.getGroupId() == iGroup.getGroupId() && iAccessFilter.hasDocAccess(doc)) {
                    list.add(doc);
                }
            }
        }

        result = mergeDocs(list);

        mMergedCache.put(iGroup.getGroupId(), result);

        return result;
    }

    /**
     * Keeps the order of the first list and pairs each entry with the map entry of the same id,
     * which is then removed, so this call changes the map. Map entries left unmatched are appended
     * alone, sorted by id. Example: list [9, 4] with map {4, 7} gives 9 alone, 4 paired, then 7
     * alone. A repeated id in the list finds its map entry already gone and is wrapped alone.
     */
    public List<PdfDocumentArchived> mergeDocs(List<PdfDocument> noUpdatesOrdered,
                                               SparseArray<PdfDocument> onlyUpdateswithNoOriginal) {
        List<PdfDocumentArchived> result = new ArrayList(noUpdatesOrdered.size());

        for (int ii = 0; ii < noUpdatesOrdered.size(); ii++) {
            PdfDocument original = noUpdatesOrdered.get(ii);
            PdfDocument update = onlyUpdateswithNoOriginal.get(original.getId());
            PdfDocumentArchived finalDoc;

            if (update == null) {
                finalDoc = new PdfDocumentArchived(original);
            } else {
                finalDoc = new PdfDocumentArchived(original, update);

                // remove the matched entry so that only unmatched ones remain
                onlyUpdateswithNoOriginal.remove(update.getId());
            }

            result.add(finalDoc);
        }

        // add the remaining entries that had no match, sorted by id
        if (onlyUpdateswithNoOriginal.size() > 0) {
            if (onlyUpdateswithNoOriginal.size() > 1) {
                List<PdfDocument> toAdd =
                        new ArrayList(onlyUpdateswithNoOriginal.size());

                for (int ii = 0; ii < onlyUpdateswithNoOriginal.size(); ii++) {
                    toAdd.add(new PdfDocumentArchived(onlyUpdateswithNoOriginal.valueAt(ii)));
                }

                // toAdd is typed as PdfDocument so the comparator applies. Its entries are still
                // PdfDocumentArchived, which the cast below relies on.
                Collections.sort(toAdd, PdfDocument.DOCUMENT_ID_COMPARATOR);

                for (PdfDocument doc : toAdd) {
                    result.add((PdfDocumentArchived) doc);
                }
            } else {
                result.add(new PdfDocumentArchived(onlyUpdateswithNoOriginal.valueAt(0)));
            }
        }

        return result;
    }

    /**
     * Concatenates the per-group results in the order the collection yields its groups; the force
     * flag applies to every group.
     */
    public synchronized List<PdfDocumentArchived> getDocumentsMerged(Collection<PdfGroup> iGroups,
                                                                     List<PdfDocument> iPDFDocUpdates, boolean iForceRemake, DocAccessFilter iAccessFilter) {
        List<PdfDocumentArchived> result = new ArrayList<PdfDocumentArchived>();

        for (PdfGroup group : iGroups) {
            result.addAll(getDocumentsMerged(group, iPDFDocUpdates, iForceRemake, iAccessFilter));
        }

        return result;
    }
}
