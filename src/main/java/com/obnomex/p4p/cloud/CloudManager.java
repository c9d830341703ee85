/*
 * Keeps cloud-synced key/value pairs and a cloud file index in memory, stores both in encrypted
 * files under one directory, and hands server round-trips to CloudSync tasks. A static singleton
 * is replaced by init() through a replaceable factory, and the previous instance is disposed after
 * the swap. initInstance() queues an InitTask on a single-thread executor that loads both local
 * files and then queues a send-and-update sync, so that sync runs only after loading finishes.
 * CloudSync results come back through applySync, which merges them into the two maps under the
 * instance lock and rewrites local state. A cached thread pool is exposed separately through
 * getDownloadFilesExecutor.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.events.EV;
import com.obnomex.p4p.Settings;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.HttpHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudManager {

    final public static String TAG = "CloudManager";

    /**
     * Written as the first int of the KV file; loadLocalKVStoreState reads it back but does not
     * branch on it.
     */
    final public static int KV_STORE_FILE_FORMAT_VERSION = 1;
    final protected File mBaseDir, mKVStoreFile;
    final protected String mSkey, mSalt, mServiceUrl, mContentUrl, mAppId, mSsoId, mAuthParams;
    final protected String mKVStoreUrl;
    /**
     * Keyed by CloudKV.key(); every access goes through methods synchronized on this instance, and
     * the public getters return copies.
     */
    protected HashMap<String, CloudKV> mValuesByName = new HashMap<String, CloudKV>();


    final public static int FILE_INDEX_FILE_FORMAT_VERSION = 1;
    final protected File mFileIndexFile;
    final protected String mFileAddUrl, mFileDeleteUrl, mFileUrlPreffix, mFileIndexUrl;
    /**
     * Keyed by CloudFile.getName(), so a later put with the same name replaces the earlier entry.
     */
    protected HashMap<String, CloudFile> mCloudFilesByName = new HashMap<String, CloudFile>();


    /**
     * The task executor has one thread, so init, syncs, SSO merges and async index saves run one
     * at a time in submission order.
     */
    private ExecutorService mTaskExecutor, mDownloadFilesExecutor;
    /**
     * mInitialized is set by InitTask even when loading fails; mActive is cleared only by
     * dispose().
     */
    private boolean mInitialized = false, mActive = true;
    private static CloudManager mSingleton;
    private InitTask mInitTask;
    private static CloudManagerFactory mFactory = new CloudManagerFactory();

    //region Constructor:
    protected CloudManager(File dir, String salt, String skey, String serverUrl, String contentUrl, String appId, String ssoId) {
        mBaseDir = dir;
        mKVStoreFile = new File(dir, "kv");
        mFileIndexFile = new File(dir, "fi");
        mSalt = salt;
        mSkey = skey;
        mServiceUrl = serverUrl;
        mContentUrl = contentUrl;
        mAppId = appId;
        mSsoId = ssoId;
        // Example: appId "a1" with null ssoId gives "appId=a1"; with ssoId "s9" it gives
        // "appId=a1&ssoId=s9". MergeToSsoTask appends this after "?".
        mAuthParams = "appId=" + appId + (ssoId == null ? "" : "&ssoId=" + ssoId);
        // Endpoints are plain concatenations, so serverUrl must end with "/"; the factory ensures
        // it, e.g. "base/" becomes "base/kvstore".
        mKVStoreUrl = serverUrl + "kvstore";
        mFileAddUrl = serverUrl + "add";
        mFileDeleteUrl = serverUrl + "del";
        mMergeToSsoUrl = serverUrl + "merge";
        // The content folder is the MD5 of ssoId+salt once an SSO id exists, otherwise of
        // appId+salt, so logging in moves every file URL to a different folder.
        mFileUrlPreffix = contentUrl + Settings.calculateMD5((ssoId == null) ? (appId + salt) : (ssoId + salt)) + "/";
        mFileIndexUrl = mFileUrlPreffix + "index.json";
        mTaskExecutor = Executors.newSingleThreadExecutor();
        mDownloadFilesExecutor = Executors.newCachedThreadPool();
    }
    //endregion

    /* Singleton-Methods */
    private void dispose() {
        // Only clears the flag; isActive() also turns false as soon as the singleton points to
        // another instance.
        mActive = false;
    }

    /**
     * Takes effect on the next init(), e.g. CloudManagerOfflineFactory to get a local-only
     * manager.
     */
    public static void setFactory(CloudManagerFactory factory) {
        mFactory = factory;
    }

    public static CloudManager get() {
        return mSingleton;
    }

    public static void init() {
        CloudManager old = mSingleton;
        // The factory receives the old instance before the swap so it can reuse it or merge from
        // it; if the factory fails it returns null, and get() then returns null and
        // isInitialized() false.
        CloudManager newInst = mFactory.createAndInitCloudManager(old);
        mSingleton = newInst;
        if (old != null) old.dispose();
    }

    public static boolean isInitialized() {
        return (mSingleton != null && mSingleton.mInitialized);
    }

    /**
     * Used for the offline variant: every URL, the salt and both ids are empty strings, and only
     * the encrypted local files are used.
     */
    protected CloudManager(File dir, String skey) {
        mBaseDir = dir;
        mKVStoreFile = new File(dir, "kv");
        mFileIndexFile = new File(dir, "fi");
        mSkey = skey;
        mSalt = "";
        mServiceUrl = "";
        mContentUrl = "";
        mAppId = "";
        mSsoId = "";
        mAuthParams = "";
        mKVStoreUrl = "";
        mFileAddUrl = "";
        mFileDeleteUrl = "";
        mMergeToSsoUrl = "";
        mFileUrlPreffix = "";
        mFileIndexUrl = "";
        mTaskExecutor = Executors.newSingleThreadExecutor();
        mDownloadFilesExecutor = Executors.newCachedThreadPool();
    }

    private class InitTask implements Runnable {

        @Override
        public void run() {
            // Any failure here, such as a missing or unreadable local file, is reported and
            // replaced by a full reset to the server state.
            try {
                loadLocalKVStoreState();
                loadLocalFileIndex();
                syncSaveAndUpdate();
            } catch (Throwable t) {
                CloudError.initError(CloudManager.this, t);
                syncResetToServerState();
            }
            // Set even after a failure, so isInitialized() means init finished, not that it
            // succeeded.
            mInitialized = true;
            EV.post("evCloudManagerInitialized", CloudManager.this);
            mInitTask = null;
        }
    }

    public void initInstance() {
        // Prevents queueing a second InitTask while one is pending or after init is done.
        if (mInitialized || mInitTask != null) {
            return;
        }
        mInitTask = new InitTask();
        mTaskExecutor.execute(mInitTask);
    }

    /**
     * Called with a finished CloudSync; the operation type decides whether local state is replaced
     * wholesale or merged.
     */
    synchronized void applySync(CloudSync sync) {
        //apply sync on this CloudManager instance.
        switch (sync.getOpType()) {
            case CloudSync.OP_RESET_TO_SERVER_STATE: {
                //replace all local values and files with the server state
                if (sync.valuesDownloaded()) {
                    mValuesByName.clear();
                    for (CloudKV kv : sync.getAllRemoteValues()) {
                        mValuesByName.put(kv.key(), kv);
                    }
                }
                if (sync.fileIndexDownloaded()) {
                    mCloudFilesByName.clear();
                    for (CloudFile remotelyAdded : sync.getFilesRemotelyAdded()) {
                        mCloudFilesByName.put(remotelyAdded.getName(), remotelyAdded);
                        remotelyAdded.downloadAsync();
                    }
                }
            }
            break;
            case CloudSync.OP_SEND_AND_UPDATE: {
                //first apply string values
                if (sync.valuesSent() && sync.valuesDownloaded()) {
                    for (CloudKV toStoreLocally : sync.getAllRemoteValues()) {
                        mValuesByName.put(toStoreLocally.key(), toStoreLocally);
                    } // remote values stored locally
                    for (CloudKV toRemoveLocally : sync.getRemotelyRemovedValues()) {
                        mValuesByName.remove(toRemoveLocally.key());
                    } // remove remotely removed values locally
                }

                //handle file sync
                //first apply locally added files

                if (sync.filesUploaded()) {
                    for (CloudFile locallyAdded : sync.getFilesLocallyAdded()) {
                        mCloudFilesByName.put(locallyAdded.getName(), locallyAdded);
                    }
                }
                if (sync.filesDeleted()) {
                    for (CloudFile locallyDeleted : sync.getFilesLocallyDeleted()) {
                        // A locally deleted file leaves the index only once isSync() is true;
                        // other entries stay, and their deleted flag is saved with the index.
                        if (locallyDeleted.isSync()) {
                            mCloudFilesByName.remove(locallyDeleted.getName());
                        }
                    }
                }
                if (sync.fileIndexDownloaded()) {
                    // Remote deletions are applied before additions, so a name that was deleted
                    // and re-added remotely ends up present.
                    for (CloudFile remotelyDeleted : sync.getFilesRemotelyDeleted()) {
                        mCloudFilesByName.remove(remotelyDeleted.getName());
                    }
                    for (CloudFile remotelyAdded : sync.getFilesRemotelyAdded()) {
                        mCloudFilesByName.put(remotelyAdded.getName(), remotelyAdded);
                        remotelyAdded.downloadAsync();
                    }
                    // A modified file replaces the entry under its name and is downloaded again.
                    for (CloudFile remotelyModified : sync.getFilesRemotelyModified()) {
                        mCloudFilesByName.put(remotelyModified.getName(), remotelyModified);
                        remotelyModified.downloadAsync();
                    }
                }
            }
            break;
        }
        // Runs for every operation type, including partially failed syncs; a write error is
        // reported through CloudError rather than thrown.
        saveLocal();

        // The event is posted only for COMPLETED or COMPLETED_WITH_ERRORS states; any other state
        // posts nothing.
        if (sync.getState() == CloudSync.COMPLETED) {
            EV.post("evCloudManagerSync", sync);
        } else if (sync.getState() == CloudSync.COMPLETED_WITH_ERRORS) {
            EV.post("evCloudManagerSync", sync);
        }
    }

    /**
     * Replaces any value already stored under the key; nothing reaches disk until saveLocal() or
     * syncSaveAndUpdate().
     */
    public synchronized CloudKV putKV(String key, String value) {
        CloudKV ret = new CloudKV(this, key, value);
        mValuesByName.put(key, ret);
        return ret;
    }

    public synchronized void putKV(CloudKV val) {
        mValuesByName.put(val.key(), val);
    }

    /**
     * Layout: int version, int entry count, then per entry UTF key, UTF value, sync flag and
     * deleted flag. Deleted entries are kept so their removal can still be synced.
     */
    protected void saveKVStoreLocal() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        synchronized (this) {
            if (!mBaseDir.exists()) {
                mBaseDir.mkdirs();
            }
            OutputStream fos = null;
            fos = FilesUtil.openCryptedFileOutputStream(mKVStoreFile, mSkey);

            DataOutputStream dos = new DataOutputStream(fos);
            dos.writeInt(KV_STORE_FILE_FORMAT_VERSION);
            dos.writeInt(mValuesByName.size());
            for (CloudKV kv : mValuesByName.values()) {
                dos.writeUTF(kv.key());
                dos.writeUTF(kv.val());
                dos.writeBoolean(kv.isSync());
                dos.writeBoolean(kv.isDeleted());
            }
            dos.flush();
            dos.close();
        }
    }


    /**
     * Reads fields in the order saveKVStoreLocal writes them; the map is cleared first, so a read
     * failure part-way leaves only the entries read so far.
     */
    protected void loadLocalKVStoreState() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        synchronized (this) {
            mValuesByName.clear();
            InputStream fis = FilesUtil.openCryptedFileInputStream(mKVStoreFile, mSkey);
            DataInputStream dis = new DataInputStream(fis);
            int version = dis.readInt();
            int valSize = dis.readInt();
            for (int c = 0; c < valSize; c++) {
                String key = dis.readUTF();
                String val = dis.readUTF();
                CloudKV kv = new CloudKV(this, key, val);
                kv.setSync(dis.readBoolean());
                boolean markedDeleted = dis.readBoolean();
                if (markedDeleted) {
                    // A stored deleted flag is restored by calling delete() on the rebuilt value.
                    kv.delete();
                }
                mValuesByName.put(key, kv);
            }
            fis.close();
            dis.close();
        }
    }

    /**
     * Unlike the KV loader this does not clear the map first, so loaded entries are put over any
     * that already exist.
     */
    protected synchronized void loadLocalFileIndex() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, JSONException {
        InputStream fis = FilesUtil.openCryptedFileInputStream(mFileIndexFile, mSkey);
        DataInputStream dis = new DataInputStream(fis);
        int version = dis.readInt();
        int count = dis.readInt();
        for (int c = 0; c < count; c++) {
            String name = dis.readUTF();
            long lastM = dis.readLong();
            // Long.MIN_VALUE is the marker saveFileIndexLocal writes for a null last-modified
            // date.
            Date lastModified = (lastM == Long.MIN_VALUE) ? (null) : (new Date(lastM));
            boolean isSync = dis.readBoolean();
            boolean isDownloaded = dis.readBoolean();
            boolean isDeleted = dis.readBoolean();
            // Metadata is stored as JSON text and parsed again here, so malformed text throws
            // JSONException out of init.
            JSONObject meta = new JSONObject(dis.readUTF());
            CloudFile cf = new CloudFile(this, name, lastModified, meta, isSync);
            cf.setDownloaded(isDownloaded);
            if (isDeleted) {
                cf.delete();
            }
            mCloudFilesByName.put(cf.getName(), cf);
        }
        fis.close();
        dis.close();
    }

    /**
     * The field order must match loadLocalFileIndex exactly: name, time, sync, downloaded,
     * deleted, metadata JSON.
     */
    protected synchronized void saveFileIndexLocal() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        if (!mBaseDir.exists()) {
            mBaseDir.mkdirs();
        }
        OutputStream fos = null;
        fos = FilesUtil.openCryptedFileOutputStream(mFileIndexFile, mSkey);

        DataOutputStream dos = new DataOutputStream(fos);
        dos.writeInt(FILE_INDEX_FILE_FORMAT_VERSION);
        dos.writeInt(mCloudFilesByName.size());
        for (CloudFile file : mCloudFilesByName.values()) {
            dos.writeUTF(file.getName());
            dos.writeLong((file.getLastModified() == null) ? (Long.MIN_VALUE) : (file.getLastModified().getTime()));
            dos.writeBoolean(file.isSync());
            dos.writeBoolean(file.isDownloaded());
            dos.writeBoolean(file.isDeleted());
            dos.writeUTF(file.getMetadataObj().toString());
        }
        dos.flush();
        dos.close();
    }

    /**
     * Queued on the single task executor, so it runs after any sync already queued; errors are
     * only printed.
     */
    protected void saveFileIndexLocalAsync() {
        getTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    saveFileIndexLocal();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns false on any failure; the KV file is written first, so if it fails the index file is
     * not rewritten.
     */
    public synchronized boolean saveLocal() {
        boolean ok = true;
        try {
            if (!mBaseDir.exists()) {
                mBaseDir.mkdirs();
            }
            saveKVStoreLocal();
            saveFileIndexLocal();
        } catch (Throwable t) {
            ok = false;
            CloudError.saveLocalError(this, t);
        }
        return ok;
    }

    /**
     * Unlike syncSaveAndUpdate, this does not save local state before queueing.
     */
    public synchronized void syncResetToServerState() {
        CloudSync sync = new CloudSync(this, CloudSync.OP_RESET_TO_SERVER_STATE);
        mTaskExecutor.execute(sync);
    }

    public synchronized void syncSaveAndUpdate() {
        // Saving first puts the current local state on disk before the sync task is queued.
        saveLocal();
        CloudSync sync = new CloudSync(this, CloudSync.OP_SEND_AND_UPDATE);
        mTaskExecutor.execute(sync);
    }

    // Getters

    public String getKVStoreUrl() {
        return mKVStoreUrl;
    }

    public String getFileAddUrl() {
        return mFileAddUrl;
    }

    public String getFileDeleteUrl() {
        return mFileDeleteUrl;
    }

    public String getFileIndexUrl() {
        return mFileIndexUrl;
    }

    /**
     * Example: getFileUrl("img/a.png") returns the per-user content prefix followed by
     * "img/a.png".
     */
    public String getFileUrl(String path) {
        return mFileUrlPreffix + path;
    }

    /**
     * Local copies of files share the base directory with the "kv" and "fi" state files.
     */
    public File getFileOnDisk(String name) {
        return new File(mBaseDir, name);
    }

    /**
     * Returns a copy of the map so callers can iterate without holding the lock; the CloudKV
     * objects themselves are shared.
     */
    public synchronized HashMap<String, CloudKV> getValuesByName() {
        return new HashMap<String, CloudKV>(mValuesByName);
    }

    public synchronized HashMap<String, CloudFile> getCloudFilesByName() {
        return new HashMap<String, CloudFile>(mCloudFilesByName);
    }

    public synchronized List<CloudKV> getValues() {
        return new ArrayList<CloudKV>(mValuesByName.values());
    }

    public synchronized List<CloudFile> getFiles() {
        return new ArrayList<CloudFile>(mCloudFilesByName.values());
    }

    public synchronized CloudKV getValue(String key) {
        return this.mValuesByName.get(key);
    }

    public synchronized CloudFile getFileByName(String name) {
        return this.mCloudFilesByName.get(name);
    }

    public synchronized void putFile(CloudFile cloudFile) {
        mCloudFilesByName.put(cloudFile.getName(), cloudFile);
    }

    public ExecutorService getTaskExecutor() {
        return mTaskExecutor;
    }

    public ExecutorService getDownloadFilesExecutor() {
        return mDownloadFilesExecutor;
    }

    /**
     * True only while this instance has not been disposed and is still the current singleton.
     */
    public boolean isActive() {
        return mActive && (mSingleton == this);
    }

    public String getAppId() {
        return this.mAppId;
    }

    public String getSsoId() {
        return this.mSsoId;
    }

    public String getUrlAuthParams() {
        return mAuthParams;
    }

    /*Actions*/

    private class MergeToSsoTask implements Runnable {

        CloudManager manager;

        MergeToSsoTask(CloudManager manager) {
            this.manager = manager;
        }

        @Override
        public void run() {
            try {

                // A GET to the merge endpoint, with the app and SSO ids as query parameters.
                HttpHelper.Response response = HttpHelper.RequestGet(mMergeToSsoUrl + "?" + getUrlAuthParams());
                if (!response.commStatusOk()) {
                    CloudError.mergeToSsoError(CloudManager.this, "MergeToSsoTask", "commStatus NOT Ok", response.getThrownError());
                    return;
                } else {
                    JSONObject content = new JSONObject((String) response.getContent());
                    // getString throws if "errorCode" is missing; that exception is caught below
                    // and reported as a merge error.
                    String status = content.getString("errorCode");
                    String error = content.optString("error", "No Error Msg");

                    // Only an "ERROR" status, in any letter case, is reported; any other status
                    // ends the task with no further action.
                    if (status.equalsIgnoreCase("ERROR")) {
                        CloudError.mergeToSsoError(CloudManager.this, "MergeToSsoTask: " + status, error, response.getThrownError());
                        return;
                    }
                }

            } catch (Throwable t) {
                CloudError.mergeToSsoError(CloudManager.this, "MergeToSsoTask", "run() Error", t);
            }
        }
    }

    final protected String mMergeToSsoUrl;

    /**
     * Does nothing without an SSO id; otherwise the merge is queued on the task executor, so when
     * called before initInstance it runs ahead of InitTask.
     */
    public void mergeToSso(CloudManager manager) {
        if (this.mSsoId == null) {
            return;
        }
        getTaskExecutor().execute(new MergeToSsoTask(manager));
    }
}
