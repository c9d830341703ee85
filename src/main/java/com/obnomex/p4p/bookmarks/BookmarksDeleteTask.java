/*
 * Deletes a snapshot of bookmarks on a background thread through the shared BookmarksManager, then
 * saves once. Progress is shown either by a modal dialog, shown before the work and dismissed
 * after it, or by listener callbacks on the UI thread. Each constructor sets only one of the two.
 */
package com.obnomex.p4p.bookmarks;

import android.app.Dialog;
import android.os.AsyncTask;

import java.util.Collection;
import java.util.Vector;

public class BookmarksDeleteTask extends AsyncTask<Void, Void, Void> {

    /**
     * notified when the delete task starts and when it has finished;
     */
    public interface BookmarksDeleteTaskListener {

        public void deleteTaskStarted(BookmarksDeleteTask task);

        public void deleteTaskFinished(BookmarksDeleteTask task);
    }

    private BookmarksDeleteTaskListener mListener = null;
    private Dialog mModalDialog = null;
    private Vector<Bookmark> mTargetBookmarks;

    public BookmarksDeleteTask(Collection<Bookmark> targets,
                               BookmarksDeleteTaskListener listener) {
        mListener = listener;
        // Copying the targets into a new Vector means later changes to the caller's collection do
        // not affect the loop.
        mTargetBookmarks = new Vector<Bookmark>(targets);
    }

    public BookmarksDeleteTask(Collection<Bookmark> targets, Dialog modalDialog) {
        mModalDialog = modalDialog;
        mTargetBookmarks = new Vector<Bookmark>(targets);
    }

    @Override
    protected void onPreExecute() {
        if (mModalDialog != null) {
            mModalDialog.show();
        }
        if (mListener != null) {
            mListener.deleteTaskStarted(this);
        }
    }

    @Override
    protected Void doInBackground(Void... params) {

        for (int i = 0; i < mTargetBookmarks.size(); i++) {
            // A failure on one bookmark is swallowed, and the loop moves on to the next one.
            try {
                Bookmark b = mTargetBookmarks.get(i);
                BookmarksManager.get().removeBookmark(b);
                BookmarksManager.get().removeBookmarkFromList(b);
            } catch (Throwable ignore) {
            }
        }
        // The save runs once, after all removals, even if some of them failed. It sits outside the
        // try, so an exception from it is not caught here.
        BookmarksManager.get().save();
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        if (mModalDialog != null) {
            mModalDialog.dismiss();
        }
        if (mListener != null) {
            mListener.deleteTaskFinished(this);
        }
    }
}
