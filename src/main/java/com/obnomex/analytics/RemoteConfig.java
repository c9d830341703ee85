package com.obnomex.analytics;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Server configuration, cached encrypted in mCfgFile and refreshed in the background.
 */
class RemoteConfig  {

    //************* Instance Attributes *****************
    protected JSONObject config;
    protected P4PLifeTracker tracker;

    //****** Constructors and initialization *******
    RemoteConfig(P4PLifeTracker p4PLifeTracker) {
        tracker = p4PLifeTracker;
        loadFromFile();
        fetchFromServer();
    }

    //****** Data retrieval methods *******
    public boolean isUpToDate() {
        // A config without cfgDownloadTimestamp counts as downloaded at timestamp 0, so its age is
        // the full current timestamp.
        return config != null &&
                (tracker.getTimestamp() - config.optLong("cfgDownloadTimestamp", 0) < P4PLifeTracker.UP_TO_DATE_MAX_CONFIG_AGE_SECONDS);
    }

    /**
     * Same age check against VALID_MAX_CONFIG_AGE_SECONDS; isUsable depends on this one, not on
     * isUpToDate.
     */
    public boolean isValid() {
        return config != null &&
                (tracker.getTimestamp() - config.optLong("cfgDownloadTimestamp", 0) < P4PLifeTracker.VALID_MAX_CONFIG_AGE_SECONDS);
    }

    /**
     * These getters dereference config, which is null until a file load or download succeeds;
     * check isValid or isUsable first.
     */
    public int getMaxEventsPerRequest() {
        return config.optInt("maxEventsPerRequest", 10);
    }

    public long getMinRequestIntervalSeconds() {
        return config.optLong("minRequestIntervalSeconds", 10);
    }

    public String getUrl() {
        return config.optString("url");
    }

    //****** IO methods *******
    void loadFromFile() {
        InputStream inputStream = null;
        try {
            inputStream = tracker.openDecryptedInputStream(tracker.mInitParams.mCfgFile);

            DataInputStream cfgStream = new DataInputStream(inputStream);
            String data = cfgStream.readUTF();
            config = new JSONObject(data);
            cfgStream.close();
        } catch (Throwable e) {
            tracker.log("Config.load()", e);
        } finally {
            try {
                inputStream.close();
            } catch (Throwable ignore) {
            }
        }
    }

    void fetchFromServer() {
        // No request is made while the tracking switch is off.
        if (TrackingManager.get().trackingIsOFF()) {
            return;
        }

        tracker.mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The file load runs synchronously in the constructor, so a fresh cached
                    // config is already visible here and no request is sent.
                    if (isUpToDate()) {
                        return;
                    }

                    OkHttpClient client = tracker.getOrCreateHttpClient();

                    Request.Builder builder = new Request.Builder();
                    builder.url(tracker.mInitParams.mConfigUrl);

                    String customUaHeader = tracker.mInitParams.mCustomUserAgent;
                    if (customUaHeader != null) {
                        builder.header("User-Agent", customUaHeader);
                    }

                    Response response = client.newCall(builder.build()).execute();

                    int responseCode = response.code();
                    response.headers().getDate("Last-Modified");
                    String body = response.body().string();

                    // Only a 200 response replaces the config; any other status keeps the cached
                    // one.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        JSONObject root = new JSONObject(body);
                        // The download time is stored inside the JSON so the config's age survives
                        // saving and reloading.
                        root.put("cfgDownloadTimestamp", tracker.getTimestamp());
                        config = root;

                        saveToFile();
                    }
                } catch (Throwable e) {
                    tracker.log("Config.loadFromServer.run()", e);
                }
            }
        });
    }

    void saveToFile() {
        OutputStream outputStream = null;
        try {
            //configuration is persisted encrypted
            outputStream = tracker.openEncryptedOutputStream(tracker.mInitParams.mCfgFile);

            DataOutputStream cfgFileStream = new DataOutputStream(outputStream);
            cfgFileStream.writeUTF(config.toString());
            cfgFileStream.flush();
            cfgFileStream.close();
        } catch (Throwable e) {
            tracker.log("Config.save()", e);
        } finally {
            try {
                outputStream.close();
            } catch (Throwable ignore) {
            }
        }
    }

    //****** Validation methods *******
    public boolean isUsable() {
        String url = isValid() ? getUrl() : null;

        // Besides the age check, the config must carry a non-empty url.
        return isValid() && (url != null && url.length() > 0);
    }
}
