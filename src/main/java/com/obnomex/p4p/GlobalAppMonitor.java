/*
 * Tracks whether the app is in the foreground by counting components that have started but not yet
 * stopped. componentStart and componentStop send a broadcast limited to the app's own package, and
 * the single registered instance receives it and updates the shared counter. On the first start it
 * fires the activation event. Whenever a broadcast leaves the counter at zero or below, a thread
 * waits MIN_IDLE_TIME_MILLIS, checks the counter again, and fires deactivation. init must run
 * first, because the constructor registers the receiver with the context that init stores.
 */
package com.obnomex.p4p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.obnomex.util.AppsUtil;

public class GlobalAppMonitor extends BroadcastReceiver {
	
	private static final String TAG =GlobalAppMonitor.class.getSimpleName();
	private static final String COMPONENT_START  = "componentStart";
	private static final String COMPONENT_STOP   = "componentStop";
	
	/**
	 * Delay in milliseconds before the idle check (default 10000 = 10 s); it is read when each
	 * check thread wakes, so a change affects checks that are already sleeping.
	 */
	public static int MIN_IDLE_TIME_MILLIS = 10000;
	
	/**
	 * Starts true, so the first start broadcast after init fires the activation event.
	 */
	private boolean mAppInBackground=true;	
	private int mActiveComponentCount=0;
	
	private static GlobalAppMonitor mInstance;
	private static Context mAppContext;
	
	/**
	 * Needs mAppContext to be non-null; init assigns it before calling this constructor.
	 */
	protected GlobalAppMonitor() {
		mAppContext.registerReceiver(this, getBroadcastIntentFilter());
	}
	
	/** called on component start */
	public static void componentStart(Context context) {

		Intent i = genBroadcastIntent(context);
		i.putExtra(COMPONENT_START, true);
		
		context.sendBroadcast(i);	
	}
	
	/** called on component stop */
	public static void componentStop(Context context) {
		Intent i = genBroadcastIntent(context);
		i.putExtra(COMPONENT_STOP, true);
		context.sendBroadcast(i);
	}
	
	/** generates the broadcast intent for this component */
	private static Intent genBroadcastIntent(Context context) {
		// The action is the package name plus ".GlobalAppMonitor", and setPackage limits delivery
		// to receivers in this app's package.
		Intent i = new Intent(getBroadcastAction(context));
		i.setPackage(context.getPackageName());

		return i;
	}
	
	private static String getBroadcastAction(Context context) {
		return context.getPackageName()+".GlobalAppMonitor";
	}
	
	private IntentFilter getBroadcastIntentFilter() {
		
		return new IntentFilter(getBroadcastAction(mAppContext));
	}
	
	/** init this class */
	public static void init(Context context) {		
		// Uses the application context, so the registration is not tied to the lifetime of the
		// component that calls init; later calls do not replace it.
		if(mAppContext==null) {//set the app context for receiver init
			mAppContext=context.getApplicationContext();
		}
		if(mInstance == null) {
			mInstance = new GlobalAppMonitor();
		}
	}
	
	/**return true if app is currently active in foreground*/
	public static boolean isAppActive() {
		// Before init there is no instance, so this returns false.
		if(mInstance==null) return false;
		
		return mInstance.mActiveComponentCount>0;
	}
	
	@Override
	public void onReceive(Context inContext, Intent i) {
			
			try {
				if(i.getBooleanExtra(COMPONENT_START, false)) {
					
					
					// Example: start → count 1, activation fired; stop → count 0, idle thread
					// started; start within 10 s → count 1 and no second activation, because the
					// background flag is still false; the thread then sees 1 and does not
					// deactivate.
					int activeCmpCount = ++mActiveComponentCount;
					if(mAppInBackground && activeCmpCount>0) {                  //if in background, trying to enter foreground					
						mAppInBackground=false;
						App.get().fireAppActivated();
					}
					
				}else if(i.getBooleanExtra(COMPONENT_STOP, false)){
					
					mActiveComponentCount--;
				}
				
			} catch (Throwable e) {
				
			}finally {
				Log.i(TAG, "activeCmpCount: "+mActiveComponentCount);
				// While any component counts as active, no idle check is started. Otherwise every
				// broadcast leaving the count at zero or below starts its own check thread.
				if(mActiveComponentCount>0) return;
				
				//no active component left, check again after the idle time
				IdleCheckThread idleCheckThread = new IdleCheckThread();
				idleCheckThread.start();
			}
			
			
		
	}
	
	
	private class IdleCheckThread extends Thread{
		
		@Override
		public void run() {
			//wait
			try {Thread.sleep(MIN_IDLE_TIME_MILLIS);} catch(Throwable e) {}
            //check
            try {
            	// Re-reads the counter after the sleep, so a component started during the wait
            	// keeps the app active.
            	if(mActiveComponentCount<=0) {
            		mAppInBackground=true;
            		App.get().fireAppDeactivated();
            	}
            } catch(Throwable e) {}
		}
		
	}

	public static boolean isInAppProcess(Context context) {

        // True only when the current process name equals the package name, which is the default
        // name of the app's main process.
        String processName = AppsUtil.getRunningProcessInfo(context).processName;

        return processName.equals(context.getPackageName());

    }
}
