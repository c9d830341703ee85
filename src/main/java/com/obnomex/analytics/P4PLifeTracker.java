package com.obnomex.analytics;

import android.app.Application;
import android.net.Uri;
import android.util.Log;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.C;
import com.obnomex.p4p.life.P4PLife;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.HttpHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Collects usage events in an encrypted queue and sends them in batches to the P4P Life server.
 * The server config (events url, batch size, request interval) comes from the P4P Life api named in the main JSON.
 */
public class P4PLifeTracker implements EvReceiver {

    public static final String DBG_TAG = "P4PLifeTracker";
    /**
     * Upper bound on the number of queued events.
     */
    public static final int MAX_EVENT_QUEUE_SIZE = 1000;
    /**
     * 6 * 60 * 60 = 21600 seconds, which is six hours.
     */
    public static final int UP_TO_DATE_MAX_CONFIG_AGE_SECONDS = 6 * 60 * 60;
    /**
     * 7 * 24 * 60 * 60 = 604800 seconds, which is one week.
     */
    public static final int VALID_MAX_CONFIG_AGE_SECONDS = 7 * 24 * 60 * 60;

    private static final String ACTION_TRACK_EVENT = "trackEvent";
    private static final String CONFIG_PATH = "/tracking/config?applicationId=";

    /**
     * Set only by Initializer.init, so get() returns null before that.
     */
    private static P4PLifeTracker smSingleton;

    //**************** Instance Attributes *****************
    final InitParams mInitParams;
    /**
     * A single thread runs the flushes one after another, so mLastFlushTimestamp and sendQueue
     * need no locking.
     */
    final ScheduledExecutorService mExecutor = Executors.newSingleThreadScheduledExecutor();
    final MultiProcessComm mMultiProcessComm;
    /**
     * Set only in the main process.
     */
    RemoteConfig mConfig;
    private EventQueue mQueue;
    private OkHttpClient mHttpClient;
    private long mLastFlushTimestamp = 0;

    //**************** Static accessors *****************
    public static P4PLifeTracker get() {
        return smSingleton;
    }

    public static Initializer initializer(Application app, AppInstanceDataProvider dataProvider, boolean trackSessions) {
        return new Initializer(app, dataProvider, trackSessions);
    }

    //**************** Constructors and initialization *****************
    private P4PLifeTracker(InitParams initParams) {
        mInitParams = initParams;
        // In the main process this also registers the receiver for the events of the other
        // processes.
        mMultiProcessComm = new MultiProcessComm(initParams.mApp, initParams.mInMainProcess);
        if (initParams.mInMainProcess) {
            // only the main process keeps the queue, the other processes pass their events to it
            mQueue = new EventQueue(this);
            mConfig = new RemoteConfig(this);
            mMultiProcessComm.addCallback(new MultiProcessComm.Callback() {
                @Override
                public boolean processAction(String action, String data) {
                    // Other actions are left to the later callbacks.
                    if (!action.equals(ACTION_TRACK_EVENT)) {
                        return false;
                    }
                    try {
                        // data is the event's JSON text as sent by trackEvent.
                        enqueue(new JSONObject(data));
                    } catch (Throwable e) {
                        log("processAction", e);
                    }
                    // The action counts as handled even when its JSON could not be parsed.
                    return true;
                }
            });
            // The config is fetched only after "evAppInitDone" (see uiEvent).
            EV.register("evAppInitDone", this);
        }
        if (initParams.mTrackSessions) {
            new SessionTracker(this);
        }
    }

    //**************** Public Methods *****************
    public void trackEvent(String eventName, Object... params) {
        // Events are dropped, not queued, while tracking is off.
        if (TrackingManager.get().trackingIsOFF()) {
            return;
        }
        try {
            JSONArray paramsArr = new JSONArray();
            for (Object param : params) {
                paramsArr.put(param);
            }
            JSONObject event = new JSONObject();
            event.put("event", eventName);
            // Whole seconds, as returned by getTimestamp.
            event.put("timestamp", getTimestamp());
            event.put("params", paramsArr);

            if (mInitParams.mInMainProcess) {
                enqueue(event);
            } else {
                // Other processes send the event as JSON text to the main process, which queues
                // it.
                mMultiProcessComm.sendAction(ACTION_TRACK_EVENT, event.toString());
            }
        } catch (Throwable e) {
            log("trackEvent", e);
        }
    }

