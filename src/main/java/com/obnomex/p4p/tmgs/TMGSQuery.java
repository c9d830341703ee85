/*
 * Builds, sends and pages through HTTP POST queries for search, topic-monitor and bookmark
 * requests, and parses the streamed JSON replies into Response objects. The nested Builder fills
 * the fields of one TMGSQuery and snapshots them into mReqPostParams; execute, loadNextSubset and
 * the data-source loaders then run on the manager's executor and stamp the current page index into
 * those params before each request. Each reply is parsed by a Response subclass picked from the
 * query type, and successive pages are merged so earlier items stay in front. A static per-type
 * registry lets only the newest query of each type actually send, and each completion is broadcast
 * as EV_QUERY_RESULT_SET_UPDATED.
 */
package com.obnomex.p4p.tmgs;

import android.util.SparseArray;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.p4p.core.P4PDataSource;
import com.obnomex.p4plib.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class wraps data that is sent to and received from GS via HTTP POST requests and handles
 * loading of paginated result sets. Requests are wrapped in {@link Runnable}s and executed on
 * {@link TMGSManager#getExecutor()}. In case of paged results, newly fetched pages are merged
 * into a single {@link Response} instance.
 */
public class TMGSQuery extends P4PHttp.GSONStreamProcessor implements EvReceiver {

    private static final boolean DBG = false;
    /**
     * Pattern for the article dates in the docs array, handed to each TMGSArticle in
     * parseDocsArray; the trailing Z is matched as a literal character.
     */
    private static final String GS_RESULT_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    /**
     * Keys used both for the outgoing filter params in build and for the filters object read back
     * in parseFilters, so one name serves both directions.
     */
    public static final String K_CONTENT_TYPE = "docType";
    public static final String K_DATE_END = "dateEnd";
    public static final String K_DATE_START = "dateStart";
    public static final String K_GROUPS_IDS = "pdfPlacesIds";
    public static final String K_ONLY_ACCESSIBLE = "onlyBought";
    public static final String K_ONLY_DOWNLOADED = "onlyDownloaded";

    /**
     * POST parameter names that build, loadNextSubsetSync and the loaders write into
     * mReqPostParams.
     */
    public static final String PARAM_ACCESSIBLE_ISSUES_IDS = "boughtDocumentsIds";
    public static final String PARAM_APP_ID = "appId";
    public static final String PARAM_PHRASE = "phrase";
    public static final String PARAM_BOOKMARKS = "bookmarks";
    public static final String PARAM_DEACTIVATE_FOLDERS = "deactivateFolders";
    public static final String PARAM_DOWNLOADED_ISSUES_IDS = "downloadedDocumentsIds";
    public static final String PARAM_FOLDER_ID = "folderId";
    public static final String PARAM_PAGE_IDX = "pageNum";
    public static final String PARAM_NUM_ITEMS_PER_PAGE = "numItemsPerPage";
    public static final String PARAM_SECOND_SEARCH = "secondSearch";
    public static final String PARAM_PERSIST = "persist";
    public static final String PARAM_PERSIST_FILTERS = "persistFilters";
    public static final String PARAM_RANGE = "range";
    public static final String PARAM_SSO_ID = "ssoId";

    /**
     * Newest query per TYPE, keyed by the enum ordinal. Every access goes through a synchronized
     * block on this array because queries are registered on the caller's thread and checked on the
     * executor thread.
     */
    private static SparseArray<TMGSQuery> mLatestQueryByType = new SparseArray<TMGSQuery>();

    public enum TYPE {
        SEARCH, TOPIC_MONITOR_GET, TOPIC_MONITOR_ADD, TOPIC_MONITOR_DELETE, TOPIC_MONITOR_LIST,
        TOPIC_MONITOR_NEW_HITS_COUNT, TOPIC_MONITOR_MERGE, BOOKMARKS_ORGANIZE
    }

    protected TMGSFilter mFilter;
    protected String mPhrase;
    protected long mTimestampMillis;
    protected String mAppId;
    protected String mSsoId;
    /**
     * Non-null only while a paged request built by execute, loadNextSubset or loadNextSubsetSync
     * is running; finalizeQueryRequest() clears it. Those methods and the loaders refuse to start
     * while it is set. It is volatile because the executor thread writes it and other threads read
     * it.
     */
    protected volatile P4PHttp.Request mHttpReq;
    /**
     * Keyed by the bookmark id as a decimal string, which is also how parse looks bookmarks up by
     * article bookmark id.
     */
    protected HashMap<String, TMGSBookmark> mBookmarks;
    protected boolean mCanPerformSecondSearch, mPersist, mPersistFilters;
    protected TYPE mType;
    protected TMGSTopicFolder mTopicFolder;
    /**
     * Filled once by Builder.build; the request methods later overwrite only the page index, and
     * loadNextSubsetSync also overwrites the page size and accessible-issues values.
     */
    protected Map<String, String> mReqPostParams;
    /**
     * mMaxItemsPerPage is the page size that parse and merge compare against to decide whether
     * more results can be loaded. mNextResultsPageIdx is the page sent with the next request.
     */
    protected int mMaxItemsPerPage, mNextResultsPageIdx;
    /**
     * Holds the accumulated result set. Merging replaces it with a new object rather than changing
     * it in place, so a reader holding an older reference keeps a consistent snapshot.
     */
    protected volatile Response mResp;
    /**
     * Day-only format used when Response.parseFilters parses the filter start and end dates.
     */
    protected SimpleDateFormat mSdf = new SimpleDateFormat("yyyy-MM-dd");
    protected List<TMGSTopicFolder> mThemeFolders;
    /**
     * Comma-separated ids of inactive topic folders, built in Builder.setTopicFolders and sent
     * only for TOPIC_MONITOR_GET.
     */
    protected String mDeactivatedThemeFolderIds = null;
    /**
     * Becomes true after the first successful page or data-source load and is never reset to
     * false.
     */
    private boolean mSuccess = false;

    //ONLY SAFE WHEN CALLED FROM BUILDER.
    protected TMGSQuery(){
        // Every query gets every event of these two names, so the handlers must filter by identity
        // (see uiEvent and finalizeQueryRequest(P4PDataSource)).
        EV.register("P4PHttp_asyncReqDone", this);
        EV.register("evP4PDataSourceLoaded", this);
        mTimestampMillis = TMGSManager.get().getTimestampMillis();
        mCanPerformSecondSearch = false;
        // Default page size from the app callback; Builder.build sends the same value as
        // PARAM_NUM_ITEMS_PER_PAGE.
        mMaxItemsPerPage = TMGSManager.get().getAppCallback().getResultsPagingItemsCount();
        // Pages are 1-based. Each successful load increments this, so the first request asks for
        // page 1 and the next one for page 2.
        mNextResultsPageIdx = 1;
        mType = TYPE.SEARCH;
    }

    /**
     * Chooses the parser for the reply body. TOPIC_MONITOR_GET, TOPIC_MONITOR_MERGE, SEARCH and
     * BOOKMARKS_ORGANIZE all use the full Response; the new-hits count and the folder operations
     * use the slim subclasses.
     */
    private Response createResponse(){
        switch (mType){
            case SEARCH:
            case BOOKMARKS_ORGANIZE:
                return new Response();
            case TOPIC_MONITOR_NEW_HITS_COUNT:
                return new NewHitsCountResponse();
            case TOPIC_MONITOR_ADD:
            case TOPIC_MONITOR_LIST:
            case TOPIC_MONITOR_DELETE:
                return new TopicFoldersResponse();
            default:
                return new Response();
        }
    }

    private static TMGSQuery getLatestQueryByType(TYPE type){
        synchronized (mLatestQueryByType){
            return mLatestQueryByType.get(type.ordinal());
        }
    }

    /**
     * Compares by reference, so an equal but different query of the same type does not count as
     * the latest.
     */
    private static boolean isLatestQueryForItsType(TMGSQuery query){
        synchronized (mLatestQueryByType){
            return mLatestQueryByType.get(query.getType().ordinal()) == query;
        }
    }

    private static void setLatestQueryByType(TMGSQuery query){
        synchronized (mLatestQueryByType){
            mLatestQueryByType.put(query.getType().ordinal(), query);
        }
    }

    /**
     * Sends the next page asynchronously. The reply is parsed through processJson, which merges it
     * into mResp, and listeners are then told that the result set changed.
     */
    public void execute(){
        // Does nothing while a paged request is still in flight, so overlapping calls cannot send
        // the same page twice.
        if(mHttpReq != null){return;}
        // Registered on the calling thread before scheduling, so a newer query of the same type
        // issued before this runnable starts makes it skip its request.
        setLatestQueryByType(this); //this internally syncs access thread-safe.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                final String url = TMGSManager.get().getApiUrl(mType);
                // Re-checked on the executor thread. If a newer query has taken over, or the type
                // has no URL, nothing is sent, no event is posted and mHttpReq stays null.
                if(url != null && isLatestQueryForItsType(TMGSQuery.this)){
                    P4PHttp.RequestBuilder reqBuilder = App.get().p4pHttp()
                            .POST(url);
                    // Page number written just before building the request, so it always reflects
                    // the last successful increment.
                    mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));
                    reqBuilder
                        .postParams(mReqPostParams)
                        .processResponseWith(TMGSQuery.this);
                    // Assigned before execSync so that uiEvent can recognise the done event for
                    // this request by reference.
                    mHttpReq = reqBuilder.build();
                    //execute request synchronously on the executor thread.
                    mHttpReq.execSync();
                    // Runs after execSync has returned, so mResp already holds the merged page
                    // when the success flag and page index are updated.
                    finalizeQueryRequest();
                    EV.post("EV_QUERY_RESULT_SET_UPDATED", TMGSQuery.this);
                }
            }
        };
        TMGSManager.get().getExecutor().execute(r);
    }

    /**
     * Completion handler for the data-source loaders. It reacts only when the data source filled
     * this query's current mResp, which filters out loaded events from other queries' data
     * sources.
     */
    protected void finalizeQueryRequest(P4PDataSource<Response> reqDS){
        if(reqDS.getData() == mResp){
            // Both a cache hit and a server load count as success and advance the page index; any
            // other status still posts the update so listeners can react to the failure.
            if(reqDS.getStatus() == P4PDataSource.STATUS.LOADED_CACHE || reqDS.getStatus() == P4PDataSource.STATUS.LOADED_SERVER){
                mSuccess = true;
                mNextResultsPageIdx++;
            }
            EV.post("EV_QUERY_RESULT_SET_UPDATED", this);
        }
    }

    public TMGSFilter getFilter(){
        return mFilter;
    }

    public String getPhrase(){
        return mPhrase;
    }

    public Response getReponse(){
        return mResp;
    }

    public long getTimestampMillis(){
        return mTimestampMillis;
    }

    public TYPE getType(){
        return mType;
    }

    public boolean isPersistFilters(){
        return mPersistFilters;
    }

    /**
     * Reports whether any load has succeeded, not whether the latest one did.
     */
    public boolean isSuccess(){
        return mSuccess;
    }

    /**
     * Replaces mResp with an empty response of the right type and asks a P4PDataSource to fill it
     * from the cache entry named key on the executor. Completion arrives through the
     * evP4PDataSourceLoaded event and finalizeQueryRequest(P4PDataSource). No page index is
     * written and the latest-query registry is neither set nor checked.
     */
    public void loadFromCache(String key){
        final String url = TMGSManager.get().getApiUrl(mType);
        if(url != null && mHttpReq == null){
            // Skips the load while the current response is still loading, so two data sources
            // never target the same response.
            if(mResp == null || mResp.getStatus() != P4PDataSource.STATUS.LOADING){
                mResp = createResponse();
                P4PHttp.RequestBuilder reqBuilder = App.get().p4pHttp().POST(url).postParams(mReqPostParams);
                P4PDataSource<Response> ds = new P4PDataSource<>(
                        key,
                        reqBuilder,
                        App.get().getTime()
                );
                ds.loadFromCache(mResp, TMGSManager.get().getExecutor());
            }
        }
    }

    /**
     * Loads from the server through a P4PDataSource on the executor, using key for the cache
     * entry. Each run starts from a fresh response, so pages are not merged here the way
     * processJson merges them.
     */
    public void loadFromServerAndCache(String key){
        if(mHttpReq == null){
            if(mResp == null || mResp.getStatus() != P4PDataSource.STATUS.LOADING){
                // Registered before scheduling for the same reason as in execute.
                setLatestQueryByType(this); //this internally syncs access thread-safe.
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        final String url = TMGSManager.get().getApiUrl(mType);
                        if(url != null && isLatestQueryForItsType(TMGSQuery.this)){
                            //execute synchronously.
                            mResp = createResponse();
                            mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));
                            P4PHttp.RequestBuilder reqBuilder = App.get().p4pHttp().POST(url).postParams(mReqPostParams);
                            P4PDataSource<Response> ds = new P4PDataSource<>(
                                    key,
                                    reqBuilder,
                                    App.get().getTime()
                            );
                            ds.loadFromServer(mResp, false);
                            // Called directly after the synchronous load; an evP4PDataSourceLoaded
                            // event for the same data source would reach the same handler.
                            finalizeQueryRequest(ds);
                        }
                    }
                };
                TMGSManager.get().getExecutor().execute(r);
            }
        }
    }

    /**
     * Same request path as execute. The only difference is that it does not post the update event
     * itself; finalizeQueryRequest() still posts it once.
     */
    public void loadNextSubset(){
        if(mHttpReq != null){return;}
        setLatestQueryByType(this); //this internally syncs access thread-safe.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                final String url = TMGSManager.get().getApiUrl(mType);
                if(url != null && isLatestQueryForItsType(TMGSQuery.this)){
                    P4PHttp.RequestBuilder reqBuilder = App.get().p4pHttp()
                            .POST(url);
                    mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));
                    reqBuilder.postParams(mReqPostParams).processResponseWith(TMGSQuery.this);
                    mHttpReq = reqBuilder.build();
                    //execute request synchronously on the executor thread.
                    mHttpReq.execSync();
                    finalizeQueryRequest();
                }
            }
        };
        TMGSManager.get().getExecutor().execute(r);
    }

    /**
     * Synchronous variant that blocks the calling thread until the reply is parsed and finalized.
     * The page size passed in is stored in mMaxItemsPerPage, so later more-results checks use it,
     * and maxBuyableIssue is sent as PARAM_ACCESSIBLE_ISSUES_IDS.
     */
    public void loadNextSubsetSync(int maxItemsPerPage, int maxBuyableIssue) {
        String url = TMGSManager.get().getApiUrl(mType);
        // Registered and then checked at once, so the latest-query check passes whenever a URL
        // exists.
        setLatestQueryByType(this); //this internally syncs access thread-safe.
        if(url != null && isLatestQueryForItsType(this)){
            P4PHttp.RequestBuilder reqBuilder = App.get().p4pHttp().POST(url);
            mReqPostParams.put(PARAM_PAGE_IDX, Integer.toString(mNextResultsPageIdx));
            mReqPostParams.put(PARAM_NUM_ITEMS_PER_PAGE, Integer.toString(maxItemsPerPage));
            mMaxItemsPerPage = maxItemsPerPage;
            mReqPostParams.put(PARAM_ACCESSIBLE_ISSUES_IDS, Integer.toString(maxBuyableIssue));

            reqBuilder.postParams(mReqPostParams).processResponseWith(TMGSQuery.this);

            mHttpReq = reqBuilder.build();
            //execute request synchronously on the calling thread.
            mHttpReq.execSync();
            finalizeQueryRequest();
        }
    }

    /**
     * Called by P4PHttp with the response body. The page is parsed into a new response and then
     * merged, so a page that fails to parse is dropped and mResp stays as it was.
     */
    @Override
    public void processJson(JsonReader reader) {
        Response resp = createResponse();
        try {
            resp.parse(reader);
            if(mResp == null){
                mResp = resp;
            } else {
                // The new page's merge receives the old accumulation as src. Old items therefore
                // come first and new ones are appended: 20 existing items plus a new page of 20
                // give 40, in that order.
                mResp = resp.merge(mResp);
            }
        } catch (Throwable tr){
        }
    }

    /**
     * Handles both registered events. Done events for this query's own request are matched by
     * reference; data-source loads are passed on to be matched by their data.
     */
    @Override
    public boolean uiEvent(String s, Object o) {
        if(o == mHttpReq){
            finalizeQueryRequest();
        } else if(s.equals("evP4PDataSourceLoaded")){
            // Unchecked cast: the payload of evP4PDataSourceLoaded is taken to be a data source of
            // Response.
            finalizeQueryRequest((P4PDataSource<Response>)o);
        }
        // Always returns true, whichever branch ran.
        return true;
    }

    /**
     * Precondition: mHttpReq is non-null, which holds when it is called right after execSync or
     * for a done event matched by reference.
     */
    protected void finalizeQueryRequest(){
        if(mHttpReq.getLastResponse().success()){
            mSuccess = true;
            // Only a successful reply advances the page, so a failed page is requested again next
            // time.
            mNextResultsPageIdx++;
        }
        // Clearing the request reopens the guards in execute, loadNextSubset and the loaders.
        mHttpReq = null;
        EV.post("EV_QUERY_RESULT_SET_UPDATED", this);
    }

    //****************** S U R R O G A T E   B U I L D E R ****************************************

    public static class Builder{

        /**
         * The query is created together with the builder, so it is already registered for events
         * before build is called; every setter writes straight into it.
         */
        TMGSQuery query = new TMGSQuery();
        /**
         * Builder-side day format for the filter dates sent as K_DATE_START and K_DATE_END.
         */
        protected SimpleDateFormat mSdf = new SimpleDateFormat("yyyy-MM-dd");

        public Builder(){
        }

        /**
         * Replaces the response with numItems generated items and their date headers, with no
         * network request. The size check always sees the brand-new empty list, so the dates start
         * from the current time.
         */
        public Builder addDummyItems(int numItems){
            Calendar calendar = Calendar.getInstance();
            query.mResp = query.new Response();
            if(query.mResp.mResultItems.size() > 0){
                calendar.setTime(query.mResp.mResultItems.get(query.mResp.mResultItems.size() - 1).getDate());
            }
            String title;
            String longer_headline;
            String short_headline;
            String intro_text;
            for(int i = 0; i < numItems; i++){
                title = "Dummy item title " + i;
                short_headline = "Dummy item headline / subtitle for dummy item " + i + " with longer extended text to test varying item height";
                longer_headline = "Dummy item headline / subtitle for dummy item " + i + " with longer extended text to test varying item height";
                intro_text = "Dummy item intro text. Lorem ipsum dolor sit amet, consectetur adipiscing elit, " +
                        "sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, " +
                        "quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat. " +
                        "Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat " +
                        "nulla pariatur. Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia " +
                        "deserunt mollit anim id est laborum.";

                // Every third item, counting from i = 0, gets the long headline as its title so
                // that rows of different heights can be shown.
                if(i % 3 == 0){
                    title = longer_headline;
                }
                TMGSItem item = new TMGSItem("dummyGsId-" + i, title, short_headline, intro_text);
                TMGSArticle article = new TMGSArticle(calendar.getTime());
                item.setArticle(article);
                query.mResp.mResultItems.add(item);
                // Advances the date after i = 0, 4, 7, 8, 12 and so on. Item 0 gets today, items 1
                // to 4 get day +1, items 5 to 7 day +2 and item 8 day +3, so
                // generateDisplayedItems inserts headers between these groups.
                if(i % 4 == 0 || i % 7 == 0){
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                }
            }
            // Rebuilt once after all items are added, so each run of equal dates gets a single
            // header.
            query.mResp.generateDisplayedItems();
            return this;
        }

        /**
         * Snapshots the query fields into a new parameter map and returns the builder's single
         * query instance. Setters called after build change the fields but not the params that are
         * sent, so every setter must run first.
         */
        public TMGSQuery build(){
            query.mReqPostParams = new HashMap<>();
            query.mReqPostParams.put(TMGSQuery.PARAM_APP_ID, query.mAppId);
            if(query.mSsoId != null){
                query.mReqPostParams.put(TMGSQuery.PARAM_SSO_ID, query.mSsoId);
            }
            query.mReqPostParams.put(TMGSQuery.PARAM_APP_ID, query.mAppId);
            // Accessible and downloaded issue ids, page size and PDF place ranges come from
            // TMGSManager and the app callback at build time, not from builder setters.
            query.mReqPostParams.put(TMGSQuery.PARAM_ACCESSIBLE_ISSUES_IDS, TMGSManager.get().getAccessibleIssuesIdsString());
            query.mReqPostParams.put(TMGSQuery.PARAM_DOWNLOADED_ISSUES_IDS, TMGSManager.get().getDownloadedIssuesIdsString());
            query.mReqPostParams.put(TMGSQuery.PARAM_NUM_ITEMS_PER_PAGE, Integer.toString(TMGSManager.get().getAppCallback().getResultsPagingItemsCount()));
            query.mReqPostParams.put(TMGSQuery.PARAM_RANGE, TMGSManager.get().getAppCallback().getPdfPlaceRanges(query.mType).toString());
            // Without a filter none of the filter keys are sent. With one, both dates are
            // formatted as yyyy-MM-dd, so the filter must supply non-null start and end dates.
            if(query.mFilter != null) {
                query.mReqPostParams.put(TMGSQuery.K_ONLY_ACCESSIBLE, Boolean.toString(query.mFilter.getFlagOnlyAccessibleIssues()));
                query.mReqPostParams.put(TMGSQuery.K_ONLY_DOWNLOADED, Boolean.toString(query.mFilter.getFlagOnlyDownloadedIssues()));
                String selectedContentTypeString = query.mFilter.getSelectedContentTypeString();
                if (selectedContentTypeString != null) {
                    query.mReqPostParams.put(TMGSQuery.K_CONTENT_TYPE, selectedContentTypeString);
                }
                query.mReqPostParams.put(TMGSQuery.K_GROUPS_IDS, query.mFilter.getSelectedPdfGroupsIdsString());
                query.mReqPostParams.put(TMGSQuery.K_DATE_START, mSdf.format(query.mFilter.getStartDate()));
                query.mReqPostParams.put(TMGSQuery.K_DATE_END, mSdf.format(query.mFilter.getEndDate()));
            }
            // Type-specific parameters. TOPIC_MONITOR_LIST, TOPIC_MONITOR_NEW_HITS_COUNT and
            // TOPIC_MONITOR_MERGE add nothing beyond the common set.
            switch (query.mType){
                case SEARCH:
                    query.mReqPostParams.put(TMGSQuery.PARAM_SECOND_SEARCH, Boolean.toString(query.mCanPerformSecondSearch));
                    query.mReqPostParams.put(TMGSQuery.PARAM_PERSIST, Boolean.toString(query.mPersist));
                    query.mReqPostParams.put(TMGSQuery.PARAM_PHRASE, query.mPhrase);
                    break;
                case TOPIC_MONITOR_GET:
                    if(query.mDeactivatedThemeFolderIds != null){
                        query.mReqPostParams.put(TMGSQuery.PARAM_DEACTIVATE_FOLDERS, query.mDeactivatedThemeFolderIds);
                    }
                    query.mReqPostParams.put(TMGSQuery.PARAM_PERSIST_FILTERS, Boolean.toString(query.mPersistFilters));
                    break;
                case TOPIC_MONITOR_ADD:
                    query.mReqPostParams.put(TMGSQuery.PARAM_PHRASE, query.mPhrase);
                    break;
                case TOPIC_MONITOR_DELETE:
                    // TOPIC_MONITOR_DELETE needs setTopicFolder to have been called before build.
                    query.mReqPostParams.put(TMGSQuery.PARAM_FOLDER_ID, query.mTopicFolder.getGsFolderId());
                    break;
                // Bookmarks travel as one JSON array string of objects with id, documentId,
                // articleId and createdAt. If serialising fails partway, the objects already added
                // are still sent.
                case BOOKMARKS_ORGANIZE:
                    JSONArray jsonBookmarks = new JSONArray();
                    JSONObject jsonBookmark;
                    try {
                        if(query.mBookmarks != null){
                            for(TMGSBookmark bookmark : query.mBookmarks.values()){
                                jsonBookmark = new JSONObject();
                                jsonBookmark.put("id", bookmark.getId());
                                jsonBookmark.put("documentId", bookmark.getIssueId());
                                // A missing article id is sent as an empty string rather than
                                // being left out.
                                jsonBookmark.put("articleId", bookmark.getArticleId() == null ? "" : bookmark.getArticleId());
                                jsonBookmark.put("createdAt", bookmark.getCreatedAt());
                                jsonBookmarks.put(jsonBookmark);
                            }
                        }
                    } catch (Throwable t){
                    }
                    // Sent even when no bookmarks were set, as an empty array.
                    query.mReqPostParams.put(TMGSQuery.PARAM_BOOKMARKS, jsonBookmarks.toString());
                    break;
                default:
                    break;
            }
            return query;
        }

        public TMGSQuery.Builder setAppId(String appId){
            query.mAppId = appId;
            return this;
        }

        //INDEXED BY ID AS STRING FOR LOOKUP.
        public Builder setBookmarks(List<TMGSBookmark> bookmarks){
            // Adds to any bookmarks set earlier; a bookmark with an id already present replaces
            // the previous one.
            if(query.mBookmarks == null){ query.mBookmarks = new HashMap<>(); }
            for(TMGSBookmark b : bookmarks){ query.mBookmarks.put(Integer.toString(b.getId()), b); }
            return this;
        }

        public TMGSQuery.Builder setFilter(TMGSFilter filter){
            query.mFilter = filter;
            return this;
        }

        public Builder setPersist(boolean persist){
            query.mPersist = persist;
            return this;
        }

        public Builder setPersistFilters(boolean persistFilters){
            query.mPersistFilters = persistFilters;
            return this;
        }

        public TMGSQuery.Builder setSearchPhrase(String phrase){
            query.mPhrase = phrase;
            return this;
        }

        public TMGSQuery.Builder setSecondSearch(boolean secondSearch){
            query.mCanPerformSecondSearch = secondSearch;
            return this;
        }

        public Builder setSsoId(String ssoId){
            query.mSsoId = ssoId;
            return this;
        }

        public Builder setTopicFolder(TMGSTopicFolder folder){
            query.mTopicFolder = folder;
            return this;
        }

        /**
         * Also derives the deactivated-folder list from the folders' active flags. A null list
         * clears it, so TOPIC_MONITOR_GET then sends no PARAM_DEACTIVATE_FOLDERS.
         */
        public Builder setTopicFolders(List<TMGSTopicFolder> folders){
            query.mThemeFolders = folders;
            if(folders == null){
                query.mDeactivatedThemeFolderIds = null;
            } else {
                StringBuilder sb = new StringBuilder();
                for(TMGSTopicFolder folder : folders){
                    if(!folder.isActive()){
                        sb.append(folder.getGsFolderId());
                        sb.append(',');
                    }
                }
                // Example: inactive folders with ids 2 and 5 build "2,5," and this trims it to
                // "2,5".
                if(sb.length() > 0){
                    sb.deleteCharAt(sb.length() - 1); //remove comma from last folder id.
                }
                // When every folder is active the value is an empty string, not null, so the
                // parameter is still sent, with no ids.
                query.mDeactivatedThemeFolderIds = sb.toString();
            }
            return this;
        }

        public TMGSQuery.Builder setType(TYPE type){
            query.mType = type;
            return this;
        }
    }


    // Response whose body is only the array of topic folders.
    class TopicFoldersResponse extends Response {

        TopicFoldersResponse(){
            super();
        }

        @Override
        public void parse(JsonReader reader) throws IOException {
            // The body is a bare JSON array of folders, not an object, so the generic parse with
            // its leading object check cannot be used.
            parseFolders(reader);
        }
    }


    // Response that only carries the total number of new hits.
    class NewHitsCountResponse extends Response {

        NewHitsCountResponse(){
            super();
        }

        @Override
        public void parse(JsonReader reader) throws IOException {
            // Reads only numFound from the top-level object and skips every other value, so the
            // lists stay empty and mTotalResults carries the count.
            reader.beginObject();
            while(reader.hasNext()){
                String key = reader.nextName();
                if(key.equals(K_TOTAL_NUM_FOUND)){
                    mTotalResults = reader.nextInt();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        }
    }


    /**
     * Inner class: parsing reads the owning query's type, bookmarks and page size, so each
     * response is tied to the query that created it. Raw articles and highlight entries are parsed
     * separately and then joined by id into result items, which generateDisplayedItems turns into
     * the list shown with headers and footers.
     */
    public class Response extends P4PDataSource.DataSourceObject {

        private static final String EMPTY_STRING = "";

        public static final String K_TM_FOLDERS = "folders";
        public static final String K_BODY = "body";
        public static final String K_BODY_HIGHLIGHT = "body_highlight";
        public static final String K_DOCS = "docs";
        public static final String K_FILTERS = "filters";
        public static final String K_GSID = "id";
        public static final String K_HIGHLIGHTING = "highlighting";
        public static final String K_IMAGE_SRC = "image_src";
        public static final String K_RESPONSE = "response";
        public static final String K_RESPONSE_HEADER = "responseHeader";
        public static final String K_SECOND_SEARCH_RESULTS = "secondSearch";
        public static final String K_START = "start";
        public static final String K_SUBTITLE = "subtitle";
        public static final String K_SUBTITLE_HIGHLIGHT = "subtitle_highlight";
        public static final String K_TITLE = "title";
        public static final String K_TITLE_HIGHLIGHT = "title_highlight";
        public static final String K_TOTAL_NUM_FOUND = "numFound";

        /**
         * mDisplayedItems mixes the result items with date headers, a second-search notice and a
         * load-more footer; mResultItems holds only the real items.
         */
        protected List<TMGSItem> mDisplayedItems;
        protected List<TMGSItem> mResultItems;
        /**
         * Highlight items keyed by id, filled from the highlighting object and looked up by
         * article id in parse.
         */
        protected Map<String, TMGSItem> mHighlightItemsById;
        protected List<TMGSTopicFolder> mTopicFolders;
        /**
         * Topic folders indexed by lowercased clean phrase and by folder id; for duplicate keys
         * the folder parsed last wins.
         */
        protected Map<String, TMGSTopicFolder> mTopicFoldersByPhrase, mTopicFoldersByGsId;
        protected int mStartIdx, mTotalResults;
        protected boolean mDisplayingSecondSearchResults, mCanLoadMoreResults;
        protected TMGSFilter mFilter;
        /**
         * Articles in the order the server listed them. This order, not the highlighting order,
         * decides the order of mResultItems.
         */
        protected List<TMGSArticle> mArticlesSortedFromServer;

        public Response(){
            mDisplayedItems = new ArrayList<>();
            mResultItems = new ArrayList<>();
            mHighlightItemsById = new HashMap<>();
            mTopicFolders = new ArrayList<>();
            mTopicFoldersByPhrase = new HashMap<>();
            mTopicFoldersByGsId = new HashMap<>();
            mArticlesSortedFromServer = new ArrayList<>();
            mStartIdx = 0;
            // -1 means the reply carried no numFound.
            mTotalResults = -1;
            mDisplayingSecondSearchResults = false;
            mCanLoadMoreResults = false;
        }

        /**
         * Returns null when no element could be read as a string, so the caller leaves the item's
         * image sources alone. Elements that fail are skipped one by one.
         */
        private List<String> parseImgSourcesArray(JsonReader reader) throws IOException {
            List<String> result = null;
            reader.beginArray();
            while(reader.peek() != JsonToken.END_ARRAY){
                try {
                    String imgUrl = reader.nextString();
                    if(result == null){ result = new ArrayList<>(); }
                    result.add(imgUrl);
                } catch(Throwable tr){
                    reader.skipValue();
                }
            }
            reader.endArray();
            return result;
        }

        public boolean canLoadMoreResults() {
            return mCanLoadMoreResults;
        }

        /**
         * Rebuilds the shown list from scratch. Example: items dated D1, D1, D2 give header D1,
         * item, item, header D2, item. Dates are compared with Date.equals, so two times on the
         * same day but with different clock times get separate headers.
         */
        protected void generateDisplayedItems(){
            mDisplayedItems.clear();
            if(mDisplayingSecondSearchResults){
                // Notice row placed first when the server answered with second-search results.
                mDisplayedItems.add(new TMGSItem(R.layout.p4p_tmgs_item_displaying_other_results));
            }
            Date lastDate = new Date(0); //epoch, so the first item always gets a date header.
            for(int i = 0; i < mResultItems.size(); i++){
                TMGSItem item = mResultItems.get(i);
                if(!lastDate.equals(item.getDate())){
                    mDisplayedItems.add(new TMGSItem(item.getDate()));
                    lastDate = item.getDate();
                }
                mDisplayedItems.add(item);
            }
            // Footer row that lets the user ask for the next page; it is present only when the
            // last page was full.
            if(mCanLoadMoreResults){
                mDisplayedItems.add(new TMGSItem(R.layout.p4p_tmgs_item_load_more));
            }
        }


        public List<TMGSItem> getArticleItems() {
            return mResultItems;
        }


        public List<TMGSItem> getDisplayedItems() {
            return mDisplayedItems;
        }

        public TMGSFilter getFilter(){
            return mFilter;
        }

        public int getStartIdx() {
            return mStartIdx;
        }

        public List<TMGSTopicFolder> getTopicFolders(){
            return mTopicFolders;
        }

        public Map<String, TMGSTopicFolder> getTopicFoldersByGsId(){
            return mTopicFoldersByGsId;
        }

        public Map<String, TMGSTopicFolder> getTopicFoldersByPhrase(){
            return mTopicFoldersByPhrase;
        }

        public int getTotalResults() {
            return mTotalResults;
        }


        public boolean isDisplayingSecondSearchResults() {
            return mDisplayingSecondSearchResults;
        }

        @Override
        public void loadStateFromOriginalStream(long size, InputStream is)
                throws IOException, ParseException
        {
            // Reads the cached or downloaded bytes as UTF-8 and uses the same parse as a live
            // reply.
            InputStreamReader isr = new InputStreamReader(is, "utf-8");
            JsonReader reader = new JsonReader(isr);
            parse(reader);
            reader.close();
        }

        /**
         * Called on the newest page with the accumulated response as src. Items are ordered src
         * first, then this page; folders, total, filter and the second-search flag come from the
         * newest page.
         */
        protected Response merge(Response src){
            Response result = new Response();
            result.mResultItems.addAll(src.mResultItems);
            result.mResultItems.addAll(mResultItems);
            result.mTopicFolders = mTopicFolders;
            result.mTopicFoldersByPhrase = mTopicFoldersByPhrase;
            result.mTopicFoldersByGsId = mTopicFoldersByGsId;
            result.mTotalResults = mTotalResults;
            result.mFilter = mFilter;
            result.mDisplayingSecondSearchResults = mDisplayingSecondSearchResults;
            // More results are offered only when the accumulation and the new page both reach the
            // page size. With 20 per page, 40 old items plus 20 new ones give true, while 12 new
            // ones give false.
            if(mResultItems.size() >= mMaxItemsPerPage && src.mResultItems.size() >= mMaxItemsPerPage){
                result.mCanLoadMoreResults = true;
            } else {
                result.mCanLoadMoreResults = false;
            }
            result.generateDisplayedItems();
            return result;
        }

        /**
         * Top-level keys may come in any order, because docs and highlighting are read into
         * separate collections and joined only after the object is closed. A non-object body
         * throws IllegalArgumentException, and a bad filter date throws ParseException.
         */
        public void parse(JsonReader reader) throws ParseException, IOException {
            if(reader.peek() != JsonToken.BEGIN_OBJECT){
                throw new IllegalArgumentException();
            }
            reader.beginObject();
            while(reader.hasNext()){
                String key = reader.nextName();
                if(key.equalsIgnoreCase(K_TM_FOLDERS)){
                    parseFolders(reader);
                } else if(key.equalsIgnoreCase(K_RESPONSE)){
                    parseResponse(reader);
                } else if(key.equalsIgnoreCase(K_RESPONSE_HEADER)){
                    parseResponseHeader(reader);
                } else if(key.equalsIgnoreCase(K_FILTERS)){
                    parseFilters(reader);
                } else if(key.equalsIgnoreCase(K_HIGHLIGHTING)){
                    parseHighlighting(reader);
                } else if(key.equalsIgnoreCase(K_SECOND_SEARCH_RESULTS)){
                    // Marks the results as coming from a second search, which adds the notice row
                    // in generateDisplayedItems.
                    mDisplayingSecondSearchResults = reader.nextBoolean();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();

            // bookmark and article will sync only if returns from request is for bookmark organize
            if(mType == TYPE.BOOKMARKS_ORGANIZE){
                TMGSArticle article;
                Iterator<TMGSArticle> it = mArticlesSortedFromServer.iterator();
                while(it.hasNext()){
                    article = it.next();
                    // An article without a highlighting entry is dropped from the list, so it
                    // produces no item.
                    TMGSItem item = mHighlightItemsById.get(article.getGsId());
                    if(item == null){
                        it.remove();
                        continue;
                    }
                    String bookmarkId = article.getBookmarkId();
                    // Matched by the article's bookmark id against the string-keyed bookmarks from
                    // Builder.setBookmarks; articles whose bookmark is not known are dropped.
                    TMGSBookmark bookmarkTemp = mBookmarks.get(bookmarkId);
                    if(bookmarkTemp == null){ //remove from list.
                        it.remove();
                        continue;
                    }
                    // Only article bookmarks receive the article; every matched item gets its
                    // bookmark.
                    if(bookmarkTemp.getType() == TMGSBookmark.TYPE.ARTICLE){
                        bookmarkTemp.setArticle(article);
                    }
                    item.setBookmark(bookmarkTemp);
                    mResultItems.add(item);
                }
                // Counted after dropping unmatched articles. With a page size of 20, a page of 20
                // docs of which one has no highlight leaves 19, so no more results are offered.
                mCanLoadMoreResults = mArticlesSortedFromServer.size() != mMaxItemsPerPage ? false : true;
            } else {
                TMGSItem item;
                Iterator<TMGSArticle> it = mArticlesSortedFromServer.iterator();
                while(it.hasNext()){
                    TMGSArticle article = it.next();
                    item = mHighlightItemsById.get(article.getGsId());
                    if(item == null){
                        it.remove();
                        continue;
                    }
                    item.setArticle(article);
                    mResultItems.add(item);
                }
                // Same full-page rule as the bookmark branch, applied to the articles that
                // survived matching.
                mCanLoadMoreResults = mArticlesSortedFromServer.size() != mMaxItemsPerPage ? false : true;
            }
            // The shown list is rebuilt from this page alone; merge rebuilds it again over all
            // pages.
            generateDisplayedItems();
        }

        //RETURNS THE FIRST STRING OF THE ARRAY, OR AN EMPTY STRING.
        protected String parseContentArray(JsonReader reader) throws IOException {
            // Empty string stands for a missing or unreadable highlight, so TMGSItem never
            // receives null text from here.
            String result = EMPTY_STRING;
            reader.beginArray();
            // A first element that is not a string is skipped, leaving the empty result.
            if(reader.peek() != JsonToken.END_ARRAY){
                try {
                    result = reader.nextString();
                } catch(Throwable tr){
                    reader.skipValue();
                }
            }
            // Any further elements are consumed so that endArray finds the closing bracket.
            while(reader.hasNext()){
                reader.skipValue();
            }
            reader.endArray();
            return result;
        }

        protected void parseDocsArray(JsonReader reader) throws IOException {
            reader.beginArray();
            // One formatter per docs array, shared by all articles parsed from it.
            SimpleDateFormat sdf = new SimpleDateFormat(GS_RESULT_DATE_FORMAT, Locale.getDefault());
            TMGSArticle article;
            while(reader.hasNext()){
                article = new TMGSArticle(reader, sdf);
                mArticlesSortedFromServer.add(article);
            }
            reader.endArray();
        }

        //BUILDS mFilter FROM THE FILTER STATE RETURNED BY THE SERVER.
        protected void parseFilters(JsonReader reader) throws ParseException, IOException {
            // Starts from the app's default bookmarks filter for BOOKMARKS_ORGANIZE and from a
            // blank filter otherwise; server values then override single fields.
            reader.beginObject();
            TMGSFilter.Builder builder;
            if(getType() == TYPE.BOOKMARKS_ORGANIZE){
                builder = new TMGSFilter.Builder(TMGSManager.get().getAppCallback().getDefaultBookmarksFilter());
            } else {
                builder = new TMGSFilter.Builder();
            }
            while(reader.hasNext()){
                String key = reader.nextName();
                if(key.equals(K_ONLY_ACCESSIBLE)){
                    builder.setOnlyAccessible(reader.nextBoolean());
                } else if(key.equals(K_ONLY_DOWNLOADED)){
                    builder.setOnlyDownloaded(reader.nextBoolean());
                } else if(key.equals(K_CONTENT_TYPE)){
                    builder.setSelectedContentTypeOption(reader.nextString());
                } else if(key.equals(K_DATE_START)){
                    // Dates use the query's day-only format; a value that does not match throws
                    // ParseException out of parse.
                    builder.setStartDate(mSdf.parse(reader.nextString()));
                } else if(key.equals(K_DATE_END)){
                    builder.setEndDate(mSdf.parse(reader.nextString()));
                } else if(key.equals(K_GROUPS_IDS)){
                    try {
                        String groupIdsString = reader.nextString();
                        // Empty pieces are skipped, so "3,,7" selects groups 3 and 7. A
                        // non-numeric id ends handling of the remaining ids without failing the
                        // parse.
                        String[] ids = groupIdsString.split(",");
                        for(int i = 0; i < ids.length; i++){
                            if(ids[i].length() > 0){
                                builder.setPdfGroupSelected(Integer.parseInt(ids[i]), true);
                            }
                        }
                    } catch(Throwable tr){}
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            mFilter = builder.build();
        }

        /**
         * A folder that cannot be built is skipped and the rest are still read.
         */
        protected void parseFolders(JsonReader reader) throws IOException {
            reader.beginArray();
            while(reader.hasNext()){
                try {
                    TMGSTopicFolder folder = new TMGSTopicFolder(reader);
                    mTopicFolders.add(folder);
                    // Phrase keys are lowercased, so lookups must lowercase the phrase too.
                    mTopicFoldersByPhrase.put(folder.getCleanPhrase().toLowerCase(), folder);
                    mTopicFoldersByGsId.put(folder.getGsFolderId(), folder);
                } catch(Throwable tr){
                    reader.skipValue();
                }
            }
            reader.endArray();
        }

        /**
         * The highlighting object maps each result id to its title, subtitle and body highlights
         * and image sources; each entry becomes a TMGSItem waiting to be paired with its article
         * in parse.
         */
        protected void parseHighlighting(JsonReader reader) throws IOException {
            reader.beginObject();
            while(reader.hasNext()){
                String id = reader.nextName();
                reader.beginObject();
                String headline, longer_headline, intro_text;
                List<String> imgSources = null;
                // Missing fields default to empty strings, so an entry with only an id still
                // yields an item.
                headline = longer_headline = intro_text = EMPTY_STRING;
                while(reader.hasNext()){
                    String key = reader.nextName();
                    if(key.equals(K_TITLE_HIGHLIGHT)){
                        headline = parseContentArray(reader);
                    } else if(key.equals(K_SUBTITLE_HIGHLIGHT)){
                        longer_headline = parseContentArray(reader);
                    } else if(key.equals(K_BODY_HIGHLIGHT)){
                        intro_text = parseContentArray(reader);
                    } else if(key.equals(K_IMAGE_SRC)){
                        imgSources = parseImgSourcesArray(reader);
                    } else {
                        reader.skipValue();
                    }
                }
                reader.endObject();
                // Keyed by the item's own id as reported by getGsId, which parse matches against
                // each article's id.
                TMGSItem item = new TMGSItem(id, headline, longer_headline, intro_text);
                if(imgSources != null){
                    item.setImgSources(imgSources);
                }
                mHighlightItemsById.put(item.getGsId(), item);
            }
            reader.endObject();
        }

        /**
         * Reads the docs array, the total count and the start offset; any other key is skipped.
         */
        protected void parseResponse(JsonReader reader) throws IOException {
            reader.beginObject();
            while(reader.hasNext()){
                String key = reader.nextName();
                if(key.equals(K_DOCS)){
                    parseDocsArray(reader);
                } else if(key.equals(K_TOTAL_NUM_FOUND)){
                    // Total hit count across all pages, as opposed to the number of items on this
                    // page.
                    mTotalResults = reader.nextInt();
                } else if(key.equals(K_START)){
                    mStartIdx = reader.nextInt();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        }

        protected void parseResponseHeader(JsonReader reader) throws IOException {
            // The header object is consumed whole and its content ignored.
            reader.skipValue();
        }
    }

}
