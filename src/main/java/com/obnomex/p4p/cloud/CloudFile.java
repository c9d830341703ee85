/*
 * Represents one file kept by CloudManager: its name, last-modified date, JSON metadata and three
 * flags (sync, deleted, downloaded), which round-trip through toJSONObject and fromJSON for the
 * local index. A download is queued on the manager's executor, which calls run() to fetch the file
 * URL into the on-disk location. On success, run() marks the file downloaded, saves the index and
 * posts "evCloudManagerFileReady". Metadata edits clear the sync flag, so needsSync() reports the
 * file until setSync(true) is called.
 */
package com.obnomex.p4p.cloud;

import android.util.Log;

import com.obnomex.events.EV;
import com.obnomex.util.FilesUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudFile implements Runnable {

    public static final String CLOUD_FILE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static final String NAME = "name";
    public static final String METADATA = "metadata";
    public static final String LAST_MODIFIED = "lastModified";
    public static final String IS_SYNC = "isSync";
    public static final String IS_DELETED = "isDeleted";
    public static final String IS_DOWNLOADED = "isDownloaded";

    protected CloudManager mCM;
    protected String mName;
    protected Date mLastModified;
    protected JSONObject mMetaData;
    protected boolean mSync;
    protected boolean mDeleted;
    protected boolean mDownloaded;

    /**
     * The deleted flag starts false. The file counts as not downloaded until run() or
     * setDownloaded says otherwise.
     */
    public CloudFile(final CloudManager cm, String name, Date time, JSONObject meta, boolean sync) {
        mCM = cm;
        mName = name;
        mLastModified = time;
        mMetaData = meta;
        mDownloaded = false;
        mSync = sync;
    }

    /**
     * Restores a file from JSON.
     */
    public static CloudFile fromJSON(JSONObject p) {
        if (p == null) return null;
        // Any missing key, wrong type or date not matching CLOUD_FILE_DATE_FORMAT is caught below,
        // and the whole record yields null.
        try {
            SimpleDateFormat df = new SimpleDateFormat(CLOUD_FILE_DATE_FORMAT);
            CloudFile cf = new CloudFile(
                    CloudManager.get(),
                    p.getString(CloudFile.NAME),
                    df.parse(p.getString(CloudFile.LAST_MODIFIED)),
                    p.getJSONObject(CloudFile.METADATA),
                    p.getBoolean(CloudFile.IS_SYNC)
            );
            cf.setDownloaded(p.getBoolean(CloudFile.IS_DOWNLOADED));
            // A record stored as deleted goes through delete(), which also removes any local copy,
            // rather than only setting the flag.
            if (p.getBoolean(CloudFile.IS_DELETED)) cf.delete();
            return cf;
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    public void clearMeta(String name) {
        mMetaData.remove(name);
    }

    /**
     * Deletes file (locally) and sets flag to "remote delete" on next sync
     *
     * @return true if file was successfully deleted
     */
    public boolean delete() {
        // A file that is already absent counts as deleted. The result is false only when an
        // existing file cannot be removed, and then both flags stay unchanged.
        boolean deleted = true;
        if (getFile().exists()) deleted = getFile().delete();
        mDeleted = deleted;
        if (mDeleted) {
            mDownloaded = false;
        }

        return mDeleted;
    }

    public void downloadAsync() {
        // Skips the queue when already downloaded. forceDownloadAsync clears the flag first, so it
        // always queues a fresh fetch.
        if (isDownloaded()) return;

        mCM.getDownloadFilesExecutor().execute(this);
    }

    public void forceDownloadAsync() {
        mDownloaded = false;
        mCM.getDownloadFilesExecutor().execute(this);
    }

    /**
     * Returns resource (file)
     */
    public File getFile() {
        return mCM.getFileOnDisk(mName);
    }

    public String getFileUrl() {
        return mCM.getFileUrl(mName);
    }

    /**
     * Returns lastModified date
     */
    public Date getLastModified() {
        return mLastModified;
    }

    public String getMeta(String name, String def) {
        // Returns def when the key is absent.
        return mMetaData.optString(name, def);
    }

    public JSONObject getMetadataObj() {
        return mMetaData;
    }

    /**
     * Returns filename (only filename, without path)
     */
    public String getName() {
        return mName;
    }

    public boolean isDeleted() {
        return mDeleted;
    }

    public boolean isDownloaded() {
        return mDownloaded;
    }

    public boolean isSync() {
        return mSync;
    }

    public boolean needsSync() {
        return !mSync;
    }

    /**
     * Synchronized with setDownloaded, so a flag change cannot interleave with a running download
     * of this same object.
     */
    @Override
    public synchronized void run() {
        try {
            Log.e("CloudFile.run()", "downloading: " + getFile().getName());
            // A false result is turned into an exception, so failures and thrown errors both reach
            // CloudError.downloadFileError.
            if (!FilesUtil.downloadFileSync(getFileUrl(), getFile(), true))
                throw new Exception("File not downloaded");
            setDownloaded(true);
            // Persists the index only after the flag is set, so the saved entry records the file
            // as downloaded.
            mCM.saveFileIndexLocal();
            EV.post("evCloudManagerFileReady", CloudFile.this);
        } catch (Throwable t) {
            Log.e("CloudFile.run()", "error", t);
            CloudError.downloadFileError(mCM, CloudFile.this, t);
        }
    }

    public synchronized void setDownloaded(boolean b) {
        mDownloaded = b;
    }

    public void setLastModified(Date date) {
        mLastModified = date;
    }

    /**
     * Meta names must be formatted like Xxxxxx - starting with uppercase letter,
     * other letters lower case.
     */
    public void setMeta(String name, String val) {
        // An invalid name throws here before put, leaving the metadata and sync flag untouched.
        verifyMetaName(name);

        try {
            mMetaData.put(name, val);
            // Any accepted change marks the file as needing sync.
            setSync(false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setSync(boolean b) {
        mSync = b;
    }

    public JSONObject toJSONObject() {
        try {
            JSONObject p = new JSONObject();
            p.put(NAME, mName);
            // A new formatter is built for each call, as in fromJSON, because SimpleDateFormat is
            // not thread-safe. The pattern matches the one fromJSON parses.
            SimpleDateFormat df = new SimpleDateFormat(CLOUD_FILE_DATE_FORMAT);
            p.put(LAST_MODIFIED, df.format(new Date()));
            p.put(METADATA, mMetaData);
            p.put(IS_SYNC, mSync);
            p.put(IS_DELETED, mDeleted);
            p.put(IS_DOWNLOADED, mDownloaded);
            return p;
        } catch (Throwable t) {
            t.printStackTrace();
            return new JSONObject();
        }
    }

    /**
     * Meta names must be formatted like Xxxxxx - starting with uppercase letter,
     * other letters lower case.
     */
    public String verifyMetaName(String s) {
        // Only a lowercase first character is rejected, so a digit or symbol passes. An empty name
        // throws from charAt.
        char c = s.charAt(0);
        if (Character.isLowerCase(c))
            throw new IllegalArgumentException("Cloud file meta key must be like 'Xxxxxx' - first letter upper case other lower case");

        // For example, "Title" passes, "title" fails at index 0 and "TiTle" fails at index 2.
        for (int i = 1; i < s.length(); i++) {
            c = s.charAt(i);
            if (Character.isUpperCase(c))
                throw new IllegalArgumentException(BAD_META_NAME);
        }
        return s;
    }

    private static final String BAD_META_NAME = "Cloud file meta key must be like 'Xxxxxx' - first letter upper case other lower case";
}
