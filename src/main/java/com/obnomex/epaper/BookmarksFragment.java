/*
 * Bookmark list that posts a bookmarks-updated event on each resume and on leaving delete mode,
 * and can restore a saved filter once, on the next resume.
 */
package com.obnomex.epaper;

import com.obnomex.events.EV;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.tmgs.TMGSBookmarksFragment;
import com.obnomex.p4p.tmgs.TMGSFilter;

public class BookmarksFragment extends TMGSBookmarksFragment {

    // filter to apply on the next resume
    private TMGSFilter filterAfterResume = null;

    private void triggerBookmarksReload() {
        EV.post("evBookmarksUpdated", CloudBookmarksManager.get());
    }

    @Override
    protected synchronized void deactivateDeleteMode() {
        super.deactivateDeleteMode();
        triggerBookmarksReload();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The saved filter is applied only when it differs from the persisted running filter, and
        // it is cleared either way so it is used once.
        if (filterAfterResume != null && !filterAfterResume.equals(mRunPersistedFilter)) {
            mFilterController.setFilter(filterAfterResume, true);
        }
        filterAfterResume = null;
        triggerBookmarksReload();
    }

    public void resetFilters(TMGSFilter filterBeforeArticleOpen) {
        filterAfterResume = filterBeforeArticleOpen;
    }

}
