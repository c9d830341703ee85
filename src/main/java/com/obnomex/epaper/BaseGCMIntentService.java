/*
 * Push service base that gives the app name, the main activity and the icons, and counts the app
 * as active only while some registered activity is enabled. Activities register, disable and
 * unregister themselves through static methods, and an incoming push only invalidates the current
 * app state.
 */
package com.obnomex.epaper;

import android.app.Activity;
import android.content.Context;

import com.obnomex.p4p.App;
import com.obnomex.pushlib.PushService;

import java.util.Map;
import java.util.WeakHashMap;

public abstract class BaseGCMIntentService extends PushService {
	
	/**
	 * Weak keys let destroyed activities drop out without unregistering, and each value records
	 * whether that activity counts as active.
	 */
	private static WeakHashMap<Activity, Boolean> registeredActivities = new WeakHashMap<>();
	
	public static void registerActivity( Activity act ) {
		registeredActivities.put( act, true );
	}
	
	public static void unregisterActivity( Activity act ) {
		registeredActivities.remove( act );
	}
	
	public static void disableActivity( Activity act ) {
		registeredActivities.put( act, false );
	}



	@Override
	public String getApplicationName( Context context ) {
		return context.getString( R.string.app_name );
	}

	@Override
	public Class<?> getMainActivityClass( ) {
		return MainActivity.class;
	}

	@Override
	public boolean shouldReloadContent( boolean arg0 ) {
		return false;
	}

	/**
	 * True only if at least one registered activity maps to true, so an empty map or only disabled
	 * activities give false.
	 */
	@Override
	public boolean isApplicationActive() {
		if ( registeredActivities.size() > 0 ) {
			return registeredActivities.containsValue( Boolean.TRUE );
		} else {
			return false;
		}
	}

	@Override
	public void notifyApplicationAboutPush( String aUidMsg, Map<String, String> aData) {
		// Skipped when no app or state exists, for example before initialization.
		if ( App.get() != null && App.get().getState() != null ) {
			App.get().getState().invalidate();
		}
	}


	@Override
	public int getApplicationIcon() {
		return R.mipmap.ic_launcher;
	}

	@Override
	public int getPushNotificationIcon() {
		return R.drawable.ic_stat_name;
	}

}
