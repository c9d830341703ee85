/*
 * Confirms to the API that a push notification was opened by posting its track id together with
 * the application id and device id. canExecute gathers the URL and ids into fields that execute
 * then uses, so canExecute must run first. When tracking is off both methods report true without
 * any network work. Two requests are equal when their track ids match.
 */
package com.obnomex.p4p.life;

import android.text.TextUtils;

import com.obnomex.analytics.TrackingManager;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.Settings;
import com.obnomex.util.HttpHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Confirms the opening of a push notification to the server, unless tracking is turned off.
 */
public class DirectPushOpenTrack extends P4PLifeRequest {

    public static final String TACK_URL_PATH = "/msg/pushmsg/confirm";

    public static final String PARAM_APPLICATION_ID = "applicationId";
    public static final String PARAM_UDID = "udid";
    public static final String PARAM_TRACK_ID = "trackId";

    protected String mTrackId;
    protected String mApplicationId;
    protected String mUdid;
    protected String mApiUrl;


    public DirectPushOpenTrack(String trackId) {
        this.mTrackId = trackId;
    }


    @Override
    public boolean canExecute() {

        // Returning true lets the request proceed to execute, which also returns true at once.
        if (TrackingManager.get().trackingIsOFF()) {
            // track TURN OFF
            return true;
        }

        try {
            mApiUrl = P4PLife.get().getApiBaseUrl();
            mApplicationId = App.get().getState().getMainJSON().getAppId();
            mUdid = Settings.get().getUDID();
            final AppState state = App.get().getState();

            // Requires a network, a state that is not restored, and non-empty values for the URL,
            // application id and device id.
            return Settings.hasNetwork() &&
                    state != null
                    && !state.isRestoredState() &&
                    !TextUtils.isEmpty(mApiUrl) &&
                    !TextUtils.isEmpty(mApplicationId) &&
                    !TextUtils.isEmpty(mUdid);


        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }


    }

    @Override
    public boolean execute() {
        if (TrackingManager.get().trackingIsOFF()) {
            return true;
        }

        try {
            HashMap<String, String> params = new HashMap<>();
            params.put(PARAM_APPLICATION_ID, mApplicationId);
            params.put(PARAM_UDID, mUdid);
            params.put(PARAM_TRACK_ID, mTrackId);

            HttpHelper.Response<String> response = HttpHelper.RequestPost(mApiUrl + TACK_URL_PATH, params);
            if (response.httpOK()) {
                String content = response.getContent();
                JSONArray jsonArray = new JSONArray(content);
                JSONObject json = jsonArray.getJSONObject(0);
                String status = json.getString("status");
                // Both OK and ERROR count as handled; any other status, a non-OK HTTP answer or an
                // exception returns false.
                if (status.equalsIgnoreCase("OK")) return true;
                if (status.equalsIgnoreCase("ERROR")) return true;
            }

        } catch (Throwable t) {
            t.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DirectPushOpenTrack that = (DirectPushOpenTrack) o;

        // The comparison is null-safe, so two requests with null track ids are equal.
        return mTrackId != null ? mTrackId.equals(that.mTrackId) : that.mTrackId == null;

    }

    @Override
    public int hashCode() {
        return mTrackId != null ? mTrackId.hashCode() : 0;
    }
}
