/*
 * Coordinates topic-monitor, search and bookmark requests. Each request method builds a TMGSQuery
 * through its Builder, filling the app id and SSO id from the callback, then executes it, loads it
 * or returns it to the caller. Query results come back on the event bus as
 * EV_QUERY_RESULT_SET_UPDATED. uiEvent handles them by query type: it refreshes the cached folder
 * list and its lookup maps, remembers the last get or bookmarks query, or republishes the new-hit
 * count. App lifecycle events clear the issue-id string caches and, for init and document-access
 * changes, reload the topic monitor. The shared instance comes from init and then get; get returns
 * null until init has run.
 */
package com.obnomex.p4p.tmgs;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class TMGSManager implements EvReceiver {

	/**
	 * Preference key set to true by searchInfoPopupShown and read by shouldShowSearchInfoPopup, so
	 * the popup is offered only until it has been shown once.
	 */
	public final static String PREF_SEARCH_INFO_WAS_SHOWN = "prefTmgsSearchInfoWasShown";

	public static final String EV_TOPIC_FOLDERS_STATE_CHANGED = "EV_TOPIC_FOLDERS_STATE_CHANGED";
	/**
	 * Posted by updateFolders with the query as event data, only when the folder list actually
	 * changed.
	 */
	public static final String EV_TOPIC_FOLDERS_UPDATED = "EV_TOPIC_FOLDERS_UPDATED";
	public static final String EV_QUERY_RESULT_SET_UPDATED = "EV_QUERY_RESULT_SET_UPDATED";
	/**
	 * Posted with the new-hit count (an int) as event data after a TOPIC_MONITOR_NEW_HITS_COUNT
	 * response.
	 */
	public static final String EV_NEW_TM_HITS_COUNT = "EV_NEW_TM_HITS_COUNT";

	public final static boolean DBG = false;

	protected TMGSAppCallback mAppCallback;
	protected static TMGSManager mSingleton;
	/**
	 * These three folder views are replaced together in updateFolders from the same response, so
	 * they stay consistent; they are all null until a response with folders arrives.
	 */
	protected List<TMGSTopicFolder> mTopicFolders;
	protected Map<String, TMGSTopicFolder> mTopicFoldersByPhrase;
	protected Map<String, TMGSTopicFolder> mTopicFoldersByGsId;
	protected TMGSQuery mLastSearchQuery;
	protected TMGSQuery mLastTmGetQuery;
	protected TMGSQuery mLastBookmarksQuery;
	/**
	 * A single-thread executor, shared through getExecutor, so tasks submitted to it run one at a
	 * time in submission order.
	 */
	protected Executor mExecutor = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Comma-separated issue id strings built lazily; null means rebuild on the next getter call,
	 * and destroyCache resets both to null.
	 */
	protected String mAccessibleIssuesIdsStringCache;
	protected String mDownloadedIssuesIdsStringCache;
	/**
	 * Holds the last total from a new-hits-count response; stays 0 until one succeeds.
	 */
	protected int mTmNewHitscount = 0;
	private static final String TAG = TMGSManager.class.getSimpleName();
	/**
	 * Cache keys passed to loadFromCache and loadFromServerAndCache, so a cached result and its
	 * fresh replacement share one slot.
	 */
	public static final String CACHE_TM_LIST = "TOPIC_MONITOR_LIST";
	public static final String CACHE_TM_GET = "TOPIC_MONITOR_GET";
	public static final String CACHE_BOOKMARKS_ORGANIZE = "BOOKMARKS_ORGANIZE";

	public static TMGSManager get() {
		return mSingleton;
	}

	/**
	 * A new instance is created when none exists or the callback differs. Calling again with the
	 * same callback keeps the existing instance and all its cached state.
	 */
	public static void init(TMGSAppCallback pAppCallback) {
		if (mSingleton == null || mSingleton.getAppCallback() != pAppCallback) {
			mSingleton = new TMGSManager(pAppCallback);
		}
	}

	/**
	 * Registers for app lifecycle events and query results; uiEvent handles all of them.
	 */
	protected TMGSManager(TMGSAppCallback pAppCallback) {
		mAppCallback = pAppCallback;
		EV.register("evAppInitDone", this);
		EV.register("evDocAccessUpdated", this);
		EV.register("evZipDirReady", this);
		EV.register("evZipDirRemoved", this);
		EV.register(EV_QUERY_RESULT_SET_UPDATED, this);
		EV.register("evSsoStateChanged", this);
	}

	// PUBLIC: API

	public TMGSBookmark addBookmark(TMGSArticle pArticle) {
		// Saves and syncs right after adding, so the new bookmark is persisted before the caller
		// gets it back.
		TMGSBookmark result = mAppCallback.getBookmarksIO().addBookmark(pArticle);
		mAppCallback.getBookmarksIO().saveAndSync();
		return result;
	}

	public void destroyCache() {
		mAppCallback.destroyCache();
		mAccessibleIssuesIdsStringCache = null;
		mDownloadedIssuesIdsStringCache = null;
	}

	/**
	 * Fire-and-forget: the response reaches uiEvent, which refreshes the folders and re-fetches
	 * the topic monitor with the last filter.
	 */
	public void executeTopicMonitorMerge() {
		TMGSQuery.Builder builder = new TMGSQuery.Builder();
		builder.setType(TMGSQuery.TYPE.TOPIC_MONITOR_MERGE).setAppId(mAppCallback.getAppId()).setSsoId(mAppCallback.getSsoid());
		builder.build().execute();
	}

	public String getAccessibleIssuesIdsString() {
		if (mAccessibleIssuesIdsStringCache == null) {
			// Computed once from the callback's accessible documents, then reused until
			// destroyCache clears it.
			mAccessibleIssuesIdsStringCache = PdfDocument.genIssuesIdsCommaSeparatedString(mAppCallback.getAccessibleDocuments());
		}
		return mAccessibleIssuesIdsStringCache;
	}

	/**
	 * Returns null when the base URL is missing (the exception is caught and printed) or when the
	 * type has no case. For example, with base B, TOPIC_MONITOR_GET yields B + "/tm/get".
	 */
	public String getApiUrl(TMGSQuery.TYPE pType) {
		String result = null;
		try {
			String baseUrl = mAppCallback.tmgsGetAPIBaseUrl();
			if (baseUrl == null) {
				throw new IllegalStateException("TM/GS/BM base api url ( GSBaseURL param ) not set!");
			}
			switch (pType) {
				case SEARCH:
					result = baseUrl + "/search";
					break;
				case TOPIC_MONITOR_GET:
					result = baseUrl + "/tm/get";
					break;
				case TOPIC_MONITOR_ADD:
					result = baseUrl + "/tm/add";
					break;
				case TOPIC_MONITOR_DELETE:
					result = baseUrl + "/tm/delete";
					break;
				case TOPIC_MONITOR_LIST:
					result = baseUrl + "/tm/list";
					break;
				case BOOKMARKS_ORGANIZE:
					result = baseUrl + "/bookmarks";
					break;
				case TOPIC_MONITOR_MERGE:
					result = baseUrl + "/tm/merge";
					break;
				case TOPIC_MONITOR_NEW_HITS_COUNT:
					result = baseUrl + "/tm/newarticlesnum";
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return result;
	}

	public TMGSAppCallback getAppCallback() {
		return mAppCallback;
	}

	public TMGSBookmark getBookmark(TMGSArticle pArticle) {
		return mAppCallback.getBookmarksIO().getBookmarkForArticle(pArticle);
	}

	/**
	 * Only builds the query and does not run it; it carries the bookmarks stored locally at call
	 * time.
	 */
	public TMGSQuery getBookmarks(TMGSFilter pFilter) {
		TMGSQuery.Builder builder = new TMGSQuery.Builder();
		builder.setType(TMGSQuery.TYPE.BOOKMARKS_ORGANIZE).setAppId(mAppCallback.getAppId()).setSsoId(mAppCallback.getSsoid()).setFilter(pFilter).setBookmarks(mAppCallback.getBookmarksIO().getBookmarks());
		return builder.build();
	}

	public String getDownloadedIssuesIdsString() {
		if (mDownloadedIssuesIdsStringCache == null) {
			mDownloadedIssuesIdsStringCache = PdfDocument.genIssuesIdsCommaSeparatedString(mAppCallback.getDownloadedIssues());
		}
		return mDownloadedIssuesIdsStringCache;
	}

	public Executor getExecutor() {
		return mExecutor;
	}

	public TMGSQuery getLastBookmarksQuery() {
		return mLastBookmarksQuery;
	}

	public TMGSQuery getLastSearchQuery() {
		return mLastSearchQuery;
	}

	public TMGSQuery getLastTmQuery() {
		return mLastTmGetQuery;
	}

	public long getTimestampMillis() {
		return System.currentTimeMillis();
	}

	public int getTmNewHitsCount() {
		return mTmNewHitscount;
	}

	public TMGSTopicFolder getTopicFolderByGsId(String pGsId) {
		if (mTopicFoldersByGsId == null) {
			return null;
		} else {
			return mTopicFoldersByGsId.get(pGsId);
		}
	}

	/**
	 * The phrase is lowercased before lookup, so a match needs a lowercase key in the map. A null
	 * phrase throws once folders are loaded.
	 */
	public TMGSTopicFolder getTopicFolderByPhrase(String pPhrase) {
		if (mTopicFoldersByPhrase == null) {
			return null;
		} else {
			return mTopicFoldersByPhrase.get(pPhrase.toLowerCase());
		}
	}

	public List<TMGSTopicFolder> getTopicFolders() {
		return mTopicFolders;
	}

	/**
	 * Returns null if building throws. Filters are persisted, and a null folder list is passed
	 * through unchanged.
	 */
	public TMGSQuery getTopicMonitor(TMGSFilter pFilter, List<TMGSTopicFolder> pSpecificFolders) {
		try {
			TMGSQuery.Builder builder = new TMGSQuery.Builder();
			builder.setType(TMGSQuery.TYPE.TOPIC_MONITOR_GET).setAppId(mAppCallback.getAppId()).setSsoId(mAppCallback.getSsoid()).setTopicFolders(pSpecificFolders).setPersistFilters(true).setFilter(pFilter);
			return builder.build();
		} catch (Throwable t) {
			return null;
		}
	}

	public boolean isValidSearchTerm(String pTerm) {
		// Both length bounds come from the callback and are inclusive; null is never valid.
		return pTerm != null && pTerm.length() >= mAppCallback.getMinSearchPhraseLength() && pTerm.length() <= mAppCallback.getMaxSearchPhraseLength();
	}

	public void loadBookmarksOnStart(boolean pSkipCacheLoad) {

		// Two phases: on the first call, unless skipped, cached bookmarks are kept as the last
		// query so something shows at once. A fresh server query then always runs, and its result
		// event replaces mLastBookmarksQuery.
		if (mLastBookmarksQuery == null && !pSkipCacheLoad) {
			//Load from cache first
			TMGSQuery.Builder builder = new TMGSQuery.Builder();
			builder.setType(TMGSQuery.TYPE.BOOKMARKS_ORGANIZE).setAppId(mAppCallback.getAppId()).setSsoId(mAppCallback.getSsoid()).setFilter(mAppCallback.getDefaultBookmarksFilter()).setBookmarks(mAppCallback.getBookmarksIO().getBookmarks());
			mLastBookmarksQuery = builder.build();
			mLastBookmarksQuery.loadFromCache(CACHE_BOOKMARKS_ORGANIZE);
		}
		// Load from server and cache down
		TMGSQuery.Builder builder = new TMGSQuery.Builder();
		builder.setType(TMGSQuery.TYPE.BOOKMARKS_ORGANIZE).setAppId(mAppCallback.getAppId()).setSsoId(mAppCallback.getSsoid()).setFilter(mAppCallback.getDefaultBookmarksFilter()).setBookmarks(mAppCallback.getBookmarksIO().getBookmarks());
		TMGSQuery query = builder.build();
		query.loadFromServerAndCache(CACHE_BOOKMARKS_ORGANIZE);
	}

	public void loadTopicMonitorOnStart(boolean pSkipCacheLoad) {

		// Same two-phase load as for bookmarks. Both GET queries use mTopicFolders as it is at
		// call time, which may still be null on first start, before the LIST response has updated
		// it.
		if (mLastTmGetQuery == null && !pSkipCacheLoad) {
			TMGSQuery.Builder builder = new TMGSQuery.Builder();
			builder.setType(TMGSQuery.TYPE.TOPIC_MONITOR_GET).setAppId(mAppCallback.getAppId()).setSsoId(mAppCallback.getSsoid()).setTopicFolders(mTopicFolders);
			mLastTmGetQuery = builder.build();
			mLastTmGetQuery.loadFromCache(CACHE_TM_GET);
		}
		TMGSQuery.Builder builder = new TMGSQuery.Builder();
		builder.setType(TMGSQuery.TYPE.TOPIC_MONITOR_LIST).setAppId(mAppCallback.getAppId()).setSsoId(mAppCallback.getSsoid());
		builder.build().loadFromServerAndCache(CACHE_TM_LIST);

		builder = new TMGSQuery.Builder();
		builder.setType(TMGSQuery.TYPE.TOPIC_MONITOR_GET).setAppId(mAppCallback.getAppId()).setSsoId(mAppCallback.getSsoid()).setTopicFolders(mTopicFolders);
		builder.build().loadFromServerAndCache(CACHE_TM_GET);

		// Also requests the new-hit count, whose response updates mTmNewHitscount and posts
		// EV_NEW_TM_HITS_COUNT.
		refreshTopicMonitorNewHitsIndicator();
	}

	public void refreshTopicMonitorNewHitsIndicator() {
		TMGSQuery.Builder builder = new TMGSQuery.Builder();
		builder.setType(TMGSQuery.TYPE.TOPIC_MONITOR_NEW_HITS_COUNT).setAppId(mAppCallback.getAppId()).setSsoId(mAppCallback.getSsoid());
		builder.build().execute();
	}

	public boolean removeBookmark(TMGSBookmark pBookmark) {
		boolean result = mAppCallback.getBookmarksIO().removeBookmark(pBookmark);
		mAppCallback.getBookmarksIO().saveAndSync();
		return result;
	}

	/**
	 * Returns true if at least one item's bookmark was removed. An exception stops the loop, but
	 * saveAndSync still runs, so removals made before it are persisted.
	 */
	public boolean removeBookmarksForItems(Collection<TMGSItem> pItems) {
		boolean result = false;
		try {
			for (TMGSItem item : pItems) {
				if (item.getBookmark() != null && mAppCallback.getBookmarksIO().removeBookmark(item.getBookmark())) {
					result = true;
				}
			}
		} catch (Throwable t) {
		}
		mAppCallback.getBookmarksIO().saveAndSync();
		return result;
	}

	public void resetLastSearchQuery() {
		mLastSearchQuery = null;
	}

	public TMGSQuery search(String pTerms, TMGSFilter pFilter) {
		// Throws IllegalArgumentException for an invalid term or a null filter. If building fails,
		// null is returned and the previous last search query stays.
		if (!isValidSearchTerm(pTerms) || pFilter == null) {
			throw new IllegalArgumentException();
		}
		TMGSQuery result = null;
		try {
			TMGSQuery.Builder builder = new TMGSQuery.Builder();
			builder.setAppId(mAppCallback.getAppId()).setSsoId(mAppCallback.getSsoid()).setSearchPhrase(pTerms).setSecondSearch(true).setFilter(pFilter);
			mLastSearchQuery = builder.build();
			result = mLastSearchQuery;
		} catch (Throwable t) {
		}
		return result;
	}

	public void searchInfoPopupShown() {
		App.editPreferences().putBoolean(PREF_SEARCH_INFO_WAS_SHOWN, true).apply();
	}

	public void setTopicForPhrase(String pPhrase) {
		TMGSQuery.Builder builder = new TMGSQuery.Builder();
		builder.setType(TMGSQuery.TYPE.TOPIC_MONITOR_ADD).setSearchPhrase(pPhrase).setAppId(mAppCallback.getAppId()).setSsoId(mAppCallback.getSsoid());
		builder.build().execute();
	}

	public boolean shouldShowSearchInfoPopup() {
		// False while the topic monitor is inactive; otherwise true until searchInfoPopupShown has
		// stored the flag.
		if (!mAppCallback.isThemenMonitorActive()) {
			return false;
		}
		boolean infoWasShown = App.getPreferences().getBoolean(PREF_SEARCH_INFO_WAS_SHOWN, false);
		return !infoWasShown;
	}

	// PUBLIC: EvReceiver

	@Override
	public boolean uiEvent(String evType, Object evData) {
		// The method returns true for every event.
		boolean result = true;
		if (evType.equals(EV_QUERY_RESULT_SET_UPDATED)) {
			// Check query result
			TMGSQuery query = (TMGSQuery) evData;
			// Failed queries and queries without a response are ignored, so updateFolders can read
			// the response without a null check.
			if (!query.isSuccess() || query.getReponse() == null) {
				return result;
			}
			// Handle special cases
			switch (query.getType()) {
				// After a delete, add or merge, the folder list is refreshed first. Then GET is
				// re-run with the new folder list and the filter of the last GET query, or a null
				// filter if none exists.
				case TOPIC_MONITOR_DELETE -> {
					updateFolders(query);
					TMGSQuery lastTmQuery = getLastTmQuery();
					TMGSFilter filter = lastTmQuery != null ? lastTmQuery.getFilter() : null;
					TMGSQuery tmgsQuery = getTopicMonitor(filter, mTopicFolders);
					tmgsQuery.loadFromServerAndCache(CACHE_TM_GET);
				}
				case TOPIC_MONITOR_ADD -> {
					updateFolders(query);
					TMGSQuery lastTmQuery = getLastTmQuery();
					TMGSFilter filter = lastTmQuery != null ? lastTmQuery.getFilter() : null;
					TMGSQuery tmgsQuery = getTopicMonitor(filter, mTopicFolders);
					tmgsQuery.loadFromServerAndCache(CACHE_TM_GET);
				}
				case TOPIC_MONITOR_LIST -> updateFolders(query);
				case TOPIC_MONITOR_MERGE -> {
					updateFolders(query);
					TMGSQuery lastTmQuery = getLastTmQuery();
					TMGSFilter filter = lastTmQuery != null ? lastTmQuery.getFilter() : null;
					TMGSQuery tmgsQuery = getTopicMonitor(filter, mTopicFolders);
					tmgsQuery.loadFromServerAndCache(CACHE_TM_GET);
				}
				case TOPIC_MONITOR_GET -> {
					// Remembered so that later delete, add and merge refreshes reuse this query's
					// filter.
					mLastTmGetQuery = query;
					updateFolders(query);
				}
				case TOPIC_MONITOR_NEW_HITS_COUNT -> {
					mTmNewHitscount = query.getReponse().mTotalResults;
					EV.post(EV_NEW_TM_HITS_COUNT, mTmNewHitscount);
				}
				case SEARCH -> updateFolders(query);
				case BOOKMARKS_ORGANIZE -> mLastBookmarksQuery = query;
			}
		} else if (evType.equals("evAppInitDone") || evType.equals("evDocAccessUpdated") || evType.equals("evZipDirReady") || evType.equals("evZipDirRemoved") || evType.equals("evSsoStateChanged")) {
			// Reset caching & reload topic monitor
			destroyCache();
			if (evType.equals("evAppInitDone")) {
				if (mLastTmGetQuery == null) {
					loadTopicMonitorOnStart(false);
				}
			} else if (evType.equals("evDocAccessUpdated")) {
				loadTopicMonitorOnStart(true);
			}
		}
		return result;
	}

	public void unsetTopicByGsId(String pGsId) {
		// Does nothing when no folder is known for the id, including before any folders have
		// loaded.
		TMGSTopicFolder folder = getTopicFolderByGsId(pGsId);
		if (folder == null) {
			return;
		}
		TMGSQuery.Builder builder = new TMGSQuery.Builder();
		builder.setType(TMGSQuery.TYPE.TOPIC_MONITOR_DELETE).setTopicFolder(folder).setAppId(mAppCallback.getAppId()).setSsoId(mAppCallback.getSsoid());
		builder.build().execute();
	}

	// PUBLIC: Topic Monitor

	public void unsetTopicForPhrase(String pPhrase) {
		// Lookup goes through the lowercased phrase map; an unknown phrase sends no request.
		TMGSTopicFolder folder = getTopicFolderByPhrase(pPhrase);
		if (folder == null) {
			return;
		}
		TMGSQuery.Builder builder = new TMGSQuery.Builder();
		builder.setType(TMGSQuery.TYPE.TOPIC_MONITOR_DELETE).setTopicFolder(folder).setAppId(mAppCallback.getAppId()).setSsoId(mAppCallback.getSsoid());
		builder.build().execute();
	}

	protected void updateFolders(TMGSQuery pQuery) {
		// Get and verify folders
		List<TMGSTopicFolder> folders = pQuery.getReponse().getTopicFolders();
		if (folders == null) {
			return;
		}

		// Update folders cache
		if (!folders.equals(mTopicFolders)) {
			mTopicFolders = folders;
			mTopicFoldersByPhrase = pQuery.getReponse().getTopicFoldersByPhrase();
			mTopicFoldersByGsId = pQuery.getReponse().getTopicFoldersByGsId();
			// Post folders updated event
			EV.post(EV_TOPIC_FOLDERS_UPDATED, pQuery);
		}
	}
}
