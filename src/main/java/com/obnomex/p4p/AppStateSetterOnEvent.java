/*
 * Installs an event's AppState, or null, as the app's current state.
 */
package com.obnomex.p4p;

import com.obnomex.events.EvReceiver;

public class AppStateSetterOnEvent implements EvReceiver{

	@Override
	public boolean uiEvent(String action, Object data) {
		// Other payloads are ignored, yet the event is still reported as handled.
		if (data==null || data instanceof AppState) App.get().setState((AppState)data);
		return true;
	}
	
	
}
