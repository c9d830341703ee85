/*
 * Base for fragments that list TMGSItems. It holds a delete-mode flag and a set of items marked
 * for delete. It also has default hooks that create and bind item view holders and pass bookmark
 * and article clicks to the app callback from TMGSManager. Marks are reported only while delete
 * mode is on. After a list is rebuilt, updateMarkedItems carries the marks over to the new item
 * objects by unique id.
 */
package com.obnomex.p4p.tmgs;

import android.view.View;

import com.obnomex.p4p.P4PFragment;

import java.util.HashSet;
import java.util.List;

public abstract class TMGSFragment extends P4PFragment {
    protected boolean mDeleteModeActive = false;
    protected HashSet<TMGSItem> mMarkedForDelete = new HashSet<>();

    public boolean isDeleteModeActive() {
        return mDeleteModeActive;
    }

    /**
     * Marks stay in the set while delete mode is off but are reported as false.
     */
    public boolean itemMarkedForDelete(TMGSItem item) {
        if (mDeleteModeActive) {
            return mMarkedForDelete.contains(item);
        }
        return false;
    }

    public abstract void onLoadMoreTriggered(int position);

    /**
     * Synchronized on the fragment, the same lock as updateMarkedItems, so a mark cannot land in
     * the middle of a remap.
     */
    public synchronized void setItemMarkedForDelete(TMGSItem item, boolean marked) {
        if (marked) {
            mMarkedForDelete.add(item);
        } else {
            mMarkedForDelete.remove(item);
        }
    }

    /**
     * Returns true whenever any marks existed before, even if all of them match again. Marks whose
     * ids are absent from the new list are dropped. For example, marked ids {5, 9} and a new list
     * with ids 5 and 7 leave only the new item 5 marked and return true.
     */
    protected synchronized boolean updateMarkedItems(List<TMGSItem> newlyCreatedList) {
        boolean somethingChanged = false;
        if (mMarkedForDelete != null && mMarkedForDelete.size() > 0) {
            HashSet<TMGSItem> oldMarked = new HashSet<>(mMarkedForDelete);
            mMarkedForDelete.clear();
            for (TMGSItem t : newlyCreatedList) {
                for (TMGSItem t2 : oldMarked) {
                    // Matches by unique id because the rebuilt list holds fresh objects, not the
                    // ones stored in the set.
                    if (t2.getUniqueId() == t.getUniqueId()) {
                        mMarkedForDelete.add(t);
                        break;
                    }
                }
            }
            somethingChanged = true;
        }

        return somethingChanged;
    }

    /**
     * Default holder; subclasses may override to use their own holder type.
     */
    public TMGSItemViewHolder createItemViewHolder(TMGSAdapter adapter, View v, int viewType) {
        return new TMGSItemViewHolder(adapter, v, viewType);
    }

    public void onBindItemViewHolder(TMGSItemViewHolder holder, TMGSItem item) {
        if (holder != null) {
            holder.setup(item);
        }
    }

    public void onBookmarkClicked(TMGSBookmark bookmark) {
        TMGSManager.get().getAppCallback().onBookmarkClicked(this, bookmark);
    }

    public void onArticleClicked(TMGSArticle article) {
        TMGSManager.get().getAppCallback().articleClicked(this, article);
    }
}
