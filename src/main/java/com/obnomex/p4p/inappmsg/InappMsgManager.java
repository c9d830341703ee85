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
		if (auto) {
			this.storage.load();
		}
		this.fetchUrl = fetchUrl;
		this.confirmUrl = confirmUrl;
	}

	void fetchMessages(InappMsgListener listener, String applicationId , String masterId ,
			boolean sync) {
		InappMsgFetchTask task = new InappMsgFetchTask(storage, listener,
				fetchUrl);
		if (sync) {
			task.executeSync(applicationId , masterId);
		} else {
			task.execute(applicationId, masterId);
		}
	}

	void confirmMessage(InappMsgListener listener, String applicationId , String masterId ,
			InappMessage message, boolean resend) {
		message.setResend(resend);
		InappMsgConfirmTask task = new InappMsgConfirmTask(storage,
				listener, message, confirmUrl, resend);
		task.execute(applicationId , masterId);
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

	void confirmPending(InappMsgListener listener, String applicationId , String masterId)  {
		List<InappMessage> list = storage.getUnsyncedMessages();
		for (InappMessage msg : list) {
			InappMsgConfirmTask task = new InappMsgConfirmTask(storage,
					listener, msg, confirmUrl, msg.resend());
			task.execute(applicationId , masterId);
		}
	}
}
