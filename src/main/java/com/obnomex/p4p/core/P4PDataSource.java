/*
 * Loads a data object from a server or from disk caches, and keeps the raw download on disk for
 * later loads. Two cache files take turns: the one with the newer modification time is read, and
 * the other receives the next download. A successful download is stamped with the expected
 * timestamp so that it becomes the current file. An optional optimized file holds the object's own
 * serialized state; it is tried before the raw file and deleted after every successful download.
 * Each load sets mStatus to LOADING and refuses further calls until it ends, and asynchronous
 * loads announce completion by posting "evP4PDataSourceLoaded".
 */
package com.obnomex.p4p.core;

import android.os.Environment;

import androidx.annotation.NonNull;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.util.FilesUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

public class P4PDataSource<T extends P4PDataSource.DataSourceObject> implements EvReceiver {

    public enum STATUS {
        UNKNOWN, LOADING, LOADED_SERVER, LOADED_CACHE, FAILED_SERVER, FAILED_CACHE;
    }

    /**
     * Volatile because the load runnables write it on executor threads while callers poll it
     * through getStatus.
     */
    protected volatile STATUS mStatus = STATUS.UNKNOWN;

    /**
     * Both counters go up on every accepted load call and are never reset here.
     */
    protected int mCacheLoadTrials = 0;
    protected int mServerLoadTrials = 0;

    public static final String TAG = "P4PDataSource";

    /**
     * Modification time of the current cache file; it is Date(0) when neither cache file exists.
     */
    protected Date mCacheLastModified;

    protected String mKey;
    protected File mOptimizedCacheFile;
    protected File mF0;
    protected File mF1;

    /**
     * The current file is the newer of mF0 and mF1 and is the one read; the new file is the other,
     * and downloads overwrite it.
     */
    protected File mCurrDataCacheFile;
    protected File mNewDataCacheFile;

    /**
     * The timestamp the server data is expected to carry, truncated to whole seconds by the
     * constructor.
     */
    protected Date mCurrLastModified;
    protected P4PHttp.RequestBuilder mCurrLoadRequestBuilder;
    protected P4PHttp.Request mCurrLoadRequest;

    protected T mData;

    /**
     * Set by the first accepted load call; the no-argument load methods, getByClass and toString
     * all read it.
     */
    protected Class mObjectClass;

    public P4PDataSource(String key, String requestPath, Date lastMod) {
        this(key, App.get().p4pHttp().p4pGET(requestPath), lastMod);
    }

