/*
 * Supplies this app's hooks for the cloud-connected TMGS search and bookmarks: which PDF groups
 * are searchable, which issues the user may read or has downloaded, the newest searchable date,
 * and what an article click does. Group lists come from the region model in BaseApp, with the
 * beilage and prospekte groups added when organizing bookmarks. Access checks all go through
 * isIssueAccessible, which genAccessibleDocuments reuses. The max search date and the fragment
 * factory are kept in fields, so later calls reuse them.
 */
package com.obnomex.epaper;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.model.ArchiveModel;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfDocumentArchived;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.tmgs.BaseCloudConnectedAppCallback;
import com.obnomex.p4p.tmgs.TMGSArticle;
import com.obnomex.p4p.tmgs.TMGSBookmarksFragment;
import com.obnomex.p4p.tmgs.TMGSFilter;
import com.obnomex.p4p.tmgs.TMGSFragmentFactory;
import com.obnomex.p4p.tmgs.TMGSQuery;
import com.obnomex.p4p.tmgs.TMGSSearchFragment;
import com.obnomex.util.DateUtils;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.download.zip.ZipDir;
import com.obnomex.util.download.zip.ZipDlManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseTMGSAppCallback extends BaseCloudConnectedAppCallback {

    /**
     * Builds one JSON object per searchable group, each mapping the group id as a string to the
     * same range; for example groups 12 and 15 with GSSearchRange "30" give [{"12":30},{"15":30}].
     */
    @Override
    protected JSONArray genPdfPlaceRanges(TMGSQuery.TYPE pType) {

        final List<PdfGroup> groups = getSearchablePdfGroups(pType);

        final String sGSearchRange = App.get().getState().getMainJSON().getParameter("GSSearchRange");
        // Stays 0 when the parameter is missing or not an integer, because the parse failure is
        // swallowed.
        int nRange = 0;
        try {
            nRange = Integer.parseInt(sGSearchRange);
        } catch (Throwable ex) {
        }

        final JSONArray arr = new JSONArray();
        for (int i = 0; i < groups.size(); i++) {
            // A failure on one group drops only that group's entry; the rest of the array is still
            // built.
            try {
                final JSONObject obj = new JSONObject();
                obj.put(Integer.toString(groups.get(i).getGroupId()), nRange);
                arr.put(obj);
            } catch (Throwable ex) {
            }
        }

        return arr;
    }

    /**
     * Returns the day start of the newest release date over all documents in the PDF places,
     * computed once and then served from mCurrMaxSearchDateCache; only a non-null cached value
     * short-circuits.
     */
    @Override
    public Date genMaxSearchDate() {
        Date dc = mCurrMaxSearchDateCache;
        if (dc != null) {
            return dc;
        }
        final List<PdfDocument> docs = App.get().getState().getPdfPlaces().getAllDocs();
        for (PdfDocument doc : docs) {
            // Keeps the later date; releases at 09:00 on one day and 14:30 the next leave the
            // second, which is then cut to the start of that day.
            if (dc == null || doc.getReleaseDateFull().after(dc)) {
                dc = doc.getReleaseDateFull();
            }
        }
        mCurrMaxSearchDateCache = DateUtils.normalizeToDayStart(dc);
        return mCurrMaxSearchDateCache;
    }

    /**
     * Collects readable issues in two passes: merged archive documents of each group from
     * getSearchablePdfGroups(null), then the region model's beilage and prospekte documents. Only
     * the second pass skips documents already in the list, using contains.
     */
    @Override
    protected List<PdfDocument> genAccessibleDocuments() {

        final List<PdfDocument> allAccessible = new ArrayList<>();

        final ArchiveModel archive = App.get().archive();

        final List<PdfGroup> allGroups = getSearchablePdfGroups(null);
        for (int i = 0; i < allGroups.size(); i++) {

            // A null merge result just skips that group.
            final List<PdfDocumentArchived> archivedDocs = archive.getDocumentsMerged(allGroups.get(i), allGroups.get(i).getDocuments(), true, null);

            if (archivedDocs != null) {
                for (int j = 0; j < archivedDocs.size(); j++) {
                    final PdfDocument doc = archivedDocs.get(j);
                    if (isIssueAccessible(doc)) {
                        allAccessible.add(doc);
                    }
                }
            }
        }

        // Without a region model only the group-based pass runs.
        if (BaseApp.get().regionModel() != null) {
            final PdfGroup beilagen = BaseApp.get().regionModel().getBeilageGroup();
            if (beilagen != null) {

                final List<PdfDocument> docs = beilagen.getDocuments();
                if (docs != null) {

                    for (int i = 0; i < docs.size(); i++) {
                        final PdfDocument doc = docs.get(i);
                        if (isIssueAccessible(doc)) {
                            if (!allAccessible.contains(doc)) {
                                allAccessible.add(doc);
                            }
                        }
                    }
                }
            }
            final PdfGroup prospekte = BaseApp.get().regionModel().getProspekteGroup();
            if (prospekte != null) {

                final List<PdfDocument> docs = prospekte.getDocuments();
                if (docs != null) {

                    for (int i = 0; i < docs.size(); i++) {
                        final PdfDocument doc = docs.get(i);
                        if (isIssueAccessible(doc)) {
                            if (!allAccessible.contains(doc)) {
                                allAccessible.add(doc);
                            }
                        }
                    }
                }
            }
        }
        return allAccessible;
    }

    /**
     * Maps each ready zip directory to its document, looking first in the current PDF places and
     * then in the archive; directories matching neither are left out. Any exception ends the scan
     * and returns the documents found so far.
     */
    @Override
    protected List<PdfDocument> genDownloadedIssues() {

        final List<PdfDocument> res = new ArrayList<>();

        final ArchiveModel archive = App.get().archive();

        try {

            final PdfPlaces places = App.get().getState().getPdfPlaces();
            final List<ZipDir> all = ZipDlManager.get().getAllZipDirs();
            for (ZipDir dir : all) {
                // only zip dirs in status 3 count as downloaded issues
                if (dir.getStatus() == ZipDir.READY) {
                    final PdfDocument doc = places.findDocumentById(dir.getPdfId());
                    if (doc != null) {
                        res.add(doc);
                    } else {
                        final PdfDocument archiveDoc = archive.getDocument(dir.getPdfId());
                        if (archiveDoc != null) {
                            res.add(archiveDoc);
                        }
                    }
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        return res;
    }

    /**
     * For bookmark organizing, returns a fresh copy of the region groups with the beilage and
     * prospekte groups appended when present, so the region model's own list is not extended;
     * every other type, null included, goes to the superclass.
     */
    @Override
    public List<PdfGroup> getSearchablePdfGroups(@Nullable TMGSQuery.TYPE pType) {
        if (pType == TMGSQuery.TYPE.BOOKMARKS_ORGANIZE) {
            final List<PdfGroup> bmSearchGroups = new ArrayList<>(BaseApp.get().regionModel().getRegionGroups());
            final PdfGroup beilagen = BaseApp.get().regionModel().getBeilageGroup();
            if (beilagen != null) {
                bmSearchGroups.add(beilagen);
            }
            final PdfGroup prospekte = BaseApp.get().regionModel().getProspekteGroup();
            if (prospekte != null) {
                bmSearchGroups.add(prospekte);
            }
            return bmSearchGroups;
        }
        return super.getSearchablePdfGroups(pType);
    }

    /**
     * Returns a copy, so callers can change the list without touching the region model.
     */
    @Override
    protected List<PdfGroup> genSearchablePdfGroups() {
        return new ArrayList<>(BaseApp.get().regionModel().getRegionGroups());
    }

    /**
     * Creates the factory on the first call and returns that same instance afterwards; it builds
     * this app's SearchFragment and BookmarksFragment.
     */
    @Override
    public TMGSFragmentFactory getFragmentFactory() {

        if (mFragmentFactory == null) {
            mFragmentFactory = new TMGSFragmentFactory() {
                @Override
                public TMGSSearchFragment createSearchFragment() {
                    return new SearchFragment();
                }

                @Override
                public TMGSBookmarksFragment createBookmarksFragment() {
                    return new BookmarksFragment();
                }
            };
        }
        return mFragmentFactory;
    }

    /**
     * Builds a new filter on each call, spanning the same groups that bookmark organizing
     * searches.
     */
    @Override
    public TMGSFilter getDefaultBookmarksFilter() {
        return new TMGSFilter.Builder()
                .setAllPdfGroups(getSearchablePdfGroups(TMGSQuery.TYPE.BOOKMARKS_ORGANIZE))
                .build();
    }

    /**
     * Returns true when the action must not run because no network is active, after trying to
     * toast a no-connection message.
     */
    @Override
    public boolean noNetworkForTMGSAction() {
        if (NetworkMonitor.get().isNetworkActive()) {
            return false;
        }
        // A toast failure, such as no current activity, is swallowed so the caller still gets
        // true.
        try {
            App.get().getCurrActivity().toastShort(App.get().getString(R.string.no_internet_connection));
        } catch (Throwable ex) {

        }
        return true;
    }

    /**
     * Matches by group id against the selected region group; with no region model or no selection
     * the superclass decides.
     */
    @Override
    public boolean isUserSelectedGroup(PdfGroup group) {
        if (BaseApp.get().regionModel() != null && BaseApp.get().regionModel().getSelectedRegionPdfGroup() != null) {
            return BaseApp.get().regionModel().getSelectedRegionPdfGroup().getGroupId() == group.getGroupId();
        }
        return super.isUserSelectedGroup(group);
    }

    /**
     * An issue with a free issue product counts as accessible even without subscription access.
     */
    @Override
    public boolean isIssueAccessible(PdfDocument doc) {
        return App.get().abo().hasDocAccess(doc) || doc.hasFreeIssueProduct();
    }

    /**
     * Does nothing unless the current activity is a MainActivity.
     */
    @Override
    public void showSearchFragmentToAddTopic(String sTopic) {
        final P4PActivity act = App.get().getCurrActivity();
        if (act instanceof MainActivity) {
            ((MainActivity) act).gotoSearchFragment(sTopic, true, true);
        }
    }

    @Override
    public void onSearchFragmentBackPressed(TMGSSearchFragment pSearchFragment, P4PActivity pActivity) {
        if (pActivity instanceof MainActivity) {
            ((MainActivity) pActivity).hideSearchFragment(true);
        } else {
            super.onSearchFragmentBackPressed(pSearchFragment, pActivity);
        }
    }

    /**
     * Returns true only when the click was handled: a free issue purchase started, a buy dialog
     * shown, or the article opened by MainActivity. A null article, a missing issue or a
     * non-MainActivity host gives false.
     */
    @Override
    public boolean articleClicked(P4PFragment pFragment, TMGSArticle article) {
        if (article == null) {
            return false;
        }
        final PdfDocument doc = article.getIssue();
        if (doc == null) {
            return false;
        }
        final P4PActivity act = BaseApp.get().getCurrActivity();

        if (!App.get().abo().hasDocAccess(doc)) {
            // show buy-fragment
            if (doc.hasFreeIssueProduct()) {
                App.get().purchaseFreeIssue(doc, null, true, null);
                return true;
            }

            final Bundle args = new Bundle();
            args.putInt("issueId", doc.getId());
            final BuyDialogFragment frag = new BuyDialogFragment();
            frag.setArguments(args);
            if (act instanceof MainActivity) {
                ((MainActivity) act).showModalFragment(frag);
                return true;
            }
            return false;
        }
        if (act instanceof MainActivity) {
            return ((MainActivity) act).openArticle(article, pFragment);
        }
        return false;
    }
}
