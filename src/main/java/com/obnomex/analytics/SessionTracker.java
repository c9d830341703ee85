package com.obnomex.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;

/**
 * Counts started components and opens or closes the session. Counters change only when actions
 * arrive through processAction.
 */
class SessionTracker implements Application.ActivityLifecycleCallbacks, MultiProcessComm.Callback {

    //******************* Instance Attributes ****************************
    protected P4PLifeTracker tracker;
    protected int activeComponents = 0;
    protected boolean sessionActive = false;
    /**
     * Counts scheduled end checks, so only the last one to fire can end the session. Example: stop
     * at 0 s, start at 3 s, stop at 5 s; the check at 10 s sees 1 pending and does nothing, and
     * the one at 15 s ends the session.
     */
    private int pendingEndTasks = 0;
    protected Runnable endSessionTask = new Runnable() {
        public synchronized void run() {
            synchronized (SessionTracker.this) {
                pendingEndTasks--;
                if (pendingEndTasks == 0 && activeComponents == 0 && sessionActive) {
                    endSession();
                }
            }
        }
    };

    //******************* Constructors and initialization ****************************
    SessionTracker(P4PLifeTracker p4pLifeTracker) {
        tracker = p4pLifeTracker;

        tracker.mInitParams.mApp.registerActivityLifecycleCallbacks(this);
        tracker.mMultiProcessComm.addCallback(this);
    }

    //******************* Public Methods ****************************
    public synchronized void onComponentStart(String componentName) {
        // A start during the 10-second grace period finds sessionActive still true, so no second
        // session_start is tracked.
        if (activeComponents == 0 && !sessionActive) {
            startSession();
        }
        activeComponents++;
        tracker.log("SessionTracker.componentStart(" + componentName + ") -> ActiveComponentsCount=" + activeComponents);
    }

    public synchronized void onComponentStop(String componentName) {
        activeComponents--;
        if (activeComponents == 0) { //end the session only after a delay, unless a component starts again meanwhile
            pendingEndTasks++;
            tracker.mExecutor.schedule(endSessionTask, 10, TimeUnit.SECONDS);
        }
        tracker.log("SessionTracker.componentStop(" + componentName + ") -> ActiveComponentsCount=" + activeComponents);
    }

    //******************* Private / Protected Methods ****************************
    protected synchronized void endSession() {
        sessionActive = false;

        tracker.trackEvent("session_end");
        tracker.mConfig.fetchFromServer();
        tracker.flushEvents(true);
    }

    protected synchronized void startSession() {
        sessionActive = true;

        tracker.trackEvent("session_start");
        tracker.mConfig.fetchFromServer();
    }

    //******************* Activity Lifecycle Callbacks ****************************
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // do nothing
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Counting is not done here; it happens when the action is delivered to processAction.
        tracker.mMultiProcessComm.sendAction("componentStart", activity.getClass().getName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // do nothing
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // do nothing
    }

    @Override
    public void onActivityStopped(Activity activity) {
        tracker.mMultiProcessComm.sendAction("componentStop", activity.getClass().getName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // do nothing
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // do nothing
    }

    //******************* MultiprocessComm Callback ****************************
    @Override
    public boolean processAction(String action, String component) {
        if (action.equals("componentStart")) {
            onComponentStart(component);
            return true;
        } else if (action.equals("componentStop")) {
            onComponentStop(component);
            return true;
        }
        // false means the action was not handled by this tracker.
        return false;
    }

}