    public P4PDataSource(String key, P4PHttp.RequestBuilder reqBuilder, Date lastMod) {
        mKey = key;
        mCurrLoadRequestBuilder = reqBuilder;

        // Drops the milliseconds so the value stamped onto a file and read back compares equal in
        // isUpToDate, e.g. 1500123456789 becomes 1500123456000.
        long secondsLastModified = lastMod.getTime() / 1000;
        mCurrLastModified = new Date(secondsLastModified * 1000);

        boolean useInternalCacheFolder = useInternalStorage();
        File cacheDir = new File(
                (useInternalCacheFolder ? App.get().getCacheDir() : App.get().getExternalCacheDir()),
                "tmgs");
        // The result of mkdirs is ignored, so a folder that cannot be created only shows up later
        // as failing file opens.
        if (!cacheDir.isDirectory() || !cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        mOptimizedCacheFile = new File(cacheDir, key + "-opt-0");

        // we cycle between the cache files based on the LAST MODIFIED TIMESTAMP
        // every file is suffixed by an index
        mF0 = new File(cacheDir, key + "-0");
        mF1 = new File(cacheDir, key + "-1");

        // Chooses which of the two files is current, before any load runs.
        setupFilesAndDates();
    }

    /**
     * Linear scan that returns the first source whose last loaded object has exactly the class
     * clazz, or null when none matches.
     */
    public static <T>P4PDataSource getByClass(List<P4PDataSource> l, Class<T> clazz) {
        for (int i=0; i < l.size(); i++) {
            P4PDataSource rs = l.get(i);
            if (rs.mObjectClass.equals(clazz)) {
                return rs;
            }
        }
        return null;
    }

    /**
     * Called with the server outcome after a download has been written into mNewDataCacheFile.
     */
    private void newDataLoaded(boolean success) {
        if (success) {
            // Stamping the new file with the expected timestamp makes it newer than the old one,
            // so the next call swaps the roles; e.g. old 1000 and new 2000 makes the new file
            // current.
            FilesUtil.setLastModified(mNewDataCacheFile, mCurrLastModified.getTime());
            setupFilesAndDates();
            // The optimized state describes the previous data, so it is dropped once fresh data is
            // current.
            if (mOptimizedCacheFile != null && mOptimizedCacheFile.exists()) {
                mOptimizedCacheFile.delete();
            }
            mStatus = STATUS.LOADED_SERVER;
        } else {
            // do NOT set cache file expiration date with invalid file
            FilesUtil.setLastModified(mNewDataCacheFile, 0);
            mStatus = STATUS.FAILED_SERVER;
        }
    }

    /**
     * Returns null when there is no current file; loadFromCache then passes that null stream to
     * the parser, whose exception marks the load as failed.
     */
    private InputStream openCurrentDataCacheInputStream() throws FileNotFoundException, UnsupportedEncodingException {
        if (mCurrDataCacheFile == null || !mCurrDataCacheFile.exists()) {
            return null;
        }
        return FilesUtil.openXorFileInputStream(mCurrDataCacheFile, C.get.ARCHIVE_STORE_SK.getBytes("US-ASCII"));
    }

    /**
     * Creates the file before opening it, so the download target exists even when the download
     * fails.
     */
    private OutputStream openNewDataCacheOutputStream() throws IOException {

        if (mNewDataCacheFile == null) {
            return null;
        }
        if (!mNewDataCacheFile.exists()) {
            mNewDataCacheFile.createNewFile();
        }
        return FilesUtil.openXorFileOutputStream(mNewDataCacheFile, C.get.ARCHIVE_STORE_SK.getBytes("US-ASCII"));
    }

    private InputStream openOptimizedCacheInputStream() throws FileNotFoundException, UnsupportedEncodingException {
        if (mOptimizedCacheFile == null || !mOptimizedCacheFile.exists()) {
            return null;
        }
        return FilesUtil.openXorFileInputStream(mOptimizedCacheFile, C.get.ARCHIVE_STORE_SK.getBytes("US-ASCII"));
    }

    private OutputStream openOptimizedCacheOutputStream() throws IOException {
        if (mOptimizedCacheFile == null) {
            return null;
        }
        if (!mOptimizedCacheFile.exists()) {
            mOptimizedCacheFile.createNewFile();
        }
        return FilesUtil.openXorFileOutputStream(mOptimizedCacheFile, C.get.ARCHIVE_STORE_SK.getBytes("US-ASCII"));
    }

    /**
     * Ties, including both files missing at 0, make mF1 current and mF0 the next target. Example:
     * mF0 at 5000 and mF1 at 7000 gives current mF1 and new mF0.
     */
    private void setupFilesAndDates() {
        long cacheFile0LastMod = 0;
        if (mF0.exists()) {
            cacheFile0LastMod = FilesUtil.getLastModified(mF0);
        }

        long cacheFile1LastMod = 0;
        if (mF1.exists()) {
            cacheFile1LastMod = FilesUtil.getLastModified(mF1);
        }

        if (cacheFile0LastMod > cacheFile1LastMod) {
            mCacheLastModified = new Date(cacheFile0LastMod);
            mCurrDataCacheFile = mF0;
            mNewDataCacheFile = mF1;
        } else {
            mCacheLastModified = new Date(cacheFile1LastMod);
            mCurrDataCacheFile = mF1;
            mNewDataCacheFile = mF0;
        }
    }

    public int getCacheLoadTrials() {
        return mCacheLoadTrials;
    }
    public Date getCachedDate() {
        return mCacheLastModified;
    }

    public T getData() {
        return mData;
    }

    public String getKey() {
        return mKey;
    }
    public int getServerLoadTrials() {
        return mServerLoadTrials;
    }
    public STATUS getStatus() {
        return mStatus;
    }

    /**
     * A file zeroed by a failed load or download counts as no cache.
     */
    public boolean isCacheAvailable() {
        return (mCacheLastModified != null && mCacheLastModified.getTime() > 0);
    }
    /**
     * True when the cached timestamp is at least the expected one, e.g. cache 2000 against
     * expected 1000.
     */
    public boolean isUpToDate() {
        return mCacheLastModified.getTime() >= mCurrLastModified.getTime();
    }

    /**
     * With exec null the load runs on the caller's thread and posts no event; otherwise it runs on
     * exec and posts "evP4PDataSourceLoaded" when done. It returns false only when a load is
     * already running or obj is null, and true even if the load later fails.
     */
    public boolean loadFromCache(T obj, Executor exec) {
        if (mStatus == STATUS.LOADING || (obj == null)) return false;
        mStatus = STATUS.LOADING;
        mObjectClass = obj.getClass();

        mCacheLoadTrials++;

        try {
            mData = obj;
            mData.mIsLoadedFromCache = true;

            Runnable r = new Runnable() {
                @Override
                public void run() {
                    STATUS optimizedStatus = STATUS.UNKNOWN;
                    InputStream optimizedStream = null;
                    try {
                        // A missing file reports length 0, so this also skips the optimized path
                        // when the file is absent or was left empty.
                        if (mOptimizedCacheFile != null && mOptimizedCacheFile.length() > 0) {
                            optimizedStream = openOptimizedCacheInputStream();
                            // The default readStateFromCacheStream throws, so subclasses that do
                            // not override it always fall back to the raw file.
                            mData.readStateFromCacheStream(mOptimizedCacheFile.length(), optimizedStream);
                            optimizedStatus = STATUS.LOADED_CACHE;
                        }
                    } catch (Throwable t) {
                        optimizedStatus = STATUS.FAILED_CACHE;
                    } finally {
                        try {
                            if (optimizedStream != null) {
                                optimizedStream.close();
                            }
                        } catch (Throwable t) {
                        }
                    }

                    // Parses the raw cached download whenever the optimized state was absent or
                    // unreadable.
                    if (optimizedStatus != STATUS.LOADED_CACHE) {
                        InputStream cacheStream = null;
                        try {
                            cacheStream = openCurrentDataCacheInputStream();
                            mData.loadStateFromOriginalStream(mCurrDataCacheFile.length(), cacheStream);
                            mStatus = STATUS.LOADED_CACHE;
                            mData.mStatus = mStatus;
                        } catch (Throwable t) {
                            // A failed parse clears the data and zeroes the file's time, so
                            // isCacheAvailable turns false and the file becomes the next download
                            // target.
                            mData = null;
                            mStatus = STATUS.FAILED_CACHE;
                            FilesUtil.setLastModified(mCurrDataCacheFile, 0);
                        } finally {
                            try {
                                if (cacheStream != null) {
                                    cacheStream.close();
                                }
                            } catch (Throwable t2) {
                            }
                        }
                    } else {
                        mStatus = optimizedStatus;
                    }

                    // Synchronous callers already have the result on return, so only executor runs
                    // post the event.
                    if (exec != null) {
                        EV.post("evP4PDataSourceLoaded", P4PDataSource.this);
                    }
                }
            };
            if (exec == null) {
                r.run();
            } else {
                exec.execute(r);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return true;
    }

    /**
     * Sets a provider so that processResponse copies the download into the new cache file. The
     * synchronous path finishes here, while the asynchronous path finishes in uiEvent once
     * "P4PHttp_asyncReqDone" arrives. It returns false when a load is already running, obj is
     * null, or any step throws.
     */
    public boolean loadFromServer(T obj, boolean isAsync) {
        if (mStatus == STATUS.LOADING || (obj == null)) return false;
        mStatus = STATUS.LOADING;
        mObjectClass = obj.getClass();

        mServerLoadTrials++;

        try {
            mData = obj;
            obj.mLoadingFromServerStartTime = System.currentTimeMillis();

            mData.mIsLoadedFromCache = false;
            mData.mKey = mKey;
            mData.setStreamProvider(new OutputStreamProvider() {
                @Override
                public OutputStream createOutputStream() throws IOException {
                    return openNewDataCacheOutputStream();
                }
            });

            // The built request hands its response to mData.processResponse, which parses and
            // caches in one pass.
            mCurrLoadRequest = mCurrLoadRequestBuilder.processResponseWith(mData)
                    .build();

            if (isAsync) {
                // Registers before starting, so a completion that arrives at once is not missed.
                EV.register("P4PHttp_asyncReqDone", this);
                mCurrLoadRequest.execAsync();
            } else {
                P4PHttp.Response response = mCurrLoadRequest.execSync();

                boolean success = response.success();

                newDataLoaded(success);

                if (success) {
                    mData.mStatus = mStatus;
                } else {
                    mData = null;
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
            mData = null;
            mStatus = STATUS.FAILED_SERVER;
            return false;
        }

        return true;
    }

    // writes the data object's state in its internal format so that
    // subsequent cache loads can skip parsing the original data
    public void dumpOptimizedCache(ScheduledExecutorService exec) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                OutputStream opt = null;
                try {
                    opt = openOptimizedCacheOutputStream();
                    mData.writeStateToCacheStream(opt);
                } catch (Throwable t) {

                } finally {
                    try {
                        opt.flush();
                        opt.close();
                    } catch (Throwable t2) {

                    }
                }
            }
        };

        // As with loadFromCache, a null executor writes on the caller's thread.
        if (exec == null) {
            r.run();
        } else {
            exec.execute(r);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("P4PDataSource{");
        sb.append(mObjectClass.getSimpleName());
        sb.append("-");
        sb.append(getStatus().name());
        sb.append("-").append((isUpToDate() ? "-UpToDate" : "Old"));
        sb.append('}');
        return sb.toString();
    }

    @Override
    public boolean uiEvent(String evId, Object evData) {
        // Only the completion of this source's own current request is handled; returning false
        // marks the event as consumed, and true passes it on.
        if (evData != null && evData == mCurrLoadRequest) {
            P4PHttp.Response response = mCurrLoadRequest.getLastResponse();
            boolean success = response.success();
            newDataLoaded(success);
            if (success) {
                mData.mStatus = mStatus;
            } else {
                mData = null;
            }
            EV.post("evP4PDataSourceLoaded", this);
            return false;
        }
        return true;
    }

    // override this method to alter the cache dir behavior
    public boolean useInternalStorage() {
        // On devices whose external storage is emulated, the internal cache folder is used
        // instead.
        return Environment.isExternalStorageEmulated();
    }

    /**
     * Needs an earlier load to have set mObjectClass and a no-argument constructor; if creation
     * fails, obj stays null and the overload returns false.
     */
    public boolean loadFromCache(Executor exec) {

        T obj = null;
        try {
            obj = (T) mObjectClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return loadFromCache(obj, exec);
    }

    public boolean loadFromServer(boolean isAsync) {

        T obj = null;
        try {
            obj = (T) mObjectClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return loadFromServer(obj, isAsync);
    }

    /**
     * Subclasses parse the raw download in loadStateFromOriginalStream and may also write and read
     * a faster internal form for the optimized cache.
     */
    public static abstract class DataSourceObject implements P4PHttp.ResponseProcessor {
        protected String mKey;
        protected STATUS mStatus;
        protected boolean mIsLoadedFromCache = false;
        protected long mLoadingFromServerStartTime = 0;

        /**
         * Set only by loadFromServer, so objects loaded from cache parse without a copy being
         * written.
         */
        OutputStreamProvider streamProvider;
        OutputStream cacheStream;

        void setStreamProvider(OutputStreamProvider streamProvider) {
            this.streamProvider = streamProvider;
        }

        public STATUS getStatus() {
            return mStatus;
        }
        public boolean isLoadedFromCache() {
            return mIsLoadedFromCache;
        }



        @Override
        public final P4PHttp.Response processResponse(P4PHttp.Response response) {
            InputStream mainStream;
            try {
                // OkHttp reports -1 here when the length is unknown, and that value is passed on
                // to the parser unchanged.
                long contentLength = response.getOkHttpResponse().body().contentLength();

                mainStream = response.getOkHttpResponse().body().byteStream();
                if (streamProvider != null) {
                    cacheStream = streamProvider.createOutputStream();
                }
                // the downloaded bytes are copied into the cache file while being parsed
                loadStateFromOriginalStream(
                        contentLength,
                        cacheStream != null ? new TeeInputStream(mainStream, cacheStream) : mainStream);
            } catch (Throwable t) {
                response.setProcessingError(t);
            } finally {
                response.getOkHttpResponse().body().close();
            }
            // Closes the cache stream also when parsing stopped before end of data, where the tee
            // never saw EOF and so never closed it.
            if (cacheStream != null) {
                try {
                    cacheStream.close();
                } catch (Throwable t2) {

                }
            }
            return response;
        }

        public abstract void loadStateFromOriginalStream(long contentLength,
                                                         InputStream originalStream)
                throws IOException, ParseException;

        /**
         * The default writes nothing, which leaves the optimized file empty, so loadFromCache
         * skips it.
         */
        public void writeStateToCacheStream(OutputStream optimizedCacheStream) { }

        public void readStateFromCacheStream(long contentLength, InputStream fastStream) throws Exception {
            throw new Exception();
        }
    }

    /**
     * Writes every byte handed to the reader into teeOutput. At end of stream it flushes and
     * closes teeOutput and drops the reference, so later reads copy nothing. Only the bytes the
     * reader consumes are copied, not those buffered ahead.
     */
    private static class TeeInputStream extends BufferedInputStream {
        protected OutputStream teeOutput;

        TeeInputStream(InputStream source, OutputStream teeOutput) {
            // Reads from the source in 16384-byte chunks.
            super(source, 16384);
            this.teeOutput = teeOutput;
        }

        @Override
        public void close() throws IOException {
            // Closes the source first, then flushes and closes the copy so its trailing bytes
            // reach the file.
            super.close();
            if (this.teeOutput != null) {
                this.teeOutput.flush();
                this.teeOutput.close();
            }
        }

        @Override
        public int read() throws IOException {
            int i = super.read();
            if (this.teeOutput != null) {
                // A negative value is end of stream, which finishes the copy.
                if (i < 0) {
                    this.teeOutput.flush();
                    this.teeOutput.close();
                    this.teeOutput = null;
                } else {
                    this.teeOutput.write(i);
                }
            }
            return i;
        }

        @Override
        public int read(@NonNull byte[] buffer) throws IOException {
            // the ranged read already copies the bytes to the tee output
            return read(buffer, 0, buffer.length);
        }

        @Override
        public int read(@NonNull byte[] buffer, int offset, int byteCount) throws IOException {
            // Only the bytes actually read are copied; e.g. asking for 4096 and getting 1000
            // writes those 1000 bytes from offset.
            int nBytes = super.read(buffer, offset, byteCount);
            if (this.teeOutput != null) {
                if (nBytes < 0) {
                    this.teeOutput.flush();
                    this.teeOutput.close();
                    this.teeOutput = null;
                } else {
                    this.teeOutput.write(buffer, offset, nBytes);
                }
            }
            return nBytes;
        }

        @Override
        public boolean markSupported() {
            return false;
        }
    }
}
