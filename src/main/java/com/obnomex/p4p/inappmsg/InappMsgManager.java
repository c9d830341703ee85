/*
 * Owns one encrypted message storage and the two endpoint URLs. It creates a fresh fetch or
 * confirm task for every call, and all of these tasks share that storage. Confirmations always run
 * asynchronously, while fetches can run synchronously.
 */
package com.obnomex.p4p.inappmsg;

import java.util.List;

/**
 * Serves as an agent between the application and the fetch and confirmation tasks.
 * 
 */
class InappMsgManager {
	private String fetchUrl;
	private String confirmUrl;
	private InappMsgStorage storage;


	InappMsgManager(String storageName, byte[] encKey, String fetchUrl,
			String confirmUrl, boolean auto, int maxMsgCount) {
		this.storage = new InappMsgStorage(storageName, encKey, maxMsgCount);
		// With auto false nothing is loaded, so the lists stay empty until storage is loaded
		// elsewhere.
		if (auto) {
			this.storage.load();
		}
		this.fetchUrl = fetchUrl;
		this.confirmUrl = confirmUrl;
	}

	void fetchMessages(InappMsgListener listener, String applicationId , String udid ,
			boolean sync) {
		InappMsgFetchTask task = new InappMsgFetchTask(storage, listener,
				fetchUrl);
		if (sync) {
			task.executeSync(applicationId , udid);
		} else {
			task.execute(applicationId, udid);
		}
	}

	void confirmMessage(InappMsgListener listener, String applicationId , String udid ,
			InappMessage message, boolean resend) {
		// The resend flag is stored on the message so that confirmPending can reuse it when
		// retrying.
		message.setResend(resend);
		InappMsgConfirmTask task = new InappMsgConfirmTask(storage,
				listener, message, confirmUrl, resend);
		task.execute(applicationId , udid);
	}

	/**
	 * Returns all of the existing messages
	 */
	List<InappMessage> getAllMessages() {
		return storage.getMessages();
	}

	/**
	 * Returns all of the yet to be confirmed messages
	 */
	List<InappMessage> getUnconfirmedMessages() {
		return storage.getUnconfirmedMessages();
	}

	/**
	 * Retries every message that was confirmed but not synced, starting one task per message.
	 */
	void confirmPending(InappMsgListener listener, String applicationId , String udid)  {
		List<InappMessage> list = storage.getUnsyncedMessages();
		for (InappMessage msg : list) {
			InappMsgConfirmTask task = new InappMsgConfirmTask(storage,
					listener, msg, confirmUrl, msg.resend());
			task.execute(applicationId , udid);
		}
	}
}
