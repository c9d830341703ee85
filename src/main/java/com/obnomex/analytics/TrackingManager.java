package com.obnomex.analytics;

import android.app.Application;
import android.content.Context;

import java.util.HashSet;

public class TrackingManager {
	
	protected static final String PREF_STORE_NAME = "prefTrackingManager";
    protected static final String PREF_TRACKING_IS_ON = "prefTrackingIsOn";
	private static TrackingManager mSingleton;
    
	protected static boolean mTrackingOnByDefault = true;
	
	//*********** Instance attrs ****************
	protected Application mApp;
    private boolean mIsTrackingOn = false;
	
	private HashSet<TrackingEntity> mTrackingEntities = new HashSet<TrackingEntity>();
	
	//******************* Static accessors ***********************
	public static TrackingManager get() {
		return mSingleton;
	}
	
	public static void init(Application app) {
		mSingleton = new TrackingManager(app);
	}

    public static void setDefaultTrackingSwitchOnState(boolean onByDefault) {
        mTrackingOnByDefault = onByDefault;
    }
	
	//******************** Protected / Private Methods ******************
	protected TrackingManager(Application app) {
		mApp = app;

        mIsTrackingOn = app.getSharedPreferences(PREF_STORE_NAME, Context.MODE_PRIVATE).
                getBoolean(PREF_TRACKING_IS_ON, mTrackingOnByDefault);
	}
	
	private void applyStatusChange(boolean alreadyRunning) {
        // Save changes to persistent storage
        mApp.getSharedPreferences(PREF_STORE_NAME, Context.MODE_PRIVATE).
                edit().putBoolean(PREF_TRACKING_IS_ON, mIsTrackingOn).commit();

        // Notify tracking entities about the change
        if (alreadyRunning)
            for (TrackingEntity entity : mTrackingEntities)
                if (mIsTrackingOn)
                    entity.onTrackingSwitchON();
                else
                    entity.onTrackingSwitchOFF();
    }
	
	//**************** Public Methods *************
	public void disableTracking() {
		boolean support_alreadyRunning = mIsTrackingOn;
		mIsTrackingOn = false;
		applyStatusChange(support_alreadyRunning);
	}
	
	public void enableTracking() {
		boolean support_alreadyRunning = !mIsTrackingOn;
		mIsTrackingOn = true;
		applyStatusChange(support_alreadyRunning);
	}
	
	public boolean explicitTrackingSwitchChoiceDone() {
		return mApp.getSharedPreferences(PREF_STORE_NAME, Context.MODE_PRIVATE).contains(PREF_TRACKING_IS_ON);
	}
	
	public void registerTrackingEntity(TrackingEntity pAnalyticsEntity) {
		mTrackingEntities.add(pAnalyticsEntity);
	}
	
	public void resetToDefaults() {
		mApp.getSharedPreferences(PREF_STORE_NAME, Context.MODE_PRIVATE).edit().clear().commit();
		
		boolean support_switchChanged = mIsTrackingOn != mTrackingOnByDefault;
		mIsTrackingOn = mTrackingOnByDefault;
		
		if (support_switchChanged) {
			for (TrackingEntity entity : mTrackingEntities)
                if (mIsTrackingOn)
                    entity.onTrackingSwitchON();
                else
                    entity.onTrackingSwitchOFF();
		}
	}

    public boolean trackingIsOFF() {
        return !mIsTrackingOn;
    }

    public boolean trackingIsON() {
        return mIsTrackingOn;
    }

	//********** Tracking Entity interface ***********
	public interface TrackingEntity {
		public void onTrackingSwitchON();
		public void onTrackingSwitchOFF();
	}
}
