package com.obnomex.p4p.inappmsg;

import java.util.List;

/**
 * Inapp msg listener
 * 
 * 
 */
public interface InappMsgListener{
	public void onInappMsgRecived(List<InappMessage> ims, boolean s);

	public void onInappMsgConfirmed(InappMessage im, boolean s);
}
