/*
 * A bookmark is a page reference whose fields are all decoded from its file name. The name is a
 * type character followed by underscore-separated base-36 parts: group id, issue id, release time
 * in milliseconds, page index and, for screen cuts, an id. Thumbnails and text are loaded lazily
 * on AsyncTasks and reported back through BookmarkThumbListener. Subclasses decide whether a
 * bitmap or text applies, how names are built and how files are saved. Each bitmap load marks the
 * bookmark as recently used with its manager. The matching PdfDocument is looked up lazily, first
 * in the current places, then in the archive.
 */
package com.obnomex.p4p.bookmarks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.util.dateorder.DateOrdered;

import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.Date;

public abstract class Bookmark implements DateOrdered {


    protected int mDayOfMonth; // 1 - 31
    /**
     * mMonth holds Calendar's zero-based month, so 0 means January.
     */
    protected int mDayOfWeek, mMonth, mYear, mPageIdx, mIssueId, mGroupId;

    protected Date mReleaseDate;
    protected String mTextRepresentation;

    protected Bitmap mBitmap;
    protected File mFile;
    protected BookmarksManager mManager;
    protected int mId = 0;
    private PdfDocument mPdfDocument;
    protected boolean mIsScreenCut = false;

    protected char mType = '.';

    /**
     * Leaves every field unset. initFromFile must run before getTime, which dereferences
     * mReleaseDate.
     */
    public Bookmark() {

    }

    protected Bookmark(File f, BookmarksManager mgr) {
        initFromFile(f, mgr);
    }

    void initFromFile(File f, BookmarksManager mgr) {
        mFile = f;
        // charAt(0) throws on an empty file name.
        mType = f.getName().charAt(0);
        mManager = mgr;
        // Example: ".2s_1b_kf12oz8_9" splits into four parts, giving group 2*36+28 = 100, issue
        // 36+11 = 47 and page index 9.
        final String bookmarkFileParts[] = f.getName().substring(1).split("_");
        // The part counts come from overridable methods, so subclasses can change the name layout.
        // Any other count throws IllegalArgumentException with no message.
        if (bookmarkFileParts.length == getFileNameParts()) {
            mIsScreenCut = false;
        } else if (bookmarkFileParts.length == getScreenCutFileNameParts()) {
            mIsScreenCut = true;
            // The page index set here is replaced below by the fourth part, so only mId keeps the
            // fifth part's value.
            mId = mPageIdx = Integer.parseInt(bookmarkFileParts[4], 36);
        } else {
            throw new IllegalArgumentException();
        }
        // Integer.parseInt throws NumberFormatException for text that is not valid base 36, and
        // nothing here catches it.
        mGroupId = Integer.parseInt(bookmarkFileParts[0], 36);
        mIssueId = Integer.parseInt(bookmarkFileParts[1], 36);
        final Calendar cal = Calendar.getInstance();
        // The milliseconds are read in the device's default time zone, so the year, month and day
        // fields depend on that zone.
        cal.setTimeInMillis(Long.parseLong(bookmarkFileParts[2], 36));
        mReleaseDate = cal.getTime();
        mYear = cal.get(Calendar.YEAR);
        mMonth = cal.get(Calendar.MONTH);
        mDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        mDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        mPageIdx = Integer.parseInt(bookmarkFileParts[3], 36);
    }

    public abstract void saveToFile(File path);

    /**
     * override if bookmark does not contain a bitmap representation but text;
     */
    public boolean hasBitmapRepresentation() {
        return true;
    }

