package com.obnomex.analytics;

import android.app.Application;
import android.content.Context;

import java.util.HashSet;

/**
 * Process-wide tracking switch persisted in SharedPreferences. get() returns null until init has
 * been called.
 */
public class TrackingManager {
	
	protected static final String PREF_STORE_NAME = "prefTrackingManager";
    protected static final String PREF_TRACKING_IS_ON = "prefTrackingIsOn";
	private static TrackingManager mSingleton;
    
	/**
	 * Takes effect only if set before init, and then only when no explicit choice is stored;
	 * resetToDefaults also uses it.
	 */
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

        // A missing preference means no explicit choice was made, so the default applies.
        mIsTrackingOn = app.getSharedPreferences(PREF_STORE_NAME, Context.MODE_PRIVATE).
                getBoolean(PREF_TRACKING_IS_ON, mTrackingOnByDefault);
	}
	
	private void applyStatusChange(boolean switchChanged) {
        // Save changes to persistent storage
        mApp.getSharedPreferences(PREF_STORE_NAME, Context.MODE_PRIVATE).
                edit().putBoolean(PREF_TRACKING_IS_ON, mIsTrackingOn).commit();

        // Notify tracking entities about the change
        if (switchChanged)
            for (TrackingEntity entity : mTrackingEntities)
                if (mIsTrackingOn)
                    entity.onTrackingSwitchON();
                else
                    entity.onTrackingSwitchOFF();
    }
	
	//**************** Public Methods *************
	public void disableTracking() {
		// Entities are notified only on an actual change, but the preference is written either
		// way.
		boolean switchChanged = mIsTrackingOn;
		mIsTrackingOn = false;
		applyStatusChange(switchChanged);
	}
	
	public void enableTracking() {
		boolean switchChanged = !mIsTrackingOn;
		mIsTrackingOn = true;
		applyStatusChange(switchChanged);
	}
	
	public boolean explicitTrackingSwitchChoiceDone() {
		// True after any enable or disable call, even one that matched the default; false again
		// after resetToDefaults.
		return mApp.getSharedPreferences(PREF_STORE_NAME, Context.MODE_PRIVATE).contains(PREF_TRACKING_IS_ON);
	}
	
	public void registerTrackingEntity(TrackingEntity pAnalyticsEntity) {
		mTrackingEntities.add(pAnalyticsEntity);
	}
	
	public void resetToDefaults() {
		// Clearing removes the stored choice, so the next init falls back to the default.
		mApp.getSharedPreferences(PREF_STORE_NAME, Context.MODE_PRIVATE).edit().clear().commit();
		
		// Entities are notified only when the default differs from the current state.
		boolean switchChanged = mIsTrackingOn != mTrackingOnByDefault;
		mIsTrackingOn = mTrackingOnByDefault;
		
		if (switchChanged) {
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
