/*
 * Measures how long one article, identified by index, is read and reports it as an "open_article"
 * event. startReading stamps the start time; moving to a different index first calls stopReading,
 * which sends the previous article's details, the start in Unix seconds and the elapsed
 * milliseconds as text, using the per-index lookups that subclasses supply.
 */
package com.obnomex.p4p.tracking;

import com.obnomex.analytics.P4PLifeTracker;

public abstract class ArticleTimeTracker {

    protected long mTrackedArticleStartReadTime = -1;
    protected int mTrackedArticleIdx = -1;

    public void startReading(int articleIdx) {
        // Calling again with the same index only restarts the timer and sends no event.
        if (mTrackedArticleIdx != -1 && mTrackedArticleIdx != articleIdx) {
            if (mTrackedArticleStartReadTime != -1) {
                // stop reading
                stopReading();
            }
        }
        mTrackedArticleStartReadTime = System.currentTimeMillis();
        mTrackedArticleIdx = articleIdx;
    }

    public abstract String getArticleId(int articleIdx);
    public abstract int getArticleDocId(int articleIdx);
    public abstract String getArticleRessort(int articleIdx);
    public abstract String getArticleTitle(int articleIdx);
    public int isLocal(int articleIdx) {
        return 0;
    }

    public void stopReading() {
        P4PLifeTracker.get().trackEvent("open_article",
                getArticleId(mTrackedArticleIdx),
                getArticleDocId(mTrackedArticleIdx),
                getArticleRessort(mTrackedArticleIdx) != null ? getArticleRessort(mTrackedArticleIdx).toUpperCase() : "",
                getArticleTitle(mTrackedArticleIdx),
                (mTrackedArticleStartReadTime / 1000),
                String.valueOf(System.currentTimeMillis() - mTrackedArticleStartReadTime),
                0,
                isLocal(mTrackedArticleIdx)
        );
    }
}
