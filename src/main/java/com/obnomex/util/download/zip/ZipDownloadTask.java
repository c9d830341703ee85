/*
 * Downloads one zip archive for a ZipDir over HTTP in a background AsyncTask, resumes from the
 * bytes already on disk, and then unpacks the archive and any .zip entries inside it into the
 * ZipDir's directory. doInBackground tries the candidate URLs until a response stream opens. It
 * then copies the stream to the target file, reconnects with Range requests after interruptions,
 * and extracts each archive in two passes. Progress runs on a 0..1000 scale, with 900 for the
 * download and 100 for unpacking, and reaches the single listener, the weak listener set and the
 * EV queue on the UI thread. uiEvent updates a network flag and wakes the worker, which waits on
 * this object in blockOnNetworkConditions. startDownload runs the task, either through the
 * manager's queue or directly; stop and onPostExecute both report back through onDownloadFinished.
 */
package com.obnomex.util.download.zip;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.C;
import com.obnomex.p4p.Settings;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.NetworkMonitor;
import com.obnomex.util.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ZipDownloadTask extends AsyncTask<Void, Integer, Integer> implements ZipDownload, EvReceiver {

    /**
     * Whole progress scale shared with listeners; download and unpack shares below add up to it
     * (900 + 100 = 1000).
     */
    private final static int MAX_PROGRESS = 1000;
    /**
     * Share of the scale for the HTTP transfer; a fully downloaded archive reports exactly 900.
     */
    private final static int MAX_PROGRESS_DOWNLOAD_ZIP = 900;
    /**
     * Share for unpacking; it is halved to 50 when inner zips exist, and the other 50 goes to
     * unpacking them in calcSubZipsProgres.
     */
    private final static int MAX_PROGRESS_UNZIP = 100;

    private ZipDir mZipDir;
    private ZipDlManager mZipDlManager;
    private ZipDownloadListener mListener;
    /**
     * True only when cancel() ended the task; stop() clears it. The download loop checks it next
     * to isCancelled().
     */
    private boolean mCanceledWithPurge = false;
    /**
     * Last computed progress on the 0..1000 scale; the worker thread writes it and the UI
     * callbacks read it, instead of using the published value.
     */
    private int mCurrProgress;
    /**
     * Chooses between the manager's queue and an immediate direct start in startDownload.
     */
    private boolean mQueued = true;
    /**
     * Set once unpacking begins so that stop() no longer interrupts the task.
     */
    private AtomicBoolean mUnzipInProgress = new AtomicBoolean(false);
    /**
     * Written by uiEvent on network status events and read by the worker loop and
     * blockOnNetworkConditions; atomic because both threads touch it.
     */
    private AtomicBoolean mNetworkProperForDownload = new AtomicBoolean(false);
    /**
     * Starts at -1 so the first onProgressUpdate always notifies, even when the progress is 0.
     */
    protected int mLastReportedProgress = -1;

    // weak listener set ( no need to unregister manually, but you can do it if you want to remove listener immediately)
    private WeakHashMap<ZipDownloadListener, Void> mListeners = new WeakHashMap<ZipDownloadListener, Void>();
    /**
     * Completion listeners held weakly, except PPD parts downloads, which
     * addDownloadCompletedListener pins by storing them as their own value.
     */
    private WeakHashMap<ZipDownloadCompletedListener, Object> mDownloadCompletedListeners = new WeakHashMap<ZipDownloadCompletedListener, Object>();
    /**
     * File length before the transfer started; with mFinalFileRange it gives the byte count logged
     * in onPostExecute.
     */
    private long mInitialFileRange;
    private long mFinalFileRange;
    private long mStartDownloadTime;

    /**
     * Package-private; the ZipDlManager passed in creates the task and receives onDownloadFinished
     * when it ends.
     */
    ZipDownloadTask(ZipDlManager mgr, ZipDir zipDir, boolean queued){
        mZipDlManager = mgr;
        mZipDir = zipDir;
        mQueued = queued; // if false - direct (unqueued) download
        // Seeds progress from the ZipDir scaled to the 900 download share, so a resumed download
        // starts where it left off and does not start at zero.
        mCurrProgress = zipDir.getDownloadProgress(MAX_PROGRESS_DOWNLOAD_ZIP);
    }

    @Override
    protected void onPreExecute()
    {
        // Subscribes to network status updates before the worker starts, so uiEvent can wake
        // blockOnNetworkConditions.
        EV.register("evNetworkMonitorStatusUpdate", this);
        mNetworkProperForDownload.set(NetworkMonitor.get().isNetworkProperForDownload());

        // Runs on the UI thread and reports the starting progress to every listener before any
        // bytes move.
        if (mListener != null)
            mListener.onZipDownloadProgressUpdate(this, mCurrProgress, MAX_PROGRESS);

        synchronized (mListeners) {

            // Keys are copied first, so a listener that adds or removes itself during the callback
            // does not disturb the iteration over the WeakHashMap.
            List<ZipDownloadListener> list = new ArrayList<ZipDownloadListener>();
            for (ZipDownloadListener listener : mListeners.keySet()) {
                list.add(listener);
            }

            for (ZipDownloadListener listener : list) {
                listener.onZipDownloadProgressUpdate(this, mCurrProgress, MAX_PROGRESS);
            }
        }
    }

    @Override
    protected Integer doInBackground(Void... vs) {
        // On older SDKs this may stop the task instead of waiting; see blockOnNetworkConditions.
        blockOnNetworkConditions(); // go wait if network not ready
        InputStream in = null;
        FileOutputStream out = null;
        int ret;
        // The same buffer serves the HTTP copy and every unzip copy.
        byte buffer[] = new byte[ZipDlManager.HTTP_READ_BUFFER_SIZE];
        boolean retry = false;
        int zeroProgressRetryCnt = 0;
        long currRange;
        long maxRange;
        File targetFile;
        long threshold;
        long lastProgressTime;

        targetFile = mZipDir.getZipFile();
        // Existing partial file length is the resume offset; for example, 4 MB on disk with an 8
        // MB archive sends "Range: bytes=4194304-".
        currRange = targetFile.length();
        mInitialFileRange = currRange;
        mStartDownloadTime = System.currentTimeMillis();

        maxRange = mZipDir.getZipSize();
        // An unknown archive size forces a full download from zero; maxRange is filled in later
        // from the response's content length.
        if (maxRange == 0)
            currRange = 0;
        // Byte count between progress updates, computed once from the size known now; with
        // maxRange 0 it is 0, so only the time interval throttles updates.
        threshold = ZipDlManager.HTTP_DL_PROMILS_TO_UPDATE_PROGRES*maxRange/1000;
        // Stage marker: stays set if the task dies during the download, and is replaced by the
        // unzip markers or cleared on success.
        mZipDir.setLastDownloadError("DOWNLOAD FAILED");

        // A non-empty file at least as large as the expected size skips straight to unpacking.
        if (currRange < maxRange || maxRange == 0) // not downloaded yet
        {
            // Without a list of alternatives, the single URL is the only candidate, so the loop
            // below runs at most once per index.
            String[] urls = mZipDir.getMultipleUrls();
            if (urls == null)
                urls = new String[]{ mZipDir.getUrl() };

            try {
                boolean akamaiFailed = false;
                int urlIndex = 0;
                String url;

                url = mZipDir.getUrl();

                // Tries candidates in order until a response body opens; every exception,
                // including bad HTTP status, moves urlIndex to the next candidate.
                do {
                    try {

                        // selectUrl changes which URL getUrl returns, so the selected one is also
                        // what writeInfoFile records.
                        mZipDir.selectUrl(urlIndex);
                        url = mZipDir.getUrl();

                        mZipDir.writeInfoFile();
                        // Makes sure the file exists before writing so later length checks and the
                        // append stream have a file to work on.
                        if (!targetFile.exists())
                            targetFile.createNewFile();

                        if (mZipDir.isSecureDownload()) {
                            url = url.replace("http://", "https://"); // change to secure resource
                            String deviceID = Settings.get().getUDID();
                            String androidId = Settings.get().getAppId();
                            String p4pUserId = Settings.get().getP4PSsoId();
                            if (!url.contains("?"))
                                url += "?UDID="+deviceID;
                            else if (url.endsWith("?") || url.endsWith("&"))
                                url += "UDID="+deviceID;
                            else
                                url += "&UDID="+deviceID;
                            // A missing SSO id is sent as an empty value, so the parameter is
                            // always present.
                            url += "&APPID=" + androidId + "&SSOID=" + (p4pUserId != null ? p4pUserId : "");
                            if (akamaiFailed == true)
                                url += "&AKAMAIFAILED=1";
                        }
                        // Stores the exact URL requested, including the added query parameters.
                        mZipDir.setFinalDownloadUrl(url);
                        Request.Builder reqBuilder = new Request.Builder()
                                .url(url);

                        // range from last downloaded
                        reqBuilder.header("User-Agent", C.get.getHttpUserAgent());
                        // A zero offset sends no Range header, so the server returns the whole
                        // file.
                        if (currRange > 0) {
                            if (ZipDlManager.DBG)
                                Log.d("DlManager", "Starting download with range from " + currRange + " for:\n" + targetFile.getParentFile().getName());
                            reqBuilder.header("Range", "bytes=" + currRange + "-");
                        } else {
                            if (ZipDlManager.DBG)
                                Log.d("DlManager", "Starting download for:\n" + targetFile.getParentFile().getName());
                        }

                        Request req = reqBuilder.build();
                        // A fresh authorized client is built per attempt with the configured HTTP
                        // credentials.
                        OkHttpClient client = HttpHelper.getAuthorizedHttpClient(C.get.HTTP_USERNAME, C.get.HTTP_PASSWORD);
                        // Waits again here because the network may have dropped while the URL was
                        // being prepared.
                        blockOnNetworkConditions(); // go wait if network not ready
                        Response response = client.newCall(req).execute();

                        int respStatus = response.code();
                        // For secure downloads a 204 means no content for this request; pushing
                        // urlIndex to the end makes the loop exit with in still null, which
                        // returns an error below.
                        if (mZipDir.isSecureDownload() && respStatus == 204) { // no content - stop trying urls
                            urlIndex = urls.length;
                        } else {
                            if (respStatus < 400) {
                                // Keeps the final URL after redirects so reconnects in the
                                // download loop go straight to it.
                                url = response.request().url().toString(); // redirect(s) with new url
                                if (respStatus == 200)
                                    currRange = 0; // whole file sent, start from the beginning
                                if (maxRange == 0)
                                    maxRange = response.body().contentLength();
                                // Content length is -1 when the server does not send one; 10 MB
                                // then stands in as the progress denominator.
                                if (maxRange < 0)
                                    maxRange = 10 * 1024 * 1024;
                                if (ZipDlManager.DBG)
                                    Log.d("DlManager", "ResponseStatus:" + response.code() + " " + response.message() + " for:\n" + targetFile.getParentFile().getName());
                                in = response.body().byteStream();
                            } else {
                                // secure download: retry the same url once with the akamai failure flag
                                if (akamaiFailed == false && mZipDir.isSecureDownload()) {
                                    // Decremented here and incremented again in the catch, so the
                                    // same URL is retried once with the failure flag appended to
                                    // the query.
                                    urlIndex--;
                                    akamaiFailed = true;
                                }
                                // The body is closed before throwing because no stream is read
                                // from it; the catch then advances to the next candidate.
                                response.body().close(); // close previous; we will open next in next step
                                throw new Exception("Bad HTTP response-" + respStatus + " " + response.message());
                            }
                        }

                    } catch (Throwable ex) {
                        if (ZipDlManager.DBG)
                            Log.e("DlManager", "Error in URL selecting loop(" + urlIndex + ")", ex);
                        urlIndex++;
                    }
                } while (in == null && urlIndex < urls.length);

                // All candidates failed; network availability decides between a generic error and
                // a network error code.
                if (in == null) {
                    if (mZipDlManager.isNetworkAvailable())
                        return ZipDownloadListener.ERR_ERROR;
                    else
                        return ZipDownloadListener.ERR_NETWORK_ERROR;
                }

                // The first publish reflects the resume offset, for example 2 MB of 8 MB gives
                // 2*900/8 = 225.
                publishProgress(mCurrProgress = calcProgress(currRange, maxRange, 0, 1, false));
                lastProgressTime = System.currentTimeMillis();

                // Tells EV subscribers of this ZipDir that the transfer has started.
                EV.post(mZipDir.getEvQueueZipDirEvent(), mZipDir);

                // Appends only when resuming; after a 200 response currRange is 0, so the file is
                // truncated and rewritten from the start.
                out = new FileOutputStream(targetFile, currRange > 0);

                int bytes;
                long sizeForThreshold = 0;
                long lastStartRange = 0;

                // Each pass copies until end of stream; an interruption either rethrows to the
                // outer catch or reconnects at the current offset and loops again.
                while (true) { // download loop, reconnects after interrupted transfers
                    // Offset at the start of this pass, used to measure how much the pass
                    // downloaded before failing.
                    long startRange = currRange;
                    try {
                        if (ZipDlManager.DBG)
                            Log.d("DlManager", "Start dl-loop with startRange:" + lastStartRange + " fileRange: " + currRange);

                        bytes = in.read(buffer);
                        while (bytes > 0) {
                            out.write(buffer, 0, bytes);
                            currRange += bytes;
                            sizeForThreshold += bytes;

                            // Progress is published when enough bytes have arrived since the last
                            // update, or at the last byte, and only once the minimum interval has
                            // passed since the last publish.
                            if ((sizeForThreshold > threshold || currRange == maxRange)
                                    && System.currentTimeMillis() - lastProgressTime > ZipDlManager.HTTP_DL_PROGRESS_UPDATE_INTERVAL) {
                                lastProgressTime = System.currentTimeMillis();
                                publishProgress(mCurrProgress = calcProgress(currRange, maxRange, 0, 1, false));
                                sizeForThreshold = 0;
                            }
                            // Short pause per chunk that throttles the transfer rate and the CPU
                            // use of the loop.
                            try { Thread.sleep(ZipDlManager.HTTP_READ_LOOP_SLEEP_MS); } catch (Exception ex) {}
                            // Cancellation throws straight out; the catch below rethrows it again,
                            // so no retry happens.
                            if (isCancelled() || isCancelledWithPurge())
                                throw new Exception();
                            // also break on network conditions
                            if (!mNetworkProperForDownload.get()) {
                                // A bad network raises an IOException, which takes the retry path,
                                // where blockOnNetworkConditions waits until the network is good
                                // again.
                                throw new IOException("break on network conditions");
                            }

                            // Later reads go through FilesUtil.readStreamToFillBuffer while the
                            // first read is a plain InputStream.read; a result of 0 or less ends
                            // the copy.
                            bytes = FilesUtil.readStreamToFillBuffer(in, buffer);
                        }
                        // End of stream is treated as a completed download.
                        break;
                    } catch (Throwable ex) {
                        if (isCancelled() || isCancelledWithPurge())
                            throw new Exception();
                        // retry after progress, or up to 3 times in a row without progress
                        retry = (currRange - startRange > ZipDlManager.MIN_RETRY_DOWNLOADED_SIZE_BYTES);
                        if (retry)
                            zeroProgressRetryCnt = 0;
                        else if (zeroProgressRetryCnt < ZipDlManager.MAX_RETRY_DOWNLOAD_WITH_ZERO_PROGRESS) {
                            zeroProgressRetryCnt++;
                            retry = true;
                        }
                        if (ZipDlManager.DBG) {
                            Log.e("DlManager", "Ex in dl-loop; retry=" + retry + " zeroProgressRetryCount=" + zeroProgressRetryCnt, ex);
                        }
                        // The broken stream is dropped; a new one comes from the reconnect request
                        // below.
                        try { in.close(); } catch (Exception ex1) {}
                        in = null;
                        if (!retry)
                            throw ex;
                    }

                    // reconnect: wait up to 2 minutes for an active network
                    boolean networkActive = NetworkMonitor.get().isNetworkActive();
                    // The wait window starts here and also bounds the reconnect attempts in the
                    // next loop.
                    long startWaiting = System.currentTimeMillis();

                    while (!networkActive && System.currentTimeMillis() - startWaiting < ZipDlManager.MAX_WAIT_FOR_CONNECTION_ON_RETRY_MILLIS) {
                        if (ZipDlManager.DBG)
                            Log.d("DlManager", "No network..");
                        try { Thread.sleep(1000*2); } catch (Throwable thr) {}
                        networkActive = NetworkMonitor.get().isNetworkActive();
                    }

                    // Extra 2 s pause before reconnecting, even when the network is already
                    // active.
                    try { Thread.sleep(1000*2); } catch (Throwable thr) {}

                    Response response = null;
                    // ret stays 0 when execute throws, which the loop below treats as "no response
                    // yet".
                    ret = 0;

                    // Retries the request until an HTTP status arrives or the wait window from
                    // startWaiting runs out.
                    while (true) {
                        // blocks until good network
                        blockOnNetworkConditions();

                        // check that cancelled is false
                        if (isCancelled())
                            throw new IOException("cancelled");

                        try {
                            Request.Builder reqBuilder = new Request.Builder()
                                    .url(url)
                                    .header("User-Agent", C.get.getHttpUserAgent());
                            if (ZipDlManager.DBG)
                                Log.d("DlManager", "Retry download after " + ((currRange - startRange) / ZipDlManager.MIN_RETRY_DOWNLOADED_SIZE_BYTES) + " min parts downloaded at last try, range: " + currRange + " for:\n" + targetFile.getParentFile().getName()+ "");
                            // Always resumes at the bytes already written, using the post-redirect
                            // url kept from the first response.
                            reqBuilder.header("Range", "bytes=" + currRange + "-");

                            Request req = reqBuilder.build();
                            OkHttpClient client = HttpHelper.getAuthorizedHttpClient(C.get.HTTP_USERNAME, C.get.HTTP_PASSWORD);
                            response = client.newCall(req).execute();
                            ret = response.code();
                        } catch (Throwable ex) {
                            if (ZipDlManager.DBG) {
                                Log.e("DlManager", "Error reconnecting; time reconnecting=" + (System.currentTimeMillis() - startWaiting), ex);
                            }
                            try { Thread.sleep(2000); } catch (Throwable thr) {}
                        }

                        // A status below 100 means no response was obtained; the loop keeps trying
                        // only while still inside the wait window.
                        if (ret < 100 && System.currentTimeMillis() - startWaiting < ZipDlManager.MAX_WAIT_FOR_CONNECTION_ON_RETRY_MILLIS)
                            continue;
                        break;
                    }

                    if (ret < 400) {
                        if (ZipDlManager.DBG)
                            Log.d("DlManager", "Retry status:" + ret + " " + response.message() + " for:\n" + targetFile.getParentFile().getName());
                        // The server ignored the Range header, so the partial file is discarded
                        // and rewritten from byte 0.
                        if (ret == 200) { // whole file sent, start from the beginning
                            out.close();
                            out = new FileOutputStream(targetFile, false);
                            currRange = 0;
                        }
                        in = response.body().byteStream();
                    } else {
                        throw new Exception("Bad HTTP response-" + ret + " " + response.message());
                    }
                    // Only used in the debug log at the top of the next pass.
                    lastStartRange = startRange;
                }
            } catch (Throwable ex) {
                if (ZipDlManager.DBG)
                    Log.e("DlManager", "Error downloading zip", ex);
                // Runs for every download failure before the failure is classified into a return
                // code.
                mZipDir.onDownloadError();
                // Checks go from most to least specific: user stop, then unmounted storage, then
                // no network, then a generic error.
                if (isCancelled())
                    return ZipDownloadListener.ERR_STOPPED;
                if (!ZipDlManager.isExternalStorageMounted())
                    return ZipDownloadListener.ERR_SDCARD_ERROR;
                if (!mZipDlManager.isNetworkAvailable())
                    return ZipDownloadListener.ERR_NETWORK_ERROR;
                return ZipDownloadListener.ERR_ERROR;
            } finally {
                // Streams are closed on every exit path, including the early returns in the catch.
                if (out != null)
                    try {out.close();} catch (Exception ex1) {}
                if (in != null)
                    try {in.close();} catch (Exception ex1) {}
            }
            // Recorded only when the download branch ran; it feeds the size logged in
            // onPostExecute.
            mFinalFileRange = currRange;
        }
        // do unzip
        mZipDir.setLastDownloadError("OPEN ZIP FILE");
        // From here on stop() returns without cancelling, so only cancel() can interrupt
        // unpacking.
        mUnzipInProgress.set(true);
        // Names of inner .zip entries, collected during the first pass and unpacked after the
        // outer archive.
        Vector<String> subZips = new Vector<String>(5);
        try {
            // unpack - download is finished
            ZipFile zipFile = new ZipFile(targetFile);
            Enumeration<? extends ZipEntry> zipEnum = zipFile.entries();
            ZipEntry zipEntry;
            long zipSize = 0;

            mZipDir.setLastDownloadError("UNZIP FILE");
            // first unpack all inner folders and get info for progress show
            while (zipEnum.hasMoreElements())
            {
                zipEntry = zipEnum.nextElement();
                if (zipEntry.isDirectory())
                {
                    File subFolder = new File(mZipDir.getDir(), zipEntry.getName());
                    // Rejects directory entries whose canonical path falls outside the ZipDir
                    // directory, such as names containing "../".
                    if (!subFolder.getCanonicalPath().startsWith(mZipDir.getDir().getCanonicalPath()))
                        throw new SecurityException( "zt");
                    if (!subFolder.isDirectory())
                        subFolder.mkdirs();
                }
                else
                {
                    // we support unpacking of sub zips
                    if (zipEntry.getName().endsWith(".zip"))
                        subZips.add(zipEntry.getName());

                    zipSize += zipEntry.getSize();
                }
            }

            // Counters are reused for unpacking; lastProgressTime 0 makes the first chunk publish
            // immediately.
            currRange = 0;
            lastProgressTime = 0;
            zipEnum = zipFile.entries();
            InputStream iStr;
            int bytes;
            // Second pass writes the files; cancellation stops it between entries and also between
            // chunks.
            while (zipEnum.hasMoreElements() && !isCancelled())
            {
                zipEntry = zipEnum.nextElement();
                if (zipEntry.isDirectory())
                    continue;

                // for security -> all files must have parent
                File outF = new File(mZipDir.getDir(), zipEntry.getName());
                // Files must resolve strictly inside the directory (prefix plus separator), so an
                // entry cannot overwrite the directory path itself or escape it.
                if (!outF.getCanonicalPath().startsWith(mZipDir.getDir().getCanonicalPath() + File.separator))
                    throw new SecurityException( "zt");
                if (!outF.getParentFile().isDirectory())
                    outF.getParentFile().mkdirs();
                out = new FileOutputStream(outF);
                iStr = zipFile.getInputStream(zipEntry);
                bytes = iStr.read(buffer);

                while (bytes > 0)
                {
                    if (isCancelled())
                        break;
                    out.write(buffer, 0, bytes);
                    currRange += bytes;
                    // Passing 1 and 1 as the download values forces the unpack branch of
                    // calcProgress; for example, 500 of 2000 bytes gives 900 + 500*100/2000 = 925,
                    // or 912 when inner zips exist.
                    mCurrProgress = calcProgress(1, 1, currRange, zipSize, (!subZips.isEmpty()));

                    // Publishes at most once per 100 ms; mCurrProgress is still updated on every
                    // chunk.
                    if ((System.currentTimeMillis() - lastProgressTime) > 100)
                    {
                        publishProgress(mCurrProgress);
                        lastProgressTime = System.currentTimeMillis();
                    }

                    bytes = iStr.read(buffer);
                }
                out.close();
            }

            zipFile.close();

            // process sub-zips
            if (!subZips.isEmpty())
            {
                currRange = 0; // current curr. uncompressed = 0;
                maxRange = 0;  // current max uncompressed = 0;

                // first calculate current/max ranges and unpack folders
                Vector<ZipFile> oOpenedZips = new Vector<ZipFile>(5);
                // Like the outer first pass, this loop creates directories and sums file sizes,
                // here into maxRange as the denominator for calcSubZipsProgres.
                for (String currZip : subZips)
                {
                    File zFile = new File(mZipDir.getDir(), currZip);
                    ZipFile zip = new ZipFile(zFile);
                    oOpenedZips.add(zip);
                    Enumeration<? extends ZipEntry> sEnum = zip.entries();
                    while (sEnum.hasMoreElements())
                    {
                        ZipEntry currEntry = sEnum.nextElement();
                        if (currEntry.isDirectory())
                        {
                            File subFolder = new File(mZipDir.getDir(), currEntry.getName());
                            if (!subFolder.getCanonicalPath().startsWith(mZipDir.getDir().getCanonicalPath()))
                                throw new SecurityException( "zt");
                            if (!subFolder.isDirectory())
                                subFolder.mkdirs();
                        }
                        else
                            maxRange += currEntry.getSize();
                    }
                }

                // Extracts every inner archive in the order the names were collected, with the
                // same containment check as the outer archive.
                for (ZipFile currZip : oOpenedZips)
                {
                    Enumeration<? extends ZipEntry> sEnum = currZip.entries();
                    while (sEnum.hasMoreElements() && !isCancelled())
                    {
                        ZipEntry currEntry = sEnum.nextElement();
                        if (currEntry.isDirectory())
                            continue;

                        // for security -> all files must have parent
                        File outF = new File(mZipDir.getDir(), currEntry.getName());
                        if (!outF.getCanonicalPath().startsWith(mZipDir.getDir().getCanonicalPath() + File.separator))
                            throw new SecurityException( "zt");
                        if (!outF.getParentFile().isDirectory())
                            outF.getParentFile().mkdirs();
                        out = new FileOutputStream(outF);
                        in = currZip.getInputStream(currEntry);
                        bytes = in.read(buffer);

                        while (bytes > 0 && !isCancelled())
                        {
                            out.write(buffer, 0, bytes);
                            currRange += bytes;

                            // Maps into the last 50 points of the scale; for example, 300 of 600
                            // bytes gives 950 + 25 = 975.
                            mCurrProgress = calcSubZipsProgres(currRange, maxRange);
                            if ((System.currentTimeMillis() - lastProgressTime) > 100)
                            {
                                publishProgress(mCurrProgress);
                                lastProgressTime = System.currentTimeMillis();
                            }
                            bytes = in.read(buffer);
                        }
                        out.close();
                        // check for another archive inside
                        if (outF.getName().endsWith(".zip"))
                        {
                            // A zip found inside an inner zip is unpacked into a folder named
                            // after it with dots replaced by underscores, so "maps.zip" goes to
                            // "maps_zip" under the ZipDir directory.
                            File newOut = new File(mZipDir.getDir(), outF.getName().replace('.', '_'));
                            FilesUtil.zipFileUnpack(outF, newOut, true);
                        }
                    }
                    currZip.close();
                }

                // delete sub-zips after processing
                for (String currZip : subZips)
                {
                    File zFile = new File(mZipDir.getDir(), currZip);
                    zFile.delete();
                }
            }

            // on success
            if (!isCancelled())
            {
                // The downloaded archive is deleted only after a full unpack, so a failed unzip
                // can still reuse the file on the next run.
                targetFile.delete();
                mZipDir.setLastDownloadError(null);
                // Any non-negative code counts as success in onPostExecute, which branches only on
                // ret < 0.
                return 3;
            }

            return ZipDownloadListener.ERR_STOPPED;
        } catch (Throwable ex) {
            if (isCancelled())
                return ZipDownloadListener.ERR_STOPPED;
            if (!ZipDlManager.isExternalStorageMounted())
            {
                if (ZipDlManager.DBG)
                    Log.e("DlManager", "Error unpacking zip ( SDCARD problem )", ex);
                return ZipDownloadListener.ERR_SDCARD_ERROR;
            }
            else
            {
                if (ZipDlManager.DBG)
                    Log.e("DlManager", "Error unpacking zip", ex);
                // Unpack failures with storage still mounted remove the whole directory holding
                // the archive, so the next attempt starts from scratch.
                try { // in case of error we delete whole zip dir
                    ZipDlManager.deleteDir(targetFile.getParentFile());
                } catch (Throwable thr) {

                }
                return ZipDownloadListener.ERR_ERROR;
            }
        }
    }

    @Override
    protected void onPostExecute(Integer ret)
    {
        // Bytes transferred in this run only, excluding what was already on disk before it
        // started.
        long fullSize = mFinalFileRange - mInitialFileRange;
        long timeDelta = System.currentTimeMillis() - mStartDownloadTime;
        String outStr = TextUtils.formatSizeToMB(fullSize) + " downloaded("
                + ((ret < 0) ? "INCOMPLETE" : "COMPLETE")+ ") in "+ timeDelta+ "ms";
        Log.i("DlManager", outStr);

        // Negative codes are errors. AsyncTask does not call onPostExecute for a cancelled task,
        // so stops and cancels never reach this method.
        if (ret < 0)
        {
            // An error resets the ZipDir to NOT_PRESENT before listeners run, so they see the
            // final state.
            mZipDir.setStatus(ZipDir.NOT_PRESENT);
            if (mListener != null)
                mListener.onZipDownloadError(this, ret);

            synchronized (mListeners) {
                List<ZipDownloadListener> list = new ArrayList<ZipDownloadListener>();
                for (ZipDownloadListener listener : mListeners.keySet()) {
                    list.add(listener);
                }

                for (ZipDownloadListener listener : list) {
                    listener.onZipDownloadError(this, ret);
                }
            }

            EV.post(mZipDir.getEvQueueZipDirEvent(), mZipDir);
            EV.post("evZipDirDlError", mZipDir);
        }
        else
        {
            // Success clears the stage marker again and marks the ZipDir READY before any listener
            // or event fires.
            mZipDir.setLastDownloadError(null);
            mZipDir.setStatus(ZipDir.READY);
            if (mListener != null)
                mListener.onZipDownloadProgressUpdate(this, mCurrProgress, MAX_PROGRESS);

            synchronized (mListeners) {
                List<ZipDownloadListener> list = new ArrayList<ZipDownloadListener>();
                for (ZipDownloadListener listener : mListeners.keySet()) {
                    list.add(listener);
                }

                for (ZipDownloadListener listener : list) {
                    listener.onZipDownloadProgressUpdate(this, mCurrProgress, MAX_PROGRESS);
                }
            }

            // Completion listeners are notified only on success, after the progress listeners.
            synchronized (mDownloadCompletedListeners) {
                List<ZipDownloadCompletedListener> list = new ArrayList<ZipDownloadCompletedListener>();
                for (ZipDownloadCompletedListener listener : mDownloadCompletedListeners.keySet()) {
                    list.add(listener);
                }

                for (ZipDownloadCompletedListener listener : list) {
                    listener.onZipDownloadCompleted(this);
                }
            }

            EV.post(mZipDir.getEvQueueZipDirEvent(), mZipDir);
            EV.post("evZipDirReady", mZipDir);
        }
        // Always tells the manager the task ended, whether it succeeded or failed.
        mZipDlManager.onDownloadFinished(this);
    }

    /**
     * Notifies from the shared mCurrProgress, not from the published argument; repeated values are
     * skipped through mLastReportedProgress.
     */
    @Override
    protected synchronized void onProgressUpdate(Integer... progress)
    {
        if (progress.length > 0) {
            progress[0].intValue();
        }

        if (mCurrProgress == mLastReportedProgress)
            return;

        mLastReportedProgress = mCurrProgress;
        if (mListener != null)
            mListener.onZipDownloadProgressUpdate(this, mCurrProgress, MAX_PROGRESS);

        synchronized (mListeners) {
            List<ZipDownloadListener> list = new ArrayList<ZipDownloadListener>();
            for (ZipDownloadListener listener : mListeners.keySet()) {
                list.add(listener);
            }

            for (ZipDownloadListener listener : list) {
                listener.onZipDownloadProgressUpdate(this, mCurrProgress, MAX_PROGRESS);
            }
        }

        EV.post(mZipDir.getEvQueueZipDirEvent(), mZipDir);
    }

    /**
     * During download: currRange/maxRange scaled to 900, for example 450 of 1000 bytes gives 405.
     * Once currRange reaches maxRange, the result is 900 plus currInLoop/maxInLoop scaled to 100,
     * or to 50 when subzips is true. A call with currInLoop 0 and maxInLoop 1 therefore gives
     * exactly 900.
     */
    private int calcProgress(long currRange, long maxRange, long currInLoop, long maxInLoop, boolean subzips)
    {
        int ret;
        if (currRange < maxRange)
            ret = (int)((currRange*MAX_PROGRESS_DOWNLOAD_ZIP)/maxRange);
        else
        {
            int mVal;
            if (subzips == false)
                mVal = MAX_PROGRESS_UNZIP;
            else
                mVal = MAX_PROGRESS_UNZIP/2;

            ret = MAX_PROGRESS_DOWNLOAD_ZIP + (int)((currInLoop*mVal)/maxInLoop);
        }
        return ret;
    }

    /**
     * Maps inner-zip unpacking onto 950..1000; maxValue must be non-zero.
     */
    private int calcSubZipsProgres(long currVal, long maxValue)
    {
        long subZipsPart = MAX_PROGRESS - MAX_PROGRESS_UNZIP/2;
        return (int)(subZipsPart + (currVal*(MAX_PROGRESS_UNZIP/2))/maxValue);
    }

    /**
     * Holds this object's monitor. wait() releases the monitor while the thread sleeps, so
     * uiEvent's notify can wake it, and the 5 s timeout rechecks the flag even without a notify.
     * On SDKs up to GINGERBREAD_MR1 it calls stop() instead of waiting.
     */
    protected synchronized void blockOnNetworkConditions() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
            if (!mNetworkProperForDownload.get())
                stop();
        }
        else {
            Log.e("DlManager", "blockOnNetworkConditions - enter");
            try {
                while (!mNetworkProperForDownload.get())
                    wait(5000); // go to wait on this object
            } catch (Throwable thr) { }
            Log.e("DlManager", "blockOnNetworkConditions - exit");
        }
    }

    @Override
    public ZipDir getZipDir() {
        return mZipDir;
    }

    /**
     * Cancels with the purge flag set, which the download loop checks alongside isCancelled().
     * Unlike stop(), it also works during unpacking.
     */
    @Override
    public void cancel()
    {
        mCanceledWithPurge = true;
        cancel(true);
    }

    /**
     * Serialized on this object. Returns false when the task is already cancelled or when the
     * network or storage is unavailable; the last case posts no event. Otherwise it returns true,
     * even when the direct branch ends up cancelling the task.
     */
    @Override
    public boolean startDownload() {
        boolean success = true;

        synchronized (this) {
            if (isCancelled()) {
                EV.post(mZipDir.getEvQueueZipDirEvent(), mZipDir);
                return false;
            }

            if (mZipDir.getStatus() == ZipDir.DOWNLOADING) {
                EV.post(mZipDir.getEvQueueZipDirEvent(), mZipDir);
                return true;
            }

            if (!mZipDlManager.isNetworkAvailable() || !ZipDlManager.isExternalStorageMounted()) {
                return false;
            }

            if (mQueued) {
                if (ZipDlManager.DBG)
                    Log.d("DlManager", "Start queued download of " + mZipDir.getUrl());
                // The task starts only when enqueueZipDir returns 0 and the task has never run;
                // any other result leaves the ZipDir marked as queued.
                int downCount = mZipDlManager.enqueueZipDir(mZipDir);
                if (downCount == 0 && getStatus() == Status.PENDING) {
                    mZipDir.setStatus(ZipDir.DOWNLOADING);
                    // Old SDKs use plain execute(); newer ones run on the manager's shared
                    // taskExecutor.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
                        execute(new Void[]{null});
                    } else {
                        executeOnExecutor(ZipDlManager.taskExecutor, new Void[]{null});
                    }
                } else {
                    mZipDir.setStatus(ZipDir.DOWNLOAD_QUEUED);
                }
            } else {
                // direct (unqueued) download start
                if (ZipDlManager.DBG)
                    Log.d("DlManager", "Start direct download of " + mZipDir.getUrl());
                // A direct start runs only a PENDING task. A task that already ran and whose
                // ZipDir is not downloading is cancelled with purge.
                if (getStatus() == Status.PENDING) {
                    mZipDir.setStatus(ZipDir.DOWNLOADING);
                    mZipDlManager.setCurrDownload(mZipDir);
                    execute(new Void[]{null});
                } else if (mZipDir.getStatus() != ZipDir.DOWNLOADING) {
                    cancel();
                }
            }
            EV.post(mZipDir.getEvQueueZipDirEvent(), mZipDir);
        }
        return success;
    }

    /**
     * Does nothing once unpacking has begun. Otherwise it cancels without purge, resets the ZipDir
     * to NOT_PRESENT and reports to the manager itself, because onPostExecute is not called after
     * a cancel.
     */
    @Override
    public void stop() {
        if (mUnzipInProgress.get())
            return;
        mCanceledWithPurge = false;
        cancel(true);
        mZipDir.setStatus(ZipDir.NOT_PRESENT);
        EV.post(mZipDir.getEvQueueZipDirEvent(), mZipDir);
        mZipDlManager.onDownloadFinished(this);
    }

    public boolean isCancelledWithPurge() { return mCanceledWithPurge; }

    @Override
    public synchronized void addListener(ZipDownloadListener listener) {
        synchronized (mListeners) {
            mListeners.put(listener, null);
        }
    }

    @Override
    public void removeListener(ZipDownloadListener listener) {
        synchronized (mListeners) {
            if (mListeners.keySet().contains(listener))
                mListeners.remove(listener);
        }
    }

    @Override
    public synchronized void setListener(ZipDownloadListener listener) {
        mListener = listener;
    }

    /**
     * Null listeners are ignored. Storing a PPD parts download as its own value keeps it strongly
     * reachable through the map, so it stays registered until it is removed.
     */
    @Override
    public void addDownloadCompletedListener(ZipDownloadCompletedListener listener) {
        if (listener == null) {
            return;
        }

        synchronized (mDownloadCompletedListeners) {
            // PPD parts downloads are kept as value too, so they stay strongly referenced
            if (listener instanceof PdfPPDService.PPDPartsDownload) {
                mDownloadCompletedListeners.put(listener, listener);
            } else {
                mDownloadCompletedListeners.put(listener, null);
            }
        }
    }

    @Override
    public void removeDownloadCompletedListener(ZipDownloadCompletedListener listener) {
        if (listener == null) {
            return;
        }

        synchronized (mDownloadCompletedListeners) {
            if (mDownloadCompletedListeners.keySet().contains(listener))
                mDownloadCompletedListeners.remove(listener);
        }
    }

    @Override
    public int getProgressMax() {
        return MAX_PROGRESS;
    }

    @Override
    public int getProgress() {
        return mCurrProgress;
    }

    /**
     * Returns false once the task has finished, and also for any event other than the network
     * status update.
     */
    @Override
    public boolean uiEvent(String uiEvent, Object obj)
    {
        if (getStatus() == Status.FINISHED)
            return false;

        if (uiEvent.equals("evNetworkMonitorStatusUpdate"))
        {
            boolean currNetworkStateGood = mNetworkProperForDownload.get();
            boolean networkAcceptable = NetworkMonitor.get().isNetworkProperForDownload();

            mNetworkProperForDownload.set(networkAcceptable);
            Log.e("DlManager", "ZipDownload - new network state proper for download: " + networkAcceptable);
            // Only a change from unsuitable to suitable wakes the worker; the opposite change only
            // updates the flag, which the download loop reads per chunk.
            if (!currNetworkStateGood && networkAcceptable) {
                // notify zip dl task
                synchronized (this) {
                    notify();
                }
            }
            return true;
        }
        return false;
    }
}
