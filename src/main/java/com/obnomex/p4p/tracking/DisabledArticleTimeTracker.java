/*
 * No-op tracker: startReading and stopReading do nothing, so no "open_article" event is sent, and
 * the lookups return null or 0 whatever the index.
 */
package com.obnomex.p4p.tracking;

public class DisabledArticleTimeTracker extends ArticleTimeTracker {
    @Override
    public void startReading(int articleIdx) {

    }

    @Override
    public String getArticleId(int articleIdx) {
        return null;
    }

    @Override
    public int getArticleDocId(int articleIdx) {
        return 0;
    }

    @Override
    public String getArticleRessort(int articleIdx) {
        return null;
    }

    @Override
    public String getArticleTitle(int articleIdx) {
        return null;
    }

    @Override
    public void stopReading() {

    }
}
