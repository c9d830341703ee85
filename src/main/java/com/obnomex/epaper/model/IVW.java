/*
 * Drives an INFOnline SZM measurement session, gated first by whether the IVW library is present
 * and then by the same consent-or-general preference scheme used for analytics. The static
 * mInitialized flag is shared by all instances and records whether the session was started. start
 * initializes it once, and disabling flushes logged events and terminates it. Login and
 * login-screen events are sent only while that flag is set and tracking is on.
 */
package com.obnomex.epaper.model;

import android.content.SharedPreferences;

import com.obnomex.epaper.BaseApp;
import com.obnomex.p4p.App;

import de.infonline.lib.IOLLoginEvent;
import de.infonline.lib.IOLSession;
import de.infonline.lib.IOLSessionPrivacySetting;
import de.infonline.lib.IOLSessionType;
import de.infonline.lib.IOLViewEvent;

public class IVW  {
    private static final String PREF_NAME_IVW_CMP_OPT = "ivwCmpEnabled";
    /**
     * Same key as the general analytics switch, so without the consent manager both trackers
     * follow one stored choice.
     */
    private static final String PREF_NAME_IVW_OPT = "gaEnabled";
    private BaseApp mContext;
    /**
     * Static, so a second instance sees the session as already started and will not initialize it
     * again.
     */
    private static boolean mInitialized = false;
    /**
     * Without the library, mContext stays null and no session is started.
     */
    public IVW(BaseApp context){
        if (!BaseApp.get().hasIVWTrackingLib()) {
            return;
        }
        mContext = context;
        this.start();
    }
    public void initNewSession(){
        if (!trackingEnabled()) {
            return;
        }
        IOLSession session = IOLSession.getSessionForType(IOLSessionType.SZM);
        if (session == null) {
            session = IOLSession.getSessionForType(IOLSessionType.SZM);
            if (session == null) {
                return;
            }
            session.initIOLSession(mContext, mContext.getIVWOfferIdentifier(), false, IOLSessionPrivacySetting.ACK);
            session.startSession();
        }
    }

    /**
     * Stores the value like the analytics switch, including the early return when an unchanged
     * consent value is written. Enabling goes through start, which re-checks trackingEnabled.
     * Disabling acts only on a started session.
     */
    public void setTrackingEnabled(boolean enabled){
        if (!BaseApp.get().hasIVWTrackingLib()) {
            return;
        }

        if (ConsentManager.get().isConsentEnabled()) {
            SharedPreferences p = App.getPreferences();
            SharedPreferences.Editor e = p.edit();
            if (!p.contains(PREF_NAME_IVW_CMP_OPT))
                e.putBoolean(PREF_NAME_IVW_CMP_OPT, enabled).apply();
            else {
                if (enabled == p.getBoolean(PREF_NAME_IVW_CMP_OPT, false)) {
                    return;
                }
                e.putBoolean(PREF_NAME_IVW_CMP_OPT, enabled).apply();
            }
        } else
            App.getPreferences().edit().putBoolean(PREF_NAME_IVW_OPT, enabled).apply();

        if (enabled) {
            start();
        } else {
            if (mInitialized) {
                try {
                    // Queued events are sent before the session is terminated so they are not
                    // dropped. Any exception is printed, and the flag is cleared anyway.
                    IOLSession.getSessionForType(IOLSessionType.SZM).sendLoggedEvents();
                    IOLSession.getSessionForType(IOLSessionType.SZM).terminateSession();
                }catch (Throwable t){
                    t.printStackTrace();
                }
                mInitialized = false;
            }
        }
    }

    /**
     * The flag is set after the try block, so it becomes true whether or not initialization threw.
     * Later calls then skip initialization until tracking is disabled.
     */
    public void start() {
        if (!trackingEnabled()) {
            return;
        }
        if (!mInitialized) {
            try {
                IOLSession.getSessionForType(IOLSessionType.SZM).initIOLSession(mContext,mContext.getIVWOfferIdentifier(), false, IOLSessionPrivacySetting.ACK);
                IOLSession.getSessionForType(IOLSessionType.SZM).startSession();
            }catch (Throwable t){
                t.printStackTrace();
            }
            mInitialized = true;
        }
    }

    /**
     * The event label is the offer identifier plus "_login", e.g. "abc" becomes "abc_login".
     */
    public void trackLogin(boolean success) {
        if (!trackingEnabled()) {
            return;
        }
        if (mInitialized) {
            if (success) {
                IOLSession.getSessionForType(IOLSessionType.SZM).logEvent(new IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Succeeded,BaseApp.get().getIVWOfferIdentifier()+"_login", null));
            } else {
                IOLSession.getSessionForType(IOLSessionType.SZM).logEvent(new IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Failed,BaseApp.get().getIVWOfferIdentifier()+"_login", null));
            }
        }
    }
    /**
     * Reports the login view as Appeared when show is true, otherwise as Disappeared, with the
     * same "_login" label.
     */
    public void trackLoginScreen(boolean show) {
        if (!trackingEnabled()) {
            return;
        }
        if (mInitialized) {
            if (show) {
                IOLSession.getSessionForType(IOLSessionType.SZM).logEvent(new IOLViewEvent(IOLViewEvent.IOLViewEventType.Appeared, BaseApp.get().getIVWOfferIdentifier()+"_login", null));
            } else {
                IOLSession.getSessionForType(IOLSessionType.SZM).logEvent(new IOLViewEvent(IOLViewEvent.IOLViewEventType.Disappeared,BaseApp.get().getIVWOfferIdentifier()+"_login", null));
            }
        }
    }
    /**
     * A missing library forces false before any preference is read.
     */
    public boolean trackingEnabled() {
        if (!BaseApp.get().hasIVWTrackingLib()) {
            return false;
        }
        if (ConsentManager.get().isConsentEnabled()) {
            SharedPreferences p = App.getPreferences();
            if (p.contains(PREF_NAME_IVW_CMP_OPT))
                return p.getBoolean(PREF_NAME_IVW_CMP_OPT, false);
            else
                return false;
        } else
            return App.getPreferences().getBoolean(PREF_NAME_IVW_OPT, true);
    }
}
