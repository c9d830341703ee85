/*
 * Builds an archived view of a PdfGroup from an ArchiveModel: the group's documents merged with
 * visibility and a DocAccessFilter applied, sorted with PdfDocument.RELEASE_DATE_COMPARATOR, plus
 * its visible sub-groups that still hold documents. The top-level makeFrom builds sub-groups with
 * the second overload, which fills only the document list. Nesting therefore stops one level down,
 * and those sub-groups keep a null sub-group list.
 */
package com.obnomex.p4p.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PdfGroupArchived extends PdfGroup {

    //We wrap the container as "archived pdf-docs" in order to get a "is a new/updated pdf-document" flag here.
    private List<PdfDocumentArchived> mDocsArchived;

    public List<PdfDocumentArchived> getDocumentsArchived(){
        return mDocsArchived;
    }

    /**
     * Requires an instance built by makeFrom, since mDocsArchived is only set there. Returns the
     * first entry of the sorted list, or null when it is empty.
     */
    public PdfDocumentArchived getLatestDocumentArchived(){
        if (mDocsArchived.isEmpty()) return null;
        return mDocsArchived.get(0);
    }

    private List<PdfGroupArchived> mSubGroupsArchived;

    public List<PdfGroupArchived> getSubGroupsArchived(){
        return mSubGroupsArchived;
    }

    public boolean hasNonEmptySubGroupsArchived(){
        if (mSubGroupsArchived == null || mSubGroupsArchived.isEmpty()) return false;
        for (PdfGroupArchived subGroup:mSubGroupsArchived)
            if (subGroup.mDocsArchived !=null && !subGroup.mDocsArchived.isEmpty()) return true;
        return false;
    }

    /**
     * Also needs mDocsArchived set by makeFrom. A null sub-group list counts as having no content.
     */
    public boolean isEmpty(){
        if (!mDocsArchived.isEmpty()) return false;
        if (mSubGroupsArchived==null) return true;
        for (PdfGroupArchived subGroup:mSubGroupsArchived){
            if (!subGroup.isEmpty()) return false;
        }
        return true;
    }

    public static PdfGroupArchived makeFrom(PdfGroup group, ArchiveModel mergeWithOne, DocAccessFilter docFilter){
        PdfGroupArchived o = new PdfGroupArchived(); o.copy(group);
        //This is the container for all pdf-docs of this group, sorted by release date.
        o.mDocsArchived = new ArrayList<PdfDocumentArchived>(mergeWithOne.getDocumentsMergedWithDocVisibility(group, group.getDocuments(), true, docFilter));
        Collections.sort(o.mDocsArchived, PdfDocument.RELEASE_DATE_COMPARATOR);
        //Add all visible, non-empty subgroups
        List<PdfGroup> groups = group.getSubGroups();
        if(groups != null){
            o.mSubGroupsArchived = new ArrayList<PdfGroupArchived>();
            for (PdfGroup sub: groups) {
                if(mergeWithOne.isSubGroupVisible(sub)){
                    PdfGroupArchived subGroup = PdfGroupArchived.makeFrom(sub, o, mergeWithOne, docFilter);
                    // Sub-groups with no merged documents are dropped, so the stored sub-group
                    // list only holds groups that have documents.
                    if(!subGroup.isEmpty()){
                        o.mSubGroupsArchived.add(subGroup);
                    }
                }
            }
        }
        return o;
    }

    public static PdfGroupArchived makeFrom(PdfGroup group, PdfGroupArchived mergeWithOne, ArchiveModel am, DocAccessFilter docFilter){
        PdfGroupArchived o = new PdfGroupArchived(); o.copy(group);
        //This is the container for all pdf-docs of this group, sorted by release date.
        o.mDocsArchived = new ArrayList<PdfDocumentArchived>(am.getDocumentsMergedWithDocVisibility(group, group.getDocuments(), true, docFilter));
        Collections.sort(o.mDocsArchived, PdfDocument.RELEASE_DATE_COMPARATOR);
        return o;
    }
}
