/*
 * Callback pair reporting fetch results and confirmation outcomes for in-app messages.
 */
package com.obnomex.p4p.inappmsg;

import java.util.List;

/**
 * Inapp msg listener
 * 
 * 
 */
public interface InappMsgListener{
	public void onInappMsgRecived(List<InappMessage> messages, boolean success);

	public void onInappMsgConfirmed(InappMessage message, boolean failed);
}
