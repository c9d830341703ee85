package com.obnomex.events;

/**
 * Receiver of the events posted with {@link EV}.
 */
public interface EvReceiver {

	/**
	 * Called on the UI thread for an event this receiver is registered for.
	 * @return true to stay registered for the event, false to be unregistered
	 */
	public boolean uiEvent(String event, Object param);
}
