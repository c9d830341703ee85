package com.obnomex.p4p.tmgs;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.cloud.CloudBookmark;
import com.obnomex.p4p.cloud.CloudBookmarksManager;
import com.obnomex.p4p.cloud.CloudFile;
import com.obnomex.p4p.cloud.CloudKV;
import com.obnomex.p4p.cloud.CloudManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Bookmarks IO on the cloud bookmarks: article bookmarks are the cloud's AV bookmarks,
 * page and cut bookmarks are listed with their cloud bookmark as source object.
 */
public class TMGSCloudBookmarksIO extends TMGSBookmarksIO implements EvReceiver {

    protected BaseCloudConnectedAppCallback mAppCallback;

    public TMGSCloudBookmarksIO(BaseCloudConnectedAppCallback appCallback) {
        mAppCallback = appCallback;
        // Updates to the cloud bookmarks arrive as evBookmarksUpdated and are handled in uiEvent.
        EV.register("evBookmarksUpdated", this);
    }

    @Override
    public void saveAndSync() {
        CloudBookmarksManager.get().synchronize();
    }

    @Override
    public List<TMGSBookmark> getBookmarks() {
        // Rebuilds the list and the article index from scratch. Without a CloudManager, both come
        // back empty and the index is cleared.
        List<TMGSBookmark> result = new ArrayList<>();
        HashMap<String, TMGSBookmark> articles = new HashMap<>();

        CloudManager cm = CloudManager.get();
        if (cm != null) {
            List<CloudBookmark> cloudBookmarks = new ArrayList<>();
            for (CloudKV kv : cm.getValues()) {
                cloudBookmarks.add(CloudBookmarksManager.getFactory().createCloudBookmark(kv));
            }
            for (CloudFile file : cm.getFiles()) {
                cloudBookmarks.add(CloudBookmarksManager.getFactory().createCloudBookmark(file));
            }

            for (CloudBookmark cb : cloudBookmarks) {
                TMGSBookmark bookmark = toTMGSBookmark(cb);
                if (bookmark == null) continue;
                result.add(bookmark);
                if (bookmark.getType() == TMGSBookmark.TYPE.ARTICLE) {
                    // Only ARTICLE bookmarks are indexed. For a duplicate article id, the later
                    // one wins, so files override values.
                    articles.put(bookmark.getArticleId(), bookmark);
                }
            }
        }

        mBookmarkedArticlesById = articles;
        return result;
    }

    /**
     * Returns null, and the bookmark is skipped, for a null input, an article type without an
     * article id, or any other type without a PDF document. Every non-article type other than
     * TYPE_BOOKMARK becomes CUT.
     */
    protected TMGSBookmark toTMGSBookmark(CloudBookmark cb) {
        if (cb == null) return null;

        TMGSBookmark bookmark;
        String type = cb.getType();
        if (CloudBookmark.TYPE_AV_BOOKMARK.equals(type) || CloudBookmark.TYPE_TEXT_ARTICLE.equals(type)) {
            if (cb.getArticleId() == null) return null;
            bookmark = new TMGSBookmark(TMGSBookmark.TYPE.ARTICLE, cb.getPdfDocumentId(), cb.getArticleId(), cb.getPdfGroupId(), cb.getTimestamp());
        } else {
            // page and cut bookmarks are shown with their issue
            if (cb.getPdfDocument() == null) return null;
            // Only image based bookmarks carry an image path.
            File image = cb.isImageBased() ? cb.getDataFile() : null;
            bookmark = new TMGSBookmark(CloudBookmark.TYPE_BOOKMARK.equals(type) ? TMGSBookmark.TYPE.PAGE : TMGSBookmark.TYPE.CUT,
                    cb.getPdfDocument(), cb.getRawPageNo(), cb.getTimestamp(), image != null ? image.getAbsolutePath() : null);
        }
        // removeBookmark needs the source object to delete the cloud bookmark itself.
        bookmark.setSrcObject(cb);
        return bookmark;
    }

    @Override
    public TMGSBookmark addBookmark(TMGSArticle art) {
        // The cloud bookmark is not attached here. The next getBookmarks call replaces this index
        // entry with one that carries it.
        CloudBookmarksManager.get().setAvBookmark(art.getGroupId(), art.getIssueId(), art.getArticleId());

        TMGSBookmark bookmark = new TMGSBookmark(art);
        mBookmarkedArticlesById.put(art.getArticleId(), bookmark);
        return bookmark;
    }

    @Override
    public boolean removeBookmark(TMGSBookmark bookmark) {
        if (bookmark.getSrcObject() instanceof CloudBookmark) {
            ((CloudBookmark) bookmark.getSrcObject()).delete();
        } else if (bookmark.getType() == TMGSBookmark.TYPE.ARTICLE) {
            CloudBookmarksManager.get().unsetAvBookmark(bookmark.getGroupId(), bookmark.getIssueId(), bookmark.getArticleId());
        } else {
            // A non-article bookmark without a cloud source cannot be removed, and the index stays
            // untouched.
            return false;
        }

        if (bookmark.getArticleId() != null) {
            mBookmarkedArticlesById.remove(bookmark.getArticleId());
        }
        return true;
    }

    @Override
    public boolean uiEvent(String event, Object data) {
        // the cloud bookmarks changed: reload the bookmarks list
        if (event.equals("evBookmarksUpdated") && TMGSManager.get() != null && TMGSManager.get().getAppCallback() == mAppCallback) {
            TMGSManager.get().loadBookmarksOnStart(false);
        }
        return true;
    }
}