    /**
     * Sends the queue on the executor. Unless force is set, it sends at most once per minimum
     * request interval. With an interval of 60 and the last flush at 1000, a call at 1030 returns
     * and a call at 1060 sends.
     */
    public void flushEvents(final boolean force) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (TrackingManager.get().trackingIsOFF() || !mConfig.isUsable()) {
                        return;
                    }
                    if (!force && getTimestamp() - mLastFlushTimestamp < mConfig.getMinRequestIntervalSeconds()) {
                        return;
                    }
                    // Stamped before sending, so a failed send also waits out the interval.
                    mLastFlushTimestamp = getTimestamp();
                    sendQueue();
                } catch (Throwable e) {
                    log("flushEvents", e);
                }
            }
        });
    }

    @Override
    public boolean uiEvent(String event, Object obj) {
        // the P4P Life api url is known once the main JSON is loaded
        String apiUrl = P4PLife.get().getApiBaseUrl();
        // Without the api url, neither is the config fetched nor are events flushed.
        if (apiUrl != null) {
            // Uri.encode keeps the applicationId from breaking the query string.
            mInitParams.mConfigUrl = apiUrl + CONFIG_PATH + Uri.encode(mInitParams.mApplicationId);
            mInitParams.mCustomUserAgent = C.get.getHttpUserAgent();
            mConfig.fetchFromServer();
            flushEvents(false);
        }
        return true;
    }

    //**************** Package methods *****************
    synchronized OkHttpClient getOrCreateHttpClient() {
        if (mHttpClient == null) {
            mHttpClient = HttpHelper.getHttpClient();
        }
        return mHttpClient;
    }

    long getTimestamp() {
        // Whole seconds, and every timestamp and interval in this class uses seconds.
        return System.currentTimeMillis() / 1000L;
    }

    void log(String msg) {
        if (mInitParams.mDbgEnabled) {
            Log.d(DBG_TAG, msg);
        }
    }

    void log(String msg, Throwable e) {
        if (mInitParams.mDbgEnabled) {
            Log.d(DBG_TAG, msg, e);
        }
    }

    InputStream openDecryptedInputStream(File file) throws IOException, GeneralSecurityException {
        // Both streams use the seed package name + DBG_TAG. Changing either makes files written
        // before unreadable.
        return FilesUtil.openCryptedFileInputStream(file, mInitParams.mApp.getPackageName() + DBG_TAG);
    }

    OutputStream openEncryptedOutputStream(File file) throws IOException, GeneralSecurityException {
        return FilesUtil.openCryptedFileOutputStream(file, mInitParams.mApp.getPackageName() + DBG_TAG);
    }

    //**************** Private Methods *****************
    private void enqueue(JSONObject event) {
        mQueue.enqueue(event);
        // Every new event tries a flush, and the interval check in flushEvents keeps most of these
        // from sending.
        flushEvents(false);
    }

    // runs on the executor: sends the queue batch by batch, stops at the first failed request
    private void sendQueue() throws Exception {
        // The udid and custom params are read once per flush and shared by all batches.
        Map<String, Object> customParams = new HashMap<String, Object>();
        mInitParams.mDataProvider.setupP4PLifeTrackingCustomParams(customParams);

        JSONObject request = new JSONObject();
        request.put("applicationId", mInitParams.mApplicationId);
        request.put("udid", mInitParams.mDataProvider.getUDID());
        request.put("customParams", new JSONObject(customParams));

        // Ends on an empty batch or on the first request that fails.
        while (true) {
            JSONArray batch = mQueue.takeBatch(mConfig.getMaxEventsPerRequest());
            boolean sent = false;
            try {
                if (batch.length() == 0) {
                    return;
                }
                // Replaces the previous batch in the same request object.
                request.put("events", batch);
                Request.Builder builder = new Request.Builder().url(mConfig.getUrl())
                        .post(RequestBody.create(HttpHelper.JSON, request.toString()));
                if (mInitParams.mCustomUserAgent != null) {
                    builder.header("User-Agent", mInitParams.mCustomUserAgent);
                }
                Response response = getOrCreateHttpClient().newCall(builder.build()).execute();
                sent = response.isSuccessful();
                // Closed without reading the body, which frees the connection.
                response.close();
                if (!sent) {
                    return;
                }
            } finally {
                // Tells the queue whether the batch went out. When execute throws, sent is still
                // false.
                mQueue.releaseBatch(sent);
            }
        }
    }

    //**************** Init *****************
    static class InitParams {
        Application mApp;
        AppInstanceDataProvider mDataProvider;
        String mApplicationId;
        boolean mDbgEnabled = false;
        boolean mInMainProcess = true;
        boolean mTrackSessions;
        File mCfgFile;
        File mQueueFile;
        /**
         * Volatile because uiEvent writes these and the executor thread reads them.
         */
        volatile String mConfigUrl;
        volatile String mCustomUserAgent;
    }

    public static class Initializer {
        private final InitParams mParams = new InitParams();

        /**
         * Both files lie in the app's private files directory.
         */
        Initializer(Application app, AppInstanceDataProvider dataProvider, boolean trackSessions) {
            mParams.mApp = app;
            mParams.mDataProvider = dataProvider;
            mParams.mTrackSessions = trackSessions;
            mParams.mCfgFile = new File(app.getFilesDir(), "p4plife.cfg");
            mParams.mQueueFile = new File(app.getFilesDir(), "p4plife.queue");
        }

        public Initializer setApplicationId(String applicationId) {
            mParams.mApplicationId = applicationId;
            return this;
        }

        public Initializer setDbgEnabled(boolean dbgEnabled) {
            mParams.mDbgEnabled = dbgEnabled;
            return this;
        }

        /**
         * Must be called before init in the other processes. It returns void, so it ends the
         * builder chain.
         */
        public void setNotInMainProcess() {
            mParams.mInMainProcess = false;
        }

        /**
         * Calling it again replaces the singleton and registers another receiver in the main
         * process.
         */
        public void init() {
            smSingleton = new P4PLifeTracker(mParams);
        }
    }
}
