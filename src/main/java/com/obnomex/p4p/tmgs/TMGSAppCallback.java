/*
 * Abstract hook class that a host app subclasses to supply settings, content data and navigation
 * for search, bookmarks and the topic monitor. Subclasses provide the abstract gen* methods, and
 * the final getters store each result in a protected cache field until destroyCache clears them
 * all. Accessible documents come from the searchable groups, filtered by
 * isIssueAccessible(PdfDocument) and then indexed by id. The min and max search dates scan both
 * the downloaded issues and the searchable groups. The show* methods find fragments by tag or
 * create them through a lazily built factory, and replace a container only when it does not
 * already hold that fragment type.
 */
package com.obnomex.p4p.tmgs;

import android.app.Activity;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.GlobalAppMonitor;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.P4PFragment;
import com.obnomex.p4p.compat.P4PFragmentBase;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PdfGroup;
import com.obnomex.p4plib.R;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public abstract class TMGSAppCallback {

    /**
     * Created on first use by getFragmentFactory and reused afterwards; destroyCache does not
     * reset it.
     */
    protected TMGSFragmentFactory mFragmentFactory;

    protected int getLayoutFullscreenContainer()    { return R.id.main_full_screen_container; } //used to show the search fragment
    protected int getLayoutMainContainer()          { return R.id.main_container; }  //used to show the topic monitor fragment


    /**
     * Set by appSessionStarted and cleared by appSessionEnded.
     */
    private boolean mAppSessionStarted = false;
    public void appSessionEnded(){ mAppSessionStarted = false; }
    public void appSessionStarted(){
        // The topic monitor is loaded only when the App state exists, but the session flag is set
        // either way.
        if(App.get().getState()!=null) TMGSManager.get().loadTopicMonitorOnStart(false);
        mAppSessionStarted = true;
    }
    /**
     * Also returns true while GlobalAppMonitor reports the app active, so it can still read true
     * after appSessionEnded.
     */
    public boolean isAppSessionStarted() { return mAppSessionStarted || GlobalAppMonitor.isAppActive(); }

    public abstract boolean articleClicked(P4PFragment frag, TMGSArticle art);

    /** load an image in a fragment
     * @param f fragment that wishes to show a TMGS image
     * @param resource the image resource
     * @param ver the version of the image
     * @param target target imageview*/
    public abstract void loadImage(Fragment f,String resource, String ver, ImageView target);

    /** load an image without Fragment
     * @param a activity that wishes to show a TMGS image
     * @param resource the image resource
     * @param ver the version of the image
     * @param target target imageview*/
    public abstract void loadImage(Activity a,String resource, String ver, ImageView target);

    public abstract String getAppId();
    public abstract String getSsoid();

    public abstract String tmgsGetAPIBaseUrl();
    /**
     * TMGSArticle copies a JSON field into its content only when its name matches one of these
     * keys, ignoring case; null keeps none.
     */
    public String[] getValidKeysForTMGSContent(){ return null; }

    public abstract boolean isIssueAccessible(PdfDocument issue);

    /** checks whether the issue with the given id is among the accessible documents*/
    public boolean isIssueAccessible(int issueId) {
        // Looks the id up in the cached id index, so issueId 42 is true only if an accessible
        // document has getId() 42.
        SparseArray<PdfDocument> byId = getAccessibleDocumentsById();
        if(byId==null) return false;
        return byId.get(issueId)!=null;
    }

    public String getFilterDateSetParam(){ return "0,0d,1d,2d,1w,2w,4w"; }     //used for controlling what shortcut dates can be chosen
    public int getMinSearchPhraseLength(){ return App.get().getResources().getInteger(R.integer.p4p_tmgs_min_search_phrase_length); }
    public int getMaxSearchPhraseLength(){ return App.get().getResources().getInteger(R.integer.p4p_tmgs_max_search_phrase_length); }

    public String getSelectableDateRangeLimitParam(){ return null; }
    /**the earliest date a user can search for*/
    public Date getMinSelectableDate(){ return null; }

    public int getMaxTopicDisplayedCharCount(){ return 22; }

    /**
     * Page size for search results, 20 items per page.
     */
    public int getResultsPagingItemsCount(){ return 20; }
    public boolean showExtendedGroupName(){
        try{
            // True only when parameter GSHideGrNaBIsNa equals "0". A missing key gives false, and
            // a missing state or JSON throws, is caught, and also gives false.
            return "0".equalsIgnoreCase(App.get().getState().getMainJSON().getParameters().get("GSHideGrNaBIsNa"));
        }catch (Throwable ignore){ }
        return false;
    }

    public boolean isUserSelectedGroup(PdfGroup gr) { return false; }
    /**
     * Ignores the content type by default. The accessible-document and search-date code calls this
     * with null, so an override changes those results too.
     */
    public List<PdfGroup> getSearchablePdfGroups(@Nullable TMGSQuery.TYPE contentType) { return getSearchablePdfGroups(); }

    public boolean contentTypeFilterEnabled(){ return false; }
    public boolean isSmartphone(){ return App.get().getResources().getBoolean(R.bool.tmgs_smartphone_layout); }

    public abstract boolean noNetworkForTMGSAction();

    public abstract boolean onBookmarkClicked(P4PFragment frag, TMGSBookmark b);


    public boolean disableIssuesFilter(Fragment f, TMGSFilterController.FILTER_POPUP type){ return false; }

    public TMGSBookmarksIO getBookmarksIO()  { return mBookmarksIO; }
    public TMGSFragmentFactory getFragmentFactory(){
        if(mFragmentFactory==null) mFragmentFactory = createFragmentFactory();
        return mFragmentFactory;
    }

    public boolean isThemenMonitorActive(){ return true; }

    public TMGSFilter getDefaultBookmarksFilter() { return new TMGSFilter.Builder().build(); }

    public TMGSFragmentFactory createFragmentFactory() { return new TMGSFragmentFactory(); }

    protected abstract JSONArray genPdfPlaceRanges(TMGSQuery.TYPE contentType);
    protected abstract List<PdfGroup> genSearchablePdfGroups();
    protected abstract List<PdfDocument> genDownloadedIssues();

    public TMGSSearchFragment getSearchFragment(P4PActivity a)       {
        // Reuses a fragment already added under this tag, otherwise creates a new one; the tag
        // must match the one used in the show* methods, or the cast fails.
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("TMGSSearchFragment");
        if(f==null) f = getFragmentFactory().createSearchFragment();
        return (TMGSSearchFragment) f;
    }
    public TMGSBookmarksFragment getBookmarksFragment(P4PActivity a)   {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("TMGSBookmarksFragment");
        if(f==null) f = getFragmentFactory().createBookmarksFragment();
        return (TMGSBookmarksFragment) f;
    }
    public TMGSTopicMonitorFragment getTopicMonitorFragment(P4PActivity a) {
        Fragment f = a.getSupportFragmentManager().findFragmentByTag("TMGSTopicMonitorFragment");
        if(f==null) f = getFragmentFactory().createTopicMonitorFragment();
        return (TMGSTopicMonitorFragment) f;
    }


    public void onSearchFragmentBackPressed(TMGSSearchFragment f, P4PActivity a) {
        // commitAllowingStateLoss lets the removal go through even after the activity saved its
        // state.
        a.getSupportFragmentManager().beginTransaction().remove(f).commitAllowingStateLoss();
    }

    /**
     * Nulls every data cache so the next getter regenerates it; the fragment factory and bookmarks
     * IO are kept.
     */
    public void destroyCache()
    {
        mPdfGroupRangesCache = null;
        mSearchablePdfGroupsCache = null;

        mAccessibleIssuesCache = null;
        mAccessibleIssuesByIdCache = null;

        mDownloadedIssuesCache = null;
        mCurrMaxSearchDateCache = null;
        mCurrMinSearchDateCache = null;
    }

    public final JSONArray getPdfPlaceRanges(TMGSQuery.TYPE contentType){
        // One entry per content type, keyed by ordinal, so contentType must not be null. A null
        // result from genPdfPlaceRanges is not kept, so it is regenerated on every call.
        if(mPdfGroupRangesCache==null) mPdfGroupRangesCache = new SparseArray<JSONArray>();
        if(mPdfGroupRangesCache.get(contentType.ordinal())==null) {
            mPdfGroupRangesCache.put(contentType.ordinal(), genPdfPlaceRanges(contentType));
        }
        return mPdfGroupRangesCache.get(contentType.ordinal());
    }

    /**
     * A null cache field means not computed yet.
     */
    protected List<PdfDocument> mAccessibleIssuesCache;
    protected SparseArray<PdfDocument> mAccessibleIssuesByIdCache;
    protected List<PdfGroup> mSearchablePdfGroupsCache;
    protected SparseArray<JSONArray> mPdfGroupRangesCache;
    protected List<PdfDocument> mDownloadedIssuesCache;

    protected Date mCurrMaxSearchDateCache;
    protected Date mCurrMinSearchDateCache;

    /**
     * Walks the groups in order, skips groups whose document list is null, and keeps each document
     * for which isIssueAccessible(PdfDocument) is true.
     */
    protected List<PdfDocument> genAccessibleDocuments() {
        ArrayList<PdfDocument> res = new ArrayList<>();
        List<PdfGroup> grps = getSearchablePdfGroups(null);
        for (int i = 0; i < grps.size(); i++) {
            List pds = grps.get(i).getDocuments();
            if(pds==null) continue;
            for (int j = 0; j < pds.size(); j++) {
                PdfDocument pd = (PdfDocument) pds.get(j);
                if(isIssueAccessible(pd)) res.add(pd);
            }
        }
        return res;
    }

    public final List<PdfDocument> getAccessibleDocuments() {
        // Returns the same cached list instance each time, so changes a caller makes to it change
        // the cache.
        if(mAccessibleIssuesCache==null) mAccessibleIssuesCache = genAccessibleDocuments();
        return mAccessibleIssuesCache;
    }

    public final SparseArray<PdfDocument> getAccessibleDocumentsById() {
        if(mAccessibleIssuesByIdCache==null) {
            SparseArray<PdfDocument> byId = new SparseArray<>();
            // If two documents share an id, the later one in the list replaces the earlier one.
            for (PdfDocument pd : getAccessibleDocuments()) byId.put(pd.getId(), pd);
            mAccessibleIssuesByIdCache = byId;
        }
        return mAccessibleIssuesByIdCache;
    }

    public final List<PdfDocument> getDownloadedIssues() {
        if(mDownloadedIssuesCache==null) mDownloadedIssuesCache = genDownloadedIssues();
        return mDownloadedIssuesCache;
    }

    public final Date getMaxSearchDate() {
        if(null==mCurrMaxSearchDateCache)   {
            try{
                // If generation throws, for example on a document with a null release date, the
                // current app time is returned without being cached, so the next call tries again.
                mCurrMaxSearchDateCache = genMaxSearchDate();
            }catch (Throwable t)   { return App.get().getTime(); }
        }
        return mCurrMaxSearchDateCache;
    }
    public final Date getMinSearchDate() {
        if(null==mCurrMinSearchDateCache)   {
            try{
                mCurrMinSearchDateCache = genMinSearchDate();
            }catch (Throwable t)   { return App.get().getTime(); }
        }
        return mCurrMinSearchDateCache;
    }

    public Date genMaxSearchDate()  {
        // Takes the latest release date over the downloaded issues and every document in the
        // searchable groups, then passes it through DateUtils.normalizeToDayStart and caches it.
        // With no documents at all, d stays null when passed.
        if(mCurrMaxSearchDateCache!=null) return mCurrMaxSearchDateCache;
        Date d = null;
        for (PdfDocument pd: getDownloadedIssues())   {
            if(d==null||pd.getReleaseDateFull().after(d)) d = pd.getReleaseDateFull();
        }

        for (PdfGroup grp:getSearchablePdfGroups(null))   {
            List<PdfDocument> pds = grp.getDocuments();
            if(pds==null) continue;
            for (PdfDocument pd : pds)  {
                if(d==null||pd.getReleaseDateFull().after(d)) d = pd.getReleaseDateFull();
            }
        }

        mCurrMaxSearchDateCache = DateUtils.normalizeToDayStart(d);
        return mCurrMaxSearchDateCache;
    }
    public Date genMinSearchDate()  {
        // Mirror of genMaxSearchDate using before(), so it keeps the earliest release date.
        if(mCurrMinSearchDateCache!=null) return mCurrMinSearchDateCache;
        Date d = null;
        for (PdfDocument pd: getDownloadedIssues())   {
            if(d==null||pd.getReleaseDateFull().before(d)) d = pd.getReleaseDateFull();
        }

        for (PdfGroup grp:getSearchablePdfGroups(null))   {
            List<PdfDocument> pds = grp.getDocuments();
            if(pds==null) continue;
            for (PdfDocument pd : pds)  {
                if(d==null||pd.getReleaseDateFull().before(d)) d = pd.getReleaseDateFull();
            }
        }

        mCurrMinSearchDateCache = DateUtils.normalizeToDayStart(d);
        return mCurrMinSearchDateCache;
    }

    public final List<PdfGroup> getSearchablePdfGroups() {
        if(mSearchablePdfGroupsCache==null) mSearchablePdfGroupsCache = genSearchablePdfGroups();
        return mSearchablePdfGroupsCache;
    }

    public void showSearchFragmentToAddTopic(String phraseToFillIn)  {
        // The last query is cleared first so the search opened to add a topic does not show the
        // previous search.
        TMGSManager.get().resetLastSearchQuery();
        showSearchFragment(App.get().getCurrActivity(),getLayoutFullscreenContainer(),true, phraseToFillIn);
    }
    public void showSearchFragment() { showSearchFragment(App.get().getCurrActivity(),getLayoutFullscreenContainer(),false,null); }

    public void showBookmarksFragment(P4PActivity cntx, P4PFragmentBase f, int fragmentReplaceId) {
        // Works in the given fragment's child manager, while getBookmarksFragment looks for an
        // existing instance in the activity's manager. A null fragment does nothing.
        if(f==null) return;
        final FragmentManager fm = f.getChildFragmentManager();
        Fragment currentF = fm.findFragmentById(fragmentReplaceId);
        if(!(currentF instanceof TMGSBookmarksFragment)) {
            fm.beginTransaction().replace(fragmentReplaceId,getBookmarksFragment(cntx), "TMGSBookmarksFragment").commit();
        }
    }

    public void showBookmarksFragment(P4PActivity cntx, int fragmentReplaceId) {
        if(cntx==null) return;
        Fragment currentF = cntx.getSupportFragmentManager().findFragmentById(fragmentReplaceId);
        if(!(currentF instanceof TMGSBookmarksFragment)) {
            cntx.getSupportFragmentManager().beginTransaction().replace(fragmentReplaceId,getBookmarksFragment(cntx), "TMGSBookmarksFragment").commit();
        }
    }
    public void showTopicMonitorFragment()   { showTopicMonitorFragment(App.get().getCurrActivity(), getLayoutMainContainer()); }
    public void showTopicMonitorFragment(P4PActivity cntx, int fragmentReplaceId) { showTopicMonitorFragment(cntx, fragmentReplaceId, false); }

    public void showTopicMonitorFragment(P4PActivity cntx, int fragmentReplaceId, boolean dialog)  {
        if(cntx==null) return;
        Fragment currentF = cntx.getSupportFragmentManager().findFragmentById(fragmentReplaceId);
        if(!(currentF instanceof TMGSTopicMonitorFragment)) {
            // With dialog true the replacement goes on the back stack, so Back restores the
            // previous content.
            if(dialog)
                cntx.getSupportFragmentManager().beginTransaction().replace(fragmentReplaceId,getTopicMonitorFragment(cntx), "TMGSTopicMonitorFragment").addToBackStack("TMGSTopicMonitorFragment").commit();
            else
                cntx.getSupportFragmentManager().beginTransaction().replace(fragmentReplaceId,getTopicMonitorFragment(cntx), "TMGSTopicMonitorFragment").commit();
        }
    }

    public void showSearchFragment(P4PActivity cntx, int fragmentReplaceId, boolean calledToAddTopic,String phraseToFillIn) {
        if(cntx==null) return;
        Fragment currentF = cntx.getSupportFragmentManager().findFragmentById(fragmentReplaceId);
        if(!(currentF instanceof TMGSSearchFragment)) {
            // The fragment gets a new argument bundle; PHRASE_TO_FILL_IN is added only when a
            // phrase is given.
            Fragment sf = getSearchFragment(cntx);
            Bundle b = new Bundle();
            b.putBoolean("CALLED_TO_ADD_TOPIC",calledToAddTopic);
            if(phraseToFillIn!=null) b.putString("PHRASE_TO_FILL_IN",phraseToFillIn);
            sf.setArguments(b);
            cntx.getSupportFragmentManager().beginTransaction().replace(fragmentReplaceId,sf, "TMGSSearchFragment").commit();
        }else{
            // When the search fragment is already shown, only the add-topic flag on its existing
            // arguments is updated; the phrase is left unchanged.
            currentF.getArguments().putBoolean("CALLED_TO_ADD_TOPIC",calledToAddTopic);
        }
    }
    
    

    /**
     * Returned by getBookmarksIO. This class never assigns it, so it stays null unless a subclass
     * sets it.
     */
    protected TMGSBookmarksIO mBookmarksIO;
}
