package com.obnomex.p4p.tmgs;

import java.util.HashMap;
import java.util.List;

/**
 * Abstract class for IO for adding bookmarks from articles and removing them.
 */
public abstract class TMGSBookmarksIO {

    /**
     * Keyed by article id, so at most one bookmark per article id is held.
     */
    protected volatile HashMap<String, TMGSBookmark> mBookmarkedArticlesById = new HashMap<>();

    //abstract methods
    public abstract void saveAndSync();

    public abstract List<TMGSBookmark> getBookmarks();

    public abstract TMGSBookmark addBookmark(TMGSArticle art);

    public abstract boolean removeBookmark(TMGSBookmark bookmark);

    //implemented methods
    public TMGSBookmark getBookmarkForArticle(TMGSArticle art) {

        // A null article never has a bookmark.
        if (art == null) return null;

        TMGSBookmark existing = mBookmarkedArticlesById.get(art.getArticleId());

        // the bookmark only counts if it belongs to the same issue
        if (existing != null && existing.getIssueId() == art.getIssueId()) {
            return existing;
        }

        return null;
    }
}
