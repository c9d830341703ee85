/*
 * Forwards the tracking on/off switch and its query to the shared TrackingManager singleton, and
 * ignores the Application passed to the constructor.
 */
package com.obnomex.epaper.model;

import android.app.Application;

import com.obnomex.analytics.TrackingManager;

public class P4PAnalyticsTrackingManager  {

    public P4PAnalyticsTrackingManager(Application application) {
    }

    public void setTrackingEnabled(boolean set){
        if (set){
            TrackingManager.get().enableTracking();
        }else {
            TrackingManager.get().disableTracking();
        }

    }
    public boolean trackingEnabled(){
        return TrackingManager.get().trackingIsON();
    }

}