    /**
     * This shares the instance lock with loadBitmap. Nulling the field after recycle makes the
     * next getBitmap call with a listener load the bitmap again.
     */
    public synchronized void freeBitmap() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }

    public interface BookmarkThumbListener {
        /**
         * called after asynchronous acquisition of bitmap/text is completed;
         */
        boolean onBookmarkThumbAvailable(Bookmark target);

    }

    /**
     * if no bitmap is loaded yet and a listener is given, the bitmap is loaded asynchronously,
     * null is returned and the listener is notified when loading is done;
     */
    public Bitmap getBitmap(BookmarkThumbListener listener) {
        if (!hasBitmapRepresentation()) {
            return null;
        }

        // With a null listener, whatever is cached is returned, possibly null, and nothing is
        // loaded. Each call made while a load is still running starts another task.
        if (mBitmap == null && listener != null) {
            new BitmapLoadTask(listener)
                    .execute((Void) null);
            return null;
        }

        return mBitmap;
    }

    public File getBookmarkFile() {
        return mFile;
    }

    public int getDayOfMonth() {
        return mDayOfMonth;
    }

    public int getDayOfWeek() {
        return mDayOfWeek;
    }

    public String getDisplayedPageNo() {
        // The page index is zero-based, so index 9 is shown as "10".
        return String.valueOf(mPageIdx+1);
    }

    public int getGroupId() {
        return mGroupId;
    }

    // id from the fifth file name part of a screen cut, otherwise 0
    public int getId() {
        return mId;
    }

    public int getIssueId() {
        return mIssueId;
    }

    @Override
    public int getMonth() {
        return mMonth;
    }

    @Override
    public int getOrderIdx() {
        return mPageIdx;
    }

    public int getPageIdx() {
        return mPageIdx;
    }

    public PdfDocument getPdfDocument(){
        // A successful lookup is cached. A null result or a swallowed exception leaves the field
        // null, so the next call tries both sources again.
        if(mPdfDocument == null){
            try{
                mPdfDocument = App.get().getState().getPdfPlaces().findDocumentById(getIssueId());
                if(mPdfDocument == null){
                    mPdfDocument = App.get().archive().getDocument(getIssueId());
                }
            }catch (Throwable e){
            }
        }
        return mPdfDocument;
    }

    public Date getReleaseDate() {
        return mReleaseDate;
    }

    /**
     * if returns null, after onBookmarkThumbAvailable text available;
     */
    public String getText(BookmarkThumbListener listener) {
        if (!hasTextRepresentation()) {
            return null;
        }

        if (mTextRepresentation == null && listener != null) {
            new TextLoadTask(listener).execute((Void) null);
            return null;
        }

        return mTextRepresentation;
    }

    @Override
    public long getTime() {
        return mReleaseDate.getTime();
    }

    public long getTimestamp() {
        if (mFile == null) {
            return 0;
        }
        // Gives seconds, not milliseconds. It is 0 when there is no file, and also when
        // File.lastModified returns 0 for a file that is missing.
        return mFile.lastModified() / 1000;
    }

    /**
     * providing the filename is responsibility of one of the subclasses; it always must start with the type-identifier;
     */
    public abstract String getFileName();
    /**
     * overridable: number of underline separated parts normal file name must split in
     */
    protected int getFileNameParts() {
        return 4;
    }

    /**
     * overridable: number of underline separated parts screencut file name must split in
     */
    protected int getScreenCutFileNameParts() {
        return 5;
    }

    /**
     * type prefix, taken from the first character of the file name; '.' by default;
     */
    public char getType() {
        return mType;
    }

    @Override
    public int getYear() {
        return mYear;
    }

    public boolean hasLoadedBitmap() {
        return mBitmap != null && !mBitmap.isRecycled();
    }

    /**
     * return true if the file name has the number of parts of a screen cut;
     */
    public boolean isScreenCut() {
        return mIsScreenCut;
    }

    public boolean hasTextRepresentation() {
        return false;
    }

    /**
     * Writes the outer mBitmap on a background thread, then calls the listener on the UI thread in
     * onPostExecute.
     */
    class BitmapLoadTask extends AsyncTask<Void, Void, Void> {
        private BookmarkThumbListener listener;

        public BitmapLoadTask(BookmarkThumbListener listener) {
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // loadBitmap returns null on failure, but the listener is still notified. A later
            // getBitmap call with a listener then tries again.
            mBitmap = loadBitmap();
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            listener.onBookmarkThumbAvailable(Bookmark.this);
        }
    }

    class TextLoadTask extends AsyncTask<Void, Void, Void> {
        private BookmarkThumbListener listener;

        public TextLoadTask(BookmarkThumbListener listener) {
            this.listener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // loadText returns null unless a subclass overrides it, so the listener is notified
            // and the text stays unavailable.
            mTextRepresentation = loadText();
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            listener.onBookmarkThumbAvailable(Bookmark.this);
        }
    }

    public synchronized Bitmap loadBitmap() {
        // The bookmark is marked recently used before the read, even if decoding then fails.
        mManager.markRecentlyUsed(this);
        Bitmap b = null;
        FileInputStream istr = null;
        try {
            istr = new FileInputStream(mFile);
            // BitmapFactory.decodeStream returns null for data it cannot decode, and that null is
            // returned unchanged.
            b = BitmapFactory.decodeStream(istr);
            try {
                istr.close();
            } catch (Throwable e) {
            }
            return b;
        } catch (Throwable e) {
        }
        // On any exception, the stream is closed if it was opened, and null is returned.
        if(istr != null) {
            try {
                istr.close();
            } catch (Throwable e) {
            }
        }
        return null;
    }

    public synchronized String loadText() {
        return null;
    }

    public String toString() {
        return super.toString();
    }
}
