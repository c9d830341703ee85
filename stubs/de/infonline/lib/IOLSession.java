// Stand-in for de.infonline.lib.IOLSession of the INFOnline (IVW/SZM) SDK, not obtainable:
// only the members IVW calls; it accepts the calls and sends nothing.
package de.infonline.lib;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class IOLSession {

    private static final Map<IOLSessionType, IOLSession> SESSIONS = new HashMap<>();

    private IOLSession() {
    }

    public static synchronized IOLSession getSessionForType(IOLSessionType type) {
        IOLSession session = SESSIONS.get(type);
        if (session == null) {
            session = new IOLSession();
            SESSIONS.put(type, session);
        }
        return session;
    }

    public void initIOLSession(Context context, String offerIdentifier, boolean debug, IOLSessionPrivacySetting privacySetting) {
    }

    public void logEvent(IOLLoginEvent event) {
    }

    public void logEvent(IOLViewEvent event) {
    }

    public void sendLoggedEvents() {
    }

    public void startSession() {
    }

    public void terminateSession() {
    }
}
